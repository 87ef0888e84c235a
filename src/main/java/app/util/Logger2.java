package app.util;

import android.util.Log;

/**
 * The app's log: a tag, a message and an optional exception, written through android.util.Log.
 * The short names (a, i, e) and the older names (writeLog, compatDebugLog, logInfo, logError)
 * are the same calls under the names the callers use.
 */
public class Logger2 {

    public static void log(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void a(String tag, String message) {
        debug(tag, message);
    }

    public static void writeLog(String tag, String message) {
        debug(tag, message);
    }

    public static void compatDebugLog(String tag, String message) {
        debug(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void i(String tag, String message) {
        info(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, String.valueOf(message), throwable);
    }

    public static void e(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }
}
