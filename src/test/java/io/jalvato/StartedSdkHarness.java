package io.jalvato;

import io.jalvato.deviceinfo.DeviceInfo;

import java.security.MessageDigest;
import java.util.List;

import org.json.JSONObject;

/** Helpers shared by the tests that start the SDK in each test: goal events by category, hashed ids. */
public abstract class StartedSdkHarness extends SdkHarness {

    /** init, then waits until device info is fetched, so events are built when they are sent. */
    protected void start() {
        init();
        await("device info", 15000, () -> DeviceInfo.getInstance().getState() == DeviceInfo.State.FETCHED);
    }

    /** The latest 9360 payload whose goal has the given category, or null. */
    protected JSONObject goalOrNull(String category) {
        List<JSONObject> found = events(9360);
        for (int i = found.size() - 1; i >= 0; i--) {
            JSONObject goal = found.get(i).optJSONObject("eventData").optJSONObject("goal");
            if (category.equals(goal.optString("category"))) return found.get(i);
        }
        return null;
    }

    /** Waits for a goal event of that category and returns its payload. */
    protected JSONObject goal(String category) {
        await("goal " + category, 15000, () -> goalOrNull(category) != null);
        return goalOrNull(category);
    }

    protected static String sha256(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
