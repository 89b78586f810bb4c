/*
 * Reports an app launch under category 9167 with an empty payload. It is held back while the deep
 * link status is DEEP_LINK_CLICKED, and after sending it asks the tracker to send a new
 * BatchEvent. It starts no new session ID.
 */
package io.jalvato.statistics.events;

import androidx.annotation.WorkerThread;

import io.jalvato.JalvaTo;
import io.jalvato.internal.Param;
import io.jalvato.statistics.DeepLinkStatus;

public class LaunchEvent extends Event {
    /**
     * InAppTouchPointDeeplinkEvent may cancel a recent 9167 send and report a launch deep link
     * instead.
     */
    private static final int EVENT_CATEGORY = 9167;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public boolean canBeSent() {
        // not sent while a deep link click is being handled
        return !JalvaTo.getLimitUserTracking() &&
                DeepLinkStatus.getInstance().getState() != DeepLinkStatus.State.DEEP_LINK_CLICKED;
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
    }

    @WorkerThread
    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();

        JalvaTo.getTracker().sendBatch(new BatchEvent());
    }
}
