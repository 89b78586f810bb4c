/*
 * Reports ad clicks and impressions to a tracking server and, for clicks, opens a deep link
 * afterwards. Each call rewrites the tracking link to https on a fixed host, appends ad_type and
 * the device UUID as query parameters, and sends an authenticated GET from a new single-thread
 * executor, so network work stays off the calling thread. For clicks, a JSON reply may replace the
 * deeplink and fallback before they are opened with ACTION_VIEW, with the fallback used only when
 * the deeplink can't start. Screen size and package name, gathered in the constructor, go into the
 * User-Agent.
 */
package io.jalvato;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import co.ab180.AB.basic.Reference;

import io.jalvato.deviceinfo.UuidProvider;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABResponse;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class Placement {

    /**
     * Applies to connecting and to reading the answer.
     */
    private int DEFAULT_PLACEMENT_TIMEOUT = 2000;

    private Context context;
    private UuidProvider uuidProvider;
    private int screenWidth;
    private int screenHeight;
    private String packageName;

    /**
     * Screen size and package name are read once here, so the User-Agent reports the screen as it
     * was when this object was made.
     */
    Placement(Context context){
        this.context = context;
        this.uuidProvider = new UuidProvider(context);
        this.fetchScreenSize(context);
        this.fetchPackageName(context);
    }

    public void click(@NonNull String trackingLink) {
        click(trackingLink, null, null);
    }

    public void click(@NonNull String trackingLink, @Nullable String deeplink) {
        click(trackingLink, deeplink, null);
    }

    public void click(@NonNull String trackingLink, @Nullable String deeplink, @Nullable String fallback){
        if(trackingLink == null) {
            Logger.w("TrackingLink is a nonnull value");
        }

        trackingLink = forceSchemaHost(trackingLink);

        String ad_type = "server_to_server_click";
        String device_uuid = this.getUUID();
        // Query rewriting needs getQueryParameterNames from API 11; older devices send the
        // rewritten link without ad_type or device_uuid.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            trackingLink = appendURLParameters(trackingLink, ad_type, device_uuid);
        }

        // Holders let the queued lambdas hand values to later tasks, since captured locals must be
        // effectively final.
        Reference<String> trackingLinkRef = new Reference<>(trackingLink);
        Reference<JSONObject> resultRef = new Reference<>();

        // A single thread runs the three tasks in order: request, read result, open link. A new
        // executor is made per call and shut down once the tasks are queued, so its thread ends.
        ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
        // Any exception, null response, non-2xx status or non-JSON body leaves resultRef null. The
        // later tasks still run, so the caller's deeplink and fallback are then opened unchanged.
        serialExecutor.execute(() -> {
            RequestURLConnection req = new RequestURLConnection();
            ABResponse resp = null;
            try {
                resp = req.request(trackingLinkRef.value);
            } catch (Exception e) {
                Logger.e("Request failed - ", e);
                return;
            }

            if (resp == null) {
                Logger.e("response body is null");
                return;
            }

            // Accepts 200 through 299: 204 passes, while 404 stops here.
            if (!((200 <= resp.status) & (resp.status < 300))) {
                Logger.e("server response is not 200..<300");
                return;
            }

            JSONObject result = null;
            try {
                result = new JSONObject(resp.body);
            } catch (JSONException e) {
                Logger.e("server response is not JSON");
            }

            resultRef.value = result;
        });

        Reference<String> deeplinkRef = new Reference<>(deeplink);
        Reference<String> fallbackRef = new Reference<>(fallback);
        serialExecutor.execute(() -> {
            // Sees the first task's write because the same single thread runs both tasks in order.
            JSONObject result = resultRef.value;
            if (result != null) {
                // A key missing from the server result keeps the caller's value.
                deeplinkRef.value = result.optString("deeplink", deeplinkRef.value);
                fallbackRef.value = result.optString("fallback", fallbackRef.value);
            }
        });

        // Runs on the executor thread, not the caller's, after the request has finished or failed.
        serialExecutor.execute(() -> {
            this.openDeeplink(deeplinkRef.value, fallbackRef.value);
        });
        serialExecutor.shutdown();
    }

    /**
     * Sends the same request as click but with ad_type "view". The body is only checked to be
     * JSON, and no link is opened.
     */
    public void impression(String trackingLink){
        trackingLink = forceSchemaHost(trackingLink);

        String ad_type = "view";
        String device_uuid = this.getUUID();
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ) {
            trackingLink = appendURLParameters(trackingLink, ad_type, device_uuid);
        }

        Reference<String> trackingLinkRef = new Reference<>(trackingLink);

        ExecutorService serialExecutor = Executors.newSingleThreadExecutor();
        serialExecutor.execute(() -> {
            RequestURLConnection req = new RequestURLConnection();
            ABResponse resp = null;
            try {
                resp = req.request(trackingLinkRef.value);
            } catch (Exception e) {
                Logger.e("Request failed - ", e);
                return;
            }

            if (resp == null) {
                Logger.e("response body is null");
                return;
            }

            if (!((200 <= resp.status) & (resp.status < 300))) {
                Logger.e("server response is not 200..<300");
                return;
            }

            try {
                new JSONObject(resp.body);
            } catch (JSONException e) {
                Logger.e("server response is not JSON");
            }
        });
        serialExecutor.shutdown();
    }


    private class RequestURLConnection {
        /**
         * Returns status and body for any status code received, and null after logging when
         * anything throws.
         */
        private ABResponse request(String requestURL) throws Exception {
            int responseCode = 0;
            String body = null;
            HttpURLConnection connection = null;
            BufferedReader in;
            try {
                URL url = new URL(requestURL);
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                // Every request carries the app token in the Authorization header and a User-Agent
                // built from device details.
                connection.setRequestProperty("Authorization", "JALVATO-SDK-TOKEN " + JalvaTo.appToken);
                connection.setRequestProperty("Accept", "application/json");
                connection.setRequestProperty("Accept-Encoding","utf-8");
                connection.setRequestProperty("Content-Type","application/json");
                connection.setRequestProperty("User-Agent", getUserAgent());
                connection.setConnectTimeout(DEFAULT_PLACEMENT_TIMEOUT);
                connection.setReadTimeout(DEFAULT_PLACEMENT_TIMEOUT);

                responseCode = connection.getResponseCode();

                InputStream is;
                // Statuses of 400 and above read the error stream. When that stream is null,
                // building the reader throws and the method returns null.
                if (responseCode >= 400) {
                    is = connection.getErrorStream();
                } else {
                    is = connection.getInputStream();
                }

                in = new BufferedReader(new InputStreamReader(is));

                String line;
                StringBuilder sb = new StringBuilder();
                // Lines are joined without their line breaks, so a multi-line JSON body still
                // parses but loses its newlines.
                while ((line = in.readLine()) != null) {
                    sb.append(line);
                }

                in.close();

                body = sb.toString();
                Logger.d("body : " + body);
                return new ABResponse(responseCode, body);
            } catch (OutOfMemoryError err) {
                Logger.wtf("Out of memory error occurred.", err);
            } catch (Exception e) {
                Logger.d("Exception : " + e);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return null;
        }
    }

    private String forceSchemaHost(String link) {
        Uri tracking_link = Uri.parse(link);
        String result = tracking_link.toString();

        String scheme = tracking_link.getScheme() + ":";
        String host   = "//" + tracking_link.getHost() + "/";

        result = result.replaceFirst(scheme, "https:");
        result = result.replaceFirst(host, "//abr.ge/");

        return result;
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    private String appendURLParameters(String url, String ad_type, String device_uuid) {
        // Rebuilds the query through a HashMap. Existing ad_type or device_uuid values are
        // overwritten, a repeated key keeps only its first value, and the parameter order becomes
        // the map's order. Example: "?a=1&a=2&ad_type=x" yields a=1, ad_type set to the given
        // type, and device_uuid, in no fixed order. A null device_uuid is written as the text
        // "null".
        Uri uri = Uri.parse(url);

        Set<String> params = uri.getQueryParameterNames();

        Uri.Builder newUri = uri.buildUpon().clearQuery();

        HashMap<String, String> map = new HashMap<>();

        for (String param : params) {
            map.put(param, uri.getQueryParameter(param));
        }

        map.put("ad_type", ad_type);
        map.put("device_uuid", device_uuid);

        for (String key : map.keySet()) {
            newUri.appendQueryParameter(key, String.valueOf(map.get(key)));
        }

        // The built URL keeps its encoding, so encoded values stay in their parameters.
        return newUri.build().toString();
    }

    /**
     * A null or unlaunchable deeplink makes openURL return false, and only then is the fallback
     * tried; whether the fallback opens is not checked.
     */
    private void openDeeplink(@Nullable String deeplink, @Nullable String fallback) {
        try {
            boolean isSuccess = openURL(deeplink);
            if (!isSuccess) {
                openURL(fallback);
            }
        } catch (Exception e) {
            Logger.d("exception : " + e);
        }
    }

    /**
     * Any failure to start, including no activity for the URI or a null string, returns false.
     * NEW_TASK is needed to start an activity from a non-Activity context.
     */
    private boolean openURL(String deeplink) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null only when no provider exists; otherwise returns the provider's uuid field as is.
     */
    private String getUUID() {
        if (this.uuidProvider == null) {
            return null;
        } else {
            return this.uuidProvider.uuid;
        }
    }

    /**
     * Yields text ending like "locale en-US; timezone UTC; width 1080; height 2400;
     * com.example.app)". A locale without a country gives "en-".
     */
    private String getUserAgent() {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("Jalvato_Android_SDK/1.7.9");
        stringBuilder.append(" (Android " + Build.VERSION.RELEASE + "; ");
        stringBuilder.append(Build.MANUFACTURER + "; ");
        stringBuilder.append("locale " + Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry() + "; ");
        stringBuilder.append("timezone " + TimeZone.getDefault().getID() + "; ");
        stringBuilder.append("width " + this.screenWidth + "; ");
        stringBuilder.append("height " + this.screenHeight + "; ");
        stringBuilder.append(this.packageName + ")");

        Logger.d("getUserAgent : " + stringBuilder.toString());

        return stringBuilder.toString();
    }

    /**
     * Three steps by API level, each replacing the last: first the metrics size, then on API 14 to
     * 16 the raw size read by reflection (a failure keeps the metrics size), then on API 17 and
     * later getRealSize.
     */
    private void fetchScreenSize(Context context) {
        WindowManager w = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        d.getMetrics(metrics);

        // since SDK_INT = 1;
        int screenWidth = metrics.widthPixels;
        int screenHeight = metrics.heightPixels;

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1)
            try {
                screenWidth = (Integer) Display.class.getMethod("getRawWidth").invoke(d);
                screenHeight = (Integer) Display.class.getMethod("getRawHeight").invoke(d);
            } catch (Exception ignored) {
            }

        // includes window decorations (statusbar bar/menu bar)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point realSize = new Point();
            d.getRealSize(realSize);
            screenWidth = realSize.x;
            screenHeight = realSize.y;
        }

        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
    }

    /**
     * On any lookup failure the context's own package name is used instead.
     */
    private void fetchPackageName(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            this.packageName = packageInfo.packageName;
        } catch (Exception e) {
            this.packageName = context.getPackageName();
        }
    }

}
