/*
 * Keeps where the install came from as a JSON object. load restores it from Config.
 * updateFromServer POSTs app and device values to the attribution endpoint. When the answer
 * succeeds, it replaces the data, saves it to Config and passes this object to every registered
 * integration. get reads single keys from whatever data is current.
 */
package io.jalvato.statistics;

import android.content.Context;

import io.jalvato.Config;
import io.jalvato.Constants;
import io.jalvato.JalvaTo;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the install came from (channel, campaign, ...), as the server attributes it. Kept in
 * Config and handed to the registered integrations whenever the server answers.
 */
public class Attribution {
    private static final String KEY_ATTRIBUTION = "attribution";

    /**
     * Empty until load or a server answer, so get returns null for every key.
     */
    private JSONObject data = new JSONObject();

    public void load() {
        String stored = Config.getInstance().getString(KEY_ATTRIBUTION, null);
        // With nothing stored, the current data is kept.
        if (stored == null) return;
        try {
            data = new JSONObject(stored);
        } catch (JSONException e) {
            // Stored text that isn't JSON leaves the previous data in place.
            Logger.w("Stored attribution is not JSON", e);
        }
    }

    public void updateFromServer(final Context context) {
        DeviceInfo device = DeviceInfo.getInstance();
        // The host is read at call time, so the jalvato.host system property applies.
        ABRequest request = new ABRequest("POST", Constants.getHost() + "/api/v3/apps/" + JalvaTo.appId + "/attribution");
        // Uses whatever DeviceInfo holds now. If fetch has not run, version and package are null
        // or 0.
        request.body = new Param()
                .put("eventTimestamp", System.currentTimeMillis())
                .put("sdkVersion", "M_A_v1.7.9")
                .put("app", new Param()
                        .put("version", device.appVersion)
                        .put("versionCode", device.appVersionCode)
                        .put("packageName", device.packageName))
                .put("device", device.serialize())
                .toJson();

        request.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                // Failed means any status outside 200–299, including the shared no-network (-1)
                // and send (-2) responses.
                if (response.isFailed()) {
                    Logger.w("Failed to get attribution. HTTP %d", response.status);
                    return;
                }
                try {
                    // Only the "data" object is kept. A body without it throws, and the earlier
                    // data is left unchanged.
                    data = new JSONObject(response.body).getJSONObject("data");
                } catch (JSONException e) {
                    Logger.e("Failed to parse attribution.", e);
                    return;
                }
                // Saved before the integrations are told, so a later load finds the same data.
                Config.getInstance().put(KEY_ATTRIBUTION, data.toString());
                Config.getInstance().save();
                IntegrationManager.sendAttribution(context, Attribution.this);
            }
        });
    }

    /**
     * A value such as "channel" or "campaign", or null when the attribution has none.
     */
    public String get(String key) {
        // isNull is true for both a missing key and JSON null. optString turns other values into
        // text, for example a number 3 becomes "3".
        return data.isNull(key) ? null : data.optString(key);
    }
}
