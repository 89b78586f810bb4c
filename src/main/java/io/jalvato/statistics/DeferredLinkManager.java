/*
 * Asks the server, once device info is fetched, whether this install came from a deferred deep
 * link, and moves the app state to match. deferredDeeplinkFetch waits for DeviceInfo to reach
 * FETCHED, then posts app and device data to the deferred-deeplink endpoint. A deeplink in the
 * response stores the URL, sets DEEPLINKINSTALL, raises the static isDeeplink flag and opens the
 * link from the held activity. A trackingLink only stores the URL and sets INSTALL, and any other
 * status or response shape, or a JSON error, also sets INSTALL.
 */
package io.jalvato.statistics;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

import io.jalvato.JalvaTo;
import io.jalvato.Constants;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.networking.ABRequest;
import io.jalvato.internal.networking.ABResponse;
import io.jalvato.statistics.page.AppActiveState;
import io.jalvato.statistics.page.ApplicationStateManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class DeferredLinkManager {

    private Activity activity;
    private DeviceInfo deviceInfo;
    /**
     * Static, so it is shared by all instances; each constructor resets it, and only a response
     * carrying a deeplink sets it to true.
     */
    public static Boolean isDeeplink = false;
    public DeferredLinkManager(Activity mActivity){
        this.activity = mActivity;
        this.deviceInfo = DeviceInfo.getInstance();
        isDeeplink = false;
    }

    //이 클래스에서 쓰이는 부분은 딥링크를 먼저 확인해보기 위한 부분

    public void deferredDeeplinkFetch(final ApplicationStateManager applicationStateManager){

        // The callback runs on the main thread, because ABRequest posts its results there, so
        // starting an activity from it is allowed.
        getTrackingLinkInfo(new ABRequest.Callback() {
            @Override
            public void done(ABRequest request, ABResponse response) {
                try {
                    // Any status other than 200, including the error responses ABRequest
                    // substitutes on failure, falls back to a normal install.
                    if(response.status == 200){
                        JSONObject resAttrib = new JSONObject(response.body);
                        // getJSONObject throws when "data" is missing, so that case goes to the
                        // JSONException catch, which falls back to a normal install; the null
                        // check below never triggers.
                        JSONObject dataAttrib = resAttrib.getJSONObject("data");
                        if(dataAttrib != null){
                            if (dataAttrib.has("deeplink")) {
                                String deeplink = dataAttrib.getString("deeplink");
                                DeepLink.setDeeplinkUrl(deeplink);
                                // The state changes before the activity starts, so observers see
                                // DEEPLINKINSTALL even if startActivity then throws.
                                applicationStateManager.setState(AppActiveState.DEEPLINKINSTALL);
                                isDeeplink = true;
                                Intent intent = DeepLink.createIntent(deeplink);
                                // With SINGLE_TOP an activity already on top receives the intent
                                // instead of a new instance, and the extra lets the receiver tell
                                // that the intent came from here.
                                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                                intent.putExtra("jalvato_deeplink", true);
                                activity.startActivity(intent);
                            } else if (dataAttrib.has("trackingLink")) {
                                Logger.i("DeferredReferrer callback is started after 9161");
                                String trackingLink = dataAttrib.getString("trackingLink");
                                DeepLink.setDeeplinkUrl(trackingLink);
                                applicationStateManager.setState(AppActiveState.INSTALL);
                            }else{
                                applicationStateManager.setState(AppActiveState.INSTALL);
                            }

                        }else{
                            applicationStateManager.setState(AppActiveState.INSTALL);
                        }
                    }else {
                        applicationStateManager.setState(AppActiveState.INSTALL);
                    }
                } catch (JSONException e) {
                    Logger.e("Failed to parse JSON.", e);
                    applicationStateManager.setState(AppActiveState.INSTALL);
                } catch (ActivityNotFoundException e) {
                    // No state is set in this branch; it was already set to DEEPLINKINSTALL before
                    // startActivity failed.
                    Logger.e("There is no Deeplink URL Path on Your Application. please setting the Path.", e);
                } catch (Exception e) {
                    // Other failures are only logged, leaving whatever state was set before the
                    // failure.
                    Logger.w("exception : " + e);
                }

            }
        });

    }


    private void getTrackingLinkInfo(final ABRequest.Callback callback){
        // If DeviceInfo is already FETCHED, the request is queued at once; otherwise it waits for
        // the next transition into FETCHED.
        DeviceInfo.getInstance().once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                ABRequest abRequest = makeDeferredDeeplinkRequest();
                abRequest.callAsync(callback);
            }
        });
    }

    //tracking link를 파싱해서 필요한 파라미터를 얻기 위한 메소드
    private HashMap trackingLinkParser(String trackingLink) {
        // Parses the query after the first '?' into key-value pairs: "x?a=1&b=2" gives {a=1, b=2}
        // and "x?a=1" gives {a=1}. A link with no '?', or with a lone pair lacking '=', is logged
        // and yields an empty map. For "k=a=b", only "a" is kept as the value.
        HashMap resultMap = new HashMap();
        try {
            if(trackingLink.contains("?")) {
                trackingLink = trackingLink
                        .substring(trackingLink.indexOf('?') + 1);
                if(trackingLink.contains("&")) {
                    String arr[] = trackingLink.split("&");
                    // Splitting a query made only of '&', such as "&&", yields an empty array,
                    // which is the case this branch reports.
                    if(arr.length > 0) {
                        for (String pair : arr) {
                            String keyValue[] = pair.split("=");
                            // A pair with no '=' throws on keyValue[1]; the catch logs it and returns
                            // whatever was parsed before that point.
                            resultMap.put(keyValue[0], keyValue[1]);
                        }
                    } else {
                        throw new Exception("There ins no key,even There is '&' query : " + trackingLink);
                    }

                } else {
                    if(trackingLink.contains("=")) {
                        String keyValue[] = trackingLink.split("=");
                        // "a=".split("=") drops the trailing empty piece, so keyValue[1] throws
                        // and the catch returns an empty map.
                        resultMap.put(keyValue[0], keyValue[1]);
                    } else {
                        throw new Exception("There is no key, even There is '?' query : " + trackingLink);
                    }
                }
            } else {
                throw new Exception("There is no '?' key Param after Url : " + trackingLink);
            }
        } catch (Exception e) {
            Logger.e("DeferrerdLink is not matched with Format.", e);
        }

        return resultMap;
    }

    private ABRequest makeDeferredDeeplinkRequest(){
        // Called only from the FETCHED callback, so the device fields are read after DeviceInfo
        // has reached that state.
        Param device = deviceInfo.serialize();
        String url = Constants.getHost() + "/api/v3/apps/" + JalvaTo.appId + "/events/mobile-app/deferred-deeplink";

        Param requestParam = new Param()
                .put("eventTimestamp", System.currentTimeMillis())
                .put("sdkVersion", "M_A_v1.7.9")
                .put("app", getApplicationData())
                .put("device", device);

        Logger.d("WifiProvider state Change TO empty On makeRequest");
        ABRequest abRequest = new ABRequest("POST", url);
        // If conversion fails, the body keeps the empty JSONObject the constructor created, and
        // the request is still sent.
        try {
            abRequest.body = requestParam.toJson();
        } catch (Exception e){
            Logger.w("Json Parser Exception on DeferredDeeplinkManager", e);
        }

        return abRequest;
    }


    /**
     * Specs 오브젝트 중 app에 해당하는 부분을 만든다.
     */
    private Param getApplicationData() {
        // Builds the "app" section of the request from the version and package fields held by
        // DeviceInfo.
        return new Param()
                .put("version", deviceInfo.appVersion)
                .put("versionCode", deviceInfo.appVersionCode)
                .put("packageName", deviceInfo.packageName);
    }
}
