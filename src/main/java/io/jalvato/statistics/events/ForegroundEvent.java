package io.jalvato.statistics.events;

import io.jalvato.internal.Param;

/**
 * Coming back from background within the session timeout; the session id stays.
 */
public class ForegroundEvent extends Event {
    private static final int EVENT_CATEGORY = 9165;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public Param getEventData() {
        // The event carries no data of its own; an empty Param is sent.
        return new Param();
    }
}
