// Stand-in for Google Play services' AdvertisingIdClient (not served here); for tests and the example only.
package com.google.android.gms.ads.identifier;

import android.content.Context;

import java.io.IOException;

public class AdvertisingIdClient {
    private static volatile Info current;

    /** Host (test or example) sets the id; setAdvertisingId(null, false) clears it. */
    public static void setAdvertisingId(String id, boolean limitAdTracking) {
        current = id == null ? null : new Info(id, limitAdTracking);
    }

    public static Info getAdvertisingIdInfo(Context context) throws IOException {
        Info info = current;
        if (info == null) {
            throw new IOException("advertising id not available");
        }
        return info;
    }

    public static class Info {
        private final String id;
        private final boolean limitAdTracking;

        Info(String id, boolean limitAdTracking) {
            this.id = id;
            this.limitAdTracking = limitAdTracking;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTracking;
        }
    }
}
