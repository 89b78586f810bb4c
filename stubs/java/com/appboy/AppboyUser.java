// Stand-in for the Appboy (Braze) SDK (not served here); for tests and the example only.
package com.appboy;

import com.appboy.models.outgoing.AttributionData;

import java.util.LinkedHashMap;
import java.util.Map;

public class AppboyUser {
    private volatile AttributionData attributionData;
    private final Map<String, String> customAttributes = new LinkedHashMap<String, String>();

    public boolean setAttributionData(AttributionData data) {
        attributionData = data;
        System.out.println("[appboy-stub] attribution: " + data);
        return true;
    }

    public boolean setCustomUserAttribute(String key, String value) {
        synchronized (customAttributes) {
            customAttributes.put(key, value);
        }
        System.out.println("[appboy-stub] custom attribute: " + key + "=" + value);
        return true;
    }

    public AttributionData getAttributionData() {
        return attributionData;
    }

    /** A copy of the custom attributes set so far. */
    public Map<String, String> getCustomUserAttributes() {
        synchronized (customAttributes) {
            return new LinkedHashMap<String, String>(customAttributes);
        }
    }
}
