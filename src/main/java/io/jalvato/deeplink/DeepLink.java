/*
 * Classifies incoming deep links and prepares the data needed to resolve them. Constructing a
 * DeepLink stores the Context in a static field, reads the screen size and package name, and
 * registers a DeviceInfo listener that fills in the UUID once the FETCHED state is reached.
 * fetch() then bundles the intent, that UUID, a user-agent string and the Context into a
 * DeeplinkFetch. The static helpers for the domain list, the tracking-link check and intent
 * creation read that static Context, so a DeepLink must be constructed before they are called. The
 * timeout, the link-only flag, both callbacks and the stored deep-link URL are static and shared
 * by every instance.
 */
package io.jalvato.deeplink;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.Nullable;

import co.ab180.AB.check.Check;

import io.jalvato.JalvaTo;
import io.jalvato.R;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.log.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class DeepLink {

    public interface Callback {
        void TrackingLinkResponse(String deeplink);
    }

    /**
     * Shared by all instances; each constructor call replaces it with the newest Context.
     */
    private static Context context;

    private int screenWidth;
    private int screenHeight;
    private String packageName;

    /**
     * Stays null until the DeviceInfo listener registered in the constructor runs.
     */
    private String uuid;

    /**
     * Milliseconds. Static and mutable: setHandleTrackingLinkTimeout changes it for every
     * instance.
     */
    public static int DEFAULT_TRACKINGLINK_TIMEOUT = 3000;
    public static boolean trackJalvatoLinkOnly = false;

    /**
     * Static, so the last callback set through any instance is the one held.
     */
    public static Callback deeplinkCallback;
    public static Callback deferredDeeplinkCallback;

    @Nullable
    static String deeplinkUri;

    public interface Handler {
        void onLink(final Context context, final DeepLink link);
    }

    public interface Filter {
        boolean filter(final Context context, final DeepLink link);
    }

    public DeepLink(Context context) {
        DeepLink.context = context;
        final DeviceInfo device = DeviceInfo.getInstance();
        // The listener assigns uuid when DeviceInfo reports FETCHED; a fetch() made before then
        // passes null.
        device.once(DeviceInfo.State.FETCHED, () -> uuid = device.getUUID());
        // Screen size and package name are read here so getUserAgent can build its string later
        // without a Context.
        fetchScreenSize(context);
        fetchPackageName(context);
    }

    /**
     * Each call builds a new DeeplinkFetch from the current values, rebuilding the user agent
     * every time.
     */
    public DeeplinkFetch fetch(@Nullable Intent intent) {
        return new DeeplinkFetch(
                intent,
                uuid,
                getUserAgent(),
                DeepLink.context);
    }

    public void setHandleTrackingLinkTimeout(int timeoutInMilliseconds) {
           DEFAULT_TRACKINGLINK_TIMEOUT = timeoutInMilliseconds;
    }

    public static boolean isTrackingLink(String inputtedLink){
        if(Check.isNullOrEmpty(inputtedLink))
            return false;
        final Uri inputLink = Uri.parse(inputtedLink);
        final String host = inputLink.getHost();
        if(Check.isNullOrEmpty(host))
            return false;
        for (String domain : getDomainList()) {
            if(host.equalsIgnoreCase(domain))
                return true;
        }
        return false;
    }

    /**
     * Returns a new list on each call: the custom domains from the string-array resource, followed
     * by "<appId>.deeplink.page".
     */
    public static List<String> getDomainList() {
        Resources resources = context.getResources();
        final String[] list = resources.getStringArray(R.array.co_ab180_jalvato_trackinglink_customDomains);
        List<String> domainList= new ArrayList<>(Arrays.asList(list));
        domainList.add(JalvaTo.appId +".deeplink.page");
        return domainList;
    }

    public static Intent createIntent(String deeplink) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
        intent.setData(Uri.parse(deeplink));
        // setPackage limits resolution to this app's own components, so the link cannot open in
        // another app.
        intent.setPackage(context.getPackageName());
        return intent;
    }

    public static boolean hadOpened(Activity activity) {
        // Excludes launches from the recent-apps list, which would otherwise replay an old link,
        // and intents already marked with the jalvato_deeplink extra.
        return activity.getIntent() != null
                && Intent.ACTION_VIEW.equals(activity.getIntent().getAction())
                && (activity.getIntent().getFlags() & (Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
                && activity.getIntent().getDataString() != null
                && !activity.getIntent().getBooleanExtra("jalvato_deeplink", false);
    }

    public static boolean isFromJalvato(String uri) {
        if (uri == null) {
            return false;
        } else if (uri.contains("jalvato_referrer") || uri.contains("jalvato.io") || uri.contains("jalvato") || uri.contains("udl")){
            Logger.d("this uri is from Jalvato");
            return true;
        } else {
            Logger.i("this uri is not from Jalvato" + " : " + uri);
            return false;
        }
    }

    /**
     * Only ACTION_VIEW intents with a data string are checked, and any exception thrown during the
     * check yields false.
     */
    public static boolean isFromJalvato(Intent intent) {
        try {
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null) {
                if (isFromJalvato(intent.getDataString())) {
                    Logger.d("this Intent is from Jalvato");
                    return true;
                }
            }
            Logger.i("this Intent is not from Jalvato");
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * Sets the flag only to true; no method here turns it back off.
     */
    public static void trackJalvatoLinkOnly() {trackJalvatoLinkOnly = true;}

    public static void setDeeplinkUrl(String deeplinkData){
        DeepLink.deeplinkUri = deeplinkData;
    }

    public static String getDeeplinkUrl(){
        return DeepLink.deeplinkUri;
    }

    public void setDeeplinkCallback(Callback cb) {deeplinkCallback = cb;}

    public void setDeferredDeeplinkCallback(Callback cb) {deferredDeeplinkCallback = cb;}

    private String getUserAgent() {

        final StringBuilder stringBuilder = new StringBuilder();

        final String engine = "Jalvato_Android_SDK/1.7.9";

        stringBuilder.append(engine);
        stringBuilder.append(" (Android " + Build.VERSION.RELEASE + "; ");
        stringBuilder.append(Build.MANUFACTURER + "; ");
        stringBuilder.append("locale " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() +"; ");
        stringBuilder.append("timezone " + TimeZone.getDefault().getID() + "; ");
        stringBuilder.append("width " + screenWidth + "; ");
        stringBuilder.append("height " + screenHeight + "; ");
        // Result looks like "Jalvato_Android_SDK/1.7.9 (Android 11; maker; locale en-US;
        // timezone Asia/Seoul; width 1080; height 2400; com.example.app)".
        stringBuilder.append(packageName + ")");

        return stringBuilder.toString();
    }

    /**
     * If the PackageManager lookup throws, this falls back to Context.getPackageName(), so
     * packageName is set either way.
     */
    private void fetchPackageName(Context context) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            packageName = info.packageName;
        } catch (Exception e) {
            packageName = context.getPackageName();
        }
    }

    /**
     * On API 17 and up, getRealSize gives the full physical resolution including system bars. On
     * API 14 to 16, getRawWidth and getRawHeight are called by reflection. Otherwise, or if
     * reflection throws, the metrics' widthPixels and heightPixels are used, which can be smaller
     * than the physical display.
     */
    private void fetchScreenSize(Context context) {
        final WindowManager w = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        final Display d = w.getDefaultDisplay();
        final DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            final Point realSize = new Point();
            d.getRealSize(realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                screenWidth = (Integer)Display.class.getMethod("getRawWidth").invoke(d);
                screenHeight = (Integer)Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception e) {
                screenWidth = metrics.widthPixels;
                screenHeight = metrics.heightPixels;
            }
        } else {
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;
        }
    }
}
