/*
 * Asks the Play install referrer service, through wrapper classes reached by reflection, for the
 * install referrer. It hands the referrer string, or null, to LifecycleTracker.installDataFuture,
 * where other code waits for it. A successful setup, a service disconnect and missing classes each
 * complete the future, so a waiter is not left until its timeout.
 */
package io.jalvato.deviceinfo;

import android.content.Context;

import co.ab180.internal.reflection.ReflectionException;
import co.ab180.thirdparty.googleplay.installreferrer.InstallReferrerClient;
import co.ab180.thirdparty.googleplay.installreferrer.InstallReferrerResponse;
import co.ab180.thirdparty.googleplay.installreferrer.InstallReferrerStateListener;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.page.LifecycleTracker;

/**
 * Reads the Play install referrer and completes LifecycleTracker.installDataFuture with it; an
 * error answer or a missing library completes it at once with null.
 */
public class InstallReferrerProvider {

    public void setInstalledReferrer(Context context) {
        try {
            // final so that the listener can read the referrer details through the same client.
            final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
            client.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(Integer responseCode) {
                    String referrer = null;
                    // Any other response code leaves referrer null.
                    if (responseCode == InstallReferrerResponse.OK) {
                        try {
                            // If reading the details fails, the error is logged and null is still
                            // passed on below.
                            referrer = client.getReferrerDetails().getInstallReferrer();
                        } catch (ReflectionException e) {
                            Logger.w("Couldn't read the install referrer", e);
                        }
                    }
                    LifecycleTracker.installDataFuture.complete(referrer);
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    // A disconnect before any answer completes the future with null.
                    LifecycleTracker.installDataFuture.complete(null);
                }
            });
        } catch (ReflectionException e) {
            Logger.w("Couldn't find install referrer classes", e);
            // Reached when the wrapper classes can't be found. Completing with null here releases
            // waiters at once.
            LifecycleTracker.installDataFuture.complete(null);
        }
    }
}
