/*
 * Writes debug and warning lines to the Android log with every tag prefixed by formatTag, which
 * LoggedTask also uses for its error lines.
 */
package com.miui.zeus.log;

import android.util.Log;

public class Logger {
    private static final String TAG_PREFIX = "zeus-";

    /**
     * The tag that every log line of this library is written under.
     */
    public static String formatTag(String tag) {
        return TAG_PREFIX + tag;
    }

    public static void debug(String tag, String message) {
        Log.d(formatTag(tag), message);
    }

    public static void warn(String tag, String message) {
        Log.w(formatTag(tag), message);
    }
}
