/*
 * Collects nearby Wi-Fi access points for the tracker. A caller gets the shared instance and calls
 * getWifiList. That runs the checks in isWifiScanable, turns Wi-Fi on if scanning is unavailable,
 * registers the receiver and starts a scan. The receiver counts scan-result broadcasts. Once
 * results arrive, or after the fourth broadcast, it calls stopScan to undo its own Wi-Fi change
 * and unregister itself, then completes Tracker.wifiFuture with the list built by scanComplete.
 * retryCounter and wifiStateChanger carry state from the scan start to the receiver, and stopScan
 * resets both.
 */
package io.jalvato.deviceinfo;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

import io.jalvato.JalvaTo;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.Tracker;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class WifiListProvider {
    private Context context;
    private WifiManager wifiManager;
    /**
     * True only after makeWifiEnable switched Wi-Fi on, so stopScan turns Wi-Fi back off only in
     * that case and leaves Wi-Fi that was already on untouched.
     */
    private boolean wifiStateChanger;
    private static WifiListProvider instance;
    /**
     * Number of scan-result broadcasts seen since the last stopScan.
     */
    private int retryCounter;
    Param param;

    private WifiListProvider(Context context) {
        this.context = context;

        param = new Param();
        retryCounter = 0;
        initWifiScanner();
    }

    private void initWifiScanner() {

        wifiManager = (WifiManager) this.context.getSystemService(Context.WIFI_SERVICE);
        wifiStateChanger = false;
    }

    /**
     * Creates the single instance lazily; the context from the first call is kept for every later
     * caller, and contexts passed afterwards are ignored.
     */
    public static synchronized WifiListProvider getInstance(Context context) {
        if (instance == null) {
            instance = new WifiListProvider(context);
        }
        return instance;
    }

    @SuppressLint("MissingPermission")
    public boolean getWifiList() {

        // True means the scan was requested, not that results exist; results arrive later through
        // Tracker.wifiFuture. If any check fails, nothing is registered and false is returned.
        if (isWifiScanable()) {
            IntentFilter intentFilter;

            if (!isWifiScanEnable()) {
                makeWifiEnable();
            }

            intentFilter = new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // Registered before startScan so the results broadcast cannot arrive with no receiver
            // in place; stopScan is what unregisters it.
            context.registerReceiver(receiver, intentFilter);
            wifiManager.startScan();
            return true;
        }
        return false;
    }

    /**
     * Checks run in order and the first failure returns false: the SDK's Wi-Fi setting,
     * ACCESS_WIFI_STATE, CHANGE_WIFI_STATE, hotspot off, and from API 23 on a location permission
     * plus an enabled GPS provider.
     */
    public boolean isWifiScanable() {
        if(!JalvaTo.getWifiInfoEnable()){
            Logger.d("Collectin Wifi Data is denied");
            return false;
        }

        if(!hasPermission(Manifest.permission.ACCESS_WIFI_STATE)){
            Logger.d("ACESS_WIFI_STATE Deny");
            return false;
        }

        if(!hasPermission(Manifest.permission.CHANGE_WIFI_STATE)){
            Logger.d("CHANGE_WIFI_STATE Deny");
            return false;
        }

        if (isHotspotState()) {
            Logger.d("Hotspot is on");
            return false;
        }
        //check location permission and gps state
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (!hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) && !hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                return false;
            }
            else{
                if (!isGpsEnable()){
                    return false;
                }
            }
        }
        if (!isWifiScanEnable()) {
            if (!hasPermission(Manifest.permission.CHANGE_WIFI_STATE))
                return false;
        }
        return true;
    }

    /**
     * Scanning counts as possible when Wi-Fi is enabled or enabling. From API 18 it also counts
     * when the system allows scans with Wi-Fi off, per isScanAlwaysAvailable.
     */
    @SuppressLint("MissingPermission")
    private boolean isWifiScanEnable() {
        if (wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED || wifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLING) {
            return true;
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            Logger.d("wifi not available");
            return false;
        }
        Logger.d("is Wifi enable : " + wifiManager.isScanAlwaysAvailable());
        if (!wifiManager.isScanAlwaysAvailable()) {
            Logger.d("wifi not available");
            return false;
        }
        return true;
    }

    /**
     * Returns false without a location permission or when the "gps" provider is disabled; a null
     * LocationManager falls through to true.
     */
    private boolean isGpsEnable() {

        if (hasPermission(Manifest.permission.ACCESS_FINE_LOCATION) || hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION)) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (locationManager != null && !locationManager.isProviderEnabled("gps")) {
                Logger.d("gps disable");
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    @SuppressLint("MissingPermission")
    private void makeWifiEnable() {
        wifiStateChanger = true;
        this.wifiManager.setWifiEnabled(true);
        Logger.d("make Wifi Enable");
    }

    /**
     * Granted if checkSelfPermission says so on API 23 and later, or if the package manager
     * reports the permission granted to this package; the second check also covers releases where
     * checkSelfPermission does not exist.
     */
    private boolean hasPermission(String permission) {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED)
                || context.getPackageManager().checkPermission(permission, context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Must follow a getWifiList that registered the receiver, because unregisterReceiver throws
     * IllegalArgumentException for a receiver that is not registered.
     */
    @SuppressLint("MissingPermission")
    private void stopScan() {
        Logger.d("stop Scan");
        if (wifiStateChanger) {
            this.wifiManager.setWifiEnabled(false);
        }
        this.wifiStateChanger = false;
        this.context.unregisterReceiver(receiver);
        retryCounter = 0;
    }

    /**
     * Reads the access-point state through reflection on getWifiApState. Values above 10 are
     * shifted down by 10, so 13 becomes 3, and then 2 or 3 count as hotspot on. Any reflection
     * failure also returns true, which makes isWifiScanable refuse the scan.
     */
    public boolean isHotspotState() {
        int apState;
        try {
            Method method = this.wifiManager.getClass().getMethod("getWifiApState");
            apState = (Integer) method.invoke(this.wifiManager);
            if (apState > 10) {
                apState -= 10;
            }
        } catch (Exception e) {
            Logger.w("err on Hotspot Checker", e);
            return true;
        }
        if (apState == 2 || apState == 3) {
            return true;
        }
        return false;
    }

    /**
     * Turns each ScanResult into a Param holding BSSID, SSID, a signal bucket, frequency and
     * capabilities. calculateSignalLevel with 5 levels maps the raw level to 0..4. An empty input
     * gives an empty list.
     */
    public List<Param> scanComplete(List<ScanResult> wifiResults) {

        List<Param> wifiListParam = new ArrayList<Param>();

        int wifiListCounter = 0;
        for (ScanResult result : wifiResults) {
            Param wifiParam = new Param();
            wifiParam.maybePut("bssid", result.BSSID);
            wifiParam.maybePut("ssid", result.SSID);
            int rssi = WifiManager.calculateSignalLevel(result.level, 5);
            wifiParam.maybePut("rssi", rssi);
            wifiParam.maybePut("frequency", result.frequency);
            wifiParam.maybePut("capability", result.capabilities);
            wifiListParam.add(wifiParam);
            wifiListCounter++;

            // The check comes after the add, so 30 results stop the loop when the counter reaches
            // 21, which returns 21 entries.
            if (wifiListCounter > 20) break;
        }
        return wifiListParam;
    }

    /**
     * Waits for scan results, and relays network-state changes to the app as a custom broadcast.
     */
    @SuppressLint("MissingPermission")
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null && action.equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)) {
                List<ScanResult> results = wifiManager.getScanResults();
                retryCounter++;
                // An empty list keeps the receiver waiting for the next results broadcast. On the
                // fourth broadcast the counter is 4, which is above 3, so the future completes
                // even if the list is empty.
                if (results.size() > 0 || retryCounter > 3) {
                    Logger.d("wifi Retry Counter : " + retryCounter);
                    // stopScan resets the counter and unregisters before the future completes, so
                    // later broadcasts do not complete it again.
                    stopScan();

                    Tracker.wifiFuture.complete(scanComplete(results));
                }
            } else if( action != null && action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)){
                context.sendBroadcast(new Intent("wifi.ON_NETWORK_STATE_CHANGED"));
            }
        }
    };
}
