package net.dorredex.lib;

import java.security.KeyFactory;
import java.security.Signature;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;

/**
 * Checks once that the crypto algorithms FuseCrypto uses are available; throws if one is not.
 */
public class Bootstrap {

    private static boolean done;

    public static synchronized void init() throws Exception {
        if (done) {
            return;
        }
        Cipher.getInstance("AES/CBC/PKCS5Padding");
        Cipher.getInstance("RSA/ECB/PKCS1Padding");
        KeyGenerator.getInstance("AES");
        KeyFactory.getInstance("RSA");
        Mac.getInstance("HmacSHA256");
        Signature.getInstance("SHA1withRSA");
        done = true;
    }
}
