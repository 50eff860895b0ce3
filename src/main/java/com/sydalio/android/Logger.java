/*
 * Sends the library's messages to Android's log under one tag, one method per level from verbose
 * to assertion, each formatting its message first.
 */
package com.sydalio.android;

import android.util.Log;

import java.util.Locale;

/**
 * Writes the library's messages to Android's log; each takes a format string and its arguments.
 */
final class Logger {

    private static final String TAG = "Sydalio";

    private Logger() {
    }

    static void verbose(String format, Object... args) {
        Log.v(TAG, format(format, args));
    }

    static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    static void assertion(String format, Object... args) {
        Log.wtf(TAG, format(format, args));
    }

    private static String format(String format, Object... args) {
        // Locale.US keeps numbers in one form whatever the device locale; a format that does not
        // fit its arguments makes String.format throw.
        return String.format(Locale.US, format, args);
    }
}
