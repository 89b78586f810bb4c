/*
 * Handles the install-referrer broadcast. The "referrer" extra is URL-decoded and used to complete
 * a future shared with LifecycleTracker, then the same intent is handed to receiver classes named
 * in this receiver's manifest meta-data. Forwarding happens once whether the referrer is parsed,
 * missing or fails to parse, and a missing referrer leaves the future untouched.
 */
package io.jalvato;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.page.LifecycleTracker;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;

public class DeferredLinkReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try{
            // An intent without extras throws here; the catch below logs it and the intent is
            // still forwarded.
            String referrer = intent.getExtras().getString("referrer");
            if(referrer == null){
                Logger.i("Got a install referrer but Referrer data is null");
                call3rdPartyReceiver(context, intent);
                return;
            }
            // The value arrives URL-encoded; for example "a%3Db" becomes "a=b".
            referrer = URLDecoder.decode(referrer, "UTF-8");
            Logger.i("Install Referrer : " + referrer);
            LifecycleTracker.referrerReceiverFuture.complete(referrer);
        }catch(Throwable throwable){
            Logger.e("Failed to parse referral URL from Play Store.", throwable);
        }

        call3rdPartyReceiver(context, intent);
    }

    void call3rdPartyReceiver(Context context, Intent intent) {
        try {
            // 3rd Party Referrer Receiver
            // Every meta-data value of this receiver is taken as a receiver class name
            // and the intent is forwarded to its onReceive.
            PackageManager pm = context.getPackageManager();
            // Reads this receiver's own manifest entry. If the lookup fails, the outer catch ends
            // forwarding without logging.
            ComponentName componentName = new ComponentName(context, DeferredLinkReceiver.class);
            ActivityInfo info = pm.getReceiverInfo(componentName, PackageManager.GET_META_DATA);
            Bundle data = info.metaData;

            if (data == null)
                return;

            // Classes without a no-argument constructor are skipped silently. The first one
            // declared is made accessible, so a private constructor also works, but onReceive must
            // be public for getMethod to find it.
            for (String key : data.keySet()) {
                try {
                    String receiverName = data.getString(key);

                    Class receiver = Class.forName(receiverName);
                    Constructor constructor = null;
                    for(Constructor c : receiver.getDeclaredConstructors()){
                        if(c.getGenericParameterTypes().length == 0){
                            constructor = c;
                            break;
                        }
                    }

                    if(constructor == null){
                        continue;
                    }

                    constructor.setAccessible(true);
                    Object object = constructor.newInstance();
                    Method receiverMethod = receiver.getMethod("onReceive", Context.class, Intent.class);
                    receiverMethod.invoke(object, context, intent);
                } catch (Exception e) {
                    // A failing receiver is logged and skipped; the rest are still called.
                    Logger.w(key + " seems not to be a receiver.", e);
                }
            }
        } catch (Throwable e) {
        }
    }
}
