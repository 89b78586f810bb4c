/*
 * Drives a first launch with installed-app collection on and waits for 9161 and 8601. It then
 * backgrounds, destroys and reopens the activity, and checks that the relaunch's 9167 comes
 * without a second 8601.
 */
package io.jalvato;

import static org.junit.Assert.assertEquals;

import android.content.ComponentCallbacks2;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** With app collection on, the app-info batch 8601 follows the install, then not again within 7 days. */
public class AppInfoTest extends SdkHarness {

    @Test
    public void appInfoBatchGoesOutAtInstallButNotAtTheNextLaunch() {
        JalvaTo.isInstalledAppCollectionMode = true;
        init();
        ActivityController<MainActivity> activity = open();
        awaitEvent(9161);
        awaitEvent(8601);

        activity.pause().stop();
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        activity.destroy();
        open();
        awaitEvent(9167);
        // The extra second gives a late 8601 time to arrive before the count is checked.
        settle(1000);
        assertEquals(1, events(8601).size());
    }
}
