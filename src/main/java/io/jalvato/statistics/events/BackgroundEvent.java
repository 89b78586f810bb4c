/*
 * Marks the app going to the background under category 9269 and stores the current time in Config.
 * Sending uses the same last-event and tracking-limit check as the shutdown event.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;

public class BackgroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9269;

    private boolean canbeSent;

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();

        // canbeSent starts false, so this hook must run before canBeSent is read.
        if( JalvaTo.getTracker().isLastEventAvailable()) {
            canbeSent = false;
        } else {
            canbeSent = true;
        }

        // remember when the app went to the background
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis() );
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
