/*
 * Forwards attribution values to an SDK that is reached only through reflection, so this class
 * compiles and loads without that SDK on the classpath. sendAttribution gets the SDK singleton for
 * the given context and its current user. It builds an attribution object from four attribution
 * fields and sets three more fields as custom user attributes. Every lookup or invocation failure
 * lands in one catch and is logged as the SDK being absent, so a call that fails late leaves the
 * earlier updates in place. onInstall does nothing.
 */
package io.jalvato.integration;

import android.content.Context;

import androidx.annotation.Nullable;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Attribution;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Integrator implements Appboy SDK.
 */
public class AppboyIntegrator implements Integrator {
    /**
     * Send attribution data to Appboy SDK.
     */
    @Override
    public void sendAttribution(Context context, Attribution attrib) {
        try {
            Class<?> appboyClass = Class.forName("com.appboy.Appboy");
            // getInstance is static, so it is invoked with a null receiver; the user is then read
            // from the returned instance.
            Object appboy = appboyClass.getMethod("getInstance", Context.class).invoke(null, context);
            Object user = appboyClass.getMethod("getCurrentUser").invoke(appboy);

            Class<?> attributionDataClass = Class.forName("com.appboy.models.outgoing.AttributionData");

            // The four string arguments are passed positionally as channel, campaign, ad_group and
            // ad_creative, so their order must match this constructor.
            Constructor constructor = attributionDataClass.getConstructor(String.class, String.class, String.class, String.class);
            Object attributionData = constructor.newInstance(
                    nonNullString(attrib.get("channel")),
                    nonNullString(attrib.get("campaign")),
                    nonNullString(attrib.get("ad_group")),
                    nonNullString(attrib.get("ad_creative"))
            );

            Class<?> userClass = Class.forName("com.appboy.AppboyUser");
            userClass.getMethod("setAttributionData", attributionDataClass).invoke(user, attributionData);
            Method setCustomAttributeMethod = userClass.getMethod("setCustomUserAttribute", String.class, String.class);
            setCustomAttributeMethod.invoke(user, "content", nonNullString(attrib.get("content")));
            setCustomAttributeMethod.invoke(user, "medium", nonNullString(attrib.get("medium")));
            setCustomAttributeMethod.invoke(user, "term", nonNullString(attrib.get("term")));

            Logger.d("Sent attribution data to Appboy.");
        } catch (Exception err) {
            Logger.e("Appboy SDK not found! Please integrate Appboy SDK to your app first.", err);
        }
    }

    @Override
    public void onInstall(Context context) {

    }

    /**
     * A missing value becomes the literal text "null" rather than a null reference, so the
     * reflective calls always receive a String.
     */
    private String nonNullString(@Nullable String str) {
        if (str == null) {
            return "null";
        } else {
            return str;
        }
    }
}
