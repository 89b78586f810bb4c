package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentCallbacks2;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Launch, background, foreground and shutdown of a later run, inside and after the session timeout. */
public class SessionTest extends SdkHarness {

    private String sessionOf(int category) throws Exception {
        return awaitEvent(category).getJSONObject("eventData").getString("sessionID");
    }

    private void background(ActivityController<MainActivity> activity) {
        activity.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
    }

    @Test
    public void sessionEventsFollowTheLifecycleAndTimeout() throws Exception {
        Config.getInstance().setInstalled();
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis());
        init();
        ActivityController<MainActivity> activity = open();
        JSONObject data = awaitEvent(9167).getJSONObject("eventData");
        assertEquals("300000", data.getString("sessionTimeOut"));
        assertTrue(data.has("exActiveStatus"));
        assertEquals(MainActivity.class.getName(), data.getJSONObject("page").getString("screenName"));
        String session = data.getString("sessionID");

        background(activity);
        assertEquals(session, sessionOf(9269));
        activity.start().resume();
        assertEquals(session, sessionOf(9165));

        JalvaTo.setCustomSessionTimeOut(1);
        background(activity);
        Thread.sleep(1500);
        activity.start().resume();
        String next = sessionOf(9166);
        assertNotEquals(session, next);
        assertEquals("1000", awaitEvent(9166).getJSONObject("eventData").getString("sessionTimeOut"));

        activity.pause().stop().destroy();
        assertEquals(next, sessionOf(9260));
        open();
        assertNotEquals(next, sessionOf(9160));
    }
}
