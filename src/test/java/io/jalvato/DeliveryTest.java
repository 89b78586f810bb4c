/*
 * Seeds the ab_session preferences with one request in requestQueue and two in failQueue, makes
 * the server answer events with 500, then starts the SDK. The request with the largest stored
 * delay must reach the secondary host. The other two go to the primary host, fail, and land back
 * in failQueue, with a delay of 60000 or double their old one. A last step checks that a polled
 * event leaves the stored queue.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import io.jalvato.internal.Param;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.EventRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Requests kept from the last run go out at start; failures come back with a doubled
 * retry delay; past the retry limit a request goes to the secondary server.
 */
public class DeliveryTest extends SdkHarness {

    @Test
    public void storedRequestsGoOutAtStartAndFailuresBackOffToTheSecondaryServer() throws Exception {
        SharedPreferences prefs = app.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        // The stored delays are 0 for a fresh request, 60000 for one already retried, and
        // 122880001 for the one the test expects to be past the retry limit.
        prefs.edit().putString("requestQueue", "[" + stored("queued", 0) + "]")
                .putString("failQueue", "[" + stored("retried", 60000) + "," + stored("expired", 122880001) + "]")
                .commit();
        server.setEventStatus(500);
        init();

        await("secondary server", 15000, () -> !server.requests("/secondary/").isEmpty());
        assertTrue(server.requests("/secondary/api/v2/apps/testapp/events/").get(0).body.contains("expired"));

        await("failures back in the fail queue", 15000, () -> retryDelay(prefs, "retried") > 0);
        // A fresh request that fails gets 60000 ms, and the one that had 60000 gets 120000, its
        // delay doubled.
        assertEquals(60000, retryDelay(prefs, "queued"));
        assertEquals(120000, retryDelay(prefs, "retried"));
        for (String id : new String[] {"queued", "retried"}) {
            assertTrue(id, server.requests().stream().anyMatch(r -> r.path.startsWith("/api/") && r.body.contains(id)));
        }

        EventQueue queue = EventQueue.getInstance(app);   // a polled event leaves storage too
        queue.enqueue(new EventRequest(9161, new Param(), server.url() + "/polled"));
        assertEquals(9161, queue.pollEvent().eventCategory);
        assertFalse(prefs.getString("requestQueue", ""), prefs.getString("requestQueue", "").contains("polled"));
    }

    /**
     * Builds a 9360 request whose body holds the given id and sets its retry delay. It is
     * serialized with toJson into the form the queues are stored in.
     */
    private String stored(String id, long retryDelay) {
        EventRequest request = new EventRequest(9360, new Param().put("id", id),
                server.url() + "/api/v2/apps/" + APP + "/events/mobile-app/9360");
        request.retryDelay = retryDelay;
        return request.toJson().toString();
    }

    /**
     * Finds the request in the stored failQueue whose body id matches and returns its retryDelay,
     * or -1 when it is not there yet, so await can poll on it. A parse error fails the test.
     */
    private static long retryDelay(SharedPreferences prefs, String id) {
        try {
            JSONArray queue = new JSONArray(prefs.getString("failQueue", "[]"));
            for (int i = 0; i < queue.length(); i++) {
                JSONObject request = queue.getJSONObject(i);
                if (id.equals(request.getJSONObject("body").getString("id"))) return request.getLong("retryDelay");
            }
            return -1;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
