/*
 * Marks app shutdown under category 9260. It can be sent only when the tracker reports no last
 * event and tracking isn't limited.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;

public class AppShutdownEvent extends Event {
    private static final int EVENT_CATEGORY = 9260;

    private boolean canbeSent;

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();

        // The flag is decided only here, so canBeSent returns false if it is called before this
        // hook runs.
        if( JalvaTo.getTracker().isLastEventAvailable()) {
            canbeSent = false;
        } else {
            canbeSent = true;
        }
    }

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public boolean canBeSent() {
        return canbeSent && !JalvaTo.getLimitUserTracking();
    }
}
