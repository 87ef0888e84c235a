package app.net.transport;

import app.net.http.HttpTransport;
import app.net.keystore.CredentialsProvider;
import app.net.keystore.KeyStoreConfig;

import com.google.api.client.googleapis.GoogleUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class TransportFactory {

    public static HttpTransport createDefaultTransport() throws GeneralSecurityException, IOException {
        return createTransport(CredentialsProvider.getDefaultConfig());
    }

    public static HttpTransport createTransport(KeyStoreConfig keyStoreOptions) throws GeneralSecurityException, IOException {
        HttpTransport transport;
        KeyStore keyStore = null;
        String password = null;

        // Keystore values are read only when enabled. A keystore with no password, or a password
        // with no keystore, falls back to the trust-store-only transport.
        if (keyStoreOptions.isKeyStoreEnabled()) {
            keyStore = keyStoreOptions.getKeyStore();
            password = keyStoreOptions.getKeyStorePassword();
        }

        if (keyStore != null && password != null) {
            // Both the keystore and its password are required to add the client keystore. The same
            // trust store is used on both paths.
            transport = new HttpTransport.Builder().withTrustAndKeyStore(GoogleUtils.a(), keyStore, password).build();
        } else {
            transport = new HttpTransport.Builder().withTrustStore(GoogleUtils.a()).build();
        }

        return transport;
    }
}
