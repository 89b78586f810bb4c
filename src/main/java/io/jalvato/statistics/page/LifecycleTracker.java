/*
 * Turns app state transitions into SDK analytics events. A shared instance builds the
 * ApplicationStateManager and the Session, and registers a LifecycleCallBack on the Application
 * when automatic tracking is on. It then subscribes one observer per lifecycle state. The install
 * observers wait on futures, send an install event, mark the install in Config and load
 * attribution. The launch and foreground observers choose a session variant of their event when
 * isTimeOut reports that the background gap has passed. The background and shutdown observers send
 * their events directly, and event sending is handed to JalvaToExecutor.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.VisibleForTesting;

import co.ab180.AB.basic.Reference;
import co.ab180.AB.utils.URLUtils;
import co.ab180.internal.util.PackageUtils;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.internal.tasks.CompletableFuture;
import io.jalvato.statistics.Attribution;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.AppShutdownEvent;
import io.jalvato.statistics.events.BackgroundEvent;
import io.jalvato.statistics.events.DeepLinkInstallEvent;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.DeepLinkSessionLaunchEvent;
import io.jalvato.statistics.events.Event;
import io.jalvato.statistics.events.ForegroundEvent;
import io.jalvato.statistics.events.InstallEvent;
import io.jalvato.statistics.events.LaunchEvent;
import io.jalvato.statistics.events.SessionForgroundEvent;
import io.jalvato.statistics.events.SessionLaunchEvent;

import java.util.HashMap;

public class LifecycleTracker {

    private PageInfoRegistry pageInfoRegistry;
    /**
     * Null until setTracker runs. The LAUNCH, DEEPLINKLAUNCH, FROEGROUND, BACKGROUND and OFF
     * observers dereference it, while the install observers use JalvaTo.getTracker() instead.
     */
    Tracker tracker;
    private Session session;
    /**
     * Kept so that unregisterActivityLifecycleHandler removes the same instance that was
     * registered. It stays null when automatic tracking was off at construction or the API level
     * check failed.
     */
    LifecycleCallBack callback;
    /**
     * Read only in the constructor, so disableAutoLifecycleTracking must be called before the
     * first instance is built to have any effect.
     */
    static boolean autoLifecycleTracking = true;
    /**
     * Only stored and returned in this class; defaults to false.
     */
    private boolean pageTrackingEnabled = false;
    private int onCreateCounter = 0;
    private int onResumeCounter = 0;
    private boolean isPaused = true;
    private boolean isDestroyed = true;
    private boolean isTrimMemory = false;
    ApplicationStateManager applicationStateManager;

    /**
     * The INSTALL observer takes the referrer URL from this future's await, waiting at most 3000
     * ms.
     */
    public static CompletableFuture<String> referrerReceiverFuture = new CompletableFuture<>();
    /**
     * Both install observers await this future for up to 3000 ms and discard the result, using it
     * only as a gate before building their event.
     */
    public static CompletableFuture<String> installDataFuture = new CompletableFuture<>();


    private static LifecycleTracker instance;

    /**
     * The arguments matter only on the first call; later calls return the existing instance
     * unchanged.
     */
    public static LifecycleTracker getInstance(Context context, PageInfoRegistry pageInfoRegistry) {
        if (instance == null) {
            instance = new LifecycleTracker(context, pageInfoRegistry);
        }
        return instance;
    }

    /**
     * Returns null if the two-argument getInstance has not yet run.
     */
    public static LifecycleTracker getInstance() {
        return instance;
    }

    public LifecycleTracker(Context applicationContext, PageInfoRegistry pageInfoRegistry) {
        this.pageInfoRegistry = pageInfoRegistry;

        // The state manager is created first because Session takes it as a constructor argument.
        applicationStateManager = ApplicationStateManager.getInstance(applicationContext);
        session = Session.getInstance(applicationContext, pageInfoRegistry, applicationStateManager);

        /**
         * 자동 트래킹 설정시 동작할 부분
         */
        if (autoLifecycleTracking) {
            registerActivityLifecycleHandler(applicationContext, session);
        }

        // The state manager is shared, so each constructed LifecycleTracker adds its own set of
        // observers to it.
        observeSession(applicationContext);

    }

    public static void disableAutoLifecycleTracking() {
        autoLifecycleTracking = false;
    }

    // SDK version check
    private void registerActivityLifecycleHandler(Context applicationContext, Session session) {
        // Activity lifecycle callbacks on Application exist from API 14 (ICE_CREAM_SANDWICH).
        // Below that, nothing is registered and only an error is logged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            callback = new LifecycleCallBack(session);
            Application app = (Application) applicationContext.getApplicationContext();

            // One LifecycleCallBack serves as both the component callbacks, which deliver
            // onTrimMemory, and the activity lifecycle callbacks.
            app.registerComponentCallbacks(callback);
            app.registerActivityLifecycleCallbacks(callback);
        } else {
            Logger.e("You're running lower than Android 4.0; but automatic lifecycle tracking is enabled. you need to disable it and do it manually.\nFor details, see https://docs.jalvato.io/ko/advance/2-5-3.html");
        }
    }



    /**
     * Registers one observer for each of seven states: INSTALL, DEEPLINKINSTALL, DEEPLINKLAUNCH,
     * LAUNCH, FROEGROUND, BACKGROUND and OFF. The context is captured for the install-time lookup
     * and for attribution.
     */
    private void observeSession(Context context) {





        applicationStateManager.observe(AppActiveState.INSTALL, new ObserverListWithState.Callback() {
            @Override
            public void call() {

                // All install work runs on the executor because it blocks on the futures below.
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {

                        installDataFuture.await(3000);
                        // In the worst case the two awaits add up to 6000 ms before the install
                        // event is built.
                        String referrerUrl = referrerReceiverFuture.await(3000);
                        // Both timestamps stay 0 when no referrer details are available.
                        long installBeginTimestampSeconds = 0;
                        long referrerClickTimestampSeconds = 0;

                        long installTimestampSeconds  = PackageUtils.getFirstInstallTime(context);

                        if (JalvaTo.getReferrerDetails() != null) {
                            // The receiver's value is replaced by the install referrer from the
                            // referrer details when it is null, the literal string "null", or
                            // contains "not-set". Any other value is kept even when details exist.
                            if(referrerUrl==null ||referrerUrl.equals("null") || referrerUrl.contains("not-set")) {
                                referrerUrl = JalvaTo.getReferrerDetails().getInstallReferrer();
                            }

                            referrerClickTimestampSeconds  = JalvaTo.getReferrerDetails().getReferrerClickTimestampSeconds();
                            installBeginTimestampSeconds  = JalvaTo.getReferrerDetails().getInstallBeginTimestampSeconds();
                        }

                        Event installEvent = new InstallEvent(referrerUrl, referrerClickTimestampSeconds,
                                installBeginTimestampSeconds, installTimestampSeconds );
                        JalvaTo.getTracker().sendSDKEvent(installEvent);
                        // Recorded in Config only after sendSDKEvent returns, so an exception
                        // while sending leaves it unset.
                        Config.getInstance().setInstalled();

                        setAttribution(context);
                    }
                });

            }
        });

        // Deeplink install: wraps Jalvato links in the configured scheme and host, notifies
        // deeplink callbacks unless the link is a tracking link, then sends the install event.
        applicationStateManager.observe(AppActiveState.DEEPLINKINSTALL, new ObserverListWithState.Callback() {

            @Override
            public void call() {
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {
                        // Only the install-data gate is awaited here. The referrer future is not
                        // read because this event carries the deep link instead of a referrer URL.
                        installDataFuture.await(3000);

                        String deeplink = DeepLink.getDeeplinkUrl();
                        if(DeepLink.isFromJalvato(deeplink)) {

                            deeplink = URLUtils.createURL(Config.getInstance().getScheme(),
                                    Config.getInstance().getHost(), deeplink);
                        }

                        // When both callbacks are set, each receives the same link, and the
                        // deferred callback is called first.
                        if(DeepLink.deferredDeeplinkCallback!=null&&!DeepLink.isTrackingLink(deeplink)) {
                            DeepLink.deferredDeeplinkCallback.TrackingLinkResponse(deeplink);
                        }

                        if(DeepLink.deeplinkCallback!=null&&!DeepLink.isTrackingLink(deeplink)) {
                            DeepLink.deeplinkCallback.TrackingLinkResponse(deeplink);
                        }

                        long installBeginTimestampSeconds = 0;
                        long referrerClickTimestampSeconds = 0;

                        long installTimestampSeconds  = PackageUtils.getFirstInstallTime(context);

                        // On this path only the timestamps come from the referrer details.
                        if (JalvaTo.getReferrerDetails() != null) {
                            referrerClickTimestampSeconds  = JalvaTo.getReferrerDetails().getReferrerClickTimestampSeconds();
                            installBeginTimestampSeconds  = JalvaTo.getReferrerDetails().getInstallBeginTimestampSeconds();
                        }


                        Event deeplinkInstallEvent = new DeepLinkInstallEvent(deeplink,referrerClickTimestampSeconds,
                                installBeginTimestampSeconds, installTimestampSeconds );

                        JalvaTo.getTracker().sendSDKEvent(deeplinkInstallEvent);
                        Config.getInstance().setInstalled();

                        setAttribution(context);

                    }});
            }
        });

        applicationStateManager.observe(AppActiveState.DEEPLINKLAUNCH, new ObserverListWithState.Callback() {

            @Override
            public void call() {

                // The URL rewrite runs on the calling thread; only the callback and the event send
                // go to the executor.
                String deeplink = DeepLink.getDeeplinkUrl();
                if(DeepLink.isFromJalvato(deeplink)) {

                    deeplink = URLUtils.createURL(Config.getInstance().getScheme(),
                            Config.getInstance().getHost(), deeplink);
                }

                // deeplink is reassigned above, so it is not effectively final; the Reference
                // wrapper lets the lambdas read it.
                final Reference<String> deeplinkRef = new Reference<>(deeplink);

                JalvaToExecutor.run(() -> {
                    if(DeepLink.deeplinkCallback!=null  &&!DeepLink.isTrackingLink(deeplinkRef.value)){
                        DeepLink.deeplinkCallback.TrackingLinkResponse(deeplinkRef.value);
                    }
                });

                // Called on the calling thread, before either launch event is handed to the
                // executor.
                tracker.cancelSendingShutDownEvent();

                // Past the timeout, this open counts as a new session and sends
                // DeepLinkSessionLaunchEvent; otherwise it sends DeepLinkLaunchEvent.
                if (isTimeOut()) {
                    JalvaToExecutor.run(() -> tracker.sendSDKEvent(new DeepLinkSessionLaunchEvent(deeplinkRef.value)));

                } else {

                    JalvaToExecutor.run(() -> tracker.sendSDKEvent(new DeepLinkLaunchEvent(deeplinkRef.value)));
                }

            }

        });

        /**
         * LAUNCH EVENT CALLBACK
         */
        applicationStateManager.observe(AppActiveState.LAUNCH, new ObserverListWithState.Callback() {

            @Override
            public void call() {

                // Same order as the deep-link launch: cancel first on this thread, then pick
                // SessionLaunchEvent or LaunchEvent according to isTimeOut.
                tracker.cancelSendingShutDownEvent();
                if (isTimeOut()) {
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new SessionLaunchEvent());
                        }

                    });
                } else {
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new LaunchEvent());
                        }
                    });

                }
            }
        });



        applicationStateManager.observe(AppActiveState.FROEGROUND, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                // Unlike the launch observers, this observer does not call
                // cancelSendingShutDownEvent before choosing SessionForgroundEvent or
                // ForegroundEvent.
                if(isTimeOut()) {
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new SessionForgroundEvent());
                        }
                    });
                }else{
                    JalvaToExecutor.run(new Runnable() {
                        @Override
                        public void run() {
                            tracker.sendSDKEvent(new  ForegroundEvent());
                        }
                    });
                }
            }
        });


        applicationStateManager.observe(AppActiveState.BACKGROUND, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                // Always sends BackgroundEvent; no timeout check applies here.
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {
                        tracker.sendSDKEvent(new BackgroundEvent());
                    }
                });

            }
        });

        applicationStateManager.observe(AppActiveState.OFF, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                JalvaToExecutor.run(new Runnable() {
                    @Override
                    public void run() {

                        //if backgroud timer is working, cancel
                        tracker.cancelSendingBackgrundEvent();

                        // When the isManual flag on JalvaTo.getTracker() is set, it is cleared and
                        // no shutdown event is sent. A later OFF then sends AppShutdownEvent
                        // unless the flag has been set again.
                        if(JalvaTo.getTracker().isManual) {
                            JalvaTo.getTracker().isManual = false;
                        } else {
                            tracker.sendSDKEvent(new AppShutdownEvent());
                        }

                    }
                });

            }
        });
    }

    /**
     * Activity created and this fun ,AT the runnning App, lifecycle start at here .
     */

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Forwards straight to Session, the same call LifecycleCallBack makes, but without its
        // Throwable catch, so errors reach the caller.
        session.onActivityCreated(activity, savedInstanceState);
    }

    public void setTracker(Tracker tracker) {
        this.tracker = tracker;
    }

    public void setPageTrackingEnabled(boolean pageTrackingEnabled) {
        this.pageTrackingEnabled = pageTrackingEnabled;
    }

    public boolean isPageTrackingEnabled() {
        return pageTrackingEnabled;
    }

    /**
     * Returns the int code of the previous state, for example 3 for OFF and 2 for BACKGROUND or
     * INACTIVE.
     */
    public int getPreviousSessionStatus() {

        return applicationStateManager.getPreviousState().state;
    }

    /**
     * Removes the same callback object that registerActivityLifecycleHandler added, under the same
     * API level check.
     */
    @VisibleForTesting
    public void unregisterActivityLifecycleHandler(Context applicationContext) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Application app = (Application) applicationContext.getApplicationContext();

            app.unregisterActivityLifecycleCallbacks(callback);
            app.unregisterComponentCallbacks(callback);
        }
    }

    /**
     * Compares the time elapsed since the stored background timestamp, measured with
     * System.currentTimeMillis(), against getLifecycleTime() in the same units. Example: a
     * lifecycle time of 300000 and a background timestamp 400000 ms ago gives 300000 < 400000,
     * which is true, so a session event is sent. A timestamp 100000 ms ago gives false. Equal
     * values also give false.
     */
    public boolean isTimeOut() {

        return JalvaTo.getLifecycleTime() < System.currentTimeMillis() - Config.getInstance().getBackgroundTimestamp();
    }

    /**
     * Loads stored attribution first, then updates it from the server. Only DeviceInfo state NONE
     * delays that update until FETCHED; any other state updates right away.
     */
    static void setAttribution(final Context baseContext){
        final Attribution attribution = new Attribution();
        attribution.load();
        //if server info not prepared, then update after fetched info.
        if (DeviceInfo.getInstance().getState() == DeviceInfo.State.NONE) {
            DeviceInfo.getInstance().once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
                @Override
                public void call() {

                    attribution.updateFromServer(baseContext);
                }
            });
        } else {
            attribution.updateFromServer(baseContext);
        }
    }


    private HashMap trackingLinkParser(String trackingLink) {
        HashMap<String, String> hashMap = new HashMap<>();

        try{

            if(!trackingLink.contains("?")){
                return hashMap;
            }
            trackingLink = trackingLink.substring(trackingLink.indexOf('?')+1);

            if(trackingLink.contains("&")){

                String[] array = trackingLink.split("&");

                if(array.length> 0) {

                    for (String pair : array) {
                        String[] split = pair.split("=");
                        hashMap.put(split[0], split[1]);
                    }
                } else {
                    throw new Exception("There ins no key,even There is '&' query : "+trackingLink);
                }

            } else {

                if(trackingLink.contains("=")){
                    String[] split = trackingLink.split("=");
                    hashMap.put(split[0], split[1]);
                } else {
                    throw new Exception("There is no key, even There is '?' query : "+trackingLink);
                }
            }

        } catch (Exception e) {

            Logger.e("DeferrerdLink is not matched with Format.",e);

        }

        return hashMap;
    }
}
