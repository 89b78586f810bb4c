/*
 * Starts the SDK as deferapp, whose server answer carries a deferred link. The first launch must
 * then send 9163 with that link instead of 9161, set the state to DEEPLINKINSTALL, start an
 * ACTION_VIEW intent for the link and pass it to both callbacks. A second fetch as bareapp shows
 * that an answer without a data object leaves the state at INSTALL.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import io.jalvato.statistics.DeferredLinkManager;
import io.jalvato.statistics.page.AppActiveState;
import io.jalvato.statistics.page.ApplicationStateManager;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

/** The first launch of "deferapp", whose server answer carries a deferred deep link. */
public class DeferredDeepLinkTest extends SdkHarness {

    @Test
    public void deferredDeepLinkOpensLinkAndSends9163() throws Exception {
        String link = "deferapp://product/42?utm=deferred";
        // Concurrent lists, so a callback can add from any thread while the test reads them.
        List<String> deferred = new CopyOnWriteArrayList<>(), regular = new CopyOnWriteArrayList<>();
        init("deferapp");
        // Both callbacks are set before the activity opens, so the link handled during that first
        // launch reaches them.
        JalvaTo.getDeeplink().setDeferredDeeplinkCallback(deferred::add);
        JalvaTo.getDeeplink().setDeeplinkCallback(regular::add);
        MainActivity activity = open().get();

        assertEquals(link, awaitEvent(9163).getJSONObject("eventData").getString("deeplink"));
        assertEquals(AppActiveState.DEEPLINKINSTALL, ApplicationStateManager.getInstance(app).getState());
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(link, started.getDataString());
        assertEquals(Collections.singletonList(link), deferred);
        assertEquals(Collections.singletonList(link), regular);
        assertEquals(0, events(9161).size());

        // an answer without a data object is still a plain install
        JalvaTo.appId = "bareapp";
        new DeferredLinkManager(activity).deferredDeeplinkFetch(ApplicationStateManager.getInstance(app));
        await("install", 15000, () -> ApplicationStateManager.getInstance(app).getState() == AppActiveState.INSTALL);
    }
}
