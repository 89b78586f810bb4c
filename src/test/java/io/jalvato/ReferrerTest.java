/*
 * Lists DeferredLinkReceiver with a forward meta-data entry naming OtherReceiver, then sends an
 * INSTALL_REFERRER broadcast. OtherReceiver must get the referrer unchanged, while the first
 * launch's 9161 must carry it decoded once.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import org.junit.Test;

/** The INSTALL_REFERRER broadcast reaches the install event and the receivers named in meta-data. */
public class ReferrerTest extends SdkHarness {
    /**
     * Written by OtherReceiver and read by the polling test thread. volatile makes the write
     * visible there.
     */
    static volatile Intent forwarded;

    public static class OtherReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            forwarded = intent;
        }
    }

    @Test
    public void referrerBroadcastGoesIntoInstallEventAndIsForwarded() throws Exception {
        ActivityInfo receiver = new ActivityInfo();
        receiver.packageName = app.getPackageName();
        receiver.name = DeferredLinkReceiver.class.getName();
        receiver.metaData = new Bundle();
        receiver.metaData.putString("forward", OtherReceiver.class.getName());
        // The package manager now lists the receiver together with its meta-data, which is where
        // the forward target is named.
        shadowOf(app.getPackageManager()).addOrUpdateReceiver(receiver);
        init();

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", "utm_source%3Dgoogle%26utm_campaign%3Dspring%2520sale"));
        await("forwarded broadcast", 15000, () -> forwarded != null);
        assertEquals("utm_source%3Dgoogle%26utm_campaign%3Dspring%2520sale", forwarded.getStringExtra("referrer"));

        open();
        // One decoding step: %3D becomes =, %26 becomes &, and %2520 becomes %20, which stays
        // encoded.
        assertEquals("utm_source=google&utm_campaign=spring%20sale",
                awaitEvent(9161).getJSONObject("eventData").getString("googleReferrer"));
    }
}
