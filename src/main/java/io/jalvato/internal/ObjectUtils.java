/*
 * Treats null, whitespace-only strings, and empty maps, lists and object arrays as empty; anything
 * else, including primitive arrays and other collections such as sets, counts as non-empty.
 */
package io.jalvato.internal;

import java.util.List;
import java.util.Map;

public class ObjectUtils {
    static public boolean isEmpty(final Object s) {
        if (s == null) {
            return true;
        }
        if (s instanceof String && ((String) s).trim().length() == 0) {
            return true;
        }
        if (s instanceof Map) {
            return ((Map<?, ?>) s).isEmpty();
        }
        if (s instanceof List ) {
            return ((List<?>) s).isEmpty();
        }
        if (s instanceof Object[]) {
            return ((Object[]) s).length == 0;
        }
        return false;
    }
}
