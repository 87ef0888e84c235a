/*
 * Encrypts request bodies with a per-session AES-256 key and decrypts signed responses for the
 * same session, keeping each session's state in a map keyed by a long ID. A caller gets an ID from
 * createSession. wrapRequest then encrypts with AES/CBC, wraps the AES key with the RSA public key
 * and returns JSON holding the ciphertext, the wrapped key and an HMAC. decodeNode checks the
 * response's RSA signature with the same public key, decrypts with the session key and parses the
 * result as JSON. The public key is parsed lazily from the PEM text and then cached. Failures
 * yield null or 0, and stack traces are printed only when debug is set.
 */
package net.dorredex.lib;

import android.annotation.SuppressLint;
import android.util.Base64;

import androidx.annotation.NonNull;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Application developer integration
 * <pre>
 *     {@code
 *
 FuseCrypto crypto = new FuseCrypto(publicKeyPEM, true);                                 //key could be loaded from certificate or public key
 long keyID = crypto.createSession();                                                //generate one-time symmetric session keys to encrypt
 byte[] encrypted = crypto.wrapRequest(keyID, jsonNode.toString().getBytes());      //encrypt
 JsonNode response; //server response
 JsonNode decrypted = crypto.decodeNode(response, keyID, true);                       //decrypt - keyID is expected to handle only one time session keys
 *  }
 </pre>
 *
 * - RSA - for asymetric encryption and signature verification
 * - signature SHA1withRSA
 *
 * JsonNode使用三方库
 * - com.fasterxml.jackson.databind.JsonNode;
 * - com.fasterxml.jackson.databind.ObjectMapper;
 * - com.fasterxml.jackson.databind.node.JsonNodeFactory;
 * - com.fasterxml.jackson.databind.node.ObjectNode;
 *
 * 流程是
 * - createSession中生成secretkey，并以session ID作为key保存在map中
 * - RSA 加密KeyEntry wrappedKey
 * - 获取iv并Cipher.init(AES)
 * - AES encrypt，并保存加密数据的HMAC值
 */
public class FuseCrypto {

    /**
     * JSON field names of the signed server response
     */
    public static String SIGNATURE_FIELD = "signature";
    public static String DATA_FIELD = "data";
    private static String FIELD_D = "d";
    private static String FIELD_K = "k";
    private static String FIELD_H = "h";
    private static String AES_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static String AES_ALGORITHM = "AES";
    private static String RSA_ALGORITHM = "RSA";
    private static String HMAC_ALGORITHM = "HmacSHA256";
    private static String SIGNATURE_ALGORITHM = "SHA1withRSA";
    /**
     * This is the AES block size. prependIv adds this many bytes in front of the data and
     * decryptPayload strips the same number.
     */
    private static int IV_SIZE = 16;
    /**
     * Entries are added by createSessionKey and removed only by decodeNode when invalidateKey is
     * true.
     */
    private final HashMap<Long, KeyEntry> keyEntries = new HashMap<Long, KeyEntry>();
    private RSAPublicKey publicKey;
    /**
     * loadPublicKey overwrites this with the bare base64 body when it holds a PEM public key.
     */
    private String pemData;
    private boolean debug;
    /**
     * Counts the sessions created so far and is mixed into new IDs; it is never decremented.
     */
    private int keyCounter;

    /**
     * debug打印堆栈的错误信息
     */
    public FuseCrypto(@NonNull String pemData, boolean debug) {
        this.pemData = pemData;
        this.debug = debug;

        // A failure here does not stop construction; the exception is swallowed.
        try {
            Bootstrap.init();
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 将iv添加到数据前面
     * @param keyID 加密Key
     * @param ba    加密用户明文
     * @return
     */
    private byte[] prependIv(long keyID, byte[] ba) {

        if (keyEntries.containsKey(keyID)) {

            KeyEntry keyEntry = keyEntries.get(keyID);

            // 如果KeyEntry不存在iv，则生成一个随机iv
            if (keyEntry.iv == null) {
                generateIv(keyID);
            }

            //keyEntries map包含秘钥则
            //结果长度为iv长度加上数据的长度
            if (keyEntries.containsKey(keyID)) {

                // Example: 100 data bytes and a 16-byte IV give a 116-byte array, with the IV at
                // offsets 0–15 and the data from offset 16.
                int totalLength = ba.length + keyEntries.get(keyID).iv.length;

                byte[] ivba = new byte[totalLength];
                System.arraycopy(keyEntries.get(keyID).iv, 0, ivba, 0, keyEntries.get(keyID).iv.length);
                System.arraycopy(ba, 0, ivba, (totalLength - ba.length), ba.length);
                return ivba;
            }
        }

        return null;
    }

    // 通过公钥verify签名数据，原数据的hash和当前的signature作比较
    private boolean verifySignature(long keyID) {
        // Any exception, such as one from a public key that could not be loaded, ends in false, so
        // the response is handled like a bad signature.
        try {
            Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
            sig.initVerify(loadPublicKey());
            // The signature covers the base64-decoded ciphertext, so decryptPayload must store
            // signedData and signature before this runs.
            sig.update(keyEntries.get(keyID).signedData);
            return sig.verify(keyEntries.get(keyID).signature);
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return false;
    }


    /**
     * javax.crypto.Mac
     * 使用session的secretKey计算数据的HMAC
     * @param key       session ID
     * @param signature 要计算mac的数据
     * @return
     */
    private byte[] hmac(long key, byte[] signature) {
        // The HMAC-SHA256 is keyed with the session's AES key. An unknown session or any exception
        // gives null.
        if (keyEntries.containsKey(key)) {
            try {
                Mac hmac = Mac.getInstance(HMAC_ALGORITHM);
                hmac.init(keyEntries.get(key).secretKey);
                return hmac.doFinal(signature);
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    //在加密的时候将处理过的byte[] AES加密数据，key密钥环，mac验证数据组合在一起
    private String buildJson(String d, String k, String h) {
        // Produces {"d":…,"k":…,"h":…} with string values.
        ObjectNode objectNode = new ObjectNode(new JsonNodeFactory(true));
        objectNode.put(FIELD_D, d);
        objectNode.put(FIELD_K, k);
        objectNode.put(FIELD_H, h);
        return objectNode.toString();
    }

    // sym为true时使用session的AES密钥，否则使用RSA公钥
    private byte[] crypt(long keyID, int type, boolean sym, byte[] ba) {
        // Stays null for an unknown session, which makes the method return null.
        Cipher cipher = null;
        try {
            if (sym) {
                if (keyEntries.containsKey(keyID)) {
                    cipher = Cipher.getInstance(AES_TRANSFORMATION);
                    // Every symmetric call, encrypt or decrypt, replaces the session IV with new
                    // random bytes before init. The IV that prependIv placed in front of the data
                    // is therefore not the one this cipher uses.
                    generateIv(keyID);
                    cipher.init(type, keyEntries.get(keyID).secretKey, new IvParameterSpec(keyEntries.get(keyID).iv));
                }
            } else {
                 cipher = Cipher.getInstance(RSA_TRANSFORMATION);

                 // RSA只支持公钥加密
                if (type == Cipher.ENCRYPT_MODE) {
                    // loadPublicKey caches its result, so the second call just below reuses the
                    // parsed key.
                    if (loadPublicKey() == null) {
                        return null;
                    }
                    cipher.init(type, loadPublicKey());
                } else if (type == Cipher.DECRYPT_MODE) {
                    return null;
                }
            }

            if (cipher != null) {
                // With PKCS#1 v1.5 padding the RSA input must be at least 11 bytes shorter than
                // the key. The 32-byte AES key fits that limit for common key sizes.
                return cipher.doFinal(ba);
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * 将Base64编码的签名和数据进行解码，验证签名后AES解密数据，
     * 解密后的byte[] 去掉前面iv长度的内容
     * @param signature
     * @param b64Data
     * @param keyID
     * @return
     */
    private byte[] decryptPayload(byte[] signature, byte[] b64Data, long keyID) {

        if (keyEntries.containsKey(keyID)) {

            // Both arguments are still base64 text. Malformed base64 throws
            // IllegalArgumentException, which decodeNode catches.
            keyEntries.get(keyID).signature = Base64.decode(signature, Base64.DEFAULT);
            keyEntries.get(keyID).signedData = Base64.decode(b64Data, Base64.DEFAULT);

            if (verifySignature(keyID)) {

                //AES解密signedData
                byte[] ba = crypt(keyID, Cipher.DECRYPT_MODE, true, keyEntries.get(keyID).signedData);

                // In CBC mode only the first 16-byte block depends on the IV, and crypt has just
                // set a random one. That block corresponds to the IV block encryptPayload
                // prepends, so dropping it leaves the body.
                if (ba != null) {
                    // Example: 116 decrypted bytes give a 100-byte cleartext. Fewer than 16 bytes
                    // makes the size negative and throws, which decodeNode catches.
                    byte[] cleartext = new byte[ba.length - IV_SIZE];
                    System.arraycopy(ba, IV_SIZE, cleartext, 0, ba.length - IV_SIZE);
                    return cleartext;
                }
            }
        }

        return null;
    }

    /**
     * 方法应该理解为加密操作
     * - RSA加密session的secretKey作为wrappedKey
     * - AES加密明文，计算加密数据的hmac
     * 最后返回Base64编码的加密数据
     * @param keyID
     * @param ba
     * @return
     */
    private byte[] encryptPayload(long keyID, byte[] ba) {

        // Rejects a session whose key generation produced null.
        if (keyEntries.containsKey(keyID) && keyEntries.get(keyID).secretKey != null) {

            // The RSA-encrypted AES key is sent as field k so the receiver can recover the session
            // key.
            byte[] wrappedKey = crypt(keyID, Cipher.ENCRYPT_MODE, false, keyEntries.get(keyID).secretKey.getEncoded());

            if (wrappedKey != null && keyEntries.containsKey(keyID)) {

                keyEntries.get(keyID).wrappedKey = Base64.encode(wrappedKey, Base64.NO_WRAP);

                // 将AES加密的数据包含iv和加密数据原数据存入ba
                // 通过加密的数据计算mac
                byte[] ba2 = prependIv(keyID, ba);

                // Encrypts the IV-prefixed data. Example: 100 bytes become 116, which PKCS5
                // padding raises to 128 bytes of ciphertext.
                byte[] base64Data = aesEncrypt(keyID, ba2);
                if (base64Data != null && base64Data.length > 0 && keyEntries.containsKey(keyID)) {

                    // The MAC is taken over the raw ciphertext before base64 encoding, and
                    // wrapRequest sends it as field h.
                    keyEntries.get(keyID).mac = Hasher.encode(hmac(keyID, base64Data));

                    // 将加密的数据进行Base64编码后输出
                    return Base64.encode(base64Data, Base64.NO_WRAP);
                }
            }
        }

        return null;
    }

    /**
     * 使用SecretKey进行AES加密
     * @param key
     * @param ba
     * @return
     */
    private byte[] aesEncrypt(long key, byte[] ba) {
        return crypt(key, Cipher.ENCRYPT_MODE, true, ba);
    }

    // javax.crypto.KeyGenerator createSession后填充keyEntrys
    @SuppressLint("TrulyRandom")
    private long createSessionKey() {
        // 0 is returned when key generation throws, and in that case no entry is stored.
        long generatedId = 0;

        try {
            KeyGenerator keyGen = KeyGenerator.getInstance(AES_ALGORITHM);
            keyGen.init(256);
            SecretKey secretKey = keyGen.generateKey();

            // keyCounter和map中的size+精确时间+0到1000000的随机数
            long keyID = (long) keyCounter + (long) keyEntries.size() + System.nanoTime() + (long) (Math.random() * 1000000f);
            if (debug && secretKey == null) ChunkedLog.logChunked(debug, "FUSE - AES key couldn't be generated!");

            KeyEntry keyEntry = new KeyEntry(keyID, secretKey);
            keyEntries.put(keyID, keyEntry);
            ++keyCounter;
            generatedId = keyID;
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        }

        return generatedId;
    }

    private void generateIv(long key) {

        // Each call draws 16 bytes from a new SecureRandom. For an unknown session the bytes are
        // discarded.
        byte[] iv = new byte[IV_SIZE];
        SecureRandom rand = new SecureRandom();
        rand.nextBytes(iv);

        if (keyEntries.containsKey(key)) {
            keyEntries.get(key).iv = iv;
        }
    }

    private RSAPublicKey loadPublicKey() {
        // A failed parse leaves publicKey null, so the next call tries again.
        if (publicKey == null) {
            InputStream is = null;
            try {
                // Text containing CERTIFICATE is read as an X.509 certificate. A non-RSA key makes
                // the cast throw, which is caught below.
                if (pemData != null && pemData.contains("CERTIFICATE")) {
                    is = new ByteArrayInputStream(pemData.getBytes("UTF-8"));
                    CertificateFactory cf = CertificateFactory.getInstance("X.509");
                    X509Certificate cert = (X509Certificate) cf.generateCertificate(is);
                    publicKey = (RSAPublicKey) cert.getPublicKey();
                } else if (pemData != null) {

                    // Strips the PEM armour, newlines, dashes and spaces, leaving only the base64
                    // body. Text without PUBLIC is taken as bare base64.
                    if (pemData.contains("PUBLIC")) {
                        pemData = pemData.replaceAll("PUBLIC KEY", "");
                        pemData = pemData.replace("BEGIN", "");
                        pemData = pemData.replace("END", "");
                        pemData = pemData.replaceAll("\\n", "");
                        pemData = pemData.replaceAll("-", "");
                        pemData = pemData.replaceAll(" ", "");
                    }

                    KeyFactory keyFactory = KeyFactory.getInstance(RSA_ALGORITHM);
                    // The decoded bytes must be a DER SubjectPublicKeyInfo, the body of a PEM
                    // public key block.
                    publicKey = (RSAPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(Base64.decode(pemData.getBytes(), Base64.DEFAULT)));
                }
            } catch (Exception e) {
                if (debug) {
                    e.printStackTrace();
                }
            } finally {
                if (is != null) {
                    try {
                        is.close();
                    } catch (Exception e) {
                        if (debug) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }

        return publicKey;
    }

    /**
     * 对返回的服务文本进行解码
     * 从signature和data中获取数据然后通过session的AES密钥进行解码
     * @param encodedNode   服务返回的文本
     * @param keyID         session之后获得的sessionID
     * @param invalidateKey 解码后是否移除session
     * @return
     */
    public JsonNode decodeNode(JsonNode encodedNode, long keyID, boolean invalidateKey) {
        try {
            // findPath searches the whole tree and returns the first field with that name, so
            // these fields need not be top-level. If either is absent the result is null.
            JsonNode signature = encodedNode.findPath(SIGNATURE_FIELD);
            JsonNode data = encodedNode.findPath(DATA_FIELD);

            if (!signature.isMissingNode() &&
                    !data.isMissingNode()) {

                // Passes the field text's bytes on while they are still base64-encoded.
                byte[] decodedData = decryptPayload(signature.asText().getBytes(), data.asText().getBytes(), keyID);

                if (decodedData != null) {
                    JsonNode node =  new ObjectMapper().readValue(decodedData, JsonNode.class);

                    // The finally block removes the session again, so with invalidateKey the
                    // session is gone after any outcome, including exceptions. Removing an absent
                    // key does nothing.
                    if (invalidateKey)
                        keyEntries.remove(keyID);

                    return node;
                }
            }
        } catch (Exception e) {
            if (debug) {
                e.printStackTrace();
            }
        } finally {
            if (invalidateKey)
                keyEntries.remove(keyID);
        }

        return null;
    }

    /**
     * 加密请求数据并组装成json
     * @param keyID
     * @param clearData
     * @return
     */
    public byte[] wrapRequest(long keyID, byte[] clearData) {

        // Returns null for null data or an unknown session.
        if (keyEntries.containsKey(keyID) && clearData != null) {
            byte[] encrypted = encryptPayload(keyID, clearData);
            if (encrypted != null) {
                // new String and getBytes use the platform default charset. The base64 content is
                // ASCII, so it survives the round trip.
                String encData = new String(encrypted);
                if (keyEntries.containsKey(keyID)) {
                    String keyData = new String(keyEntries.get(keyID).wrappedKey);
                    // Returns the bytes of the JSON object built by buildJson from ciphertext,
                    // wrapped key and MAC.
                    return buildJson(encData, keyData, keyEntries.get(keyID).mac).getBytes();
                }
            }
        }

        return null;
    }

    /**
     * 创建Aes秘钥环
     */
    public long createSession() {
        // Each call adds a session. Sessions that decodeNode never removes stay in the map.
        return createSessionKey();
    }

    /**
     * session的AES密钥及其加解密状态
     */
    static class KeyEntry {
        long keyId;
        /**
         * Replaced by every symmetric crypt call.
         */
        byte[] iv;
        private SecretKey secretKey;
        /**
         * Base64 of the RSA-encrypted AES key, set by encryptPayload.
         */
        private byte[] wrappedKey;
        /**
         * Encoded HMAC of the most recent ciphertext.
         */
        private String mac;
        /**
         * The response's decoded data and signature, stored by decryptPayload for verifySignature.
         */
        private byte[] signedData;
        private byte[] signature;

        KeyEntry(long keyID, SecretKey secretKey) {
            this.secretKey = secretKey;
            this.keyId = keyID;
        }
    }
}
