package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.android.installreferrer.api.InstallReferrerClient;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import stubserver.StubServer;

/** Start and its checks, and the first launch of a fresh install. */
public class StartTest extends SdkHarness {

    private void refused(String name, String token) {
        try {
            JalvaTo.init(app, name, token);
            fail("init accepted " + name + " / " + token);
        } catch (IllegalArgumentException expected) {
        } finally {
            JalvaTo.clear();
        }
    }

    @Test
    public void startThenFirstLaunchSendsInstallWithReferrer() throws Exception {
        refused(null, TOKEN);
        refused(APP, null);
        JalvaTo.init(app, "12345", "eyJhbGc.x");   // a release build takes any format
        JalvaTo.clear();
        JalvaTo.setDebugMode(true);
        refused("12345", TOKEN);
        refused(APP, "eyJhbGciOi.eyJzdWIi.sig");

        InstallReferrerClient.setReferrer("utm_source=google&utm_medium=cpc", 1700000000L, 1700000100L);
        init();
        open();
        JSONObject data = awaitEvent(9161).getJSONObject("eventData");
        assertEquals("utm_source=google&utm_medium=cpc", data.getString("googleReferrer"));
        assertEquals(1700000000000L, data.getLong("systemInstallClickTimestamp"));
        assertEquals(1700000100000L, data.getLong("systemInstallStartTimestamp"));
        assertTrue(data.has("systemInstallTimestamp"));
        assertTrue(Config.getInstance().hasActiveSession());

        await("attribution", 15000, () -> Config.getInstance().getString("attribution", null) != null);
        assertEquals("spring_sale", new JSONObject(Config.getInstance().getString("attribution", "")).getString("campaign"));
        List<StubServer.Request> all = server.requests("/apps/testapp/");
        assertTrue(all.get(0).path.endsWith("/deferred-deeplink"));
        assertTrue(all.indexOf(server.requests("/attribution").get(0)) > 0);
    }
}
