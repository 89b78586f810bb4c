/*
 * Sends placement clicks to paths on the test server's port under a deeplink.page host, and checks
 * which link each click opens. That is the server's deep link if it has one, else the caller's
 * link. When the server's link is empty, it is the fallback, provided an activity can handle it.
 * The test also checks the query parameters the SDK adds to clicks and impressions.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;

/** Placement clicks open the server's deep link, else its fallback; impressions are reported. */
public class PlacementTest extends SdkHarness {
    /**
     * Matches a device_uuid of 36 hex digits and dashes anywhere in the query.
     */
    private static final String UUID = ".*device_uuid=[0-9a-f-]{36}.*";

    @Test
    public void clickOpensServerDeeplinkElseFallbackAndImpressionIsReported() {
        init();
        String base = "https://testapp.deeplink.page:" + server.port();
        JalvaTo.getPlacement().click(base + "/placement-a", "testapp://mine", null);
        assertEquals("testapp://banner/1", nextStarted().getDataString());
        // The first request to this path is the click, marked server_to_server_click and carrying
        // the device uuid.
        assertTrue(query(0), query(0).contains("ad_type=server_to_server_click") && query(0).matches(UUID));

        // an answer without deeplink keeps the caller's; encoded query values stay encoded
        JalvaTo.getPlacement().click(base + "/placement-plain?q=a%26b%3Dc", "testapp://mine", null);
        assertEquals("testapp://mine", nextStarted().getDataString());
        // The percent-encoded value reaches the server as it was sent, not decoded.
        assertTrue(server.requests("/placement-plain").get(0).query.contains("q=a%26b%3Dc"));

        // the server's deeplink "" opens nothing; only the fallback has an activity
        shadowOf(app).checkActivities(true);
        String fallback = "https://shop.example.com/landing";
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = app.getPackageName();
        info.activityInfo.name = MainActivity.class.getName();
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)), info);
        JalvaTo.getPlacement().click(base + "/placement-fallback", null, null);
        assertEquals(fallback, nextStarted().getDataString());

        JalvaTo.getPlacement().impression(base + "/placement-a?slot=top");
        // The impression is the second request to this path, after the click, and keeps the
        // caller's slot parameter.
        await("impression", 15000, () -> server.requests("/placement-a").size() == 2);
        assertTrue(query(1), query(1).contains("ad_type=view") && query(1).contains("slot=top") && query(1).matches(UUID));
    }

    /**
     * Polls until a started activity is recorded and returns its intent. The one-element array
     * carries the intent out of the lambda.
     */
    private Intent nextStarted() {
        Intent[] started = new Intent[1];
        await("an opened link", 15000, () -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        return started[0];
    }

    private String query(int index) {
        return server.requests("/placement-a").get(index).query;
    }
}
