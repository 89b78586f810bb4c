/*
 * Exercises the tracker on an SDK that is already started, without opening activities. It sends
 * goal and e-commerce events and reads their payloads back from the server, and checks user id
 * hashing, user and device aliases and expiring the user. It also covers deep links reported
 * through deepLinkClicked and onNewIntent, and the limit-tracking switch. Two helpers do the
 * shared work: one sends a goal and returns its user object, the other collects the deeplink field
 * of every received event of one category.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.ecommerce.AddedToCartEvent;
import io.jalvato.ecommerce.Product;
import io.jalvato.ecommerce.ProductDetailsViewEvent;
import io.jalvato.ecommerce.ProductListViewEvent;
import io.jalvato.ecommerce.PurchaseEvent;
import io.jalvato.ecommerce.SearchResultViewEvent;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.GoalEvent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Links reported by hand, goal and e-commerce events, identity, aliases and limits: no activity lifecycle needed. */
public class EventsTest extends StartedSdkHarness {

    @Before
    public void startSdk() {
        start();
    }

    private Tracker tracker() {
        return JalvaTo.getTracker();
    }

    /**
     * Returns null when the payload has no user object, which is what the test expects after
     * expireUser.
     */
    private JSONObject user(String goalCategory) throws Exception {
        tracker().sendEvent(new GoalEvent(goalCategory));
        return goal(goalCategory).optJSONObject("user");
    }

    /**
     * Keeps the server's arrival order. An event without a deeplink field contributes the empty
     * string, because optString returns that.
     */
    private List<String> deeplinks(int category) {
        List<String> links = new ArrayList<>();
        for (JSONObject event : events(category)) links.add(event.optJSONObject("eventData").optString("deeplink"));
        return links;
    }

    @Test
    public void goalEventSendsItsFields() throws Exception {
        // The setters chain, so one GoalEvent carries action, label, value and a custom attribute.
        tracker().sendEvent(new GoalEvent("level_up").setAction("tap").setLabel("boss").setValue(3)
                .setCustomAttribute("stage", "5-1"));
        JSONObject payload = goal("level_up");
        // Events sent through sendEvent are marked as triggered by the user.
        assertEquals("user", payload.getString("triggeredBy"));
        JSONObject goal = payload.getJSONObject("eventData").getJSONObject("goal");
        assertEquals("tap", goal.getString("action"));
        assertEquals("boss", goal.getString("label"));
        assertEquals(3, goal.getInt("value"));
        assertEquals("5-1", goal.getJSONObject("customAttributes").getString("stage"));
        // A goal whose value was never set reports 0.
        assertEquals(0, new GoalEvent("plain").getValue());
    }

    @Test
    public void ecommerceEventsSendTheirProducts() throws Exception {
        // One product with all six fields set. Each of the five e-commerce events must send it
        // unchanged as the first entry of semanticAttributes.products.
        Product shoe = new Product().setId("p1").setName("Shoe").setPrice(9.5).setCurrency("KRW").setQuantity(2)
                .setPosition(1);
        tracker().sendEvent(new ProductDetailsViewEvent(shoe));
        tracker().sendEvent(new ProductListViewEvent("list1", shoe));
        tracker().sendEvent(new SearchResultViewEvent("shoes", shoe));
        tracker().sendEvent(new AddedToCartEvent("cart1", shoe).setTotalValue(19).setCurrency("KRW"));
        tracker().sendEvent(new PurchaseEvent(shoe).setTransactionId("t1").setTotalValue(19).setCurrency("KRW"));
        // org.json accepts unquoted keys and values here, and turns 9.5 and 2 into numbers rather
        // than strings.
        JSONObject expected = new JSONObject("{productID:p1,name:Shoe,price:9.5,currency:KRW,quantity:2,position:1}");
        for (String category : new String[] {"product.viewed", "productList.viewed", "searchResults.viewed",
                "product.addedToCart", "order.completed"}) {
            // Each event class sends its goal under jalvato.ecommerce. followed by its own
            // category.
            JSONObject goal = goal("jalvato.ecommerce." + category).getJSONObject("eventData").getJSONObject("goal");
            JSONObject product = goal.getJSONObject("semanticAttributes").getJSONArray("products").getJSONObject(0);
            // The field count is compared too, so an extra product field would fail the test.
            assertEquals(category, expected.length(), product.length());
            for (String key : new String[] {"productID", "name", "price", "currency", "quantity", "position"}) {
                // The values are compared as strings, so 9.5 and 2 match whatever numeric type
                // each side parsed them into.
                assertEquals(category + " " + key, expected.get(key).toString(), product.get(key).toString());
            }
        }
        JSONObject purchase = goal("jalvato.ecommerce.order.completed").getJSONObject("eventData").getJSONObject("goal");
        // The purchase's total value becomes the goal value, its currency a custom attribute and
        // its transaction id a semantic attribute.
        assertEquals(19, purchase.getInt("value"));
        assertEquals("KRW", purchase.getJSONObject("customAttributes").getString("currency"));
        assertEquals("t1", purchase.getJSONObject("semanticAttributes").getString("transactionID"));
    }

    @Test
    public void signUpHashesUserIdAndSignInSendsItRawWhenHashingIsOff() throws Exception {
        // With hashing on, the sign-up goal carries the SHA-256 of the id instead of the id.
        JalvaTo.userSignup("u0");
        assertEquals(sha256("u0"), goal("jalvato.user.signup").getJSONObject("user").getString("externalUserID"));
        JalvaTo.getSetting().setIsUserInfoHashed(false);
        JalvaTo.userSignin("u1");
        // Hashing is turned back on before the check, yet the sign-in goal still carries the raw
        // id it was built with while hashing was off.
        JalvaTo.getSetting().setIsUserInfoHashed(true);
        assertEquals("u1", goal("jalvato.user.signin").getJSONObject("user").getString("externalUserID"));
    }

    @Test
    public void identitySetBeforeAndAfterInitIsSentUntilExpired() throws Exception {
        JalvaTo.clear();   // not started: State keeps the values in Config
        HashMap<String, String> tier = new HashMap<>();
        tier.put("tier", "gold");
        JalvaTo.getState().setUserID("id-1");
        JalvaTo.getState().setUserPhone("+821012345678");
        JalvaTo.getState().setUserAlias(tier);
        start();
        JalvaTo.getState().setUserEmail("a@b.c");
        JalvaTo.getState().addUserAlias("loyalty", "silver");   // added to the alias set before init

        JSONObject user = user("identity");
        // Id, phone and email are all sent hashed, whether they were set before or after start.
        // The alias holds both the map set before start and the entry added after it.
        assertEquals(sha256("id-1"), user.getString("externalUserID"));
        assertEquals(sha256("+821012345678"), user.getString("externalUserPhone"));
        assertEquals(sha256("a@b.c"), user.getString("externalUserEmail"));
        assertEquals("gold", user.getJSONObject("alias").getString("tier"));
        assertEquals("silver", user.getJSONObject("alias").getString("loyalty"));

        // After expireUser the next goal has no user object, and the alias stored in Config is
        // removed.
        tracker().expireUser();
        assertNull(user("expired"));
        assertNull(Config.getInstance().getObject("alias", null));   // the stored alias is gone
        JalvaTo.getState().addUserAlias("after", "x");
        JSONObject alias = user("after-expiry").getJSONObject("alias");
        assertEquals("x", alias.getString("after"));
        // Only the entry added after expiry is sent, so tier and loyalty did not survive.
        assertEquals(1, alias.length());
    }

    @Test
    public void deviceAliasIsSentInPayloads() throws Exception {
        HashMap<String, String> alias = new HashMap<>();
        alias.put("store", "s1");
        // setDeviceAlias and addDeviceAlias combine, and the result goes under device.alias in
        // every payload checked here.
        JalvaTo.getState().setDeviceAlias(alias);
        JalvaTo.getState().addDeviceAlias("tier", "gold");
        tracker().sendEvent(new GoalEvent("device-alias"));
        JSONObject sent = goal("device-alias").getJSONObject("device").getJSONObject("alias");
        assertEquals("s1", sent.getString("store"));
        assertEquals("gold", sent.getString("tier"));
    }

    @Test
    public void deepLinksReportedByHandAreSent() throws Exception {
        List<String> links = new CopyOnWriteArrayList<>();
        JalvaTo.getDeeplink().setDeeplinkCallback(links::add);
        JalvaTo.deepLinkClicked("testapp://clicked/1");
        Config.getInstance().setBackgroundTimestamp(1);   // session timed out
        // After a timed-out session, a VIEW intent reaches the deeplink callback before this
        // method returns, and goes out as 9162. The hand-reported link goes out as 9168.
        tracker().onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("testapp://intent/2")));
        assertTrue(links.contains("testapp://intent/2"));
        await("9168 and 9162", 15000, () -> deeplinks(9168).contains("testapp://clicked/1")
                && deeplinks(9162).contains("testapp://intent/2"));

        // With this flag set, a link on the app's own scheme is dropped while one on go.jalvato.io
        // is sent. The flag is reset in finally so later tests in this class run without it.
        DeepLink.trackJalvatoLinkOnly();
        try {
            JalvaTo.deepLinkClicked("testapp://dropped/3");
            JalvaTo.deepLinkClicked("https://go.jalvato.io/kept/4");
            // The kept link was reported after the dropped one, so once it has arrived the check
            // that the dropped one is absent means something.
            await("kept link", 15000, () -> deeplinks(9168).contains("https://go.jalvato.io/kept/4"));
            assertFalse(deeplinks(9168).contains("testapp://dropped/3"));
        } finally {
            DeepLink.trackJalvatoLinkOnly = false;
        }
    }

    @Test
    public void limitUserTrackingSendsNothingAndIsKeptInConfig() throws Exception {
        JalvaTo.setWifiInfoEnable(true);   // the switch keeps its argument
        assertTrue(JalvaTo.getWifiInfoEnable());
        JalvaTo.setWifiInfoEnable(false);

        JalvaTo.setLimitUserTracking(true);
        try {
            tracker().sendEvent(new GoalEvent("limited"));
            JalvaTo.deepLinkClicked("testapp://limited");
            // Seven seconds is longer than the 5 s batching the harness describes, so anything
            // queued would have gone out by now.
            settle(7000);
            assertNull(goalOrNull("limited"));
            assertFalse(deeplinks(9168).contains("testapp://limited"));

            assertTrue(Config.getInstance().getLimitTracking());   // init reads it at the next start
        } finally {
            // Reset in finally, so a failed assertion does not leave tracking limited for the
            // other tests in this class.
            JalvaTo.setLimitUserTracking(false);
        }
    }
}
