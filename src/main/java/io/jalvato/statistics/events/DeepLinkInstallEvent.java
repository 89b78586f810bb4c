/*
 * Reports the deep link that came with the install under category 9163, together with the install
 * and referrer timestamps passed to the constructor. Before sending it starts a new session ID.
 * After sending it asks the tracker to send a fresh BatchEvent, which decides for itself whether
 * an app-info update is due.
 */
package io.jalvato.statistics.events;

import androidx.annotation.WorkerThread;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class DeepLinkInstallEvent extends Event {
    private static final int SESSION_FIRST_LAUNCH_EVENT_CATEGORY = 9163;

    private String deeplinkUri;
    private long referrerClickTimestampSeconds;
    private long installBeginTimestampSeconds;
    private long installTime;

    public DeepLinkInstallEvent(String deeplinkUri, long referrerClickTimestampSeconds, long installBeginTimestampSeconds, long installTime) {
        this.deeplinkUri = deeplinkUri;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.installTime = installTime;
    }

    @Override
    public void onBeforeSendingEvent() {
        Config.getInstance().setSessionID();
    }

    @WorkerThread
    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();

        JalvaTo.getTracker().sendBatch(new BatchEvent());
    }

    @Override
    public Param getEventData() {
        Param param = new Param().put("deeplink", deeplinkUri);
        // installTime is put as given, with no scaling, even when it is 0.
        param.put("systemInstallTimestamp", installTime);
        // The referrer times arrive in seconds and are sent in milliseconds, e.g. 5 becomes 5000.
        // A value of 0 leaves the key out.
        if (referrerClickTimestampSeconds != 0) {
            param.put("systemInstallClickTimestamp", referrerClickTimestampSeconds * 1000);
        }
        if (installBeginTimestampSeconds != 0) {
            param.put("systemInstallStartTimestamp", installBeginTimestampSeconds * 1000);
        }

        return param;
    }

    @Override
    public boolean canBeSent() {
        // With link-only tracking on, only links accepted by DeepLink.isFromJalvato pass.
        return !JalvaTo.getLimitUserTracking()
                && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        return SESSION_FIRST_LAUNCH_EVENT_CATEGORY;
    }
}
