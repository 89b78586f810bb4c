/*
 * Base for all tracked events: subclasses give a category and may override the payload, the send
 * check and the before and after send hooks.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.internal.Param;

public abstract class Event {

    public abstract int getCategory();

    public Param getEventData() {
        return new Param();
    }

    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking();
    }

    public void onBeforeSendingEvent() {
    }

    public void onAfterSendingEvent() {
    }
}
