/*
 * Registers the Appboy integrator and a custom Integrator after init but before the first activity
 * opens. The custom one's onInstall must have run during that launch. Appboy's current user must
 * then get the server's attribution: network, campaign, ad group and creative as attribution data,
 * and content, medium and term as exactly three custom attributes.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.appboy.Appboy;
import com.appboy.AppboyUser;
import com.appboy.models.outgoing.AttributionData;

import io.jalvato.integration.AppboyIntegrator;
import io.jalvato.integration.Integrator;
import io.jalvato.statistics.Attribution;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** Integrations hear of the install, and Appboy gets the server's attribution. */
public class IntegrationTest extends SdkHarness {

    @Test
    public void appboyGetsTheAttributionAndIntegratorsHearTheInstall() {
        AtomicBoolean installed = new AtomicBoolean();
        init();
        JalvaTo.turnOnIntegration(new AppboyIntegrator());
        // sendAttribution is left empty; this integrator only records that onInstall was called.
        JalvaTo.turnOnIntegration(new Integrator() {
            @Override
            public void sendAttribution(Context context, Attribution attribution) {
            }

            @Override
            public void onInstall(Context context) {
                installed.set(true);
            }
        });
        open();
        // Read right after open with no waiting, so onInstall must already have run during the
        // activity setup.
        assertTrue(installed.get());

        AppboyUser user = Appboy.getInstance(app).getCurrentUser();
        await("attribution in Appboy", 15000, () -> user.getCustomUserAttributes().size() == 3);
        AttributionData data = user.getAttributionData();
        assertEquals(Arrays.asList("google", "spring_sale", "group1", "banner1"),
                Arrays.asList(data.getNetwork(), data.getCampaign(), data.getAdGroup(), data.getCreative()));
        Map<String, String> custom = new HashMap<>();
        custom.put("content", "c1");
        custom.put("medium", "cpc");
        custom.put("term", "shoes");
        assertEquals(custom, user.getCustomUserAttributes());
    }
}
