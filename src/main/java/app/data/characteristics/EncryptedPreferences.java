package app.data.characteristics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.ArraySet;
import android.util.Base64;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MyApplication;
import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.util.Decryptor;
import app.util.Logger2;

import net.dorredex.lib.Hasher;
import net.dorredex.lib.NetworkIdentity;

/**
 * Wrapper on the Android shared preferences system that encrypts the key and values.
 * Keys and values are encrypted with AES-CBC and stored Base64 encoded twice.
 */
public final class EncryptedPreferences implements SharedPreferences {

    private static final byte[] EMPTY_BYTES = "".getBytes(StandardCharsets.UTF_8);

    /*
     The cipher keys used to encrypt the values and the preference keys.
     */
    private SecretKey valueCipherKey, keyCipherKey;

    /*
     The initialization vectors used to encrypt the values and the preference keys.
     */
    private IvParameterSpec valueCipherIv, keyCipherIv;

    private final List<OnSharedPreferenceChangeListener> listeners;

    /**
     * The name of these preferences
     */
    final String name;

    /**
     * The regular shared preferences
     */
    final SharedPreferences prefs;

    private boolean keyEncryptInitialized = false, keyDecryptInitialized = false, valueEncryptInitialized = false, valueDecryptInitialized = false;

    /**
     * The cipher transformation and the key algorithm
     */
    private final String transformation;
    private final String algorithm;

    /**
     * The ciphers to encrypt and decrypt keys and values
     */
    private Cipher keyEncryptCipher, keyDecryptCipher, valueEncryptCipher, valueDecryptCipher;

    /**
     * Set up an instance of EncryptedPreferences.
     *
     * @param name The name of the preferences file.
     */
    public EncryptedPreferences(@NonNull final String name) {
        transformation = "AES/CBC/PKCS5Padding";
        algorithm = "AES";

        try {
            // If any getInstance call throws, the remaining ciphers stay null. Their later init
            // throws, and the calling method catches it.
            keyEncryptCipher = Cipher.getInstance(transformation);
            keyDecryptCipher = Cipher.getInstance(transformation);
            valueEncryptCipher = Cipher.getInstance(transformation);
            valueDecryptCipher = Cipher.getInstance(transformation);
        } catch (final Exception e) {
            ErrorReporter.reportException(e);
        }

        this.name = name;
        prefs = MyApplication.getInstance().getSharedPreferences(name, Context.MODE_PRIVATE);
        // A listener must not register or unregister from inside its callback. Changing an
        // ArrayList while notifyListeners iterates it throws ConcurrentModificationException.
        listeners = new ArrayList<>();
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#contains(java.lang.String)
     */
    @Override
    public boolean contains(@Nullable final String key) {
        // A null key is looked up as the encrypted "__NULL__", the same key a null put writes.
        final String encryptedKey = encryptKey(key);
        return prefs.contains(encryptedKey);
    }

    /**
     * Create an encrypted editor of the base SharedPreferences, and pass the base editor into
     * the new {@link EncryptedEditor}.
     *
     * @return An encrypted editor, with the original SharedPreferences editor passed into it.
     */
    @Override
    @NonNull
    public SharedPreferences.Editor edit() {
        return new EncryptedEditor(this, prefs.edit());
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getAll()
     */
    @Override
    @NonNull
    public Map<String, ?> getAll() {
        final Map<String, Object> map = new HashMap<>();
        for (final Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            final String key = decryptKey(entry.getKey());
            // Every value is read as type 0, so getAll returns Strings only. Sets come back as
            // their joined "xSPLITx" text and numbers as their digits. A key that decrypted to
            // null is looked up again as "__NULL__", so that entry is still found.
            map.put(key, readValue(key, 0));
        }
        return map;
    }

    private Object readValue(String key, int type) {

        // A null key is stored under "__NULL__" on write, so reads map it the same way to find the
        // entry.
        if (key == null) {
            key = "__NULL__";
        }

        Object result = null;

        try {
            // Encrypt the key before looking in the preferences.
            final String encryptedKey = encryptKey(key);

            // Pull out the value with the encrypted key from the preferences
            // `encryptedValue` is the twice Base64-encoded ciphertext
            final String encryptedValue = prefs.getString(encryptedKey, null);
            if (encryptedValue != null) {
                // Decode and decrypt the found value, then convert it to the requested type
                final byte[] valueBytes = Base64.decode(encryptedValue, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                // This is the second decode, undoing the double encoding in encryptEntry. The
                // decode order must mirror the encode order.
                final byte[] cipherBytes = Base64.decode(valueBytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                // If decoding or decryption fails, readValue returns null and the getter returns
                // its default.
                byte[] decodedValue = new byte[0];

                if (cipherBytes != null && cipherBytes.length > 0) {
                    try {
                        // lazy load if it hasn't been done yet
                        if (!valueDecryptInitialized) {
                            initKeys();
                            valueDecryptCipher.init(Cipher.DECRYPT_MODE, valueCipherKey, valueCipherIv);
                            valueDecryptInitialized = true;
                        }

                        // try to run the decode process
                        decodedValue = valueDecryptCipher.doFinal(cipherBytes);

                        // If it decoded to emptiness, report the error
                        if (decodedValue == null || decodedValue.length <= 0 || Arrays.equals(decodedValue, EMPTY_BYTES)) {
                            ErrorReporter.reportMessage("MyEncryptedSharedPreferences failed to decrypt value of key " + key);
                        }
                    } catch (final Exception e) {
                        ErrorReporter.reportException(e);
                        return null;
                    }
                }

                // This uses the platform default charset, which is UTF-8 on Android and so matches
                // the bytes written by putString.
                final String rawValue = new String(decodedValue);
                Logger2.log("MyEncryptedSharedPreferences", "key " + key + "'s encryptedValue " + encryptedValue + " has been decrypted to a raw value of length " + rawValue.length());

                /*
                 According to the datatype being loaded, convert the
                 string to the correct type and return it
                 Type 0 is String
                 Type 1 is Set of type String
                 Type 2 is Integer
                 Type 3 is Long
                 Type 4 is Float
                 Type 5 is Boolean
                 */
                switch (type) {
                    case 0:
                        // "__NULL__" is the marker putString writes for a null value. A stored
                        // literal "__NULL__" therefore also reads back as absent.
                        if (!rawValue.equals("__NULL__")) {
                            result = rawValue;
                        }
                        break;
                    case 1:
                        // putStringSet puts "xSPLITx" before every element, so the split yields a
                        // leading empty string. For example, "xSPLITxaxSPLITxb" splits to ["",
                        // "a", "b"]. Empty elements are dropped.
                        final String[] values = rawValue.split("xSPLITx");
                        final Set<String> valuesSet = new ArraySet<>();
                        for (final String value : values) {
                            if (value != null && !value.isEmpty()) {
                                if (value.equals("__NULL__")) {
                                    valuesSet.add(null);
                                } else {
                                    valuesSet.add(value);
                                }
                            }
                        }
                        result = valuesSet;
                        break;
                    case 2:
                        result = Integer.valueOf(rawValue);
                        break;
                    case 3:
                        result = Long.valueOf(rawValue);
                        break;
                    case 4:
                        result = Float.valueOf(rawValue);
                        break;
                    case 5:
                        // Any text other than "true" (ignoring case) reads as false.
                        result = Boolean.valueOf(rawValue);
                        break;
                    default:
                        Logger2.log("MyEncryptedSharedPreferences", "encryptedValue type not found for key " + key);
                }
            } else {
                Logger2.log("MyEncryptedSharedPreferences", "encryptedValue is null for key " + key);
            }
        } catch (Throwable t) {
            ErrorReporter.reportException(t);
        }

        return result;
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getBoolean(java.lang.String, boolean)
     */
    @Override
    public boolean getBoolean(@Nullable final String key, final boolean defValue) {
        final Object encryptedValue = readValue(key, 5);
        return (encryptedValue != null && encryptedValue instanceof Boolean ? (Boolean) encryptedValue : defValue);
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getFloat(java.lang.String, float)
     */
    @Override
    public float getFloat(@Nullable final String key, final float defValue) {
        final Object encryptedValue = readValue(key, 4);
        return (encryptedValue != null && encryptedValue instanceof Float ? (Float) encryptedValue : defValue);
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getInt(java.lang.String, int)
     */
    @Override
    public int getInt(@Nullable final String key, final int defValue) {
        final Object encryptedValue = readValue(key, 2);
        return (encryptedValue != null && encryptedValue instanceof Integer ? (Integer) encryptedValue : defValue);
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getLong(java.lang.String, long)
     */
    @Override
    public long getLong(@Nullable final String key, final long defValue) {
        final Object encryptedValue = readValue(key, 3);
        return (encryptedValue != null && encryptedValue instanceof Long ? (Long) encryptedValue : defValue);
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getString(java.lang.String, java.lang.String)
     */
    @Override
    @Nullable
    public String getString(@Nullable final String key, @Nullable final String defValue) {
        final Object encryptedValue = readValue(key, 0);
        return encryptedValue != null && encryptedValue instanceof String ? (String) encryptedValue : defValue;
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#getStringSet(java.lang.String, java.util.Set)
     */
    @Override
    @Nullable
    public Set<String> getStringSet(@Nullable final String key, @Nullable final Set<String> defValues) {
        final Object encryptedValue = readValue(key, 1);
        final Set<String> values = encryptedValue instanceof Set ? (Set<String>) encryptedValue : new ArraySet<String>();
        // An empty stored set is treated the same as a missing one and returns defValues.
        return values.size() > 0 ? values : defValues;
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#registerOnSharedPreferenceChangeListener(
     *   android.content.SharedPreferences.OnSharedPreferenceChangeListener)
     */
    @Override
    public void registerOnSharedPreferenceChangeListener(@NonNull final OnSharedPreferenceChangeListener listener) {
        listeners.add(listener);
    }

    /*
     * (non-Javadoc)
     * @see android.content.SharedPreferences#unregisterOnSharedPreferenceChangeListener(
     *   android.content.SharedPreferences.OnSharedPreferenceChangeListener)
     */
    @Override
    public void unregisterOnSharedPreferenceChangeListener(
            @NonNull final OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }

    /**
     * Editor that encrypts keys and values before writing them to the regular preferences.
     */
    private static final class EncryptedEditor implements Editor {

        /*
          The encrypted wrapper instance to which this Editor belongs.
         */
        private final EncryptedPreferences preferences;

        /*
          The regular preference Editor from the preferences inside EncryptedPreferences.
         */
        private final Editor delegate;

        private final List<String> changedKeys;
        private AtomicBoolean clearRequested = new AtomicBoolean(false);

        EncryptedEditor(final EncryptedPreferences preferences, final Editor delegate) {
            this.preferences = preferences;
            this.delegate = delegate;
            changedKeys = new CopyOnWriteArrayList<>();
        }

        /**
         * Notify the registered listeners of every key changed in this editor.
         */
        private void notifyListeners() {
            // Each listener gets one call per entry in changedKeys, in put order. A key put twice
            // is reported twice.
            for (final OnSharedPreferenceChangeListener listener : preferences.listeners) {
                for (final String key : changedKeys) {
                    listener.onSharedPreferenceChanged(preferences, key);
                }
            }
        }

        /**
         * Encrypt the key and value and put it into the Editor.
         * Associate changed keys with the editor, for listeners.
         * @param key The unencrypted key.
         * @param bytes The unencrypted value.
         */
        private void putEncryptedEntry(final String key, final byte[] bytes) {
            changedKeys.add(key);
            // changedKeys records the caller's key, which may be null, while storage uses
            // "__NULL__".
            final String unencryptedKey = key == null ? "__NULL__" : key;
            try {
                /*
                 * Encrypt the key and the value, and save them in the shared preferences.
                 * `encrypted` is the encrypted key and encrypted value.
                 */
                final Pair<String, String> encrypted = preferences.encryptEntry(unencryptedKey, bytes);
                delegate.putString(encrypted.first, encrypted.second);
            } catch (final Exception e) {
                ErrorReporter.reportException(e);
            }
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#apply()
         */
        @Override
        public void apply() {
            // Listeners are told after the in-memory change. apply() writes to disk
            // asynchronously.
            if (clearRequested.getAndSet(false)) {
                final Map<String, ?> remaining = preferences.getAll();
                for (final String key : remaining.keySet()) {
                    if (!changedKeys.contains(key)) {
                        delegate.remove(preferences.encryptKey(key));
                    }
                }
            }
            delegate.apply();
            notifyListeners();
        }

        /**
         * Request that all keys not changed in this editor are removed on commit.
         */
        @Override
        @NonNull
        public Editor clear() {
            clearRequested.set(true);
            return this;
        }

        /**
         * Commit everything and if clear was requested,
         * then all non-changed keys will be removed.
         * @return The results of the commit process.
         */
        @Override
        public boolean commit() {
            // getAndSet resets the request, so clear() applies to this one commit only.
            if (clearRequested.getAndSet(false)) {
                // Remove all keys and their values except for those which were just set or updated.
                final Map<String, ?> remaining = preferences.getAll();
                for (final String key : remaining.keySet()) {
                    // Keys are compared in plain form, the same form put methods add to
                    // changedKeys.
                    if (!changedKeys.contains(key)) {
                        // Remove the old entry by the encrypted key.
                        final String encryptedKey = preferences.encryptKey(key);
                        delegate.remove(encryptedKey);
                    }
                }
            }

            try {
                return delegate.commit();
            } finally {
                // The finally block notifies listeners and resets changedKeys even if commit
                // throws. Listeners are called whether the commit returned true or false.
                notifyListeners();
                changedKeys.clear();
            }
        }

        /*
         * (non-Javadoc)
         * @see
         * android.content.SharedPreferences.Editor#putBoolean(java.lang.String, boolean)
         */
        @Override
        @NonNull
        public Editor putBoolean(@Nullable final String key, final boolean value) {
            String valueToPut = null;
            try {
                valueToPut = String.valueOf(value);
            } catch (final Exception ignored) {
            }
            putString(key, valueToPut);
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#putFloat(java.lang.String, float)
         */
        @Override
        @NonNull
        public Editor putFloat(@Nullable final String key, final float value) {
            String valueToPut = null;
            try {
                valueToPut = String.valueOf(value);
            } catch (final Exception ignored) {
            }
            putString(key, valueToPut);
            return this;
        }

        /*
         * (non-Javadoc)
         * @see android.content.SharedPreferences.Editor#putInt(java.lang.String, int)
         */
        @Override
        @NonNull
        public Editor putInt(@Nullable final String key, final int value) {
            String valueToPut = null;
            try {
                valueToPut = String.valueOf(value);
            } catch (final Exception ignored) {
            }
            putString(key, valueToPut);
            return this;
        }

        /**
         * Fill the preferences with long values for keys.
         * @param key String
         * @param value The long value for the key.
         * @return The editor with the value put inside of it.
         */
        @Override
        @NonNull
        public Editor putLong(@Nullable final String key, final long value) {
            String valueToPut = null;
            try {
                valueToPut = String.valueOf(value);
            } catch (final Exception ignored) {
            }
            putString(key, valueToPut);
            return this;
        }

        /**
         * Fill the preferences with String values for keys.
         * @param key String
         * @param value The String value for the key.
         * @return The editor with the value put inside of it.
         */
        @Override
        @NonNull
        public Editor putString(@Nullable final String key, @Nullable final String value) {
            // A null value is written as the "__NULL__" marker, which readValue turns back into
            // null.
            final String base64EncodedValue = (value == null) ? "__NULL__" : value;
            putEncryptedEntry(key, base64EncodedValue.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /**
         * Fill the preferences with String Set values for keys.
         * @param key String
         * @param values The String Set values for the key.
         * @return The editor with the values put inside of it.
         */
        @Override
        @NonNull
        public Editor putStringSet(@Nullable final String key, @Nullable final Set<String> values) {
            final Set<String> nonNullValues = (values == null ? new ArraySet<String>() : values);
            String base64EncodedValuesBuilder = "";
            for (final String value : nonNullValues) {
                final String base64EncodedValue = ((value == null) ? "__NULL__" : value);
                // An element that itself contains "xSPLITx" is split into several elements on
                // read.
                base64EncodedValuesBuilder += "xSPLITx" + base64EncodedValue;
            }
            putString(key, base64EncodedValuesBuilder);
            return this;
        }

        /**
         * Remove the encrypted pair of key and encrypted value
         * from the preferences.
         * @param key The key to encrypt, then find in the preferences.
         * @return The editor with the encrypted key removed from it.
         */
        @Override
        @NonNull
        public Editor remove(@Nullable final String key) {
            // Encrypt the key.
            final String encryptedKey = preferences.encryptKey(key);
            delegate.remove(encryptedKey);
            // List.remove drops only the first occurrence of the key. A removed key is not
            // reported to listeners unless it is still listed from another put.
            changedKeys.remove(key);
            return this;
        }
    }

    /**
     * Initialize the keys and IVs used for encryption from the embedded key material,
     * individualized with an encoded device identifier.
     */
    private void initKeys() {
        // Keys are built only while one of them is still unset, so all four lazy-init paths share
        // the first result. Because the suffix comes from the device identifier, entries written
        // under one identifier decrypt only with keys built from that same identifier.
        if (keyCipherKey == null || valueCipherKey == null || keyCipherIv == null || valueCipherIv == null) {
            final String DEFAULT_encodedKeyBytes = "q2LYThuuzhDQCOxwYDiHFMPllPP1aG4fmObm6M12fNe5sr+OgFxt0VPY1eJXgwjOWh3AQpyTcMOr08ArqGN+38SqH5UT72IaTuzhQiVfRQQhcMZF0M/OcNEYAni0auOWCQoa54w6fcnSQvcDf9yuzZjTmk6WtnQaXn0JMFMDERU";
            /*
             * Key for keys, key for values, IV for keys and IV for values.
             */
            final String[] keyIvSalt = Decryptor.decode(DEFAULT_encodedKeyBytes);

            // With fewer than four parts the keys stay null. The cipher init that follows then
            // throws, and the calling method catches and reports it.
            if (keyIvSalt.length >= 4) {
                String id = FirebaseInstanceId.getInstance().getId();
                Logger2.log("MyEncryptedSharedPreferences", "init. FirebaseInstanceId: " + (id == null || id.isEmpty() ? "unavailable" : "available"));

                if (id == null || id.isEmpty()) {
                    // no instance ID, fall back to the Android ID
                    id = NetworkIdentity.getAndroidId(MyApplication.getInstance(), false);
                    Logger2.log("MyEncryptedSharedPreferences", "init. Android ID: " + (id == null || id.isEmpty() ? "unavailable" : "available"));
                }

                String finalId = Hasher.encode(id.getBytes(StandardCharsets.UTF_8));

                Logger2.log("MyEncryptedSharedPreferences", "init. encoded ID length: " + finalId.length());

                //make sure the ID isn't too short
                if (finalId.length() < 8) {
                    // Base64 without padding turns n bytes into ceil(4n/3) characters. For
                    // example, a 6-character ID becomes 8 characters.
                    finalId = Base64.encodeToString(finalId.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    ErrorReporter.reportMessage("ID to init was too short for MyEncryptedSharedPreferences");
                }

                // The last 8 characters of every key and IV are replaced by characters of the encoded ID
                final String idSuffix = finalId.substring(0, 1) + finalId.substring(finalId.length() - 7);

                Logger2.log("MyEncryptedSharedPreferences", "init. encoded ID last 8 chars applied");

                keyIvSalt[0] = keyIvSalt[0].substring(0, keyIvSalt[0].length() - 8) + idSuffix;
                keyIvSalt[1] = keyIvSalt[1].substring(0, keyIvSalt[1].length() - 8) + idSuffix;
                keyIvSalt[2] = keyIvSalt[2].substring(0, keyIvSalt[2].length() - 8) + idSuffix;
                keyIvSalt[3] = keyIvSalt[3].substring(0, keyIvSalt[3].length() - 8) + idSuffix;

                Logger2.log("MyEncryptedSharedPreferences", "init. first key length: " + keyIvSalt[0].length());

                // The decoded key bytes must have a valid AES key length, and the IV bytes below
                // must be 16 bytes, or Cipher.init throws.
                final byte[] keyCipherBytes = Base64.decode(keyIvSalt[0], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                final byte[] valueCipherBytes = Base64.decode(keyIvSalt[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                keyCipherKey = new SecretKeySpec(keyCipherBytes, 0, keyCipherBytes.length, algorithm);
                valueCipherKey = new SecretKeySpec(valueCipherBytes, 0, valueCipherBytes.length, algorithm);

                final byte[] ivCipherBytes = Base64.decode(keyIvSalt[2], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                final byte[] ivValueBytes = Base64.decode(keyIvSalt[3], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);

                keyCipherIv = new IvParameterSpec(ivCipherBytes);
                valueCipherIv = new IvParameterSpec(ivValueBytes);
            } else {
                ErrorReporter.reportMessage("MyEncryptedSharedPreferences init failed.");
            }
        }
    }

    /**
     * Decrypt a key for searching the preferences.
     *
     * @param encryptedKey A twice Base64-encoded encrypted key.
     *
     * @return The original textual key ( decrypted ), or null.
     * */
    String decryptKey(final String encryptedKey) {
        String result = null;
        try {
            byte[] bytes = new byte[0];

            if (encryptedKey != null && !encryptedKey.isEmpty()) {
                try {
                    // lazy load if it hasn't been done yet
                    if (!keyDecryptInitialized) {
                        initKeys();
                        keyDecryptCipher.init(Cipher.DECRYPT_MODE, keyCipherKey, keyCipherIv);
                        keyDecryptInitialized = true;
                    }

                    // Two decodes undo the two encodes done by encryptKey.
                    byte[] decodedKey = Base64.decode(encryptedKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    decodedKey = Base64.decode(decodedKey, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                    bytes = keyDecryptCipher.doFinal(decodedKey);
                    if (bytes == null || bytes.length <= 0 || Arrays.equals(bytes, EMPTY_BYTES)) {
                        ErrorReporter.reportMessage("MyEncryptedSharedPreferences failed to decrypt key " + encryptedKey);
                    }
                } catch (final Exception e) {
                    ErrorReporter.reportException(e);
                }
            }
            final String temp = new String(bytes, StandardCharsets.UTF_8);
            Logger2.log("MyEncryptedSharedPreferences", "encrypted key " + encryptedKey + " decrypted to " + temp);
            // A stored "__NULL__" key decrypts to null, matching encryptKey's mapping of null
            // keys. A key that failed to decrypt comes back as "" rather than null.
            if (!temp.equals("__NULL__"))
                result = temp;
        } catch (Exception e) {
            ErrorReporter.reportException(e);
        }

        return result;
    }

    /**
     * Encrypt a key for storing inside the preferences.
     *
     * @param originalKey The non-encrypted key. A null key is encrypted as "__NULL__".
     *
     * @return The twice Base64 encoded AES/CBC/PKCS5Padding version of the originalKey, to be used
     * for searching the preferences, or null on failure.
     *
     */
    String encryptKey(final String originalKey) {
        final String okString = (originalKey == null ? "__NULL__" : originalKey);

        String result = null;
        try {
            // lazy load if it hasn't been done yet
            if (!keyEncryptInitialized) {
                initKeys();
                // The key cipher is set up once with a fixed key and IV and then reused, and
                // doFinal returns it to that state, so the same plain key always encrypts to the
                // same stored key. contains(), readValue(), remove() and the clear() path in
                // commit() rely on this to find entries by re-encrypting the plain key.
                keyEncryptCipher.init(Cipher.ENCRYPT_MODE, keyCipherKey, keyCipherIv);
                keyEncryptInitialized = true;
            }

            byte[] bytes = okString.getBytes(StandardCharsets.UTF_8);
            bytes = keyEncryptCipher.doFinal(bytes);
            bytes = Base64.encode(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            // The ciphertext is Base64-encoded and that output is Base64-encoded again. For the
            // key "abc", 3 bytes pad to one 16-byte block, which becomes 22 characters and then 30
            // characters.
            final String base64EncodedEncryptedBytes = Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            result = base64EncodedEncryptedBytes;
            Logger2.log("MyEncryptedSharedPreferences", "key " + okString + " encrypted to " + result);

            if (result == null || result.isEmpty()) {
                ErrorReporter.reportMessage("MyEncryptedSharedPreferences failed to encrypt key " + okString);
            }

            return result;
        } catch (final Exception e) {
            ErrorReporter.reportException(e);
            // A null result makes lookups search for a null key in the underlying preferences.
            return null;
        }
    }

    /**
     * Encrypts both a key and its associated value with AES,
     * then encodes them twice as Base64 strings.
     *
     * @param preferenceKey The key to the preferences entry to encrypt.
     * @param valueBytes The original value to encrypt.
     *
     * @return The encrypted key and the encrypted value. The value is null
     * if valueBytes is null or its encryption failed.
     */
    Pair<String, String> encryptEntry(final String preferenceKey, final byte[] valueBytes) {

        String encryptedKey = encryptKey(preferenceKey);

        // encrypt the value
        String base64EncodedEncryptedValue = null;

        // Null input leaves the value null. The editor then passes null to putString, which
        // Android treats as removing the entry.
        if (valueBytes != null) {
            try {
                // lazy load if it hasn't been done yet
                if (!valueEncryptInitialized) {
                    initKeys();
                    valueEncryptCipher.init(Cipher.ENCRYPT_MODE, valueCipherKey, valueCipherIv);
                    valueEncryptInitialized = true;
                }

                byte[] rawEncryptedValueIv = valueEncryptCipher.doFinal(valueBytes);

                rawEncryptedValueIv = Base64.encode(rawEncryptedValueIv, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                base64EncodedEncryptedValue = Base64.encodeToString(rawEncryptedValueIv, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
                // Values over 200 bytes are logged so large entries can be measured.
                if (valueBytes.length > 200) {
                    Logger2.log("MyEncryptedSharedPreferences", "Measure MyEncryptedSharedPreferences key " + preferenceKey + " has a length of " + valueBytes.length + " bytes.");
                }

                Logger2.log("MyEncryptedSharedPreferences", "key " + preferenceKey + " has encrypted value: " + base64EncodedEncryptedValue);

                if (base64EncodedEncryptedValue == null || base64EncodedEncryptedValue.isEmpty()) {
                    ErrorReporter.reportMessage("MyEncryptedSharedPreferences failed to encrypt value for key " + preferenceKey);
                }

            } catch (final Exception e) {
                ErrorReporter.reportException(e);
            }
        }

        return new Pair<>(encryptedKey, base64EncodedEncryptedValue);
    }
}
