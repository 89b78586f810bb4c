/*
 * Marks a return to the foreground under category 9166 with an empty payload, starting a new
 * session ID before sending. Only the tracking limit governs whether it is sent.
 */
package io.jalvato.statistics.events;

import io.jalvato.Config;
import io.jalvato.internal.Param;

public class SessionForgroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9166;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        Config.getInstance().setSessionID();
    }
}
