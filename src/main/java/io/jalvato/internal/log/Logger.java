/*
 * Static wrappers over android.util.Log under a fixed tag, with a formatted-message variant and,
 * for most levels, a variant that takes a Throwable.
 */
package io.jalvato.internal.log;

import android.util.Log;

/**
 * Writes SDK messages through android.util.Log under one tag. A message with arguments is
 * formatted with String.format; a message without arguments is written as is.
 */
public class Logger {
    private static final String TAG = "JalvaTo";

    private static String format(String message, Object... args) {
        // With no arguments the message is passed through untouched, so a literal '%' can't make
        // String.format throw.
        if (args == null || args.length == 0) return message;
        // A format that doesn't fit its arguments throws here. Example: ("HTTP %d", 404) gives
        // "HTTP 404".
        return String.format(message, args);
    }

    public static void v(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    public static void d(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    public static void i(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    /**
     * When the second argument is a Throwable, Java picks this overload over varargs, so the stack
     * trace is logged instead of the Throwable being used as a format argument.
     */
    public static void i(String message, Throwable throwable) {
        Log.i(TAG, message, throwable);
    }

    public static void w(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    public static void w(String message, Throwable throwable) {
        Log.w(TAG, message, throwable);
    }

    public static void e(String message, Object... args) {
        Log.e(TAG, format(message, args));
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }

    public static void wtf(String message, Object... args) {
        Log.wtf(TAG, format(message, args));
    }

    public static void wtf(String message, Throwable throwable) {
        Log.wtf(TAG, message, throwable);
    }
}
