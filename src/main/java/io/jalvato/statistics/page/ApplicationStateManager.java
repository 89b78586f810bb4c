/*
 * Decides which lifecycle state the app enters and publishes it through the observer list it
 * extends, which LifecycleTracker subscribes to. One shared instance, reached through getInstance,
 * holds the application context and the current and previous state; both start as OFF. start
 * branches on Config's first-time flag. On a first run it produces DEEPLINKINSTALL or hands off to
 * DeferredLinkManager; on later runs it produces DEEPLINKLAUNCH or LAUNCH. An open through a
 * tracking-link host sets no state at all. foreground, background and shutDown each map directly
 * to a single state.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;

import androidx.annotation.MainThread;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.R;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.deviceinfo.InstallReferrerProvider;
import io.jalvato.integration.IntegrationManager;
import io.jalvato.internal.ObserverListWithState;
import io.jalvato.internal.tasks.CompletableFuture;
import io.jalvato.statistics.DeferredLinkManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ApplicationStateManager extends ObserverListWithState<AppActiveState> {





    Context context;
    private static ApplicationStateManager instance;

    public static CompletableFuture<String> deferredDeeplinkFuture = new CompletableFuture<>();

    /**
     * The context from the first call is kept, and context arguments on later calls are ignored.
     */
    public static ApplicationStateManager getInstance(Context context) {

        if (instance == null) {
            instance = new ApplicationStateManager(context);
        }
        return instance;
    }


    private ApplicationStateManager(Context context) {

        // previousState starts as OFF, so reading it before any setState call gives OFF.
        previousState = AppActiveState.OFF;
        currentState = AppActiveState.OFF;
        this.context = context;

    }

    @MainThread
    public void start(Activity activity){

        // On a first run, integrations are told of the install and the install referrer is
        // recorded before any deep-link check.
        if(Config.getInstance().isFirstTime()){
            IntegrationManager.notifyInstalled(context);
            InstallReferrerProvider installReferrerProvider = new InstallReferrerProvider();

            installReferrerProvider.setInstalledReferrer(context);
            if(DeepLink.hadOpened(activity)) {
                // On a first run, a link whose host is a tracking-link domain ends start here, so
                // no state is set.
                if (isTrackingLink(activity.getIntent().getDataString())) return;

                activity.getIntent().putExtra("jalvato_deeplink", true);

                DeepLink.setDeeplinkUrl(activity.getIntent().getDataString());
                setState(AppActiveState.DEEPLINKINSTALL);
            } else {
                // With no deep link, the deferred-link fetch receives this manager.
                DeferredLinkManager deferredLinkManager = new DeferredLinkManager(activity);
                deferredLinkManager.deferredDeeplinkFetch(this);
            }
        } else {
            if(DeepLink.hadOpened(activity)) {

                // The same tracking-link rule applies on later runs: start returns before setting
                // DEEPLINKLAUNCH.
                if (isTrackingLink(activity.getIntent().getDataString())) return;
                String deeplink = activity.getIntent().getDataString();
                DeepLink.setDeeplinkUrl(deeplink);
                setState(AppActiveState.DEEPLINKLAUNCH);

            }
            else {
                setState(AppActiveState.LAUNCH);
            }
        }
    }

    public void foreground(Activity activity){
        setState(AppActiveState.FROEGROUND);

    }

    public void shutDown(Activity activity){
        setState(AppActiveState.OFF);
    }
    public void background() {
        setState(AppActiveState.BACKGROUND);
    }


    private boolean isTrackingLink(String link) {
        if (isNullOrEmpty(link)) return false;


        Uri inputLink = Uri.parse(link);

        String host = inputLink.getHost();

        if (isNullOrEmpty(host)) return false;

        List<String> customDomains = getDomainList();
        for (String customDomain : customDomains) {
            if (host.equalsIgnoreCase(customDomain)) {
                return true;
            }
        }
        return false;
    }


    public List<String> getDomainList() {


        // The list is rebuilt from resources on every call, so each tracking-link check reads the
        // string-array resource again.
        Resources resources = context.getResources();
        String[] userCustomDomains = resources.getStringArray(R.array.co_ab180_jalvato_trackinglink_customDomains);

        // The array is copied into an ArrayList because the list from Arrays.asList is fixed-size,
        // and the add below would throw UnsupportedOperationException.
        List<String> domainList = new ArrayList<>(Arrays.asList(userCustomDomains));

        domainList.add(JalvaTo.appId + ".deeplink.page");

        return domainList;
    }

    /**
     * Whitespace-only strings count as empty, so "  " returns true.
     */
    public static boolean isNullOrEmpty(String str) {
        if (str == null || str.trim().isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

}
