/*
 * Reports a deep link under launch category 9168, with the link as its only payload. Unlike the
 * session and install deep link events, its before-send hook starts no new session ID, so the
 * current session continues.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class DeepLinkLaunchEvent extends Event {
    private static final int LAUNCH_EVENT_CATEGORY = 9168;

    /**
     * Sent under the "deeplink" key, and checked against DeepLink.isFromJalvato in canBeSent.
     */
    private String deeplinkUri;
    private Boolean timeOut;

    public DeepLinkLaunchEvent(String deeplinkUri) {
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();

    }

    @Override
    public Param getEventData() {
        return new Param().put("deeplink", deeplinkUri);
    }

    @Override
    public boolean canBeSent() {
        // With link-only tracking on, links not from Jalvato are dropped.
        return !JalvaTo.getLimitUserTracking()
                && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        return LAUNCH_EVENT_CATEGORY;
    }
}
