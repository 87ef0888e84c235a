package app.util;

/**
 * Stands where the app kept strings hidden (keys and configuration). Nothing is decoded here: each
 * call hands back the hidden text unchanged or an empty result, and the callers' own fallbacks run
 * (a check that needs the hidden key fails, as it must).
 */
public class Decryptor {

    private static final String[] NO_PARTS = new String[0];

    /** Returns the hidden text unchanged. */
    public static String decrypt(String hidden) {
        return hidden;
    }

    /** Returns no parts. */
    public static String[] decode(String hidden) {
        return NO_PARTS;
    }

    /** Returns no tokens. */
    public static String[] decryptTokens(String hidden) {
        return NO_PARTS;
    }

    /**
     * Returns the four parts the guest account code reads, each empty.
     */
    public static String[] f(String hidden) {
        return new String[]{"", "", "", ""};
    }
}
