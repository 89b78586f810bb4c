/*
 * Builds a JSON request body as a key-value map through chained calls. put always stores the key,
 * turning convertible objects into their JSON and lists into a JSONArray, and storing null when
 * given null. maybePut skips values that ObjectUtils counts as empty, convertibles whose JSON is
 * null or has no keys, and lists whose elements all convert to empty JSON. toJson wraps the map in
 * a new JSONObject.
 */
package io.jalvato.internal;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Param implements JsonConvertible {
    private HashMap<String, Object> paramMap;

    public Param() {
        paramMap = new HashMap<>();
    }

    public Param put(String key, @Nullable Object value) {
        paramMap.put(key, value);
        return this;
    }

    public Param put(String key, @Nullable JsonConvertible value) {
        if (value == null) {
            // The cast selects the Object overload; without it this call would resolve back to the
            // JsonConvertible overload.
            put(key, (Object)null);
            return this;
        }
        put(key, value.toJson());
        return this;
    }

    public Param put(String key, @Nullable List<? extends JsonConvertible> values) {
        if (values == null) {
            put(key, (Object)null);
            return this;
        }
        JSONArray array = new JSONArray();
        for (JsonConvertible value : values) {
            array.put(value.toJson());
        }
        put(key, array);

        return this;
    }

    public Param maybePut(String key, @Nullable Object value) {
        if (ObjectUtils.isEmpty(value)) {
            return this;
        }
        put(key, value);
        return this;
    }

    public Param maybePut(String key, @Nullable JsonConvertible value) {
        if (value == null) {
            return this;
        }
        JSONObject jsonObject = value.toJson();
        if ( jsonObject == null || jsonObject.length() == 0 ) {
            return this;
        }
        // This resolves to the JsonConvertible overload, so toJson is called a second time and
        // that second result is stored.
        put(key, value);
        return this;
    }

    public Param maybePut(String key, @Nullable List<? extends JsonConvertible> values) {
        if (values == null) {
            return this;
        }
        JSONArray array = new JSONArray();
        for (JsonConvertible value : values) {
            JSONObject jsonObject = value.toJson();
            if ( jsonObject == null || jsonObject.length() == 0 ) {
                continue;
            }
            // Empty elements are skipped rather than stored, so a list of three where one converts
            // to {} yields an array of two.
            array.put(jsonObject);
        }
        if ( array.length() == 0 ) {
            return this;
        }
        put(key, array);

        return this;
    }

    public Object get(String key) {
        return paramMap.get(key);
    }

    /**
     * Check whether all of params are empty.
     */
    public boolean isEmpty() {
        // True only when no key has been put; a key stored through put with a null value still
        // counts as present.
        return paramMap.isEmpty();
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject(paramMap);
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
