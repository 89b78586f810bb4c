/*
 * Marks a session launch under category 9160 with an empty payload, starting a new session ID
 * before sending.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.Param;
import io.jalvato.statistics.DeepLinkStatus;

public class SessionLaunchEvent extends Event {
    /**
     * InAppTouchPointDeeplinkEvent cancels recent 9160 sends when it cancelled no launch-type
     * send, and FirebaseDeeplinkEvent maps 9160 to 9162.
     */
    private static final int EVENT_CATEGORY = 9160;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public boolean canBeSent() {
        // not sent while a deep link click is being handled
        return !JalvaTo.getLimitUserTracking() &&
                DeepLinkStatus.getInstance().getState() != DeepLinkStatus.State.DEEP_LINK_CLICKED;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }
}
