package io.jalvato.statistics;

import io.jalvato.Constants;
import io.jalvato.internal.JsonConvertible;
import io.jalvato.internal.Param;
import io.jalvato.internal.networking.ABRequest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event POSTed to the event API. It round-trips through the "ab_session" preferences with
 * toJson and fromJson, and keeps its retry delay there.
 */
public class EventRequest extends ABRequest implements JsonConvertible {
    public int eventCategory;
    /**
     * Kept in the stored form. It is 0 when never set.
     */
    public long retryDelay = 0;

    public EventRequest(int eventCategory, Param payload, String url) {
        this(eventCategory, payload.toJson(), url);
    }

    private EventRequest(int eventCategory, JSONObject body, String url) {
        super("POST", url);
        this.eventCategory = eventCategory;
        this.body = body;
    }

    @Override
    public JSONObject toJson() {
        try {
            return new JSONObject()
                    .put("category", eventCategory)
                    .put("url", url)
                    .put("body", body)
                    .put("retryDelay", retryDelay);
        } catch (JSONException e) {
            // Non-null keys with int, long, String and JSONObject values don't make put throw, so
            // reaching this is unexpected.
            throw new IllegalStateException(e);
        }
    }

    public static EventRequest fromJson(String json) throws JSONException {
        JSONObject object = new JSONObject(json);
        EventRequest request = new EventRequest(object.getInt("category"), object.getJSONObject("body"),
                object.getString("url"));
        // A stored form without retryDelay reads back as 0.
        request.retryDelay = object.optLong("retryDelay", 0);
        return request;
    }

    /**
     * The same payload for the secondary server: the primary host in the url is swapped for the
     * secondary one.
     */
    public ABRequest makeSecondaryServerRequest() {
        String secondaryUrl = url;
        // Only a url under the current primary host is rewritten, keeping the path, such as
        // /api/v3/…, after the secondary host. Since the host is read now, a url stored under a
        // host set earlier passes through unchanged.
        if (url.startsWith(Constants.getHost())) {
            secondaryUrl = Constants.getSecondaryHost() + url.substring(Constants.getHost().length());
        }
        ABRequest request = new ABRequest(method, secondaryUrl);
        // Both requests hold the same body object.
        request.body = body;
        return request;
    }
}
