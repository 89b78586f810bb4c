/*
 * Builds analytics event requests from device, app, user and event data, then queues them on
 * EventQueue or, through call, sends one directly and hands the parsed JSON reply to a callback.
 * User identifiers and user/device alias maps are kept in memory and persisted through Config, and
 * the constructor restores them. Identifiers are SHA-256 hashed when hashing is enabled. Every
 * send path waits on device.once(FETCHED), so requests are built only after device info is
 * available. delayEvent, restoreEvent and deleteLastEvent share the static lastEvent and the
 * cancelDelay flag to pull one queued request out and later put it back.
 */
package io.jalvato.statistics;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.text.TextUtils;

import androidx.annotation.RestrictTo;
import androidx.annotation.WorkerThread;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.Constants;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.deviceinfo.WifiFuture;
import io.jalvato.deviceinfo.WifiListProvider;
import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.DeepLinkSessionLaunchEvent;
import io.jalvato.statistics.events.Event;
import io.jalvato.statistics.page.LifecycleTracker;
import io.jalvato.statistics.page.PageInfoRegistry;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class Tracker {
    private EventQueue queue;
    private PageInfoRegistry pageInfoRegistry;
    private LifecycleTracker lifecycleTracker;

    private DeviceInfo device;
    private SharedPreferences pref;

    /**
     * Replaced as a whole on each setLocationData. It stays null until then, and maybePut leaves
     * "location" out of the device block while it is null.
     */
    private Param locationInfo;
    /**
     * Stays null until some identifier or alias is set, and expireUser sets it back to null. While
     * it is null, maybePut leaves the "user" block out of every payload.
     */
    private Param userInfo;

    public boolean isManual = false;

    /**
     * Static, so it is shared by all Tracker instances. It holds the request taken out by
     * delayEvent until restoreEvent re-enqueues it or deleteLastEvent drops it.
     */
    private static EventRequest lastEvent;

    private Context context;

    /**
     * Read only by setHashed, so changing it affects values hashed later, not ones already stored
     * in userInfo.
     */
    private Boolean isUserInfoHashed = true;

    private String triggeredBy = "sdk";

    /**
     * Shared by all instances. wifiListFetch resets it before each fetch, and
     * makeEventRequestWithTime waits on it for up to 10000 ms.
     */
    public static WifiFuture wifiFuture = new WifiFuture();

    WifiListProvider wifiListProvider;

    /**
     * Set by restoreEvent when no event has been polled yet. The delayed poll scheduled by
     * delayEvent reads it and clears it.
     */
    private Boolean cancelDelay = false;

    /**
     * Both maps are capped at 10 entries by the alias setters.
     */
    HashMap<String, String> userAlias = new HashMap<>();
    HashMap<String, String> deviceAlias = new HashMap<>();

    public interface EventCallback {
        void done(JSONObject result) throws Exception;
    }

    /**
     * isUserInfoHashed is loaded before setUserInfo, so restored identifiers are hashed under the
     * persisted setting. Restoring user info and device aliases here means later requests carry
     * them without any setter being called again.
     */
    public Tracker(Context context, PageInfoRegistry pageInfoRegistry, DeviceInfo device) {
        this.context = context;
        this.queue = EventQueue.getInstance(context);
        this.pageInfoRegistry = pageInfoRegistry;
        this.device = device;
        this.pref = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);

        isUserInfoHashed = Config.getInstance().getHashedUserInfo();
        wifiListProvider = WifiListProvider.getInstance(context);

        queue.loadAndSend();
        setUserInfo();
        setDeviceAliasInfo();
    }

    public void setLifecycleTracker(LifecycleTracker lifecycleTracker) {
        this.lifecycleTracker = lifecycleTracker;
    }

    // User Info
    public void setUserEmail(String email) {
        // The literal "null" counts as unset because expireUser stores that string as its cleared
        // marker. Config keeps the raw email while userInfo holds the hashed form, which is why
        // setUserInfo hashes it again on the next start.
        if (email == null || email.equals("null") || email.isEmpty()) {
            return;
        }

        if (userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserEmail", setHashed(email));
        Config.getInstance().put("externalUserEmail", email);
        Config.getInstance().save();
    }

    // User Info
    public void setUserId(String userId) {
        if (userId == null || userId.equals("null") || TextUtils.isEmpty(userId)) {
            return;
        }

        if (userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserID", setHashed(userId));

        Config.getInstance().put("externalUserID", userId);
        Config.getInstance().save();
    }

    // User Info
    public void setUserPhoneNumber(String userPhone) {
        if (userPhone == null || userPhone.equals("null") || TextUtils.isEmpty(userPhone)) {
            return;
        }

        if (userInfo == null) {
            userInfo = new Param();
        }
        userInfo.put("externalUserPhone", setHashed(userPhone));

        Config.getInstance().put("externalUserPhone", userPhone);
        Config.getInstance().save();
    }

    // User Info
    public void setUserAlias(HashMap<String, String> alias) {
        if (ObjectUtils.isEmpty(alias)) {
            return;
        }
        if (userInfo == null) {
            userInfo = new Param();
        }

        for (Map.Entry<String, String> entry : alias.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if(userAlias.size() >= 10) {
                Logger.w("user-alias maximum size is 10. exceed data will be removed");
                break;
            }

            if(isUserAliasEntryValid(key, value)) {
                userAlias.put(key,value);
            }
        }

        // userInfo and Config both get the same map object, so later changes to userAlias show up
        // in the next request built.
        userInfo.put("alias", userAlias);
        Config.getInstance().putObject("alias", userAlias);
        Config.getInstance().save();
    }

    // User Info
    public void addUserAlias(String key, String value) {
        // Unlike setUserAlias, an existing key may still be overwritten when the map is full,
        // because the cap applies only to new keys.
        if(!isUserAliasEntryValid(key, value)) {
            return;
        }

        if (userInfo == null) {
            userInfo = new Param();
        }

        // userAlias starts as an empty map and expireUser resets it to one, so this is a guard only.
        if(userAlias == null) {
            userAlias = new HashMap<>();
        }

        if(userAlias.size() >= 10 && !userAlias.containsKey(key)) {
            Logger.w("user-alias’ maximum size is 10. exceed data will be removed");
            return;
        }

        userAlias.put(key,value);

        userInfo.put("alias", userAlias);
        Config.getInstance().putObject("alias", userAlias);
        Config.getInstance().save();
    }

    /**
     * Checks run in order: key present, value present, both lengths strictly under 128 (127
     * characters pass, 128 fail), then the key pattern. The pattern allows uppercase letters and a
     * leading digit, and the empty key has already been rejected above.
     */
    private boolean isUserAliasEntryValid(String key, String value) {
        if((key == null || key.equals("null") || TextUtils.isEmpty(key))) {
            Logger.w("key was not given!");
            return false;
        } else if(value == null || value.equals("null") || TextUtils.isEmpty(value)) {
            Logger.w("value was not given!");
            return false;
        } else if (!(key.length() < 128 && value.length() < 128)) {
            Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
            return false;
        } else if (!key.matches("[0-9a-zA-Z_]*")) {
            Logger.w("key string must be consist with alphabet, digits, ‘_’");
            return false;
        } else {
            return true;
        }
    }

    // User Info
    private void setUserInfo() {
        String externalUserEmail = Config.getInstance().getString("externalUserEmail", "null");
        String externalUserID = Config.getInstance().getString("externalUserID", "null");
        String externalUserPhone = Config.getInstance().getString("externalUserPhone", "null");
        HashMap<String, String> alias = (HashMap<String, String>) Config.getInstance().getObject("alias", null);

        if (externalUserEmail != null && !externalUserEmail.equals("null") && !externalUserEmail.isEmpty()) {
            if (userInfo == null) {
                userInfo = new Param();
            }
            String hashedUserEmail = setHashed(externalUserEmail);

            userInfo.put("externalUserEmail", hashedUserEmail);
        }
        if (externalUserID != null && !externalUserID.equals("null") && !externalUserID.isEmpty()) {
            if (userInfo == null) {
                userInfo = new Param();
            }
            String hashedUserID = setHashed(externalUserID);

            userInfo.put("externalUserID", hashedUserID);
        }
        if (externalUserPhone != null && !externalUserPhone.equals("null") && !externalUserPhone.isEmpty()) {
            if (userInfo == null) {
                userInfo = new Param();
            }
            String hashedUserPhone = setHashed(externalUserPhone);

            userInfo.put("externalUserPhone", hashedUserPhone);
        }

        if(alias != null) {
            if (userInfo == null) {
                userInfo = new Param();
            }
            // The restored map becomes userAlias itself, so later alias calls add to it.
            userAlias = alias;
            userInfo.put("alias", alias);
        }
    }

    // Device Info
    public void setDeviceAlias(HashMap<String,String> alias) {
        if (ObjectUtils.isEmpty(alias)) {
            return;
        }
        if (deviceAlias == null) {
            deviceAlias = new HashMap<>();
        }

        for (Map.Entry<String, String> entry : alias.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (deviceAlias.size() >= 10) {
                Logger.w("device-alias’ maximum size is 10. exceed data will be removed");
                break;
            }

            if (isDeviceAliasEntryValid(key,value)) {
                deviceAlias.put(key,value);
            }
        }

        Config.getInstance().putObject("externalDeviceAlias", deviceAlias);
        Config.getInstance().save();
    }

    // Device Info
    public void addDeviceAlias(String key, String value) {
        // Unlike addUserAlias, this returns as soon as the map holds 10 entries, even if the key
        // is already present.
        if(!isDeviceAliasEntryValid(key,value)) {
            return;
        }
        if (deviceAlias == null) {
            deviceAlias = new HashMap<>();
        }
        if (deviceAlias.size() >= 10) {
            Logger.w("device-alias’ maximum size is 10. exceed data will be removed");
            return;
        }
        deviceAlias.put(key,value);
        Config.getInstance().putObject("externalDeviceAlias", deviceAlias);
        Config.getInstance().save();
    }

    // Device Info
    public void setDeviceAliasInfo() {
        HashMap<String, String> alias = (HashMap<String, String>) Config.getInstance().getObject("externalDeviceAlias", null);

        if (ObjectUtils.isEmpty(alias)) {
            return;
        }

        if (deviceAlias == null) {
            deviceAlias = new HashMap<>();
        }

        for (Map.Entry<String, String> entry : alias.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();

            if (deviceAlias.size() >= 10) {
                Logger.w("device-alias’ maximum size is 10. exceed data will be removed");
                break;
            }

            if (isDeviceAliasEntryValid(key,value)) {
                deviceAlias.put(key, value);
            }
        }
    }

    /**
     * The key must start with a lowercase letter or underscore and contain only lowercase letters,
     * digits and underscores. For example, "app_id2" passes, while "App" and "2x" fail.
     */
    private boolean isDeviceAliasEntryValid(String key, String value) {
        if ((key == null || key.equals("null") || TextUtils.isEmpty(key))) {
            Logger.w("key was not given!");
            return false;
        } else if (value == null || value.equals("null") || TextUtils.isEmpty(value)) {
            Logger.w("value was not given!");
            return false;
        } else if (!(key.length() < 128 && value.length() < 128)) {
            Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
            return false;
        } else if (!key.matches("^[a-z_][a-z0-9_]*$")) {
            Logger.w("key string must be consist with alphabet, digits, ‘_’");
            return false;
        } else {
            return true;
        }
    }

    // User Info
    public void expireUser() {
        Config.getInstance().put("externalUserEmail", "null");
        Config.getInstance().put("externalUserID", "null");
        Config.getInstance().put("externalUserPhone", "null");
        // "null" does not deserialize, so getObject reads the stored alias as absent.
        Config.getInstance().put("alias", "null");
        Config.getInstance().save();
        userAlias = new HashMap<>();
        userInfo = null;
    }

    // User Info
    public String setHashed(String data) {
        if (!isUserInfoHashed) {
            return data;
        }

        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(data.getBytes());
            byte[] byteData = messageDigest.digest();
            StringBuffer stringBuffer = new StringBuffer();
            for(byte aByteData : byteData) {
                // Adding 0x100 to the unsigned byte gives a value from 256 to 511, which always
                // prints as three hex digits. Dropping the leading "1" keeps a zero-padded pair.
                // For example, 0x0a gives 266, which prints as "10a" and becomes "0a".
                stringBuffer.append(Integer.toString((aByteData & 0xff) + 0x100, 16).substring(1));
            }

            return stringBuffer.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();

            return data;
        }
    }

    /**
     * The location must be non-null, because its getters are called without a check.
     */
    public void setLocationData(Location location) {
        this.locationInfo = new Param()
                .put("latitude", location.getLatitude())
                .put("longitude", location.getLongitude())
                .put("altitude", location.getAltitude())
                .put("speed", location.getSpeed());
    }

    // Tracking Link
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            if (Intent.ACTION_VIEW.equals(intent.getAction())) {
                if (intent.getData() != null) {
                    String intentDataStr = intent.getDataString();

                    DeepLink.setDeeplinkUrl(intentDataStr);
                    if (DeepLink.deeplinkCallback != null) {
                        DeepLink.deeplinkCallback.TrackingLinkResponse(DeepLink.getDeeplinkUrl());
                    }

                    // A timed-out lifecycle sends the session-launch variant, and otherwise the
                    // plain launch event is sent. Both go through sendSDKEvent, so triggeredBy is
                    // "sdk".
                    if (LifecycleTracker.getInstance().isTimeOut()){
                        sendSDKEvent(new DeepLinkSessionLaunchEvent(intent.getDataString()));
                    } else {
                        sendSDKEvent(new DeepLinkLaunchEvent(intent.getDataString()));
                    }
                }
            }
        }
    }

    /**
     * Builds through makeBatchRequest, so the payload has no triggeredBy and no wifi data, and
     * saveLastEvent is not recorded.
     */
    @WorkerThread
    public void sendBatch(final Event event) {
        device.once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override public void call() {

                event.onBeforeSendingEvent();
                if (!event.canBeSent()) return;

                final EventRequest request = makeBatchRequest(event, System.currentTimeMillis());
                queue.enqueue(request);

                event.onAfterSendingEvent();
            }
        });
    }

    public void sendEvent(Event event) {
        // triggeredBy is instance state read later, when the request is built inside the FETCHED
        // callback, so sendEvent0 keeps the value set here and restores it before building.
        setTriggeredBy("user");
        sendEvent0(event);
    }

    @RestrictTo(RestrictTo.Scope.LIBRARY)
    public void sendSDKEvent(Event event) {
        setTriggeredBy("sdk");
        sendEvent0(event);
    }

    @WorkerThread
    private void sendEvent0(final Event event) {
        final String triggeredBy = getTriggeredBy();
        device.once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override public void call() {
                setTriggeredBy(triggeredBy);

                event.onBeforeSendingEvent();
                if (!event.canBeSent()) return;

                // Only this path records the last event in preferences. sendBatch and call do not.
                saveLastEvent(event);
                Logger.i("saveEvent : " + event.getCategory());
                // build request
                if (device.isWifiTrackerable){
                    wifiListFetch();
                }
                final EventRequest request = makeEventRequest(event);
                queue.enqueue(request);

                event.onAfterSendingEvent();
            }
        });
    }

    private void setTriggeredBy(String triggeredBy) {
        this.triggeredBy = triggeredBy;
    }

    private String getTriggeredBy() {
        return triggeredBy;
    }

    public void cancelSending(int eventCategory) {
        // Whether anything matched is only logged; the caller gets no result.
        boolean succeed = queue.remove(eventCategory);
        if (!succeed) {
            Logger.w("Failed to cancel " + eventCategory);
        } else {
            Logger.i("Cancelled sending a %d event.", eventCategory);
        }
    }

    public boolean cancelRecentSending(int eventCategory) {
        return queue.removeRecentEvent(eventCategory);
    }

    public void cancelSendingBackgrundEvent() {
        // The result is only logged, unlike cancelSendingShutDownEvent, which returns it.
        boolean succeed = queue.removeTopEvent(9269);
        if (!succeed) {
            Logger.d("No background event exist");
        } else {
            Logger.i("Cancelled sending a background event");
        }
    }

    public boolean cancelSendingShutDownEvent() {
        return queue.removeRecentEvent(9260);
    }

    /**
     * Sends at once instead of going through EventQueue. On failure the request is moved to the
     * local fail queue when there is no network, or to the general fail queue otherwise, and the
     * callback is not called.
     */
    @WorkerThread
    public void call(final Event event, final EventCallback callback) {
        device.once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override public void call() {

                event.onBeforeSendingEvent();
                if (!event.canBeSent()) return;

                if (device.isWifiTrackerable){
                    wifiListFetch();
                }

                final EventRequest request = makeEventRequest(event);
                request.callAsync(new ABRequest.Callback() {
                    @Override public void done(ABRequest abRequest, ABResponse response) {
                        if (response.isFailed()) {
                            if (response == ABResponse.ERROR_NO_NETWORK) {
                                queue.getLocalFailQueue().add(request);
                                Logger.d("Internet is unstable - pending request. move to localRequestQueue");
                            } else {
                                queue.getFailQueue().add(request);
                                Logger.e("Failed to sendEvent event.");
                            }
                            return;
                        }

                        // Errors thrown by the callback are logged here and not passed on, so the
                        // onAfterSendingEvent check below still runs.
                        try {
                            JSONObject json = new JSONObject(response.body);
                            callback.done(json);
                        } catch (JSONException e) {
                            Logger.e("Failed to parse JSON.", e);
                        } catch (Throwable e) {
                            Logger.wtf("An error occurred while processing event result.", e);
                        }

                        // onAfterSendingEvent runs only when response.isSuccess() is true.
                        if (response.isSuccess()) {
                            event.onAfterSendingEvent();
                        }
                    }
                });
            }
        });
    }

    /**
     * Also refreshes the stored last app-info update date each time a batch request is built. The
     * URL is always on the v2 batch path, with the category as the last segment.
     */
    private EventRequest makeBatchRequest(Event event, long time) {
        Logger.i("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());

        Param deviceInfo = device.serialize();
        deviceInfo.maybePut("location", locationInfo);
        deviceInfo.maybePut("alias", deviceAlias);

        Config.getInstance().updateLastAppInfoUpdateDate();

        String url = Constants.getHost() + "/api/v2/apps/" + JalvaTo.appId + "/events/batch/mobile-app/" + event.getCategory();

        // payload
        Param payload = new Param()
                .put("eventUUID", UUID.randomUUID())
                .put("eventTimestamp", time)
                .put("sdkVersion", "M_A_v1.7.9")
                .put("app", getApplicationData())
                .put("device", deviceInfo)
                .maybePut("user", userInfo);

        Param eventData = event.getEventData();
        // Session fields and the current page are added only after setLifecycleTracker has been
        // called.
        if (lifecycleTracker != null) {
            eventData.put("sessionID", Config.getInstance().getSessionId());
            eventData.put("sessionTimeOut", String.valueOf(JalvaTo.getLifecycleTime()));
            eventData.put("exActiveStatus", lifecycleTracker.getPreviousSessionStatus());
            eventData.put("page", pageInfoRegistry.getCurrentPageData());
        }
        payload.put("eventData", eventData);

        return new EventRequest(
                event.getCategory(),
                payload,
                url
        );
    }

    private EventRequest makeEventRequest(Event event) {
        // categories 9161 and 9163 are stamped with the SDK init time
        if(event.getCategory() == 9161 || event.getCategory() == 9163 ) {
            return makeEventRequestWithTime(event,JalvaTo.getInitTime());
        } else {
            return makeEventRequestWithTime(event,System.currentTimeMillis());
        }
    }

    /**
     * Calls the same builders as makeBatchRequest but adds triggeredBy and chooses the URL through
     * getEventEndPoint.
     */
    private EventRequest makeEventRequestWithTime(Event event, long time) {
        Logger.i("Event occurred : %s (%d)", event.getClass().getSimpleName(), event.getCategory());

        Param deviceInfo = device.serialize();
        deviceInfo.maybePut("location", locationInfo);
        deviceInfo.maybePut("alias", deviceAlias);

        // end point
        String url = getEventEndPoint(event.getCategory());

        // payload
        Param payload = new Param()
                .put("eventUUID", UUID.randomUUID())
                .put("eventTimestamp", time)
                .put("sdkVersion", "M_A_v1.7.9")
                .put("app", getApplicationData())
                .put("device", deviceInfo)
                .put("triggeredBy", getTriggeredBy())
                .maybePut("user", userInfo);
        Param eventData = event.getEventData();
        if (lifecycleTracker != null) {
            // add session relative data to eventData
            eventData.put("sessionID", Config.getInstance().getSessionId());
            eventData.put("sessionTimeOut", String.valueOf(JalvaTo.getLifecycleTime()));
            eventData.put("exActiveStatus", lifecycleTracker.getPreviousSessionStatus());
            eventData.put("page", pageInfoRegistry.getCurrentPageData());
            // Blocks the thread building the request for up to 10000 ms while waiting for wifi
            // results. The list is added only if it is non-null and non-empty.
            if (device.isWifiTrackerable){
                List<Param> wifiResult = wifiFuture.await(10000L);
                if (wifiResult != null &&  wifiResult.size() > 0) {
                    eventData.put("wifiSignals:", wifiResult);
                }
            }
        }
        payload.put("eventData", eventData);

        return new EventRequest(
                event.getCategory(),
                payload,
                url
        );
    }

    private Param getApplicationData() {
        return new Param()
                .put("version", device.appVersion)
                .put("versionCode", device.appVersionCode)
                .put("packageName", device.packageName);
    }

    /**
     * Two separate edits are applied. The stored time is the current time plus 1000 ms.
     */
    private void saveLastEvent(Event event) {
        pref.edit().putInt("lastEventCategory", event.getCategory()).apply();
        pref.edit().putLong("lastEventTime", System.currentTimeMillis() + 1000).apply();
    }

    /**
     * Clearing and counting happen on the calling thread before the fetch is scheduled, so a wait
     * that starts right after this call already sees a pending fetch.
     */
    private void wifiListFetch() {
        wifiFuture.clear();
        wifiFuture.addCount();
        JalvaToExecutor.run(new Runnable() {
            public void run() {
                wifiListProvider.getWifiList();
            }
        });
    }

    /**
     * For example, category 9161 gives host + "/api/v3.1/apps/" + appId +
     * "/events/mobile-app/9161", and every other category uses the same path under v2.
     */
    private String getEventEndPoint(int eventCategory) {
        if (eventCategory == 9161) {
            return Constants.getHost() + "/api/v3.1/apps/" + JalvaTo.appId + "/events/mobile-app/" + eventCategory;
        } else {
            return Constants.getHost() + "/api/v2/apps/" + JalvaTo.appId + "/events/mobile-app/" + eventCategory;
        }
    }

    /**
     * Returns the category of the polled request, or 0 when the queue was empty. In that case a
     * second poll is scheduled for 2000 ms later and 0 is returned at once, so lastEvent may fill
     * in after the call returns.
     */
    public int delayEvent() {
        lastEvent = queue.pollEvent();
        if (lastEvent == null) {
            // A skip left by an earlier restoreEvent with no poll pending must not cancel this one.
            cancelDelay = false;
            JalvaToExecutor.runAfterTime(2000, new Runnable() {
                public void run() {
                    if(cancelDelay) {
                        Logger.d("Cancle Delay");
                        cancelDelay = false;
                        return;
                    }
                    try {
                        // If the queue is still empty, reading eventCategory on null throws, and
                        // the catch below only logs it.
                        lastEvent = queue.pollEvent();
                        Logger.i("waiting delay Event : " + lastEvent.eventCategory);
                    } catch (NullPointerException e) {
                        Logger.i("Nullpoint Exception", e);
                    } catch (Exception e) {
                        Logger.w("Exception is occured on delayEvent", e);
                    }
                }
            });
        }

        if (lastEvent == null) {
            Logger.i("no delay Event");
            return 0;
        } else {
            Logger.i("delay Event : " + lastEvent.eventCategory);
            return lastEvent.eventCategory;
        }
    }

    /**
     * When nothing has been polled yet, this sets cancelDelay so a pending delayed poll skips its
     * poll. Otherwise it re-enqueues the held request and clears lastEvent so it cannot be
     * restored twice.
     */
    public void restoreEvent() {
        if (lastEvent == null) {
            cancelDelay = true;
            Logger.i("no event for restore");
        } else {
            queue.enqueue(lastEvent);
            Logger.i("restore Event : " + lastEvent.eventCategory);
            lastEvent = null;
        }
    }

    /**
     * Drops the held request without re-enqueueing it.
     */
    public void deleteLastEvent() {
        lastEvent = null;
    }

    public boolean isLastEventAvailable() {
        if(lastEvent != null) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Persisted so the constructor reads the same setting on the next start. Values already hashed
     * in userInfo are left as they are.
     */
    public void setIsUserInfoHashed(Boolean isUserInfoHashed) {
        this.isUserInfoHashed = isUserInfoHashed;

        Config.getInstance().setHashedUserInfo(isUserInfoHashed);
    }

    private HashMap trackingLinkParser( String trackingLink) {
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            if (trackingLink.contains("?")) {

                trackingLink = trackingLink.substring(trackingLink.indexOf('?') + 1);

                if (trackingLink.contains("&")) {
                    // A query made only of '&' splits into an empty array, which takes the throw
                    // branch below.
                    String array[] =  trackingLink.split("&");
                    if (array.length > 0) {
                        for (String pair: array) {
                            String keyValue[] = pair.split("=");
                            // A pair without "=" makes keyValue[1] throw; the catch below logs it and
                            // returns whatever pairs were parsed before it.
                            hashMap.put(keyValue[0], keyValue[1]);
                        }
                    } else {
                        throw new Exception("There ins no key,even There is '&' query : " + trackingLink);
                    }
                } else {
                    if (trackingLink.contains("=")) {
                        // Splitting on every '=' keeps only the text between the first and second
                        // '=', so "k=a=b" stores k=a. A bare "k=" splits to one element and throws
                        // into the catch.
                        String array[] =  trackingLink.split("=");
                        hashMap.put(array[0], array[1]);
                    } else {
                        throw new Exception("There is no key, even There is '?' query : " + trackingLink);
                    }
                }
            } else {
                return hashMap;
            }

        } catch (Exception e) {
            Logger.e("DeferrerdLink is not matched with Format.", e);
        }

        return  hashMap;

    }
}
