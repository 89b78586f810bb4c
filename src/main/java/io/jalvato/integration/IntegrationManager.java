/*
 * Static registry of integrations. Install and attribution notifications go to every registered
 * integrator in the order it was added.
 */
package io.jalvato.integration;

import android.content.Context;

import io.jalvato.statistics.Attribution;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IntegrationManager {
    /**
     * Copy-on-write, so a registration during a notification loop on another thread doesn't
     * disturb the loop, which iterates a snapshot.
     */
    private static final List<Integrator> integrators = new CopyOnWriteArrayList<>();

    public static void registerIntegration(Integrator integrator) {
        // Null is ignored. Adding the same integrator twice makes it receive every notification
        // twice.
        if (integrator != null) integrators.add(integrator);
    }

    public static void notifyInstalled(Context context) {
        for (Integrator integrator : integrators) {
            integrator.onInstall(context);
        }
    }

    public static void sendAttribution(Context context, Attribution attribution) {
        for (Integrator integrator : integrators) {
            integrator.sendAttribution(context, attribution);
        }
    }
}
