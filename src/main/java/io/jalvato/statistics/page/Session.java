/*
 * Turns activity lifecycle callbacks and memory-trim signals into app-level session events (start,
 * foreground, background, shutdown) sent to the ApplicationStateManager. Counters of created and
 * resumed trackable activities, plus paused, destroyed and trim flags, are shared across all
 * callbacks. Untrackable activities are skipped after registration. A UI-hidden trim marks the app
 * as backgrounded, so the next trackable resume reports foreground, or start when a deep link
 * opened it.
 */
package io.jalvato.statistics.page;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.MainThread;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.log.Logger;

class Session {
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static Session instance;

    boolean trackable = false;
    boolean isOnForeground = false;

    Context context;
    PageInfoRegistry pageInfoRegistry;

    private int onCreateCounter = 0;
    private int onResumeCounter = 0;
    private boolean isPaused = true;
    private boolean isDestroyed = true;
    private boolean isTrimMemory = false;
    private boolean isDontTrack = false;

    private ApplicationStateManager applicationStateManager;

    public Session(Context context,
                   PageInfoRegistry pageInfoRegistry,
                   ApplicationStateManager applicationStateManager) {

        this.context = context;
        this.pageInfoRegistry = pageInfoRegistry;
        this.applicationStateManager = applicationStateManager;

    }

    /**
     * Only the first call's arguments are used; later calls return the existing instance and
     * ignore what they pass.
     */
    public static Session getInstance(Context context,
                                      PageInfoRegistry pageInfoRegistry,
                                      ApplicationStateManager applicationStateManager) {
        if (instance == null) {
            instance = new Session(context, pageInfoRegistry, applicationStateManager);
        }
        return instance;
    }

    @MainThread
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Every activity is registered, even one that is then skipped as untrackable.
        pageInfoRegistry.register(activity);

        if (!pageInfoRegistry.isTrackable(activity)) return;

        onCreateCounter++;

        // A non-null bundle means the activity is being recreated, so any pending shutdown event
        // from the earlier destroy is cancelled.
        if (savedInstanceState != null) {
            Logger.i("AppShutDown is canceled : " + JalvaTo.getTracker().cancelSendingShutDownEvent());
        }

        // Start is reported only from a cold state. The first trackable activity sees counter 1,
        // resume count 0, and the initial destroyed and paused flags, so it fires. A second
        // created activity makes the counter 2, so it does not.
        if (onCreateCounter == 1
                && onResumeCounter == 0
                && isDestroyed
                && isPaused
                && savedInstanceState == null) {

            applicationStateManager.start(activity);

            // Clears any earlier trim so the following resume does not also report foreground.
            isTrimMemory = false;
        }

        isDestroyed = false;

        Logger.i(activity.getClass().getName()
                + " onCreate"
                + " - onCreateCounter : " + onCreateCounter
                + " onResumeCounter : " + onResumeCounter
                + " isDestroyed : " + isDestroyed
                + " isPaused : " + isPaused
                + " isTrimMemory : " + isTrimMemory
        );
    }

    @MainThread
    public void onActivityResumed(final Activity activity) {

        // An untrackable resume uses up the trim flag, so no foreground is reported for that
        // return.
        if (!pageInfoRegistry.isTrackable(activity)) {
            if (isTrimMemory) {
                isTrimMemory = false;
            }
            return;
        }

        // Counts only a change from paused, so a repeated resume without a pause is not counted
        // twice.
        if (isPaused) {
            onResumeCounter++;
        } else {
            Logger.i("isPaused is false");
        }

        // Set only by a UI-hidden trim, so this branch runs once per return from the background.
        if (isTrimMemory) {
            if (DeepLink.hadOpened(activity)) {
                applicationStateManager.start(activity);
            } else {
                applicationStateManager.foreground(activity);
            }

            isTrimMemory = false;
        } else {
            Logger.i("can't generate foreground Event"
                    + " onResume"
                    + " - onCreateCounter : " + onCreateCounter
                    + " onResumeCounter : " + onResumeCounter
                    + " isDestroyed : " + isDestroyed
                    + " isPaused : " + isPaused
                    + " isTrimMemory : " + isTrimMemory
            );
        }

        isPaused = false;

        Logger.i(activity.getClass().getName()
                + " onResume"
                + " - onCreateCounter : " + onCreateCounter
                + " onResumeCounter : " + onResumeCounter
                + " isDestroyed : " + isDestroyed
                + " isPaused : " + isPaused
                + " isTrimMemory : " + isTrimMemory
        );

        // Tags the intent of a deep-linked activity unless this is the first run.
        if (DeepLink.hadOpened(activity)) {
            if (!Config.getInstance().isFirstTime()) {
                activity.getIntent().putExtra("jalvato_deeplink", true);
            }
        }
    }

    @MainThread
    public void onActivityPaused(final Activity activity) {

        if (!pageInfoRegistry.isTrackable(activity)) {
            return;
        }

        // Decremented only after a counted resume, as onActivityResumed counts one only after a
        // pause, so back-to-back pauses cannot drive it below zero.
        if (!isPaused) onResumeCounter--;
        isPaused = true;

        Logger.i(activity.getClass().getName()
                + " onPaused"
                + " - onCreateCounter : " + onCreateCounter
                + " onResumeCounter : " + onResumeCounter
                + " isDestroyed : " + isDestroyed
                + " isPaused : " + isPaused
                + " isTrimMemory : " + isTrimMemory
        );
    }

    @MainThread
    public void onActivityDestroyed(final Activity activity) {

        if (!pageInfoRegistry.isTrackable(activity)) {
            return;
        }

        // Drops for each trackable destroy, whatever the resume state.
        onCreateCounter--;

        // Shutdown fires when no trackable activity is alive or resumed. For example, the last
        // activity pauses (resume 1 to 0) and is then destroyed (create 1 to 0).
        if (onCreateCounter == 0 && onResumeCounter == 0) {

            applicationStateManager.shutDown(activity);
        }

        isDestroyed = true;

        Logger.i(activity.getClass().getName()
                + " onDestroy"
                + " - onCreateCounter : " + onCreateCounter
                + " onResumeCounter : " + onResumeCounter
                + " isDestroyed : " + isDestroyed
                + " isPaused : " + isPaused
                + " isTrimMemory : " + isTrimMemory
        );
    }

    @MainThread
    public void onTrimMemory(int level) {
        // Skips exactly one trim call and resets the flag.
        if (this.isDontTrack) {
            this.isDontTrack = false;
            return;
        }
        // Only the level meaning the app's UI is no longer visible counts; other levels are
        // ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {

            // The timestamp is saved even when no background event follows.
            Config.getInstance().setBackgroundTimestamp(System.currentTimeMillis());

            // Background is reported only once the last trackable activity has paused. The trim
            // flag below is set either way.
            if (isPaused) {
                applicationStateManager.background();
            }

            isTrimMemory = true;

            Logger.i("onTrimMemory"
                    + " - onCreateCounter : " + onCreateCounter
                    + " onResumeCounter : " + onResumeCounter
                    + " isDestroyed : " + isDestroyed
                    + " isPaused : " + isPaused
                    + " isTrimMemory : " + isTrimMemory
            );
        }
    }

}
