/*
 * Records user and device identity for the SDK: user ID, email, phone, and user and device alias
 * maps. Each setter ignores null or empty input, then passes the value to the tracker when
 * JalvaTo.getTracker() is non-null, or otherwise writes it into the Config singleton under a fixed
 * key. Alias maps written to Config are filtered entry by entry and capped at ten entries first.
 * Maps sent to the tracker are passed as given. Without a tracker, the add methods read the stored
 * map from Config, add one entry and write the whole map back.
 */
package io.jalvato;

import android.text.TextUtils;

import io.jalvato.internal.ObjectUtils;
import io.jalvato.internal.log.Logger;

import java.util.HashMap;
import java.util.Map;

public class State {

    public void setUserID(String userId) {
        // Null or empty input leaves both the tracker and Config untouched, so a previously stored
        // ID is not cleared.
        if (userId == null || userId.equals("")) {
            return;
        }
        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserId(userId);
        }else {
            // Without a tracker, the ID is kept in Config under "externalUserID" instead of being
            // dropped.
            Config.getInstance().put("externalUserID", userId);
        }
    }

    public void setUserEmail(String email) {
        if (email == null || email.equals("")) {
            return;
        }

        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserEmail(email);
        }else {
            Config.getInstance().put("externalUserEmail", email);
        }
    }

    public void setUserPhone(String phone) {
        if (phone == null || phone.equals("")) {
            return;
        }
        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserPhoneNumber(phone);
        }else {
            Config.getInstance().put("externalUserPhone", phone);
        }
    }

    public void setUserAlias(HashMap<String, String> alias) {
        if(ObjectUtils.isEmpty(alias))
            return;
        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setUserAlias(alias);
        }else {
            // Only this Config path runs correctUserAlias; the tracker receives the caller's map
            // unfiltered.
            alias = correctUserAlias(alias);
            Config.getInstance().putObject("alias", alias);
        }
    }

    /**
     * Unlike setUserAlias, the key and value are not screened before the tracker call; only the
     * Config path validates them.
     */
    public void addUserAlias(String key, String value) {
        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().addUserAlias(key, value);
        }else {
            // A missing stored map starts a fresh one. The stored object is cast to HashMap
            // without a type check.
            HashMap<String, String> alias = (HashMap) Config.getInstance().getObject("alias", null);
            if(alias == null)
                alias = new HashMap<>();
            // An eleventh key is dropped silently; a key already present can still be updated.
            if(isUserAliasEntryValid(key, value) && (alias.size() < 10 || alias.containsKey(key))) {
                alias.put(key, value);
                Config.getInstance().putObject("alias", alias);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private HashMap correctUserAlias(HashMap<String, String> alias) {
        HashMap<String, String> corrected = new HashMap<>();
        for (Map.Entry<String, String> entry : alias.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (corrected.size() >= 10) {
                Logger.w("user-alias\u2019 maximum size is 10. exceed data will be removed");
                break;
            }
            if (isUserAliasEntryValid(key, value)) {
                corrected.put(key, value);
            }
        }
        return corrected;
    }

    /**
     * Example: key "Tier_1" with value "gold" passes, key "tier-1" fails the pattern, and a
     * 128-character value fails the length check, so 127 characters is the longest accepted. The
     * literal string "null" counts as missing for both key and value.
     */
    private boolean isUserAliasEntryValid(String key, String value){
        if (key == null || key.equals("null") || TextUtils.isEmpty(key)) {
            Logger.w("key was not given!");
            return false;
        }
        if (value == null || value.equals("null") || TextUtils.isEmpty(value)) {
            Logger.w("value was not given!");
            return false;
        }
        if (key.length() >= 128 || value.length() >= 128) {
            Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
            return false;
        }
        // An empty key never reaches here.
        if (!key.matches("[0-9a-zA-Z_]*")) {
            Logger.w("key string must be consist with alphabet, digits, \u2018_\u2019");
            return false;
        }
        return true;
    }


    /**
     * Follows setUserAlias, but stores under "externalDeviceAlias" and applies the stricter device
     * key rule.
     */
    public void setDeviceAlias(HashMap<String, String> alias) {
        if(ObjectUtils.isEmpty(alias))
            return;
        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().setDeviceAlias(alias);
        }else {
            alias = correctDeviceAlias(alias);
            Config.getInstance().putObject("externalDeviceAlias", alias);
        }

    }

    public void addDeviceAlias(String key, String value) {
        if(JalvaTo.getTracker() != null) {
            JalvaTo.getTracker().addDeviceAlias(key, value);
        }else {
            HashMap<String, String> alias = (HashMap) Config.getInstance().getObject("externalDeviceAlias", null);
            if(alias == null)
                alias = new HashMap<>();
            // Adds only while fewer than ten entries are stored; at ten, even an existing key is
            // not updated, unlike addUserAlias.
            if(isDeviceAliasEntryValid(key, value) && alias.size() < 10) {
                alias.put(key, value);
                Config.getInstance().putObject("externalDeviceAlias", alias);
            }
        }

    }

    @SuppressWarnings("unchecked")
    private HashMap correctDeviceAlias(HashMap<String, String> alias) {
        HashMap<String, String> corrected = new HashMap<>();
        for (Map.Entry<String, String> entry : alias.entrySet()) {
            final String key = entry.getKey();
            final String value = entry.getValue();
            if (corrected.size() >= 10) {
                Logger.w("device-alias maximum size is 10. exceed data will be removed");
                break;
            }
            if (isDeviceAliasEntryValid(key, value)) {
                corrected.put(key, value);
            }
        }
        return corrected;
    }

    private boolean isDeviceAliasEntryValid(String key, String value){
        if (key == null ||key.equals("null") ||TextUtils.isEmpty(key)) {
            Logger.w("key was not given!");
            return false;
        }
        if (value == null || value.equals("null") ||TextUtils.isEmpty(value)) {
            Logger.w("value was not given!");
            return false;
        }
        if (key.length() >= 128 || value.length() >= 128) {
            Logger.w("key, value string must shorter than 128 characters this entry will be removed.");
            return false;
        }
        // Keys must start with a lowercase letter or underscore and contain only lowercase
        // letters, digits and underscores: "os_ver2" passes, while "Tier_1" and "2x" fail.
        if (!key.matches("^[a-z_][a-z0-9_]*$")) {
            Logger.w("key string must be consist with alphabet, digits, \u2018_\u2019");
            return false;
        }
        return true;
    }
}
