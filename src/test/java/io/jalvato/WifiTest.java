package io.jalvato;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import io.jalvato.statistics.events.GoalEvent;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

/** With Wi-Fi collection on, permissions granted and location on, a scan rides along with events. */
public class WifiTest extends StartedSdkHarness {

    @Test
    public void wifiScanIsAttachedToEventData() throws Exception {
        JalvaTo.setWifiInfoEnable(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.CHANGE_WIFI_STATE, Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ScanResult spot = new ScanResult();
        spot.BSSID = "00:11:22:33:44:55";
        spot.SSID = "cafe";
        spot.level = -50;
        spot.frequency = 2412;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE))
                .setScanResults(Collections.singletonList(spot));
        start();

        // sendEvent waits for the scan on the calling thread, and the scan results come as a
        // broadcast on the main looper (which await runs), so the event is sent from another thread
        new Thread(() -> JalvaTo.getTracker().sendEvent(new GoalEvent("nearby"))).start();
        JSONObject signal = awaitEvent(9360).getJSONObject("eventData").getJSONArray("wifiSignals:").getJSONObject(0);
        assertEquals("00:11:22:33:44:55", signal.getString("bssid"));
        assertEquals("cafe", signal.getString("ssid"));
        assertEquals(2412, signal.getInt("frequency"));
    }
}
