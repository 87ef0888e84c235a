package util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.Logger2;

/**
 * Encrypts a text with AES (CBC, PKCS5 padding). The key is the SHA-256 of the key text and the
 * IV the MD5 of the IV text, so the same input, key and IV always give the same bytes.
 */
public class Crypto {

    public static byte[] transform(String input, String key, String iv) {
        try {
            byte[] keyBytes = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            byte[] ivBytes = MessageDigest.getInstance("MD5").digest(iv.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(ivBytes));
            return cipher.doFinal(input.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger2.error("Crypto", "transform failed: " + e);
            return new byte[0];
        }
    }
}
