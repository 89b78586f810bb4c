/*
 * Reports a deep link that starts a session, under category 9162. The link is its only payload,
 * and it uses the same link-only filter as the other deep link events.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;

public class DeepLinkSessionLaunchEvent extends Event {
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;

    private String deeplinkUri;

    public DeepLinkSessionLaunchEvent(String deeplinkUri) {
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();
        // Each time this hook runs, a new session ID begins in Config.
        Config.getInstance().setSessionID();
    }

    @Override
    public Param getEventData() {
        return new Param().put("deeplink", deeplinkUri);
    }

    @Override
    public boolean canBeSent() {
        // Sent only when tracking is allowed and, with link-only tracking on, only for Jalvato
        // links.
        return !JalvaTo.getLimitUserTracking()
                && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        return SESSION_LAUNCH_EVENT_CATEGORY;
    }
}
