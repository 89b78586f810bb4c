/*
 * Checks rules on the SDK's parts directly. They cover which alias keys and values are kept and
 * how many, and which session events the EventQueue drops when others arrive. They also cover when
 * LifecycleTracker deems a session timed out and what Config reads back after a restart. Aliases
 * are read back from Config. Queue results are read back by removing the top session event until
 * none is left.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.jalvato.internal.Param;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.EventRequest;
import io.jalvato.statistics.page.LifecycleTracker;
import io.jalvato.statistics.page.PageInfoRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** The rules that sessions, identity, aliases and delivery rest on: alias limits, the event queue's replacements, timeout, Config. */
public class RulesTest extends SdkHarness {

    /**
     * The categories queueAfter tries when draining the queue.
     */
    private static final int[] SESSION_EVENTS = {9160, 9162, 9165, 9166, 9167, 9168, 9260, 9269};

    private static String repeat(char c, int n) {
        char[] chars = new char[n];
        Arrays.fill(chars, c);
        return new String(chars);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> stored(String key) {
        return (Map<String, String>) Config.getInstance().getObject(key, new HashMap<String, String>());
    }

    /**
     * Sends one map to setUserAlias and setDeviceAlias. User aliases keep ok_1, Upper, 9lives and
     * max, while device aliases keep only ok_1 and max. bad-key and the 128-character key are
     * dropped, as is the 128-character value, while 127 characters fit. Twelve further entries
     * added one at a time stop both sets at ten.
     */
    private static void assertAliasRules() {
        HashMap<String, String> probes = new HashMap<>();
        for (String key : new String[] {"ok_1", "Upper", "9lives", "bad-key", repeat('k', 128)}) probes.put(key, "v");
        probes.put("max", repeat('v', 127));
        probes.put("long", repeat('v', 128));
        State state = JalvaTo.getState();
        state.setUserAlias(probes);
        state.setDeviceAlias(probes);
        assertEquals(new HashSet<>(Arrays.asList("ok_1", "Upper", "9lives", "max")), stored("alias").keySet());
        assertEquals(new HashSet<>(Arrays.asList("ok_1", "max")), stored("externalDeviceAlias").keySet());
        for (int i = 0; i < 12; i++) {
            state.addUserAlias("f" + i, "v");
            state.addDeviceAlias("f" + i, "v");
        }
        assertEquals(10, stored("alias").size());
        assertEquals(10, stored("externalDeviceAlias").size());
    }

    @Test
    public void aliasRulesHoldBeforeAndAfterInit() {
        Config.instance = null;   // a fresh install
        init();
        assertAliasRules();       // through the tracker
        JalvaTo.clear();
        assertAliasRules();       // kept in Config until init
    }

    /**
     * eventTimestamp is set age milliseconds in the past, which lets one enqueued event be older
     * than the next.
     */
    private EventRequest request(int category, long age) {
        Param payload = new Param().put("eventTimestamp", System.currentTimeMillis() - age);
        return new EventRequest(category, payload, server.url() + "/api/v2/apps/rules/events/mobile-app/" + category);
    }

    /** Enqueues the categories (a negative one is 5 s old) and returns the queue, emptying it. */
    private List<Integer> queueAfter(int... categories) {
        EventQueue queue = EventQueue.getInstance(app);
        // For example, queueAfter(-9260, 9269) enqueues a 9260 that is five seconds old, then a
        // fresh 9269.
        for (int category : categories) queue.enqueue(request(Math.abs(category), category < 0 ? 5000 : 0));
        List<Integer> left = new ArrayList<>();
        // Each pass removes one top session event and puts it at the front, so the surviving
        // events come out in enqueue order. The loop stops after a pass that removes nothing.
        for (boolean found = true; found; ) {
            found = false;
            for (int category : SESSION_EVENTS) {
                if (queue.removeTopEvent(category)) {
                    left.add(0, category);
                    found = true;
                    break;
                }
            }
        }
        return left;
    }

    @Test
    public void eventQueueDropsEventsCausedByDeepLinksAndShutdown() {
        // 9165 or 9166 beside 9162 or 9168 leaves only the deep-link event, in either order. With
        // 9167 between 9168 and 9165, all three are kept.
        assertEquals(Arrays.asList(9162), queueAfter(9165, 9162));
        assertEquals(Arrays.asList(9168), queueAfter(9166, 9168));
        assertEquals(Arrays.asList(9162), queueAfter(9162, 9166));
        assertEquals(Arrays.asList(9168), queueAfter(9168, 9165));
        assertEquals(Arrays.asList(9168, 9167, 9165), queueAfter(9168, 9167, 9165));
        // A 9269 and a 9260 back to back leave only the 9260, and with 9167 between them the 9269
        // is still dropped. When the first of the two is five seconds older, both stay, in order.
        assertEquals(Arrays.asList(9260), queueAfter(9269, 9260));
        assertEquals(Arrays.asList(9260), queueAfter(9260, 9269));
        assertEquals(Arrays.asList(9260, 9167), queueAfter(9260, 9167, 9269));
        assertEquals(Arrays.asList(9260, 9269), queueAfter(-9260, 9269));
        assertEquals(Arrays.asList(9269, 9260), queueAfter(-9269, 9260));
    }

    @Test
    public void sessionTimesOutAfterTheCustomTimeout() {
        LifecycleTracker lifecycle = LifecycleTracker.getInstance(app, new PageInfoRegistry());
        // With a 60-second timeout, 59 s in the background is still the same session and 61 s is a
        // timeout. Raising the timeout to 120 makes those 61 s fit again.
        JalvaTo.setCustomSessionTimeOut(60);
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis() - 59000);
        assertFalse(lifecycle.isTimeOut());
        Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis() - 61000);
        assertTrue(lifecycle.isTimeOut());
        JalvaTo.setCustomSessionTimeOut(120);
        assertFalse(lifecycle.isTimeOut());
        JalvaTo.setCustomSessionTimeOut(300);
    }

    @Test
    public void configIsReadBackAtTheNextStart() {
        // Clears the singleton, so getInstance builds a new Config that load fills from the app.
        Config.instance = null;
        Config config = Config.getInstance();
        config.load(app);
        config.setInstalled();
        config.setSessionID();
        config.setHashedUserInfo(false);
        config.setBackgroundTimestamp(12345L);
        String session = config.getSessionId();

        Config.instance = null;   // the next start; a value set before load wins over the file
        Config.getInstance().put("externalUserID", "early");
        Config.getInstance().load(app);
        config = Config.getInstance();
        // setInstalled, the session id, the hashing flag and the background timestamp all survive
        // the reload.
        assertFalse(config.isFirstTime());
        assertEquals(session, config.getSessionId());
        assertFalse(config.getHashedUserInfo());
        assertEquals(12345L, config.getBackgroundTimestamp());
        assertEquals("early", config.getString("externalUserID", null));

        // Counts this process's open descriptors through the Linux /proc/self/fd listing. After
        // 100 loads, fewer than 50 new ones shows that a load does not leave its file open.
        int open = new File("/proc/self/fd").list().length;   // load and its save close the file
        for (int i = 0; i < 100; i++) config.load(app);
        assertTrue(new File("/proc/self/fd").list().length < open + 50);
    }
}
