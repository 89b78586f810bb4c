package example;

import android.app.Activity;
import android.os.Bundle;

import io.jalvato.JalvaTo;
import io.jalvato.ecommerce.Product;
import io.jalvato.ecommerce.PurchaseEvent;
import io.jalvato.statistics.events.GoalEvent;

import java.util.Arrays;

/** The app's screen: signs in, sends a goal and a purchase, resolves the link it was opened with. */
public class ExampleActivity extends Activity {
    /** The last link resolved, for the host to see. */
    public static volatile String resolved;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Signs in before any event is sent, because the host looks for the hashed user id in both
        // the goal and the purchase.
        JalvaTo.userSignin("user-42");
        JalvaTo.getTracker().sendEvent(new GoalEvent("example.button").setAction("tap").setLabel("hero").setValue(1));
        Product coat = new Product().setId("p-1").setName("Coat").setPrice(120).setCurrency("EUR").setQuantity(1);
        Product scarf = new Product().setId("p-2").setName("Scarf").setPrice(15).setCurrency("EUR").setQuantity(2);
        // The total matches the products: 120 × 1 + 15 × 2 = 150.
        JalvaTo.getTracker().sendEvent(new PurchaseEvent(Arrays.asList(coat, scarf)).setTotalValue(150).setCurrency("EUR"));
        // resolved stays null until the callback runs, and the host polls for that.
        JalvaTo.getDeeplink().fetch(getIntent()).onSuccess(link -> {
            resolved = link;
            System.out.println("[example] resolved deep link: " + link);
        });
    }
}
