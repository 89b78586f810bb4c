package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import co.ab180.AB.basic.Error;
import co.ab180.AB.concurrent.Fetch;
import co.ab180.AB.utils.URLUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.deeplink.DeeplinkError;
import io.jalvato.internal.Param;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.EventRequest;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/**
 * What needs no activity lifecycle: plain tracking links and their failures, offline and direct
 * delivery, device callbacks, location, direct calls, and the rules they rest on. The SDK starts once, in whichever test runs first.
 */
public class ServicesTest extends StartedSdkHarness {
    private static Application first;

    @Before
    public void startOnce() {
        if (first != null) return;
        first = app;
        AdvertisingIdClient.setAdvertisingId("gaid-1", true);
        init();
    }

    @Test
    public void fetchSucceedsAtOnceForPlainLinksAndFailsWithDeeplinkError() {
        AtomicReference<Object> plain = new AtomicReference<>(), missing = new AtomicReference<>(),
                empty = new AtomicReference<>(), slow = new AtomicReference<>();
        JalvaTo.getDeeplink().fetch(view("testapp://product/1")).onSuccess(plain::set);
        assertEquals("testapp://product/1", plain.get());

        String base = "https://testapp.deeplink.page:" + server.port();
        JalvaTo.getDeeplink().fetch(view(base + "/no-such-link")).onError(missing::set);
        JalvaTo.getDeeplink().fetch(view(base + "/placement-fallback")).onError(empty::set); // deeplink ""
        await("404 and empty answer", 15000, () -> missing.get() != null && empty.get() != null);
        assertEquals(DeeplinkError.DEEPLINK_FETCH_OTHER, missing.get());
        assertEquals(DeeplinkError.DEEPLINK_FETCH_OTHER, empty.get());

        JalvaTo.getDeeplink().setHandleTrackingLinkTimeout(500);
        JalvaTo.getDeeplink().fetch(view(base + "/slow-link")).onError(slow::set);
        await("time-out", 15000, () -> slow.get() != null);
        JalvaTo.getDeeplink().setHandleTrackingLinkTimeout(3000);
        assertEquals(DeeplinkError.DEEPLINK_FETCH_TIMEOUT, slow.get());
    }

    @Test
    public void offlineEventsWaitForReconnect() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) first.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        JalvaTo.getTracker().sendEvent(new GoalEvent("offline"));
        await("local fail queue", 15000, () -> holds(EventQueue.getInstance(null).getLocalFailQueue(), "offline"));
        assertNull(goalOrNull("offline"));

        shadowOf(cm).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        goal("offline");
    }

    @Test
    public void directModeSendsWithoutTheBatchDelay() throws Exception {
        JalvaTo.setEnsureRequestMode(false);
        try {
            long start = System.currentTimeMillis();
            JalvaTo.getTracker().sendEvent(new GoalEvent("direct"));
            goal("direct");
            assertTrue(System.currentTimeMillis() - start < 4000);
        } finally {
            JalvaTo.setEnsureRequestMode(true);
        }
    }

    @Test
    public void deviceCallbacksAnswerOnceDeviceInfoIsFetched() {
        AtomicReference<String> uuid = new AtomicReference<>();
        AtomicReference<Boolean> limited = new AtomicReference<>();
        JalvaTo.getDeviceUUID(uuid::set);
        JalvaTo.isLimitADTracking(limited::set);
        await("device callbacks", 15000, () -> uuid.get() != null && limited.get() != null);
        assertTrue(uuid.get().matches("[0-9a-f-]{36}"));
        assertTrue(limited.get());
    }

    @Test
    public void locationGoesIntoLaterPayloads() throws Exception {
        Location location = new Location("gps");
        location.setLatitude(37.5);
        location.setLongitude(127.25);
        JalvaTo.getTracker().setLocationData(location);
        JalvaTo.getTracker().sendEvent(new GoalEvent("located"));
        JSONObject sent = goal("located").getJSONObject("device").getJSONObject("location");
        assertEquals(37.5, sent.getDouble("latitude"), 0);
        assertEquals(127.25, sent.getDouble("longitude"), 0);
    }

    @Test
    public void callHandsServerJsonToCallbackElseQueuesTheFailure() throws Exception {
        AtomicReference<JSONObject> answer = new AtomicReference<>();
        JalvaTo.getTracker().call(new GoalEvent("called"), answer::set);
        await("answer", 15000, () -> answer.get() != null);
        assertEquals("accepted", answer.get().getString("result"));

        AtomicBoolean called = new AtomicBoolean();
        server.setEventStatus(500);
        try {
            JalvaTo.getTracker().call(new GoalEvent("refused"), json -> called.set(true));
            await("fail queue", 15000, () -> holds(EventQueue.getInstance(null).getFailQueue(), "refused"));
        } finally {
            server.setEventStatus(200);
        }
        assertFalse(called.get());
    }

    @Test
    public void urlUtilsMoveRoutesOntoSchemeAndHost() {
        assertEquals("https://testapp.jalvato.io/product/7?x=1",
                URLUtils.createURL("https", "testapp.jalvato.io", "http://abc.jalvato.io/product/7?x=1"));
        assertEquals("https://testapp.jalvato.io/product/7",
                URLUtils.createURL("https", "testapp.jalvato.io", "myapp://product/7"));
        assertEquals("myapp://product/7", URLUtils.createURL("myapp", "", "https://abc.jalvato.io/product/7"));
        // no route, or no scheme to cut it from: scheme and host alone
        assertEquals("https://h", URLUtils.createURL("https", "h", "https://abc.jalvato.io"));
        assertEquals("https://h", URLUtils.createURL("https", "h", "abc.jalvato.io/product/7"));
        assertEquals("https://h", URLUtils.createURL("https", "h", null));

        assertEquals("https://a.b/c?x=1", URLUtils.forceScheme("http://a.b/c?x=1", "https"));
        assertEquals("https://a.b/c?x=1&y=2", URLUtils.addParameter("https://a.b/c?x=1", "y", "2"));
        assertEquals("https://a.b/c?x=9&y=2", URLUtils.addParameter("https://a.b/c?x=1&y=2", "x", "9"));
    }

    @Test
    public void deepLinkRecognisesTrackingAndOwnLinks() {
        assertTrue(DeepLink.isTrackingLink("https://TestApp.Deeplink.page:8443/a"));
        for (String link : new String[] {"https://x.testapp.deeplink.page/a", "https://other.deeplink.page/a",
                "testapp://product/7", "no link", "", null}) {
            assertFalse(link, DeepLink.isTrackingLink(link));
        }

        assertTrue(DeepLink.isFromJalvato("https://abc.jalvato.io/x") && DeepLink.isFromJalvato("myapp://x?udl=1"));
        assertFalse(DeepLink.isFromJalvato("testapp://product/7") || DeepLink.isFromJalvato((String) null));
        assertTrue(DeepLink.isFromJalvato(view("myapp://jalvato")));
        assertFalse(DeepLink.isFromJalvato(new Intent(Intent.ACTION_MAIN, Uri.parse("myapp://jalvato"))));

        assertTrue(opened(view("testapp://product/7")));
        assertFalse(opened(view("testapp://product/7").addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)));
        assertFalse(opened(view("testapp://product/7").putExtra("jalvato_deeplink", true)));
        assertFalse(opened(new Intent(Intent.ACTION_VIEW)));
        assertFalse(opened(new Intent(Intent.ACTION_MAIN, Uri.parse("testapp://product/7"))));
    }

    @Test
    public void paramMaybePutDropsOnlyEmptyValues() throws Exception {
        JSONObject json = new Param()
                .maybePut("none", (Object) null).maybePut("blank", " ").maybePut("map", new HashMap<String, String>())
                .maybePut("list", new ArrayList<String>()).maybePut("array", new Object[0])
                .maybePut("zero", 0).maybePut("no", false)
                .maybePut("emptyJson", new Param()).maybePut("json", new Param().put("a", 1))
                .maybePut("emptyItems", Arrays.asList(new Param()))
                .maybePut("items", Arrays.asList(new Param(), new Param().put("b", 2)))
                .toJson();
        assertEquals(4, json.length());
        assertEquals(0, json.getInt("zero"));
        assertFalse(json.getBoolean("no"));
        assertEquals(1, json.getJSONObject("json").getInt("a"));
        assertEquals(1, json.getJSONArray("items").length());
    }

    @Test
    public void fetchReplaysItsOutcomeToLateListenersOnlyOnce() {
        List<Object> seen = new ArrayList<>();
        Outcome done = new Outcome();
        done.ok("early");
        done.onSuccess(seen::add).onComplete(() -> seen.add("complete"));
        done.fail(DeeplinkError.DEEPLINK_FETCH_OTHER);
        done.onError(seen::add);
        assertEquals(Arrays.asList("early", "complete"), seen);

        seen.clear();
        Outcome failed = new Outcome();
        failed.fail(DeeplinkError.DEEPLINK_FETCH_TIMEOUT);
        failed.onError(seen::add).onSuccess(seen::add);
        failed.ok("late");
        failed.fail(DeeplinkError.DEEPLINK_FETCH_OTHER);
        assertEquals(Arrays.asList(DeeplinkError.DEEPLINK_FETCH_TIMEOUT), seen);

        seen.clear();
        Outcome completeOnly = new Outcome();
        completeOnly.onComplete(() -> seen.add("before"));
        completeOnly.ok("x");
        Outcome lateComplete = new Outcome();
        lateComplete.ok("y");
        lateComplete.onComplete(() -> seen.add("after")).onSuccess(seen::add);
        assertEquals(Arrays.asList("before", "after", "y"), seen);
    }

    static class Outcome extends Fetch<Object> {
        void ok(Object result) {
            success(result);
        }

        void fail(Error error) {
            error(error);
        }
    }

    private static Intent view(String link) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
    }

    private static boolean opened(Intent intent) {
        Activity activity = new Activity();
        activity.setIntent(intent);
        return DeepLink.hadOpened(activity);
    }

    private static boolean holds(Collection<EventRequest> queue, String goal) {
        for (EventRequest request : queue) {
            if (request.body.toString().contains("\"category\":\"" + goal + "\"")) return true;
        }
        return false;
    }
}
