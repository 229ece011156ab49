/*
 * Logs a throwable as a warning, using its own message as text.
 */
package velsatro.utils;

import android.util.Log;

public final class LogUtils {

    private LogUtils() {
    }

    public static void w(String tag, Throwable throwable) {
        Log.w(tag, throwable.getMessage(), throwable);
    }
}
