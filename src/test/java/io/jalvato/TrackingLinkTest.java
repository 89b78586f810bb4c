package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;

import stubserver.StubServer;

/** An app opened by a tracking link resolves it, and the deep-link install follows. */
public class TrackingLinkTest extends SdkHarness {

    @Test
    public void trackingLinkResolvesToServerDeeplink() throws Exception {
        init();
        MainActivity activity = openLink("https://testapp.deeplink.page:" + server.port() + "/campaign-a").get();
        AtomicReference<String> uuid = new AtomicReference<>(), link = new AtomicReference<>();
        JalvaTo.getDeviceUUID(uuid::set);
        await("device info", 15000, () -> uuid.get() != null);

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        JalvaTo.getDeeplink().fetch(activity.getIntent()).onSuccess(link::set);
        await("deeplink", 15000, () -> link.get() != null);
        await("the fetch's thread to end", 5000, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
        assertEquals("testapp://product/7", link.get());
        StubServer.Request request = server.requests("/campaign-a").get(0);
        assertEquals("GET", request.method);
        assertTrue(request.query, request.query.contains("ad_type=server_to_server_click"));
        assertTrue(request.query, request.query.contains("device_uuid=" + uuid.get()));
        assertEquals("testapp://product/7", awaitEvent(9163).getJSONObject("eventData").getString("deeplink"));
    }
}
