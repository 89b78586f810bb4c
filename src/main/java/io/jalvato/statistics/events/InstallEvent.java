/*
 * Reports an install under category 9161 with the install time, the referrer string and, when
 * known, the referrer click and install-begin times. Like DeepLinkInstallEvent, it starts a new
 * session ID before sending and asks the tracker to send a fresh BatchEvent afterwards.
 */
package io.jalvato.statistics.events;

import androidx.annotation.WorkerThread;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.Param;

public class InstallEvent extends Event {
    private static final int EVENT_CATEGORY = 9161;

    private String referrer;
    private long referrerClickTimestampSeconds;
    private long installBeginTimestampSeconds;
    private long installTime;

    public InstallEvent(String referrer, long referrerClickTimestampSeconds,
                        long installBeginTimestampSeconds, long installTime) {
        this.referrer = referrer;
        this.referrerClickTimestampSeconds = referrerClickTimestampSeconds;
        this.installBeginTimestampSeconds = installBeginTimestampSeconds;
        this.installTime = installTime;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }

    @WorkerThread
    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();

        // The annotation marks this hook for a worker thread, where sendBatch is called.
        JalvaTo.getTracker().sendBatch(new BatchEvent());
    }

    @Override
    public Param getEventData() {
        Param param = new Param();
        param.put("systemInstallTimestamp", installTime);
        // The referrer goes through maybePut, while the install time is always put.
        param.maybePut("googleReferrer", referrer);
        // Seconds become milliseconds, e.g. 3 becomes 3000. A 0 leaves the key out.
        if (referrerClickTimestampSeconds != 0) {
            param.put("systemInstallClickTimestamp", referrerClickTimestampSeconds * 1000);
        }
        if (installBeginTimestampSeconds != 0) {
            param.put("systemInstallStartTimestamp", installBeginTimestampSeconds * 1000);
        }

        return param;
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }
}
