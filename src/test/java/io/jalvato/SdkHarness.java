package io.jalvato;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.StubServer;

/**
 * Starts the stand-in server, points the SDK at it and drives an app the way Android does. Each
 * test class runs in its own JVM (see pom.xml), so each starts a fresh SDK.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkHarness {
    protected static final String APP = "testapp";
    protected static final String TOKEN = "app-token-1";

    protected static StubServer server;
    protected Application app;

    public static class MainActivity extends Activity {
    }

    /** One server for the JVM (one test class): the SDK keeps its host for queued requests. */
    @Before
    public void startServer() throws Exception {
        ShadowLog.stream = System.out;
        // The properties are set before any init, so the SDK sends to this server.
        if (server == null) {
            server = StubServer.start(0);
            System.setProperty("jalvato.host", server.url());
            System.setProperty("jalvato.secondaryHost", server.url() + "/secondary");
        }
        app = RuntimeEnvironment.getApplication();
    }

    @AfterClass
    public static void stopServer() {
        if (server != null) server.stop();
        // Cleared so a later @Before starts a new server.
        server = null;
    }

    protected void init() {
        init(APP);
    }

    protected void init(String appName) {
        JalvaTo.init(app, appName, TOKEN);
    }

    protected ActivityController<MainActivity> open(Intent intent) {
        // setup() runs create, start, post-create, resume and visible, so the activity is in front
        // when this returns.
        return Robolectric.buildActivity(MainActivity.class, intent).setup();
    }

    protected ActivityController<MainActivity> open() {
        return open(new Intent(app, MainActivity.class));
    }

    protected ActivityController<MainActivity> openLink(String link) {
        return open(new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity.class));
    }

    /** Runs the main looper and real time until the condition holds. */
    protected void await(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling the main looper runs posted SDK work and callbacks on this thread between
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The failure lists every path the server got, to show what did arrive.
            if (System.currentTimeMillis() > end) fail("Timed out waiting for " + what + "; server got " + paths());
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Payloads of the events of one category that the server received, oldest first. */
    protected List<JSONObject> events(int category) {
        List<JSONObject> found = new ArrayList<>();
        for (StubServer.Request request : server.requests("/events/")) {
            // Matched on the last path segment, which is the category.
            if (request.path.endsWith("/" + category)) {
                try {
                    found.add(new JSONObject(request.body));
                } catch (Exception e) {
                    throw new AssertionError(e);
                }
            }
        }
        return found;
    }

    /** Waits for the event (events go out in 5 s batches) and returns its latest payload. */
    protected JSONObject awaitEvent(int category) {
        await("event " + category, 15000, () -> !events(category).isEmpty());
        List<JSONObject> found = events(category);
        // The latest payload, since one category can arrive more than once.
        return found.get(found.size() - 1);
    }

    /** Lets the SDK work for the given time, for checks that something did not happen. */
    protected void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Allows a second beyond the wait so the timeout never fires first.
        await("time", millis + 1000, () -> System.currentTimeMillis() >= end);
    }

    protected List<String> paths() {
        List<String> paths = new ArrayList<>();
        for (StubServer.Request request : server.requests()) paths.add(request.method + " " + request.path);
        return paths;
    }
}
