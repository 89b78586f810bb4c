/*
 * Singleton that collects app and device values once and serializes them into payloads. fetch
 * reads the package info, the stored UUID, the advertising id through reflection and the Wi-Fi
 * scan capability. A failure in one step is only logged, so the later steps still run. fetch then
 * sets FETCHED, so observers waiting on that state run after the fields are filled. Before fetch,
 * the strings stay null and appVersionCode stays 0.
 */
package io.jalvato.deviceinfo;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import co.ab180.internal.reflection.ReflectionObject;

import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Device and app values for the "device" and "app" parts of every payload. Starts in NONE; fetch
 * gathers the values and then sets FETCHED, which releases the callbacks waiting for it.
 */
public class DeviceInfo extends ObserverListWithState<DeviceInfo.State> {
    public enum State {
        NONE,
        FETCHED
    }

    /**
     * Reached only by name, so the code needs no compile-time dependency on Play services.
     */
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    private static DeviceInfo instance;

    public String appVersion;
    public long appVersionCode;
    public String packageName;
    public boolean isWifiTrackerable = false;

    private String uuid;
    private String advertisingId;
    /**
     * A Boolean rather than a boolean, so "not read" stays null instead of false.
     */
    private Boolean limitedAdTracking;

    /**
     * Synchronized so that concurrent first callers share a single instance.
     */
    public static synchronized DeviceInfo getInstance() {
        if (instance == null) {
            instance = new DeviceInfo();
        }
        return instance;
    }

    private DeviceInfo() {
        currentState = State.NONE;
    }

    /**
     * Blocking: the advertising id is read from Google Play services when it is there.
     */
    public void fetch(Context context) {
        packageName = context.getPackageName();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
            appVersion = info.versionName;
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            Logger.w("Couldn't read the package info", e);
        }
        uuid = new UuidProvider(context).uuid;
        try {
            // A missing class or a failed call lands in the catch. On a first fetch, advertisingId
            // and limitedAdTracking then stay null.
            Object info = ReflectionObject.callStatic(ADVERTISING_ID_CLIENT, "getAdvertisingIdInfo",
                    new Class[] {Context.class}, new Object[] {context});
            advertisingId = (String) info.getClass().getMethod("getId").invoke(info);
            limitedAdTracking = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
        } catch (Exception e) {
            Logger.i("Advertising id is not available", e);
        }
        isWifiTrackerable = WifiListProvider.getInstance(context).isWifiScanable();
        // Set last, so callbacks released by FETCHED see every field already gathered.
        setState(State.FETCHED);
    }

    public String getUUID() {
        return uuid;
    }

    public Boolean getLimitedAdTracking() {
        return limitedAdTracking;
    }

    /**
     * Reads the fields as they are now. Before fetch, deviceUUID is null.
     */
    public Param serialize() {
        return new Param()
                .put("deviceUUID", uuid)
                .maybePut("gaid", advertisingId)
                .maybePut("limitAdTracking", limitedAdTracking)
                .put("osName", "Android")
                .put("osVersion", Build.VERSION.RELEASE)
                .put("deviceModel", Build.MODEL)
                .put("manufacturer", Build.MANUFACTURER)
                .put("locale", Locale.getDefault().toString())
                .put("timezone", TimeZone.getDefault().getID());
    }
}
