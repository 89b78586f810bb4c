package io.jalvato;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import androidx.annotation.IntRange;
import androidx.annotation.VisibleForTesting;

import co.ab180.internal.reflection.ReflectionException;
import co.ab180.thirdparty.googleplay.installreferrer.InstallReferrerClient;
import co.ab180.thirdparty.googleplay.installreferrer.InstallReferrerResponse;
import co.ab180.thirdparty.googleplay.installreferrer.InstallReferrerStateListener;
import co.ab180.thirdparty.googleplay.installreferrer.ReferrerDetails;

import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.DeviceInfo;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.integration.Integrator;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.log.Logger;
import io.jalvato.internal.tasks.JalvaToExecutor;
import io.jalvato.statistics.EventQueue;
import io.jalvato.statistics.Tracker;
import io.jalvato.statistics.events.DeepLinkLaunchEvent;
import io.jalvato.statistics.events.GoalEvent;
import io.jalvato.statistics.events.inapp.SignInEvent;
import io.jalvato.statistics.events.inapp.SignUpEvent;
import io.jalvato.statistics.page.LifecycleTracker;
import io.jalvato.statistics.page.PageInfoRegistry;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * JalvaTo
 */
public class JalvaTo {

    /**
     * Matches all-digit names with an optional minus sign, such as "12345" or "-7".
     */
    private static final String OLD_APP_ID_PATTERN = "^-?\\d+$";

    public static String appId, appToken;
    public static boolean isDebugMode;
    public static boolean isAppDebuggable;
    public static boolean isWifiCollectionMode = false;
    public static boolean isInstalledAppCollectionMode = false;

    /**
     * Set to true before the arguments are checked, so a call that throws still blocks every later
     * init.
     */
    private static AtomicBoolean isInitialized = new AtomicBoolean();

    /**
     * Tracker that manages event tracking.
     */
    private static Tracker tracker;

    /**
     * Manages SDK states.
     */
    private static State state;

    /**
     * Manages user's placement state.
     */
    private static Placement placement;

    /**
     * Manages deeplink.
     */
    private static DeepLink deeplink;

    /**
     * Manages settings
     */
    private static Setting setting;

    /**
     * Manages page information like screenName
     */
    private static PageInfoRegistry pageInfoRegistry;
    private static LifecycleTracker lifecycleTracker;

    /**
     * Whether UserTracking is limited or not.
     */
    private static Boolean isLimitUserTracking;

    /**
     * current time of initializing JalvaTo SDK
     */
    private static long initTime;

    /**
     * Install referrer details from Google Play
     */
    private static ReferrerDetails referrerDetails;

    /**
     * Stays null until init or setIsFirebaseCallback sets it.
     */
    private static Boolean isFirebaseCallback;

    /**
     * Session timeout in milliseconds, 5 minutes by default
     */
    private static long lifecycleTime = 5 * 60 * 1000;

    /**
     * Initializes JalvaTo with an application name and token
     *
     * @param context Context
     * @param appName Application name
     * @param appToken Application token
     */
    public static void init(Context context, String appName, String appToken) {
        // Only the first call does anything. Later calls return silently, even with different
        // arguments.
        if (isInitialized.getAndSet(true)) return; // init once
        if (appName == null) throw new IllegalArgumentException("App Name was not given!");
        if (appToken == null) throw new IllegalArgumentException("App Token was not given!");

        JalvaTo.appId = appName;
        JalvaTo.appToken = appToken;
        // setDebugMode must be called before init to have any effect here.
        isAppDebuggable = isDebugMode || isApkDebuggable(context);
        // The format checks run only in debuggable builds. Release builds accept any name and
        // token.
        if (isAppDebuggable) {
            if (appName.matches(OLD_APP_ID_PATTERN)) {
                throw new IllegalArgumentException("App name must be a sub-domain name of your Jalvato App; " +
                    "Seems like you haven't been migrated from old version.\n" +
                    "Please migrate according to http://docs.sdk.example/ko/start/1-3-1.html");
            }
            // A token that contains both "ey" and "." is rejected as an old user token.
            if (appToken.contains("ey") && appToken.contains(".")) {
                throw new IllegalArgumentException("You're using user token from old version, not app token; " +
                    "Seems like you haven't been migrated from old version.\n" +
                    "Please migrate according to http://docs.sdk.example/ko/start/1-3-1.html");
            }
        }

        // Anything thrown below is only logged, so fields not yet assigned stay null.
        try {
            Config.getInstance().load(context);
            isLimitUserTracking = Config.getInstance().getLimitTracking();
            initTime = System.currentTimeMillis();
            // Keeps a value given to setIsFirebaseCallback before init.
            if (isFirebaseCallback == null) isFirebaseCallback = false;

            // The registry is created first because both the tracker and the lifecycle tracker
            // share it.
            pageInfoRegistry = new PageInfoRegistry();
            tracker = new Tracker(context, pageInfoRegistry, DeviceInfo.getInstance());
            state = new State();
            initPlacement(context);
            initDeeplink(context);
            initReferrerDetails(context);

            // The two trackers reference each other, so both links are set here.
            lifecycleTracker = LifecycleTracker.getInstance(context, pageInfoRegistry);
            tracker.setLifecycleTracker(lifecycleTracker);
            lifecycleTracker.setTracker(tracker);

            /*
                Handles JalvaTo.init being called from an Activity instead of the Application
             */
            if (context instanceof Activity) {
                lifecycleTracker.onActivityCreated((Activity) context, null);
                Logger.e("As 1.1.0, you need to initialize Jalvato in your Application class.\n" +
                    "Please migrate according to https://docs.sdk.example/ko/advance/2-4-2.html");
            }

            // Device info is fetched off the calling thread. getDeviceUUID and isLimitADTracking
            // wait for its FETCHED state.
            JalvaToExecutor.run(new Runnable() {
                @Override
                public void run() {
                    DeviceInfo.getInstance().fetch(context);
                }
            });
        } catch (Throwable e) {
            Logger.wtf("Error occurred while initializing", e);
        }
    }

    /**
     * Creates the instance only once; later calls keep the first one.
     */
    public static void initPlacement(Context context) {
        if (placement == null)
            placement = new Placement(context);
    }

    public static void initDeeplink(Context context) {
        if (deeplink == null)
            deeplink = new DeepLink(context);
    }

    /**
     * Asynchronous. referrerDetails stays null until the service reports OK. Any other code, a
     * disconnect or a missing library leaves it null and is only logged.
     */
    public static void initReferrerDetails(Context context) {
        if (referrerDetails == null) {
            try {
                final InstallReferrerClient client = InstallReferrerClient.newBuilder(context).build();
                client.startConnection(new InstallReferrerStateListener() {
                    @Override
                    public void onInstallReferrerSetupFinished(Integer responseCode) {
                        // The Integer is unboxed for this comparison.
                        if (responseCode == InstallReferrerResponse.OK) {
                            try {
                                referrerDetails = client.getReferrerDetails();
                            } catch (ReflectionException e) {
                                Logger.wtf("Couldn't find 'getReferrerDetails' method", e);
                            }
                        }
                    }

                    @Override
                    public void onInstallReferrerServiceDisconnected() {
                        // Do nothing
                    }
                });
            } catch (ReflectionException e) {
                Logger.wtf("Couldn't find install referrer classes", e);
            }
        }
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public static DeepLink getDeeplink() {
        return deeplink;
    }

    /**
     * Created lazily, so callers get a non-null State even before init.
     */
    public static State getState() {
        if (state == null)
            state = new State();

        return state;
    }

    public static Placement getPlacement() {
        return placement;
    }

    public static Setting getSetting() {
        if (setting == null)
            setting = new Setting();

        return setting;
    }

    public static PageInfoRegistry getPageInfoRegistry() {
        return pageInfoRegistry;
    }

    public static LifecycleTracker getLifecycleTracker() {
        return lifecycleTracker;
    }

    public static long getLifecycleTime() {
        return lifecycleTime;
    }

    public static ReferrerDetails getReferrerDetails() {
        return referrerDetails;
    }

    /**
     * Set custom session timeout
     * @param time timeout in seconds, up to 7 days
     */
    public static void setCustomSessionTimeOut(@IntRange(from = 0, to = 604802) long time) {
        if(time > 7 * 24 * 60 * 60){
            Logger.v("lifecyTime is too long, make shorter than 7 days");
        }
        lifecycleTime = time * 1000;
    }

    public static void setWifiInfoEnable(Boolean wifiInfoEnable) {
        isWifiCollectionMode = wifiInfoEnable;
    }

    public static boolean getWifiInfoEnable() {
        return isWifiCollectionMode;
    }

    /**
     * uses specified Integrator as an additional data collection interface.
     */
    public static void turnOnIntegration(Integrator integrator) {
        IntegrationManager.registerIntegration(integrator);
    }

    /**
     * Let SDK know how user get into your app. Use this function in application activity to make sure it is where the user get in into your app.
     *
     * @param uri Deeplink Url where user click and move to the app.
     */
    public static void deepLinkClicked(String uri) {
        tracker.sendSDKEvent(new DeepLinkLaunchEvent(uri));
    }

    /**
     * Tells JalvaTo user's realname or identifier used to signup or login.
     * @param value realname or identifier used to signup or login to your application.
     */
    public static void userSignup(String value) {
        GoalEvent event = new SignUpEvent().setUserId(value);
        tracker.sendSDKEvent(event);
    }
    /**
     * Tells JalvaTo user's realname or identifier used to signup or login.
     * @param value realname or identifier used to signup or login to your application.
     */
    public static void userSignin(String value) {
        GoalEvent event = new SignInEvent().setUserId(value);
        tracker.sendSDKEvent(event);
    }


    /**
     * Whether UserTracking is limited or not.
     * @param isLimitTracking true to limit user tracking
     */
    public static void setLimitUserTracking(Boolean isLimitTracking) {
        // Kept in memory and also written to Config, which init loads at the next start.
        isLimitUserTracking = isLimitTracking;
        Config.getInstance().put("limit_user_tracking", isLimitTracking);
    }

    /**
     * Whether UserTracking is limited or not.
     */
    public static Boolean getLimitUserTracking() {
        return isLimitUserTracking;
    }

    /**
     * Turn on debug mode for development and testing.
     */
    public static void setDebugMode(boolean enabled) {
        isDebugMode = enabled;
    }

    public static void setEnsureRequestMode(boolean enabled) {
        EventQueue.ensureRequestMode = enabled;
    }

    public static void setIsFirebaseCallback(boolean isFirebaseCallback) {
        JalvaTo.isFirebaseCallback = isFirebaseCallback;
    }

    public static Boolean getIsFirebaseCallback() {
        return isFirebaseCallback;
    }

    public static long getInitTime() {
        return initTime;
    }

    /**
     * Returns whether the application is signed with the debug signature or not.
     *
     * @param context Context
     * @return boolean Whether application is run on debug signature or not.
     */
    protected static boolean isApkDebuggable(Context context) {
        // Only the first signing certificate is checked. Returns true when its subject contains
        // both "CN=Android Debug" and "O=Android". Any failure returns false.
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_SIGNATURES);

            Signature sig = packageInfo.signatures[0];

            ByteArrayInputStream stream = new ByteArrayInputStream(sig.toByteArray());
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X509Certificate cert = (X509Certificate) cf.generateCertificate(stream);
            final String signatureName = cert.getSubjectX500Principal().toString();

            return signatureName.contains("CN=Android Debug") && signatureName.contains("O=Android");
        } catch (Throwable ignored) {
            // assume it's not debuggable both when error and exception.
        }
        return false;
    }

    /**
     * Resets only the init flag and the tracker. All other static state survives.
     */
    @VisibleForTesting
    static void clear() {
        isInitialized.set(false);
        tracker = null;
    }

    /**
     * The callback is registered with once and runs when DeviceInfo reaches FETCHED, which the
     * fetch started in init triggers.
     */
    public static void getDeviceUUID(final UUIDCallback callback) {
        DeviceInfo.getInstance().once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                callback.done(DeviceInfo.getInstance().getUUID());
            }
        });
    }

    public static void isLimitADTracking(final ADIDCallback callback) {
        DeviceInfo.getInstance().once(DeviceInfo.State.FETCHED, new ObserverListWithState.Callback() {
            @Override
            public void call() {
                callback.done(DeviceInfo.getInstance().getLimitedAdTracking());
            }
        });
    }

    public interface UUIDCallback {
        void done(String uuid);
    }

    public interface ADIDCallback {
        void done(Boolean isLimited);
    }
}
