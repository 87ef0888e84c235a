/*
 * Registers a JCA provider named AndroidKeyStore with a KeyStore type and an AES KeyGenerator,
 * both backed by the static KEYS map. When Generator is initialised with a KeyGenParameterSpec, it
 * stores the new key under the spec's alias. Store then returns that key by alias, which is the
 * round trip that key-store-backed encryption needs. install() has to run before the app asks for
 * the provider; AppTestBase calls it before each test. install() does not empty KEYS, so keys stay
 * through a reinstall as long as this class stays loaded.
 */
package testsupport;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the device's "AndroidKeyStore" provider, which Robolectric does not have: AES keys
 * generated with a KeyGenParameterSpec are kept in memory under their alias, so androidx
 * MasterKey / EncryptedSharedPreferences (the app's preferences, api key, consent) work in tests.
 */
public final class FakeAndroidKeyStore {

    /**
     * Shared by every Store and Generator instance. The concurrent map allows reads and writes
     * from several threads at once.
     */
    static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private FakeAndroidKeyStore() {
    }

    public static synchronized void install() {
        // replaced on each install, so the provider always belongs to the current test class loader
        Security.removeProvider("AndroidKeyStore");
        Security.addProvider(new FakeProvider());
    }

    static final class FakeProvider extends Provider {
        FakeProvider() {
            super("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for tests");
            // JCA looks these classes up by name and creates them by reflection, which is why
            // Store and Generator are public with no-argument constructors.
            put("KeyStore.AndroidKeyStore", Store.class.getName());
            put("KeyGenerator.AES", Generator.class.getName());
        }
    }

    public static final class Store extends KeyStoreSpi {
        /**
         * The password is ignored, and an unknown alias gives null.
         */
        @Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
        @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
        @Override public Certificate engineGetCertificate(String alias) { return null; }
        /**
         * The date returned is the time of the call, not the time the key was stored.
         */
        @Override public Date engineGetCreationDate(String alias) { return KEYS.containsKey(alias) ? new Date() : null; }
        @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
        /**
         * Only Key objects can be stored. Raw key bytes and certificate entries throw.
         */
        @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
        @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
        @Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
        @Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
        @Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
        @Override public int engineSize() { return KEYS.size(); }
        @Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
        @Override public boolean engineIsCertificateEntry(String alias) { return false; }
        @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
        /**
         * Storing and loading do nothing, because keys live only in KEYS in memory.
         */
        @Override public void engineStore(OutputStream stream, char[] password) { }
        @Override public void engineLoad(InputStream stream, char[] password) { }
        @Override public void engineLoad(KeyStore.LoadStoreParameter param) { }
    }

    public static final class Generator extends KeyGeneratorSpi {
        private String alias;
        /**
         * The key size in bits. It stays 256 unless the spec or engineInit(int) sets another.
         */
        private int bits = 256;
        private SecureRandom random = new SecureRandom();

        @Override protected void engineInit(SecureRandom random) { this.random = random; }
        @Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
            // Any other kind of parameter spec fails this cast with a ClassCastException.
            KeyGenParameterSpec spec = (KeyGenParameterSpec) params;
            alias = spec.getKeystoreAlias();
            // A key size that is not positive leaves the current bits unchanged.
            if (spec.getKeySize() > 0) bits = spec.getKeySize();
        }
        @Override protected void engineInit(int keysize, SecureRandom random) { bits = keysize; }
        @Override protected SecretKey engineGenerateKey() {
            // The bits are turned into a byte count: for example, 256 bits gives 32 random bytes
            // and 128 gives 16.
            byte[] bytes = new byte[bits / 8];
            random.nextBytes(bytes);
            SecretKey key = new SecretKeySpec(bytes, "AES");
            // A key made after a size-only init has no alias, so it is returned without being
            // stored.
            if (alias != null) KEYS.put(alias, key);
            return key;
        }
    }
}
