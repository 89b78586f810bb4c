package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

/**
 * An additional data collection interface, such as another analytics SDK.
 */
public interface Integrator {
    /**
     * Called each time the server answers with attribution, not only the first time.
     */
    void sendAttribution(Context context, Attribution attribution);

    void onInstall(Context context);
}
