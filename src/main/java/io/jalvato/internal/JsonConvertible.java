/*
 * Implemented by types that render themselves as a JSON object for payloads.
 */
package io.jalvato.internal;

import org.json.JSONObject;

public interface JsonConvertible {
    JSONObject toJson();
}
