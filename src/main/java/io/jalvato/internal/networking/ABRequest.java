/*
 * Describes one HTTP call as a method, URL and JSON body, and runs it on the serial task executor
 * through a static client shared by all requests. callAsync stamps the body with the send time,
 * calls the client, and delivers the result to the callback on the main thread. Unknown-host and
 * refused-connection errors map to ERROR_NO_NETWORK. A 401 status and every other exception map to
 * ERROR_SEND, and all other statuses reach the callback unchanged.
 */
package io.jalvato.internal.networking;

import android.os.Handler;
import android.os.Looper;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.net.ConnectException;
import java.net.UnknownHostException;

import org.json.JSONObject;

public class ABRequest {

    private static ABHttpClient httpClient = new ABHttpClient();

    /**
     * Package-private; replaces the client for every later request, since the field is static.
     */
    static void setHttpClient(ABHttpClient httpClient_) {
        httpClient = httpClient_;
    }

    public String url;
    public String method;
    public JSONObject body;
    private static Handler handler;

    public ABRequest(String method, String url) {
        this.method = method;
        this.url = url;
        this.body = new JSONObject();
    }

    /**
     * Uses a callback that ignores the outcome, for requests whose response is not needed.
     */
    public void callAsync() {
        callAsync(new Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {}
        });
    }

    public void callAsync(final Callback callback) {
        final ABRequest request = this;

        JalvaToExecutor.runSerialTask(new Runnable() {
            @Override
            public void run() {
                try {
                    // The timestamp is written at run time on the executor, so calling callAsync
                    // again on the same request overwrites it.
                    request.body.put("requestTimestamp", System.currentTimeMillis());

                    // LOGGING
                    Logger.v("Request    => %s %s", request.url, request.body);
                    // LOGGING

                    final ABResponse response = httpClient.call(request);


                    // LOGGING
                    Logger.v("\u2514 Response => HTTP %d, %s", response.status, response.body);
                    // LOGGING


                    if (response.status == 401) {
                        // Throwing here sends a 401 into the generic catch, so the callback
                        // receives ERROR_SEND; a 500, by contrast, reaches the callback as a
                        // normal response.
                        throw new Exception("Wrong token. Have you checked the app name and app token?");
                    }
                    // 이하 대상은 오류가 아닌 요청 성공
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, response);
                        }
                    });

                } catch (final UnknownHostException | ConnectException ex) {
                    // 인터넷 연결 안됨.
                    Logger.w("Request failed - Internet not connected.");
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, ABResponse.ERROR_NO_NETWORK);
                        }
                    });

                } catch (final Exception e) {
                    Logger.e("Request failed - " + request.body, e);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callback.done(request, ABResponse.ERROR_SEND);
                        }
                    });
                }
            }
        });

    }

    private void runOnUiThread(Runnable action) {
        // The Handler is static and built on first use, and it is bound to the main looper, so
        // callbacks always run on the UI thread whichever thread posts them.
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        handler.post(action);
    }


    public interface Callback {
        void done(ABRequest request, ABResponse response);
    }


}
