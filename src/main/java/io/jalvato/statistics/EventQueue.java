/*
 * Queues analytics event requests, keeps each queue as a JSON array in SharedPreferences, and
 * sends them in batches with retries. enqueue checks certain event combinations against the tail
 * of requestQueue, adds the request, and starts one delayed flush per batch. flush and localFlush
 * hand each request to sendNow. When there is no network, sendNow parks the request in
 * localFailQueue and listens for connectivity; on a server failure it retries through failQueue
 * with doubling delays, and requests past the delay limit go to a secondary server. loadAndSend
 * restores all three queues from storage and drains them.
 */
package io.jalvato.statistics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;

import java.util.Iterator;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Tracking Data Queue Manager
 *
 * <p>1. load offline-data -> send requests</p><br>
 * <p>2-1. if Local Fail: put local fail event -> wait a reconnect</p><br>
 * <p>2-2. if Server Fail: retry 60 seconds later</p>
 */
public class EventQueue {
    /**
     * Created lazily by getInstance; later calls return it whatever context they pass.
     */
    private static EventQueue instance;
    /**
     * When false, enqueue sends each request straight away without queueing or batching, and
     * loadAndSend does nothing.
     */
    public static boolean ensureRequestMode = true;

    /**
     * Milliseconds the collector waits after the first queued request before flushing, so requests
     * enqueued within that window go out together.
     */
    private static final int SEND_DELAY = 5000;
    private static final int SEND_LONG_DELAY = 15000;

    private Context context;
    private SharedPreferences prefs;
    private ConnectivityManager cm;

    /**
     * Connectivity broadcasts that wake reconnectReceiver after a request was parked for lack of
     * network.
     */
    private static final IntentFilter RECONNECT_INTENT = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);

    /**
     * True while a delayed flush is pending. enqueue checks it so only one timer runs per batch,
     * and the timer clears it before flushing.
     */
    private volatile boolean isRequestCollectorRunning = false;
    /**
     * Each name is also the SharedPreferences key under which that queue's JSON array is stored.
     */
    private RequestQueue requestQueue = new RequestQueue("requestQueue");
    /**
     * Holds requests that failed with a server-side error, each waiting for its own delayed retry
     * scheduled in sendNow.
     */
    private RequestQueue failQueue = new RequestQueue("failQueue");
    /**
     * Holds requests that could not leave the device for lack of network; it is drained on
     * reconnect or by loadAndSend.
     */
    private RequestQueue localFailQueue = new RequestQueue("localFailQueue");

    public static EventQueue getInstance(@Nullable Context context) {
        if (instance == null) {
            // With no instance yet and no context, null is returned, so callers must handle a null
            // result.
            if (context == null)
                return null;

            instance = new EventQueue(context);
        }
        return instance;
    }

    private EventQueue(Context context) {
        // The application context is kept because it is used later to register and unregister
        // reconnectReceiver.
        this.context = context.getApplicationContext();
        // All three queues persist into this private preferences file.
        this.prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        this.cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public RequestQueue getLocalFailQueue() {
        return localFailQueue;
    }

    public RequestQueue getFailQueue() {
        return failQueue;
    }

    public void loadAndSend() {
        if (!EventQueue.ensureRequestMode)
            return;

        // Stored entries are appended to whatever each queue already holds in memory.
        requestQueue.loadFromOffline();
        failQueue.loadFromOffline();
        localFailQueue.loadFromOffline();

        // Loading happens on the calling thread; only the sends run on the executor.
        JalvaToExecutor.run(new Runnable() {
            @Override
            public void run() {
                if (!requestQueue.isEmpty()) {
                    flush(requestQueue);
                }

                if (!failQueue.isEmpty()) {
                    flush(failQueue);
                }

                if (!localFailQueue.isEmpty()) {
                    // localFailQueue is drained through a copy, unlike the other two queues.
                    localFlush(localFailQueue);
                }
            }
        }); // start send a event

    }

    /**
     * synchronized, so two enqueue calls cannot interleave their tail checks and their add.
     */
    public synchronized void enqueue(EventRequest request) {
        // The order of removal matters: with a tail of 9166 then 9165, the first call removes 9165
        // and exposes 9166 for the second call, while a tail of 9165 then 9166 keeps the 9165.
        if (request.eventCategory == 9162 || request.eventCategory == 9168) {
            removeTopEvent(9165);
            removeTopEvent(9166);
        } else if (request.eventCategory == 9165 || request.eventCategory == 9166) {
            // 큐의 마지막이 9162 또는 9168 이면 그 때문에 발생한 이벤트로 보고 등록 취소
            if (isTopEvent(9162)) {
                Logger.i("ignoring " + request.eventCategory + " event caused by 9162 event");
                return;
            } else if (isTopEvent(9168)) {
                Logger.i("ignoring " + request.eventCategory + " event caused by 9168 event");
                return;
            }
        }

        //9260(앱 종료) 이 들어올 때
        //9269(앱 백그라운드 이동) 은 9260 때문에 발생한 이벤트
        //즉, 1초 이내의 9269 가 큐의 마지막에 있다면 큐에서 삭제
        if (request.eventCategory == 9260) {
            // Removes only the tail, and only if it is a 9269 whose eventTimestamp is under 1000
            // ms old.
            removeRecentEvent(9269);
        }

        //1초 이내에 9260(앱 종료) 이 큐의 마지막에 등록되었다면 9269 는 무시
        if (request.eventCategory == 9269 && isRecentEvent(9260)) {
            return;
        }

        //9260(앱 종료) 이벤트가 큐에 있는데 이걸 발생시키기 위해 9269(앱 백그라운드 이동) 이 생겨버림
        //즉, 9269가 발생할 때 1초 이내로 비슷한 시각에 9260(앱 종료) 이 생성 되었다면, 이 event 를 큐에 넣지 않는다.

        if (request.eventCategory == 9269) {
            // Unlike the tail checks above, this scans the whole queue. A missing eventTimestamp
            // defaults to "0", which makes the age huge, so such an entry does not match.
            Iterator<EventRequest> iterator = requestQueue.iterator();
            while (iterator.hasNext()) {
                EventRequest existed = iterator.next();

                String bodyTs = existed.body.optString("eventTimestamp", "0");

                if (existed.eventCategory == 9260 && System.currentTimeMillis() - Long.valueOf(bodyTs) < 1000) {
                    Logger.i("ignoring background event caused by 9260 (app shut down) event");
                    return;
                }
            }
        }

        if (!ensureRequestMode) {
            // Skips requestQueue and its persistence; sendNow may still store the request in
            // localFailQueue or failQueue if it fails.
            sendNow(request);
            return;
        }

        requestQueue.add(request);

        // The pending timer will flush this request too, so no new timer is started.
        if (isRequestCollectorRunning)
            return;

        Logger.i("Collecting requests...");
        isRequestCollectorRunning = true;
        // Example: requests enqueued at 0 ms, 1200 ms and 4000 ms all go out in the single flush
        // at 5000 ms. One enqueued at 5100 ms finds the flag cleared and starts a new timer.
        JalvaToExecutor.runAfterTime(SEND_DELAY, new Runnable() {
            @Override
            public void run() {
                Logger.i("Finished collecting. Sending %d requests.", requestQueue.size());
                isRequestCollectorRunning = false;
                flush(requestQueue);
            }
        });
    }

    /**
     * Removes only the first matching request, through the overridden remove(Object), which
     * persists the change.
     */
    public boolean remove(int eventCategory) {
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            EventRequest existed = iterator.next();
            if (existed.eventCategory == eventCategory) {
                requestQueue.remove(existed);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes and returns the earliest request whose category is one of the listed codes, or null
     * when none is queued.
     */
    public EventRequest pollEvent() {
        Iterator<EventRequest> iterator = requestQueue.iterator();

        while (iterator.hasNext()) {
            EventRequest existed = iterator.next();

            if (existed.eventCategory == 9160 ||
                    existed.eventCategory == 9161 ||
                    existed.eventCategory == 9162 ||
                    existed.eventCategory == 9163 ||
                    existed.eventCategory == 9167 ||
                    existed.eventCategory == 9168 ||
                    existed.eventCategory == 9165 ||
                    existed.eventCategory == 9166) {
                requestQueue.remove(existed);
                return existed;
            }
        }
        return null;
    }

    /**
     * Walks the whole iterator to reach the last, most recently added request, since the queue
     * only exposes its head directly; an empty queue gives false.
     */
    public boolean isTopEvent(int eventCategory) {
        EventRequest topEventRequest = null;
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            topEventRequest = iterator.next();
        }
        if (topEventRequest != null && topEventRequest.eventCategory == eventCategory) {
            Logger.i("find " + eventCategory + " event on top of Queue");
            return true;
        }
        return false;

    }

    /**
     * Same tail lookup as isTopEvent, but the removal goes through the persisting remove(Object).
     */
    public boolean removeTopEvent(int eventCategory) {
        EventRequest topEventRequest = null;
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            topEventRequest = iterator.next();
        }
        if (topEventRequest != null && topEventRequest.eventCategory == eventCategory) {
            Logger.i("Delete " + eventCategory + " event.");
            requestQueue.remove(topEventRequest);
            return true;
        }
        return false;
    }

    /**
     * The tail found here is removed only if isRecentEvent, which scans the queue again, confirms
     * it matches the category and is under 1000 ms old.
     */
    public boolean removeRecentEvent(int eventCategory) {
        EventRequest recentEventRequest = null;
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            recentEventRequest = iterator.next();
        }
        if (!isRecentEvent(eventCategory)) {
            return false;
        }
        requestQueue.remove(recentEventRequest);
        return true;
    }

    public boolean isRecentEvent(int eventCategory) {
        EventRequest recentEventRequest = null;
        Iterator<EventRequest> iterator = requestQueue.iterator();
        while (iterator.hasNext()) {
            recentEventRequest = iterator.next();
        }
        // A missing eventTimestamp (JSONException) or a non-numeric one (caught as Exception) is
        // logged, and the tail then counts as not recent.
        if (recentEventRequest != null) {
            try {
                String serverTimeStampStr = recentEventRequest.body.getString("eventTimestamp");
                // Example: with the clock at 10,500 and a tail timestamp of 9,600, the age is 900
                // ms, so a matching category returns true; at 10,600 the age is 1000 and it
                // returns false.
                if (!(recentEventRequest.eventCategory == eventCategory) || System.currentTimeMillis() - Long.valueOf(serverTimeStampStr) >= 1000) {
                    return false;
                } else
                    return true;
            } catch (JSONException e) {
                Logger.e("exception : " + e);
            } catch (Exception e) {
                Logger.e("exception : " + e);
            }
        }
        return false;
    }

    /**
     * poll is not one of the overridden persisting methods, so saveToOffline after each sendNow
     * writes the shortened queue.
     */
    @WorkerThread
    private void flush(RequestQueue queue) {
        EventRequest request;
        while ((request = queue.poll()) != null) {
            // 60 * 1024 * 2000 is 122,880,000 ms. Retry delays double from 60,000 ms and reach
            // exactly 122,880,000 after the twelfth failure, which is not over the limit. The
            // thirteenth failure doubles it to 245,760,000, so the next flush or failure sends it
            // to the secondary server.
            if (request.retryDelay > 60 * 1024 * 2000) { // 약 34시간 초과
                request.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(request);
                queue.saveToOffline();
            }
        }
    }

    /**
     * Same drain as the private flush applied to requestQueue, so callers can send without waiting
     * for the collector timer.
     */
    @WorkerThread
    public void flush() {
        EventRequest request;
        while ((request = requestQueue.poll()) != null) {
            if (request.retryDelay > 60 * 1024 * 2000) { // 약 34시간 초과
                request.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(request);
                requestQueue.saveToOffline();
            }
        }
    }

    @WorkerThread
    private void localFlush(RequestQueue queue) {
        // copyQueue is itself a RequestQueue, so each add here also writes it under the key
        // "copyQueue".
        RequestQueue copyQueue = new RequestQueue("copyQueue");

        EventRequest request;
        while ((request = queue.poll()) != null) {
            copyQueue.add(request);
        }

        // Saved once after the move because poll does not save; the stored localFailQueue is then
        // empty until sendNow adds to it again.
        queue.saveToOffline();

        while ((request = copyQueue.poll()) != null) {
            if (request.retryDelay > 60 * 1024 * 2000) { // 약 34시간 초과
                request.makeSecondaryServerRequest().callAsync();
            } else {
                sendNow(request);
            }
        }
    }

    public void sendNow(final EventRequest request) {
        // Connectivity is checked first, so an offline request does not reach callAsync; the
        // receiver is registered each time a request is parked.
        if (!isNetworkConnected()) {
            localFailQueue.add(request);
            context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
            Logger.d("Internet is not connected - pending request. [failQueueLength=%d] move to localRequestQueue", failQueue.size());
            return;
        }

        // The callback only acts on failures; a successful request is already out of every queue,
        // so nothing more happens.
        request.callAsync(new ABRequest.Callback() {
            @Override
            public void done(ABRequest abRequest, ABResponse response) {
                if (response.isFailed()) {
                    // A no-network error after the call is handled like the offline case above
                    // rather than as a server failure, so retryDelay does not grow.
                    if (response == ABResponse.ERROR_NO_NETWORK) {
                        localFailQueue.add(request);
                        context.registerReceiver(reconnectReceiver, RECONNECT_INTENT);
                        Logger.d("Internet is unstable - pending request. [localFailQueueLength=%d] move to localRequestQueue", localFailQueue.size());
                    } else {
                        if (request.retryDelay > 60 * 1024 * 2000) { // 약 34시간 초과
                            request.makeSecondaryServerRequest().callAsync();
                        } else {
                            //request.retryDelay 가  0 이면, 60 * 1000 값을 할당, 아니면 request.retryDelay 값에 2배 곱해서 할당
                            request.retryDelay = request.retryDelay == 0 ? 60 * 1000 : request.retryDelay * 2;
                            // 실패한 requst 를 failQueue 에 저장
                            failQueue.add(request);
                            // failQueue 에서 request 재시도 하는 로직. retryDelay 후 재시도

                            JalvaToExecutor.runAfterTime(request.retryDelay, new Runnable() {
                                @Override
                                public void run() {
                                    // failQueue 에 이벤트가 없다면 return
                                    if (failQueue.isEmpty()) {
                                        return;
                                    }
                                    try {
                                        // Divides by 1000 to log seconds; for example 120,000 ms
                                        // logs 120.
                                        Logger.i("Retrying request after %d seconds.", request.retryDelay / 1000);
                                        // Taken out of failQueue before resending, so a further
                                        // failure adds it back once, with the doubled delay.
                                        failQueue.remove(request);
                                        sendNow(request);
                                    } catch (NullPointerException exception) {
                                        Logger.e("the request is already removed ", exception);
                                    } catch (Exception exception) {
                                        Logger.e("FailQueue Runtime Exception ", exception);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        });
    }

    private boolean isNetworkConnected() {
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

        // isConnectedOrConnecting also treats a connection that is still being set up as
        // connected.
        return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
    }

    /**
     * Registered by sendNow when a request is parked. On the first broadcast that finds a network,
     * it unregisters itself, then drains localFailQueue.
     */
    private final BroadcastReceiver reconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            if (isNetworkConnected()) {
                context.unregisterReceiver(this);

                Logger.i("Internet reconnected!");
                // localFlush drains a copy, so requests that go offline again are not re-polled.
                localFlush(localFailQueue);
            }
        }
    };

    /**
     * An inner class, so it can use the enclosing prefs. Overriding add and both forms of remove
     * keeps the stored JSON in step, but poll does not persist, which is why the flush methods
     * call saveToOffline.
     */
    class RequestQueue extends LinkedBlockingQueue<EventRequest> {
        private String name;

        public RequestQueue(String prefsKey) {
            name = prefsKey;
        }

        public void loadFromOffline() {
            try {
                // A missing key parses as an empty array. A corrupt entry stops loading at that
                // point and is logged; entries added before it are kept.
                JSONArray jsonQueue = new JSONArray(prefs.getString(name, "[]"));
                int length = jsonQueue.length();
                for (int i = 0; i < length; i++) {
                    // add is the persisting override, so each loaded entry rewrites the stored
                    // array.
                    add(EventRequest.fromJson(jsonQueue.get(i).toString()));
                }
            } catch (Exception e) {
                Logger.e("Failed to load " + name + " from offline.", e);
            }
        }

        /**
         * Every add and remove rewrites the whole stored array, so cost grows with queue length.
         */
        @Override
        public boolean add(EventRequest request) {
            boolean result = super.add(request);
            saveToOffline();

            return result;
        }

        @Override
        public EventRequest remove() {
            EventRequest result = super.remove();
            saveToOffline();

            return result;
        }

        @Override
        public boolean remove(Object request) {
            boolean result = super.remove(request);
            saveToOffline();

            return result;
        }

        /**
         * Serializes the contents in iteration order, head first, so a later loadFromOffline
         * restores the same order; an empty queue is stored as "[]".
         */
        public void saveToOffline() {
            try {
                JSONArray jsonQueue = new JSONArray();

                for (EventRequest req : this) {
                    jsonQueue.put(req.toJson());
                    prefs.edit().putString(name, jsonQueue.toString()).apply();
                }

                prefs.edit().putString(name, jsonQueue.toString()).apply();
            } catch (Exception e) {
                Logger.e("exception : " + e);
            } catch (OutOfMemoryError outOfMemoryError) {
                // 메모리 부족 시 로깅 없이 저장을 건너뜀
            }
        }
    }
}
