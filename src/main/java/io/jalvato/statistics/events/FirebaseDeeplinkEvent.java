/*
 * Reports a deep link whose category is decided at send time from the event the tracker delays.
 * onBeforeSendingEvent stores the category returned by delayEvent, and getCategory maps it to one
 * of the three deep link categories. For the two install categories, getEventData adds install and
 * referrer timestamps. After sending it asks the tracker to delete its last event.
 */
package io.jalvato.statistics.events;

import android.content.Context;

import co.ab180.internal.util.PackageUtils;

import io.jalvato.JalvaTo;
import io.jalvato.deeplink.DeepLink;
import io.jalvato.internal.Param;
import io.jalvato.internal.log.Logger;

public class FirebaseDeeplinkEvent extends Event{

    private static final int SESSION_FIRST_LAUNCH_EVENT_CATEGORY = 9163;
    private static final int LAUNCH_EVENT_CATEGORY = 9168;
    private static final int SESSION_LAUNCH_EVENT_CATEGORY = 9162;



    private String deeplinkUri;
    private Boolean timeOut;
    private long installTime;
    /**
     * This is 0 until onBeforeSendingEvent runs, so before then getCategory returns 9162 and
     * getEventData sends only the link.
     */
    int eventCategory;

    public FirebaseDeeplinkEvent(Context context, String deeplinkUri) {
        // Read once, at construction, from the package's first install time, and put unscaled into
        // install payloads.
        installTime = PackageUtils.getFirstInstallTime(context);
        this.deeplinkUri = deeplinkUri;
    }

    @Override
    public void onBeforeSendingEvent() {
        // The returned value drives both the payload and the category, so this must happen before
        // either is read.
        eventCategory = JalvaTo.getTracker().delayEvent();

        try {
            Logger.i("switch " + eventCategory + " on FirebaseCallback");
        } catch (Exception e) {
            Logger.w("exception : " + e);
        }

        super.onBeforeSendingEvent();
    }

    @Override
    public Param getEventData() {
        // 9161 and 9163 are the InstallEvent and DeepLinkInstallEvent categories, so only these
        // carry install timestamps.
        if (eventCategory == 9161 || eventCategory == 9163) {
            Param param = new Param().put("deeplink", deeplinkUri);

            param.put("systemInstallTimestamp", installTime);
            long referrerClickTimestampSeconds = 0;
            long installBeginTimestampSeconds = 0;

            // Without referrer details, both times stay 0 and their keys are left out. Otherwise
            // seconds become milliseconds, e.g. 12 becomes 12000.
            if (JalvaTo.getReferrerDetails() != null) {
                referrerClickTimestampSeconds = JalvaTo.getReferrerDetails().getReferrerClickTimestampSeconds();
                installBeginTimestampSeconds = JalvaTo.getReferrerDetails().getInstallBeginTimestampSeconds();
            }
            if (referrerClickTimestampSeconds != 0) {
                param.put("systemInstallClickTimestamp", referrerClickTimestampSeconds * 1000);
            }
            if (installBeginTimestampSeconds != 0) {
                param.put("systemInstallStartTimestamp", installBeginTimestampSeconds * 1000);
            }

            return param;
        } else {
            return new Param().put("deeplink", deeplinkUri);
        }
    }

    @Override
    public boolean canBeSent() {
        return !JalvaTo.getLimitUserTracking()
                && (!DeepLink.trackJalvatoLinkOnly || DeepLink.isFromJalvato(deeplinkUri));
    }

    @Override
    public int getCategory() {
        // map the delayed event's category to the matching deep link category
        int ret = SESSION_LAUNCH_EVENT_CATEGORY;
        // Values not listed, including 0, keep the 9162 default. For example, 9161 becomes 9163
        // and 9167 becomes 9168.
        switch (eventCategory) {
            case 9160:
                ret = SESSION_LAUNCH_EVENT_CATEGORY;
                break;
            case 9161:
                ret = SESSION_FIRST_LAUNCH_EVENT_CATEGORY;
                break;
            case 9162:
                ret = SESSION_LAUNCH_EVENT_CATEGORY;
                break;
            case 9163:
                ret = SESSION_FIRST_LAUNCH_EVENT_CATEGORY;
                break;
            case 9165:
                ret = LAUNCH_EVENT_CATEGORY;
                break;
            case 9166:
                ret = SESSION_LAUNCH_EVENT_CATEGORY;
                break;
            case 9167:
                ret = LAUNCH_EVENT_CATEGORY;
                break;
            case 9168:
                ret = LAUNCH_EVENT_CATEGORY;
                break;
        }

        return ret;
    }

    @Override
    public void onAfterSendingEvent() {
        super.onAfterSendingEvent();

        JalvaTo.getTracker().deleteLastEvent();
    }
}
