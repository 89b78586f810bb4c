// Stand-in for Google Play's Install Referrer library (not served here); for tests and the example only.
package com.android.installreferrer.api;

import android.content.Context;

public class InstallReferrerClient {
    private static final int OK = 0;
    private static final int FEATURE_NOT_SUPPORTED = 2;

    private static volatile ReferrerDetails current;

    /** Host (test or example) sets the referrer; setReferrer(null, 0, 0) clears it. */
    public static void setReferrer(String installReferrer, long referrerClickTimestampSeconds,
                                   long installBeginTimestampSeconds) {
        current = installReferrer == null ? null
                : new ReferrerDetails(installReferrer, referrerClickTimestampSeconds, installBeginTimestampSeconds);
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public InstallReferrerClient build() {
            return new InstallReferrerClient();
        }
    }

    public void startConnection(InstallReferrerStateListener listener) {
        listener.onInstallReferrerSetupFinished(current != null ? OK : FEATURE_NOT_SUPPORTED);
    }

    public ReferrerDetails getInstallReferrer() {
        return current;
    }
}
