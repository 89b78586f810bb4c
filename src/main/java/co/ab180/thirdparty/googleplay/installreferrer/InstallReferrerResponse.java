/*
 * Response codes compared with the Integer given to onInstallReferrerSetupFinished; only OK, 0,
 * leads to fetching referrer details.
 */
package co.ab180.thirdparty.googleplay.installreferrer;

// com.android.installreferrer.api.InstallReferrerResponse
public class InstallReferrerResponse {
    public static final int OK = 0;

    public static final int SERVICE_DISCONNECTED = -1;

    public static final int SERVICE_UNAVAILABLE = 1;

    public static final int FEATURE_NOT_SUPPORTED = 2;

    public static final int DEVELOPER_ERROR = 3;
}
