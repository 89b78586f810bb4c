/*
 * Covers three kinds of launch: the first one, a relaunch within the session timeout, and a
 * relaunch with timeout 0. Each time the test waits until the launch event (9161, 9167, 9160) sits
 * in the stored requestQueue, then sends a deep-link event. The server must get the replacing
 * category (9163, 9168, 9162), and none of the launch events may ever reach it.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;
import android.content.SharedPreferences;

import io.jalvato.statistics.events.FirebaseDeeplinkEvent;
import io.jalvato.statistics.events.InAppTouchPointDeeplinkEvent;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Deep-link events sent while a launch event waits in the queue take its place. */
public class ReplacementTest extends SdkHarness {

    @Test
    public void deeplinkEventsReplaceTheWaitingLaunchEvent() throws Exception {
        init();
        ActivityController<MainActivity> activity = open();
        waitQueued(9161);
        JalvaTo.getTracker().sendEvent(new FirebaseDeeplinkEvent(app, "testapp://fb/1"));
        assertEquals("testapp://fb/1", awaitEvent(9163).getJSONObject("eventData").getString("deeplink"));

        activity = relaunch(activity);
        waitQueued(9167);
        JalvaTo.getTracker().sendEvent(new FirebaseDeeplinkEvent(app, "testapp://fb/2"));
        assertEquals("testapp://fb/2", awaitEvent(9168).getJSONObject("eventData").getString("deeplink"));

        // With timeout 0 the next relaunch counts as a new session, so it queues 9160 instead of
        // 9167.
        JalvaTo.setCustomSessionTimeOut(0);
        relaunch(activity);
        waitQueued(9160);
        JalvaTo.getTracker().sendEvent(new InAppTouchPointDeeplinkEvent("testapp://touch"));
        assertEquals("testapp://touch", awaitEvent(9162).getJSONObject("eventData").getString("deeplink"));
        settle(1000);
        assertTrue(paths().toString(), events(9161).isEmpty() && events(9167).isEmpty() && events(9160).isEmpty());
    }

    /**
     * Backgrounds and destroys the activity and waits until 9260 is queued before opening a new
     * one, so the relaunch starts from a backgrounded app.
     */
    private ActivityController<MainActivity> relaunch(ActivityController<MainActivity> activity) {
        activity.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.destroy();
        waitQueued(9260);
        return open();
    }

    /**
     * Searches the raw JSON of requestQueue, so it finds events that are still waiting for their
     * batch to go out.
     */
    private void waitQueued(int category) {
        SharedPreferences prefs = app.getSharedPreferences("ab_session", 0);
        await(category + " in the queue", 15000,
                () -> prefs.getString("requestQueue", "").contains("\"category\":" + category));
    }
}
