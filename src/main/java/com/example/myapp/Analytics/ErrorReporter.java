package com.example.myapp.Analytics;

import app.util.Logger2;
import net.dorredex.lib.ApiClient;
import crashlytics.core.CrashLogger;

/**
 * Reports errors: every report is written to the app log (Logger2) and to the crash logger.
 * The many names are the same few calls under the names the callers use.
 */
public class ErrorReporter {

    private static final String TAG = "ErrorReporter";

    /**
     * Set by callers that report a problem only once per run.
     */
    public static boolean reportedOnce = false;

    /**
     * Time (System.currentTimeMillis) of the last report; 0 before the first one.
     */
    public static long lastReportTimestamp = 0L;

    private static String userId;
    private static boolean userSet;
    private static long availableMemory = -1L;
    private static boolean googleAccountAvailable = true;

    // ---- Throwables ----

    public static void report(Throwable throwable) {
        reportWithMessage(throwable, null);
    }

    public static void reportWithMessage(Throwable throwable, String message) {
        lastReportTimestamp = System.currentTimeMillis();
        String text = message != null ? message : (throwable != null ? String.valueOf(throwable.getMessage()) : "null");
        Logger2.error(TAG, text, throwable);
        CrashLogger.getInstance().error(text, throwable);
    }

    public static void report(Throwable throwable, String message) {
        reportWithMessage(throwable, message);
    }

    public static void logException(Throwable throwable) {
        report(throwable);
    }

    public static void logException(Throwable throwable, String message) {
        reportWithMessage(throwable, message);
    }

    public static void reportException(Throwable throwable, String message) {
        reportWithMessage(throwable, message);
    }

    public static void reportException(Throwable throwable) {
        report(throwable);
    }

    public static void logThrowable(Throwable throwable) {
        report(throwable);
    }

    public static void reportThrowable(Throwable throwable) {
        report(throwable);
    }

    public static void recordError(Throwable throwable) {
        report(throwable);
    }

    public static void reportError(Throwable throwable) {
        report(throwable);
    }

    public static void logError(Throwable throwable) {
        report(throwable);
    }

    public static void reportError(Throwable throwable, String message) {
        reportWithMessage(throwable, message);
    }

    public static void logError(Throwable throwable, String message) {
        reportWithMessage(throwable, message);
    }

    public static void logNonFatal(Throwable throwable, String message) {
        reportWithMessage(throwable, message);
    }

    public static void recordException(Exception exception, String message) {
        reportWithMessage(exception, message);
    }

    public static void reportErrorWithContext(Exception exception, String context) {
        reportWithMessage(exception, context + ": " + (exception != null ? exception.getMessage() : null));
    }

    // ---- Messages ----

    public static void reportMessage(String message) {
        lastReportTimestamp = System.currentTimeMillis();
        Logger2.error(TAG, message);
        CrashLogger.getInstance().error(message);
    }

    public static void logMessage(String message) {
        Logger2.log(TAG, message);
        CrashLogger.getInstance().info(message);
    }

    // ---- Server responses (their toString names status and body) ----

    public static void report(ApiClient.ApiResponse<?> apiResponse) {
        reportResponse(apiResponse);
    }

    public static void report(String message) {
        reportMessage(message);
    }

    public static void reportResponse(ApiClient.ApiResponse<?> apiResponse) {
        reportMessage("request failed: " + apiResponse);
    }

    public static void reportFailedResponse(ApiClient.ApiResponse<?> apiResponse) {
        reportResponse(apiResponse);
    }

    public static void checkResponse(ApiClient.ApiResponse<?> apiResponse) {
        reportResponse(apiResponse);
    }

    public static void logResponse(ApiClient.ApiResponse<?> apiResponse) {
        reportResponse(apiResponse);
    }

    // ---- Keys attached to the reports ----

    /**
     * The current user (a UserProfile), or null after logout. Only whether one is set is kept.
     */
    public static void setUser(Object user) {
        userSet = user != null;
        refreshKeys();
    }

    public static void setUserId(String id) {
        userId = id;
        refreshKeys();
    }

    public static void setGoogleAccountAvailable(boolean available) {
        googleAccountAvailable = available;
        refreshKeys();
    }

    /**
     * Memory the app can still allocate on its heap, in MB.
     */
    public static long getAvailableMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        return (runtime.maxMemory() - used) / (1024L * 1024L);
    }

    public static void setAvailableMemory(long megabytes) {
        availableMemory = megabytes;
        refreshKeys();
    }

    /**
     * Writes the current keys to the crash logger.
     */
    public static void refreshKeys() {
        CrashLogger.getInstance().info("keys: userId=" + userId + " userSet=" + userSet
                + " availableMemoryMB=" + availableMemory + " googleAccountAvailable=" + googleAccountAvailable);
    }
}
