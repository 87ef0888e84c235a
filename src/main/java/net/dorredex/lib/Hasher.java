package net.dorredex.lib;

import android.util.Base64;

/**
 * Text forms of binary values: Base64 (encode) and lower-case hex (toHex).
 */
public class Hasher {

    public static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    public static String toHex(byte[] data) {
        StringBuilder hex = new StringBuilder(data.length * 2);
        for (byte b : data) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
