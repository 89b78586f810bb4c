/*
 * Bridges Android's activity lifecycle and memory callbacks to Session, which does the actual
 * handling. LifecycleTracker registers one instance on the Application, both as activity lifecycle
 * callbacks and as component callbacks. Only the created, resumed, paused and destroyed activity
 * events and onTrimMemory are forwarded. The started, stopped, save-state, configuration-change
 * and low-memory callbacks do nothing. Each forwarded call catches any Throwable and logs it, so a
 * failure in Session does not spread back into the host app's lifecycle dispatch.
 */
package io.jalvato.statistics.page;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.MainThread;

import io.jalvato.internal.log.Logger;

@SuppressLint("NewApi")
class LifecycleCallBack implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Set once in the constructor; every forwarded call goes to this same Session.
     */
    private Session session;

    public LifecycleCallBack(Session session) {
        this.session = session;
    }

    /**
     *
     * THIS RUN FIRST
     * called when the activity is first created.
     */

    @MainThread
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Catching Throwable, not just Exception, means Errors thrown by Session are also stopped
        // and logged here.
        try {
            session.onActivityCreated(activity, savedInstanceState);


        } catch (Throwable ignore) {

            Logger.wtf("Error occurred in onActivityCreated", ignore);

        }
    }

    /***
     * called when the activity is becoming visible to the user.
     */
    @Override
    public void onActivityStarted(Activity activity){

    }

    /**
     * called when the activity will start interacting with the user.
     *
     * At this point the activity is at the top of the activity stack,
     * with user input going to it.
     */
    @MainThread
    @Override
    public void onActivityResumed(Activity activity) {
        try {

            session.onActivityResumed(activity);
        } catch (Throwable ignore) {
            Logger.wtf("Error occurred in onActivityResumed", ignore);
        }
    }


    @MainThread
    @Override
    public void onActivityDestroyed(Activity activity) {
        try {
            session.onActivityDestroyed(activity);
        } catch (Throwable ignore) {
            Logger.wtf("Error occurred in onActivityDestroyed", ignore);
        }
    }

    @MainThread
    @Override
    public void onActivityPaused(Activity activity) {

        try {

            session.onActivityPaused(activity);
        } catch (Throwable ignore) {

            Logger.wtf("Error occurred in onPaused", ignore);
        }
    }

    @MainThread
    @Override
    public void onTrimMemory(int level) {
        try {
            // The level is the ComponentCallbacks2 trim level, passed through unchanged.
            session.onTrimMemory(level);
        } catch (Throwable ignore) {
            Logger.wtf("Error occurred in onTrimMemory", ignore);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }


}
