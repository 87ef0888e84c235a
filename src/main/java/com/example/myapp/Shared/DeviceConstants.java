/*
 * Process-wide device facts, delay values and text patterns, together with mutable static values
 * that other code sets and reads. The brand and device flags are computed once from
 * android.os.Build when the class loads. The delay getters work it out again on every call from
 * the application's low-memory and first-run state, and getScaledDelay also marks the first run as
 * done. The patterns check text such as links, e-mail addresses and names, and the string arrays
 * hold fixed message keys.
 */
package com.example.myapp.Shared;

import android.os.Build;

import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.MyApplication;

import java.util.Locale;
import java.util.regex.Pattern;

public final class DeviceConstants {
    public static final String[] knownBrands = new String[]{"samsung", "huawei", "honor", "xiaomi", "redmi", "nokia", "google", "htc", "sony", "lg", "lenovo", "motorola", "asus", "blackberry", "fairphone", "microsoft", "myphone"};
    /**
     * These are evaluated once, in declaration order, during class initialization; Build values do
     * not change while the process runs.
     */
    public static final boolean isSamsung = _isSamsung();
    public static final boolean isTecno = _isTecno();
    public static final boolean isWiko = _isWiko();
    public static final boolean isCat = _isCat();
    public static final boolean isSpecialDevice = _isSpecialDevice();

    /**
     * Characters a sticker counts as in a chat message; set from the selected sticker group.
     */
    public static int minCount = 0;

    /**
     * Most chat previews the delete-profile sheet collects (and its list view cache size).
     */
    public static int maxCount = 10;

    /**
     * Own profile slug kept for account deletion when no current user is cached; null when unknown.
     */
    public static String cachedName = null;

    public static final String[] winMessages = new String[] {"Herzen gewonnen", "Gewinn"};
    public static final String[] complaintMessages = new String[] {"help support", "Gutschrift für doppelte Nachrichten", "goodie", "Fehlerhafte Berechnung", "Fehler"};
    public static final String[] ratingKeys = new String[] {"App-Store Bewertung", "Bewertung_App_Store", "Bewertung"};
    public static final String[] adHeartKeys = new String[] {"Herzen für Werbung", "Feine Herzen für Werbung schauen"};
    public static final String[] giftKeys = new String[] {"Geschenk", "redeem_gift", "redeem_gift_beer", "redeem_gift_champagne", "redeem_gift_coffee", "redeem_gift_flowers", "redeem_gift_goodnightkiss", "redeem_gift_kiss", "redeem_gift_rose", "redeem_gift_shamrock", "redeem_gift_wink"};


    public static long getDefaultDelay() {
        // A scale of 1 is below every possible unit sum (the smallest is 3), so this returns the
        // device's own delay, for example 3 × 80 = 240.
        return getScaledDelay(1.0f);
    }

    // The larger of the device-dependent delay units and the given scale, in steps of 80 ms
    public static long getScaledDelay(float scale) {
        // Units are 5 on a low-memory device and 3 otherwise, plus 5 while hasRunOnce is still
        // false, plus 1 below API 28.
        float units = (MyApplication.getInstance().isLowMemoryDevice() ? 5.0f : 3.0f)
                + (MyApplication.getInstance().hasRunOnce ? 0.0f : 5.0f)
                + (Build.VERSION.SDK_INT < 28 ? 1.0f : 0.0f);
        // Example: a low-memory device on its first call with API 27 gets 5+5+1 = 11 units,
        // max(11, scale 4) = 11, and 11 × 80 = 880; a later call on API 30 gets 5 units, which
        // gives 400.
        float delay = (units < scale ? scale : units) * 80.0f;
        // Setting the flag here drops the extra 5 units from later calls and also lowers what
        // getPollDelay returns from then on.
        MyApplication.getInstance().hasRunOnce = true;
        return (long) delay;
    }

    public static long getPollDelay() {
        // Low-memory devices get 50 before the first run is marked and 1 after it; other devices
        // get 10 and then 0.
        if (MyApplication.getInstance().isLowMemoryDevice()) {
            if (MyApplication.getInstance().hasRunOnce) {
                return 1;
            }
            return 50;
        }
        if (MyApplication.getInstance().hasRunOnce) {
            return 0;
        }
        return 10;
    }

    public static long getWaitTime() {
        // 2000 minus 200 when connected or minus 1000 when not, minus another 200 on low-memory
        // devices, which gives 1800, 1600, 1000 or 800.
        return 2000 - (ApiClient.getInstance().isConnected() ? 200 : 1000) - (!MyApplication.getInstance().isLowMemoryDevice() ? 0 : 200);
    }

    private static boolean _isSamsung() {
        // The SM- prefix on DEVICE is matched case-sensitively, while manufacturer and brand are
        // uppercased with Locale.ENGLISH so the result does not depend on the user's locale.
        return (Build.DEVICE.startsWith("SM-") ||
                Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals("SAMSUNG") ||
                Build.BRAND.toUpperCase(Locale.ENGLISH).equals("SAMSUNG")
        );
    }

    private static boolean _isTecno() {
        return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).startsWith("TECNO") || Build.BRAND.toUpperCase(Locale.ENGLISH).startsWith("TECNO");
    }

    private static boolean _isWiko() {
        return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).startsWith("WIKO") || Build.BRAND.toUpperCase(Locale.ENGLISH).startsWith("WIKO");
    }

    private static boolean _isCat() {
        // The manufacturer must equal CAT exactly, while the brand only has to start with
        // CATERPILLAR.
        return Build.MANUFACTURER.toUpperCase(Locale.ENGLISH).equals("CAT") || Build.BRAND.toUpperCase(Locale.ENGLISH).startsWith("CATERPILLAR");
    }

    private static boolean _isSpecialDevice() {
        // These are case-sensitive exact matches on DEVICE or MODEL, plus one prefix match on
        // PRODUCT.
        return Build.DEVICE.equals("LM-X525EAW") || Build.MODEL.equals("K51S") || Build.DEVICE.equals("LM-K510EMW") || Build.MODEL.equals("ali") || Build.MODEL.equals("ali_n") || Build.MODEL.equals("ali_trac") || Build.MODEL.equals("ali_vzw") || Build.DEVICE.equals("LG-M320F") || Build.DEVICE.equals("LG-M320N") || Build.MODEL.equals("realme C35") || Build.MODEL.equals("A7_EEA") || Build.PRODUCT.startsWith("Daredevil_00");
    }

    public static final Pattern URL_PATTERN = Pattern.compile("(?:^|)((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    public static final Pattern APP_LINK_PATTERN = Pattern.compile("(?:^|)(myapp:\\/\\/)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*$~@!:/{};']*)", Pattern.MULTILINE | Pattern.DOTALL | Pattern.CASE_INSENSITIVE);

    /**
     * Checks the whole string: word characters, dots and hyphens, then @, one or more labels each
     * ending in a dot, and a final part of 2 to 18 letters.
     */
    public static final Pattern EMAIL_PATTERN = Pattern.compile("^[\\w\\.-]+@([\\w\\-]+\\.)+[a-z]{2,18}$", Pattern.CASE_INSENSITIVE);

    /**
     * Letters with their combining marks, digits, dots, spaces, hyphens and underscores over the
     * whole string; the empty string also matches.
     */
    public static final Pattern NAME_PATTERN = Pattern.compile("^(?:\\p{L}\\p{M}*|\\p{N}|\\.| |-|_)*$");
    /**
     * Has no end anchor, so when used with find or lookingAt it only checks that the text starts
     * with a letter.
     */
    public static final Pattern LETTER_START_PATTERN = Pattern.compile("^(?:\\p{L}\\p{M}*)");
    /**
     * Runs of letters or digits, each optionally followed by one separator; inside the brackets |
     * is literal, so it also counts as a separator.
     */
    public static final Pattern WORD_PATTERN = Pattern.compile("^(?:(?:\\p{L}\\p{M}*|\\p{N})+[\\.| |\\-|_]{0,1})*$");
    /**
     * Text must start and end with a non-separator and may contain at most four separators in
     * between.
     */
    public static final Pattern TOKEN_PATTERN = Pattern.compile("^[^\\.| |\\-|_]+(?:[^\\.| |\\-|_]*[\\.| |\\-|_]){0,4}[^\\.| |\\-|_]+$");
    /**
     * Text must start with a non-digit and may contain at most four digits in all.
     */
    public static final Pattern DIGIT_LIMIT_PATTERN = Pattern.compile("^\\P{N}+(?:\\P{N}*|\\p{N}){0,4}\\P{N}*$");
    /**
     * Without DOTALL the dot stops at line breaks, so matches() succeeds only for single-line text
     * that starts with a space, newline, vertical tab, form feed or carriage return; tab is not in
     * the set.
     */
    public static final Pattern LEADING_WHITESPACE_PATTERN = Pattern.compile("[ \\n\\x0B\\f\\r].*");
    /**
     * The mirror of the leading check: with matches() it needs single-line text that ends in one
     * of the same characters.
     */
    public static final Pattern TRAILING_WHITESPACE_PATTERN = Pattern.compile(".*[ \\n\\x0B\\f\\r]");

    public static String cachedHeartIncomeKey = null;
    public static String cachedInstantProfileInResponseToId = null;
    public static boolean DEBUG_SHOW_ADS_ALWAYS = false;
    public static int unreadMessagesIncomeValue = 15;
    public static int winRequestIncomeValue = 20;
    public static String winRequestDescriptionCriteria = "sticker";
    /**
     * Holds the four-letter text "null", not a null reference.
     */
    public static String otherString = "null";
    /**
     * A notification media URL containing this is a web image, loaded sized through the image
     * server; any other media URL is loaded as it is.
     */
    public static String defaultType = "http";
    /**
     * Cleared with cachedName when the FCM token is dropped locally on logout.
     */
    public static boolean fcmTokenRegistered = false;
    /**
     * Set once the FCM token has been asked from Firebase, so it is asked only once.
     */
    public static boolean pushTokenRequested = false;
    /**
     * The Google advertising id, kept once read; null until then.
     */
    public static String cachedValue = null;
}
