/*
 * Wraps the library's referrer details object that InstallReferrerClient.getReferrerDetails
 * returns. Each getter invokes the same-named method reflectively and, on ReflectionException,
 * returns a fallback instead of throwing: an empty string, 0 or false, which callers cannot tell
 * apart from real values.
 */
package co.ab180.thirdparty.googleplay.installreferrer;

import co.ab180.internal.reflection.ReflectionException;
import co.ab180.internal.reflection.ReflectionObject;

public class ReferrerDetails extends ReflectionObject {
    private static final String METHOD_NAME_GET_INSTALL_REFERRER = "getInstallReferrer";
    private static final String METHOD_NAME_GET_REFERRER_CLICK_TIMESTAMP_SECONDS = "getReferrerClickTimestampSeconds";
    private static final String METHOD_NAME_GET_INSTALL_BEGIN_TIMESTAMP_SECONDS = "getInstallBeginTimestampSeconds";
    private static final String METHOD_NAME_GET_GOOGLE_PLAY_INSTANT_PARAM = "getGooglePlayInstantParam";

    /**
     * Protected, so instances come from this package or subclasses.
     */
    protected ReferrerDetails(Object instance) throws ReflectionException {
        super(instance);
    }

    @Override
    protected String getTargetClassName() {
        return "com.android.installreferrer.api.ReferrerDetails";
    }

    public String getInstallReferrer() {
        try {
            return (String) call(METHOD_NAME_GET_INSTALL_REFERRER);
        } catch (ReflectionException e) {
            return "";
        }
    }

    public long getReferrerClickTimestampSeconds() {
        try {
            // The boxed Long is unboxed to the long return; a failed call gives 0, as does the
            // install-begin getter below.
            return (Long) call(METHOD_NAME_GET_REFERRER_CLICK_TIMESTAMP_SECONDS);
        } catch (ReflectionException e) {
            return 0;
        }
    }

    public long getInstallBeginTimestampSeconds() {
        try {
            return (Long) call(METHOD_NAME_GET_INSTALL_BEGIN_TIMESTAMP_SECONDS);
        } catch (ReflectionException e) {
            return 0;
        }
    }

    public boolean getGooglePlayInstantParam() {
        try {
            return (Boolean) call(METHOD_NAME_GET_GOOGLE_PLAY_INSTANT_PARAM);
        } catch (ReflectionException e) {
            return false;
        }
    }
}
