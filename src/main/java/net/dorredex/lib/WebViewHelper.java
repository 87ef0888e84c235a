package net.dorredex.lib;

import android.content.Context;

import androidx.security.crypto.MasterKey;

/**
 * Tells whether the device's key store can hold the master key that androidx encrypted
 * preferences need.
 */
public final class WebViewHelper {

    private WebViewHelper() {
    }

    public static boolean isEncryptionAvailable(Context context) {
        if (context == null) {
            return false;
        }
        try {
            new MasterKey.Builder(context).setKeyScheme(MasterKey.KeyScheme.AES256_GCM).build();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }
}
