/*
 * Helpers adjusting a string's start; URLUtils uses them to trim or add a route's leading slash.
 */
package co.ab180.AB.utils;

import androidx.annotation.NonNull;

public class StringUtils {
    @NonNull
    public static String removeFirstIf(@NonNull String string, @NonNull String search) {
        if (string.startsWith(search)) string = string.substring(1);
        return string;
    }

    @NonNull
    public static String addToFirstIfNot(@NonNull String string, @NonNull String search) {
        // ("a", "/") gives "/a"; "/a" stays.
        if (!string.startsWith(search)) string = search + string;
        return string;
    }
}
