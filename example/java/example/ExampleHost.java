/*
 * Runs ExampleApp under Robolectric with the SDK aimed at a local StubServer, then checks the
 * requests the SDK sends. pointAtStandIns sets the host properties, the referrer and the
 * advertising id before the application is created, because Constants reads jalvato.host each time
 * a URL is built. run drives two ExampleActivity instances through their lifecycles. After each
 * step it uses await to poll until got finds the expected request in server.requests(). The
 * helpers share the static server field.
 */
package example;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.installreferrer.api.InstallReferrerClient;
import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import stubserver.StubServer;

/** The host: runs ExampleApp under Robolectric against the stand-in server and prints what it got. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the server starts before Robolectric would install Conscrypt
public class ExampleHost {
    /**
     * Set once in pointAtStandIns and read by run, got and await.
     */
    static StubServer server;

    /** Runs before Robolectric creates ExampleApp, whose onCreate starts the SDK. */
    @BeforeClass
    public static void pointAtStandIns() throws Exception {
        server = StubServer.start(0);
        // The secondary host is the same server under /secondary, so requests meant for the
        // secondary server are recorded too, with that path prefix.
        System.setProperty("jalvato.host", server.url());
        System.setProperty("jalvato.secondaryHost", server.url() + "/secondary");
        // The 9161 install wait later looks for utm_source=example, so this referrer must contain
        // it.
        InstallReferrerClient.setReferrer("utm_source=example&utm_medium=cpc", 1700000000L, 1700000005L);
        // DeviceInfo.fetch reflects on a class with this same name to read the advertising id.
        AdvertisingIdClient.setAdvertisingId("38400000-8cf0-11bd-b23e-10b96e40000d", false);
    }

    @Test
    public void run() throws Exception {
        // Hex SHA-256 of the id that ExampleActivity signs in with. %064x keeps leading zeros that
        // BigInteger would drop. The goal and purchase waits expect this digest, not "user-42".
        String user = String.format("%064x", new BigInteger(1,
                MessageDigest.getInstance("SHA-256").digest("user-42".getBytes("UTF-8"))));
        // setup creates, starts and resumes the screen, so its onCreate sends the goal and the
        // purchase here.
        ActivityController<ExampleActivity> screen = Robolectric.buildActivity(ExampleActivity.class).setup();
        await("9161 install with the referrer", () -> got("/9161", "utm_source=example"));
        await("9360 goal with the hashed user", () -> got("/9360", "example.button", user));
        await("9360 purchase with the hashed user and products", () -> got("/9360", "products", "Scarf", user));

        screen.pause().stop();
        // Stopping the screen and then trimming memory with UI_HIDDEN moves the app to the
        // background before the /9269 wait.
        RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        await("9269 background", () -> got("/9269"));
        screen.start().resume();
        await("9165 foreground", () -> got("/9165"));
        screen.pause().stop().destroy();
        await("9260 shutdown", () -> got("/9260"));

        // Uses the server's port, so the tracking-link GET is recorded with path /example-link.
        String link = "https://exampleapp.deeplink.page:" + server.port() + "/example-link";
        // This second screen gets a VIEW intent. Its onCreate passes the intent to the deep-link
        // fetch, and the fetch's success sets ExampleActivity.resolved.
        Robolectric.buildActivity(ExampleActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(RuntimeEnvironment.getApplication(), ExampleActivity.class)).setup();
        await("tracking-link GET with ad_type and device_uuid", () -> got("/example-link", "ad_type=", "device_uuid="));
        // Must match what the server returns for /example-link.
        await("resolved link", () -> "exampleapp://item/3".equals(ExampleActivity.resolved));
        await("9168 deep-link launch", () -> got("/9168"));
        // Attribution data shows up once an attribution answer has been passed through
        // IntegrationManager to the integrations, including the AppboyIntegrator set up in
        // ExampleApp.
        AppboyUser appboy = Appboy.getInstance(RuntimeEnvironment.getApplication()).getCurrentUser();
        await("Appboy attribution", () -> appboy.getAttributionData() != null);

        System.out.println("[example-host] the server received:");
        for (StubServer.Request r : server.requests()) System.out.println("  " + r);
        System.out.println("[example-host] Appboy got: " + appboy.getAttributionData() + " " + appboy.getCustomUserAttributes());
        server.stop();
    }

    /** Whether a request's path holds the text and its query and body hold all the parts. */
    static boolean got(String path, String... parts) {
        // The label lets a missing part skip straight to the next request. Example: for
        // got("/9360", "products", "Scarf", user), a goal event lacks "products" and is skipped,
        // while the purchase matches and returns true.
        next:
        for (StubServer.Request r : server.requests()) {
            if (!r.path.contains(path)) continue;
            // Query and body are joined with a space so each part may sit in either one. With no
            // parts, the first request whose path matches is enough.
            for (String part : parts) if (!(r.query + " " + r.body).contains(part)) continue next;
            return true;
        }
        return false;
    }

    /** Runs the main looper while real time passes, up to 20 s. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, not Robolectric's clock. The failure message lists
        // every request received, to help diagnosis.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("no " + what + " within 20 s; server got " + server.requests());
            // Runs the tasks posted to the main looper, then sleeps so the daemon worker threads
            // can make progress.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        System.out.println("[example-host] seen: " + what);
    }
}
