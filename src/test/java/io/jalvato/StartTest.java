package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONObject;
import org.junit.Test;

/** Job 1 and 2: JalvaTo.init from the app, then the first launch of a fresh install. */
public class StartTest extends SdkHarness {

    @Test
    public void firstLaunchSendsInstallEvent() throws Exception {
        init();
        open();
        JSONObject install = awaitEvent(9161);
        assertEquals("sdk", install.getString("triggeredBy"));
        assertNotNull(install.getJSONObject("eventData").get("systemInstallTimestamp"));
    }
}
