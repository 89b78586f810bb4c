package io.jalvato.statistics.page;

import android.app.Activity;

import io.jalvato.internal.Param;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Knows the activities created since init and which one is the current page. Activities are held
 * weakly, so a destroyed one can be collected.
 */
public class PageInfoRegistry {
    private final Set<Activity> registered = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());
    private Param currentPage;

    public synchronized void register(Activity activity) {
        registered.add(activity);
        // The most recently registered activity becomes the current page, named by its class.
        currentPage = new Param().put("screenName", activity.getClass().getName());
    }

    public synchronized boolean isTrackable(Activity activity) {
        return registered.contains(activity);
    }

    /**
     * Null until the first register call.
     */
    public synchronized Param getCurrentPageData() {
        return currentPage;
    }
}
