package io.jalvato.deviceinfo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * A random UUID made on first use and kept in the "ab_session" preferences for the install.
 */
public class UuidProvider {
    private static final String KEY_UUID = "device_uuid";

    public String uuid;

    public UuidProvider(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
        // The class lock makes two first calls in one process agree on a single UUID. commit
        // writes synchronously before the lock is released.
        synchronized (UuidProvider.class) {
            uuid = prefs.getString(KEY_UUID, null);
            if (uuid == null) {
                uuid = UUID.randomUUID().toString();
                prefs.edit().putString(KEY_UUID, uuid).commit();
            }
        }
    }
}
