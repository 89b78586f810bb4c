/*
 * Proxy callbacks, looked up by name and runtime argument class, so the response code must be a
 * boxed Integer.
 */
package co.ab180.thirdparty.googleplay.installreferrer;

import co.ab180.internal.reflection.ReflectionListener;

// com.android.installreferrer.api.InstallReferrerStateListener
public abstract class InstallReferrerStateListener extends ReflectionListener {
    abstract public void onInstallReferrerSetupFinished(Integer responseCode);

    public abstract void onInstallReferrerServiceDisconnected();
}
