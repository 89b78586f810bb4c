/*
 * Deep-link resolution errors: a timeout and a catch-all failure, each with a fixed numeric code
 * and a message exposed through the Error interface.
 */
package io.jalvato.deeplink;

import co.ab180.AB.basic.Error;

public enum DeeplinkError implements Error {
    DEEPLINK_FETCH_TIMEOUT(1, "Timed out while resolving the tracking link."),
    DEEPLINK_FETCH_OTHER(2, "Failed to resolve the tracking link.");

    private final long code;
    private final String message;

    DeeplinkError(long code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public long getCode() {
        return code;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
