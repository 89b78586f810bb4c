// Stand-in for the Appboy (Braze) SDK (not served here); for tests and the example only.
package com.appboy;

import android.content.Context;

public class Appboy {
    private static final Appboy INSTANCE = new Appboy();
    private final AppboyUser user = new AppboyUser();

    public static Appboy getInstance(Context context) {
        return INSTANCE;
    }

    public AppboyUser getCurrentUser() {
        return user;
    }
}
