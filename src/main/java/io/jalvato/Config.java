/*
 * Holds the SDK's persistent settings as string properties in a text file named "ab_session". load
 * must run first: it picks the file, merges disk values under any values already put in memory or
 * migrates old SharedPreferences, marks the app installed when an initial transaction id exists,
 * and resolves the deep-link scheme and host from resources. Typed getters parse the stored text
 * on each read. The named setters call save, which rewrites the whole file, while put and
 * putObject change only memory.
 */
package io.jalvato;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.util.Base64;

import io.jalvato.internal.log.Logger;
import io.jalvato.statistics.page.ApplicationStateManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public class Config {
    private static final String KEY_INSTALLED = "installed";
    private static final String KEY_SESSION_TIMESTAMP = "session_timestamp";
    private static final String KEY_APP_INFO_TIMESTAMP = "appinfo_update_timestamp";
    private static final String KEY_BACKGROUND_TIMESTAMP = "background_timestamp";
    private static final String KEY_SESSION_ID = "session_id";
    private static final String KEY_LIMIT_USER_TRACKING = "limit_user_tracking";
    private static final String KEY_HASHED_USER_INFO = "hashed_user_info";

    static Config instance;

    /**
     * true를 세팅하면 disk 기록을 실시하지 않음.
     * 기록된 session info도 로드하지 않고 leak된 file도 지우지 않음
     */
    static boolean disableOffline = false;

    private Properties props = new Properties();

    /**
     * Null until load runs. save does nothing while it is null, so values put earlier stay in
     * memory only.
     */
    private File preferenceFile;

    /**
     * Both stay null until load resolves them.
     */
    private String scheme;
    private String host;

    public static Config getInstance() {
        return instance != null ? instance : (instance = new Config());
    }

    public void load(Context context) {
        // On API 21 and later the no-backup directory keeps the file out of automatic backups;
        // older devices use the regular files directory.
        File preferenceDir = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? context.getNoBackupFilesDir() : context.getFilesDir();
        preferenceFile = new File(preferenceDir, "ab_session");

        // Load and merge.
        if (preferenceFile.exists() && !disableOffline) {
            // Disk values are read into a fresh set, then every key already in props is copied
            // over them, so values put before load win. Example: disk session_id=A and memory
            // session_id=B give B, which save then writes back.
            try (FileInputStream in = new FileInputStream(preferenceFile)) {
                Properties temp = new Properties();
                temp.load(in);

                // Merge
                for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
                    String key = (String)e.nextElement();
                    String value = props.getProperty(key);

                    temp.put(key, value);
                }

                props = temp;
                save();
            } catch (Exception e) {
                // On any read failure props keeps only what was in memory and nothing is saved.
                Logger.e("Failed to load existing session.", e);
            }
        } else {
            // Migrate :-)
            // Shared Prefs -> Properties
            SharedPreferences prefs = context.getSharedPreferences("ab_session", Context.MODE_PRIVATE);
            // Reached when the file is missing or offline mode is on. Old prefs are copied only
            // when they hold this key. Each value goes through put, so it is stored as its
            // toString, and the prefs are then cleared so the copy runs once.
            if (prefs.contains("initialTransactionId")) {
                Logger.i("Old session file found. Migrating...");

                Map<String, ?> prefData = prefs.getAll();
                for (String key : prefData.keySet()) {
                    put(key, prefData.get(key));
                }

                save();
                prefs.edit().clear().apply();
            }
        }

        // Migration of initial transactionId
        String initialTransactionId = getString("initialTransactionId", null);
        // An empty string counts the same as a missing id.
        boolean hasInitialTransaction = initialTransactionId != null && !"".equals(initialTransactionId);
        // hasInitialTransaction true, isFirstTime() true일 때만 installed로 업데이트해줌.
        if (isFirstTime() && hasInitialTransaction) {
            Logger.i("Initial transaction migration.");

            put(KEY_INSTALLED, true);
            save();
        }

        // Scheme / Host overwrite
        Resources r = context.getResources();
        // A non-empty resource value is used as is; otherwise the scheme becomes "https".
        scheme = r.getString(R.string.co_ab180_jalvato_deeplink_scheme);
        if (ApplicationStateManager.isNullOrEmpty(scheme)) {
            scheme = "https";
        }

        host = r.getString(R.string.co_ab180_jalvato_deeplink_host);
        // Default value
        if (ApplicationStateManager.isNullOrEmpty(host)) {
            // The host is derived from the app id only for http and https; with any other scheme
            // an empty resource value is left as it is.
            if (scheme.equals("http") || scheme.equals("https")) {
                // For example an appId of "shop" gives "shop.jalvato.io".
                host = JalvaTo.appId + ".jalvato.io";
            }
        }

    }

    /* get set (PREFS) */

    public void updateLastSessionDate() {
        // Stored as epoch milliseconds text. getLastSessionDate returns that raw string, or null
        // if it was never set.
        put(KEY_SESSION_TIMESTAMP, System.currentTimeMillis());
        save();
    }

    public String getLastSessionDate() {
        return props.getProperty(KEY_SESSION_TIMESTAMP);
    }

    public void updateLastAppInfoUpdateDate() {
        put(KEY_APP_INFO_TIMESTAMP, System.currentTimeMillis());
        save();
    }

    public long getLastAppInfoUpdateDate() {
        return getLong(KEY_APP_INFO_TIMESTAMP, 0l);
    }

    /**
     * Null values are ignored, so put can't remove a key. The equality test compares against the
     * stored String, so only String values can be skipped: put("installed", true) with "true"
     * stored writes "true" again, which changes nothing.
     */
    public void put(String key, Object value) {
        if (value == null)
            return;
        if (value.equals(props.get(key)))
            return;

        props.put(key, value.toString());
    }

    public void putObject(String key, Serializable value) {
        if (value == null) return;
        props.put(key, objectToString(value));
    }

    /**
     * Java serialization followed by Base64 with NO_WRAP gives one line of text that fits in a
     * properties file; returns null if writing fails.
     */
    public static String objectToString(Serializable obj) {
        try {
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            ObjectOutputStream so = new ObjectOutputStream(bo);
            so.writeObject(obj);
            so.close();
            return Base64.encodeToString(bo.toByteArray(), Base64.NO_WRAP);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static Object stringToObject(String string) {
        try {
            byte[] bytes = Base64.decode(string, Base64.NO_WRAP);
            ByteArrayInputStream bi = new ByteArrayInputStream(bytes);
            ObjectInputStream si = new ObjectInputStream(bi);

            return si.readObject();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Synchronized, so two saves on this instance never write the file at the same time. Each call
     * replaces the file content with every current property; errors are logged and the in-memory
     * values are kept.
     */
    public synchronized void save() {
        if (disableOffline)
            return;

        if (preferenceFile == null)
            return;

        try (FileOutputStream out = new FileOutputStream(preferenceFile)) {
            props.store(out, null);
        } catch (Throwable e) {
            Logger.e("Failed to save session data.", e);
        }
    }

    public void setInstalled() {
        put(KEY_INSTALLED, true);
        save();
    }

    public void setBackgroundTimestamp(long timestamp) {
        put(KEY_BACKGROUND_TIMESTAMP, timestamp);
        save();
    }

    public long getBackgroundTimestamp() {
        return getLong(KEY_BACKGROUND_TIMESTAMP, 0l);
    }

    public void setSessionID() {
        put(KEY_SESSION_ID, UUID.randomUUID().toString());
        save();
    }

    public String getSessionId() {
        return getString(KEY_SESSION_ID, "11111111-1111-1111-1111-111111111111");
    }

    public void setHashedUserInfo(boolean hashedUserInfo) {
        put(KEY_HASHED_USER_INFO, hashedUserInfo);
        save();
    }

    public Boolean getHashedUserInfo() {
        return getBoolean(KEY_HASHED_USER_INFO, true);
    }

    public boolean hasActiveSession() {
        return !isFirstTime();
    }

    public boolean isFirstTime() {
        // Per Boolean.valueOf, only a stored "true" in any case counts as installed; a missing key
        // or any other text means first time, and hasActiveSession is the opposite.
        return !getBoolean(KEY_INSTALLED, false);
    }

    public boolean getLimitTracking(){ return getBoolean(KEY_LIMIT_USER_TRACKING, false); }

    /**
     * Removes all data.
     *
     * */
    public void delete() {
        // Clears memory and removes the file (skipped in offline mode), then stores
        // installed=false, so the next save recreates the file with only that key and isFirstTime
        // reports true.
        props.clear();

        try {
            if (!disableOffline)
                preferenceFile.delete();
        } catch (Exception e) {
            Logger.e("Failed to remove session data", e);
        }

        put(KEY_INSTALLED, false);
        save();
    }

    public String getString(String key, String defaults) {
        return props.getProperty(key, defaults);
    }

    public int getInt(String key, int defaults) {
        // The default is turned into text and parsed back, so getInt("n", 5) on a missing key
        // gives 5. A non-numeric stored value throws NumberFormatException, and getLong behaves
        // the same way.
        return Integer.valueOf(props.getProperty(key, String.valueOf(defaults)));
    }

    public long getLong(String key, long defaults) {
        return Long.valueOf(props.getProperty(key, String.valueOf(defaults)));
    }

    public boolean getBoolean(String key, boolean defaults) {
        // Only "true" in any case gives true; a stored "yes" gives false whatever the default.
        return Boolean.valueOf(props.getProperty(key, String.valueOf(defaults)));
    }

    public Object getObject(String key, Serializable defaults) {
        String serial = props.getProperty(key, null);

        if( serial == null )
            return defaults;

        Object result = stringToObject(serial);

        return result == null ? defaults : result;
    }

    public String getScheme() {
        return this.scheme;
    }

    public String getHost() {
        return this.host;
    }

}
