/*
 * Resolves the deep link carried by an ACTION_VIEW intent and finishes this Fetch with the final
 * URL or an error. The constructor reads the URL and marks the intent so it is processed once. A
 * link that is not a tracking link is passed on directly. A tracking link is resolved by a GET
 * over https with the device UUID, then the JSON "deeplink" field is read, all within one timer
 * bound. Whichever of success, failure or timeout comes first reports the link and the app state
 * through occurringEvent, which the isSentEvent flag lets run only once.
 */
package io.jalvato.deeplink;

import android.content.Context;
import android.content.Intent;

import co.ab180.AB.basic.Reference;
import co.ab180.AB.basic.TimerTask;
import co.ab180.AB.check.Check;
import co.ab180.AB.concurrent.Fetch;
import co.ab180.AB.utils.URLUtils;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.page.AppActiveState;
import io.jalvato.statistics.page.ApplicationStateManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/** @hide */
public class DeeplinkFetch extends Fetch<String> {
    /**
     * Read and written only inside the synchronized occurringEvent, which may be called from the
     * executor thread or the timer thread.
     */
    private boolean isSentEvent = false;

    DeeplinkFetch(Intent intent, String deviceUUID, String userAgent, Context context) {
        // Null when there is no intent, the action is not VIEW, the data is empty, or the activity
        // was relaunched from history.
        String url = fetchURL(intent);

        if (url == null) {
            complete();

            return;
        }

        // A later DeeplinkFetch given the same Intent object completes at once, so the link is not
        // fetched or reported twice.
        if (intent.getBooleanExtra("deeplink_fetched", false)) {
            complete();

            return;
        }

        intent.putExtra("deeplink_fetched", true);

        final String scheme = Config.getInstance().getScheme();
        final String host = Config.getInstance().getHost();

        // Links that are not tracking links need no network call. Jalvato-style links are
        // rebuilt with the configured scheme and host before success.
        if (!DeepLink.isTrackingLink(url)) {
            if (DeepLink.isFromJalvato(url))
                url = URLUtils.createURL(scheme, host, url);

            success(url);
            return;
        }

        final String trackingLink = url;

        // One single thread runs request, parse and success in submit order. shutdownNow from a
        // failure or from the timer drops the steps still queued, so success never runs after an
        // error. Otherwise shutdown after the last submit lets the thread end with the steps.
        ExecutorService serialExecutor = Executors.newSingleThreadScheduledExecutor();

        Timer timer = new Timer();
        timer.schedule(new TimerTask(() -> {
            // If the fetch already finished with success or error, the timer does nothing.
            // Otherwise it reports a timeout and cancels the queued steps. Either way the timer's
            // thread ends here.
            timer.cancel();
            if (state != State.NONE)
                // NOTE: DO NOTHING, this is just guard routine

                return;

            error(DeeplinkError.DEEPLINK_FETCH_TIMEOUT);
            occurringEvent(trackingLink, context);

            serialExecutor.shutdownNow();
        }), DeepLink.DEFAULT_TRACKINGLINK_TIMEOUT);

        // Holders pass results between the queued steps, because lambdas can only capture
        // effectively final locals; the single thread makes each write happen before the next step
        // reads it.
        Reference<String> responseRef = new Reference<>();

        serialExecutor.submit(() -> {
            try {
                String requestURL = createRequestURL(trackingLink, deviceUUID);
                ABResponse response = request(requestURL, userAgent);

                // Only 2xx bodies are kept; any other status is sent to the catch block as a
                // failure.
                if (200 <= response.status && response.status < 300)
                    responseRef.value = response.body;
                else
                    throw new Exception();
            } catch (Exception e) {
                error(DeeplinkError.DEEPLINK_FETCH_OTHER);
                occurringEvent(trackingLink, context);

                serialExecutor.shutdownNow();
            }
        });

        Reference<String> deeplinkRef = new Reference<>();

        serialExecutor.submit(() -> {
            try {
                JSONObject result = new JSONObject(responseRef.value);
                // getString throws when the key is missing, and an empty value is rejected below,
                // so both end as DEEPLINK_FETCH_OTHER.
                String deeplink = result.getString("deeplink");
                if (Check.isNullOrEmpty(deeplink))
                    throw new Exception();

                if (DeepLink.isFromJalvato(deeplink))
                    deeplink = URLUtils.createURL(scheme, host, deeplink);

                deeplinkRef.value = deeplink;
            } catch (Exception e) {
                error(DeeplinkError.DEEPLINK_FETCH_OTHER);
                occurringEvent(trackingLink, context);

                serialExecutor.shutdownNow();
            }
        });

        serialExecutor.submit(() -> {
            // Cancelling first keeps the timeout from reporting after this success.
            timer.cancel();
            success(deeplinkRef.value);
            occurringEvent(deeplinkRef.value, context);
        });
        serialExecutor.shutdown();
    }

    /**
     * Returns the status and the body as one string; readLine strips line terminators and lines
     * are joined with no separator. Both socket timeouts reuse the overall timer value. An
     * IOException propagates to the caller's catch, and the connection is disconnected either way.
     */
    private static ABResponse request(String requestURL, String userAgent) throws IOException {
        HttpURLConnection connection = null;
        ABResponse responseModel = null;
        try {
            URL url = new URL(requestURL);
            connection = (HttpURLConnection)url.openConnection();

            connection.setRequestMethod("GET");
            connection.setRequestProperty("Authorization", "JALVATO-SDK-TOKEN " + JalvaTo.appToken);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Accept-Encoding", "utf-8");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("User-Agent", userAgent);

            connection.setConnectTimeout(DeepLink.DEFAULT_TRACKINGLINK_TIMEOUT);
            connection.setReadTimeout(DeepLink.DEFAULT_TRACKINGLINK_TIMEOUT);

            int status = connection.getResponseCode();

            InputStream stream;

            // HttpURLConnection throws from getInputStream for 4xx and 5xx, so those statuses are
            // read from the error stream instead.
            if (status < 400)
                stream = connection.getInputStream();
            else
                stream = connection.getErrorStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(stream));
            String line;
            StringBuilder responseBuilder = new StringBuilder();

            while ((line = in.readLine()) != null)
                responseBuilder.append(line);
            String responseText = responseBuilder.toString();

            in.close();

            responseModel = new ABResponse(status, responseText);

        } finally {
            if (connection != null)
                connection.disconnect();
        }

        return responseModel;
    }

    private static String fetchURL(Intent intent) {
        String url;

        if (intent == null)
            return null;

        // A launch from recent tasks replays the old intent data, so such launches yield no URL.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getDataString() != null &&
                (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)
            url = intent.getDataString();
        else
            return null;

        if (Check.isNullOrEmpty(url))
            return null;

        return url;
    }

    private static String createRequestURL(
            final String url,
            final String deviceUUID) {
        // Forces the https scheme on the tracking link, then appends
        // ad_type=server_to_server_click and device_uuid as query parameters.
        String requestURL = URLUtils.forceScheme(url, "https");
        requestURL = URLUtils.addParameter(requestURL, "ad_type", "server_to_server_click");
        requestURL = URLUtils.addParameter(requestURL, "device_uuid", deviceUUID);

        return requestURL;
    }

    private synchronized void occurringEvent(String deeplink, Context context) {
        // The first caller wins; with success, timeout and failure paths all calling in, only one
        // report is made.
        if (isSentEvent) return; //Event Triggered Success or Error Only Once

        isSentEvent = true;

        JalvaToExecutor.run(() -> {
            DeepLink.setDeeplinkUrl(deeplink);

            // First-time runs are recorded as DEEPLINKINSTALL, later ones as DEEPLINKLAUNCH.
            if(Config.getInstance().isFirstTime()){
                ApplicationStateManager.getInstance(context).setState(AppActiveState.DEEPLINKINSTALL);
            }else{
                ApplicationStateManager.getInstance(context).setState(AppActiveState.DEEPLINKLAUNCH);
            }
        });
    }
}
