/*
 * An empty-payload event under category 8601. Its send check needs collection mode, unlimited
 * tracking and an app-info refresh being due; onBeforeSendingEvent decides the last of these
 * through checkAppInfoUpdate.
 */
package io.jalvato.statistics.events;

import io.jalvato.JalvaTo;
import io.jalvato.Config;
import io.jalvato.internal.Param;

public class BatchEvent extends Event {
    private static final int EVENT_CATEGORY = 8601;
    public boolean isAppInfoNeedUpdate = false;

    @Override
    public int getCategory() {
        return EVENT_CATEGORY;
    }

    @Override
    public Param getEventData() {
        return new Param();
    }

    @Override
    public boolean canBeSent() {
        return JalvaTo.isInstalledAppCollectionMode && !JalvaTo.getLimitUserTracking()
                && isAppInfoNeedUpdate;
    }

    @Override
    public void onBeforeSendingEvent() {
        super.onBeforeSendingEvent();

        // The public flag starts false, so canBeSent stays false until this hook has run.
        isAppInfoNeedUpdate = checkAppInfoUpdate();
    }

    public boolean checkAppInfoUpdate() {
        long lastAppInfoUpdateTime = Config.getInstance().getLastAppInfoUpdateDate();
        long currentTimeMillis = System.currentTimeMillis();

        // A stored time of 0 means no update has been recorded, so one is due at once.
        if (lastAppInfoUpdateTime == 0) {
            return true;
        } else {
            final long millisPerDay = 86400000;
            final int updateIntervalDays = 7;
            long diff = currentTimeMillis - lastAppInfoUpdateTime;
            // Integer division counts whole days, so more than 7 means at least 8 days. For
            // example, 7.9 days gives 7 and false, and 8 days gives 8 and true. A clock set back
            // gives zero or less, and so false.
            long diffDays = diff / millisPerDay;

            if (diffDays > updateIntervalDays) {
                return true;
            } else {
                return false;
            }
        }
    }
}
