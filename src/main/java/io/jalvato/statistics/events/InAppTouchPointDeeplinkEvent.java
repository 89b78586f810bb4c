/*
 * Reports a deep link opened from inside the app, choosing at send time between launch category
 * 9168 and session category 9162. The choice depends on which recent sends the tracker can cancel.
 * The link-only filter is the same as in the other deep link events.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class InAppTouchPointDeeplinkEvent extends Event {
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;
    private static final int LAUNCH_EVENT_CATEGORY = 9168;
    public static boolean trackJalvatoLinkOnly = false;

    private String deeplinkUri;
    /**
     * Stays true, giving 9162, unless onBeforeSendingEvent cancels a launch-type send.
     */
    private boolean isSession = true;
    private Boolean timeOut;

    public InAppTouchPointDeeplinkEvent(String deeplinkUri) {
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();

        // a pending launch-type event turns this into a launch; otherwise pending session events are cancelled
        if (JalvaTo.getTracker().cancelRecentSending(9167)
                || JalvaTo.getTracker().cancelRecentSending(9165)
                || JalvaTo.getTracker().cancelRecentSending(9168)) {
            // Reached after the first successful cancel. The || chain stops there, so if 9167 was
            // cancelled, 9165 and 9168 are not tried.
            isSession = false;
        } else {
            // All three session categories are tried, whatever each result is.
            JalvaTo.getTracker().cancelRecentSending(9162);
            JalvaTo.getTracker().cancelRecentSending(9166);
            JalvaTo.getTracker().cancelRecentSending(9160);
        }
    }

    @Override
    public Param getEventData() {
        return new Param().put("deeplink", deeplinkUri);
    }

    @Override
    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking()
                && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        if (isSession) {
            return SESSION_LAUNCH_EVENT_CATEGORY;
        } else {
            return LAUNCH_EVENT_CATEGORY;
        }
    }
}
