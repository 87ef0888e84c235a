/*
 * Builds a NetHttpTransport that trusts the Google API client's bundled certificate store, and
 * adds a client key store for mutual TLS when the given provider enables client certificates and
 * supplies both a key store and a password.
 */
package app.net.transport;

import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.googleapis.mtls.MtlsUtils;
import com.google.api.client.googleapis.mtls.MtlsProvider;

import com.google.api.client.googleapis.GoogleUtils;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class TransportFactory {

    public static NetHttpTransport createDefaultTransport() throws GeneralSecurityException, IOException {
        return createTransport(MtlsUtils.getDefaultMtlsProvider());
    }

    public static NetHttpTransport createTransport(MtlsProvider keyStoreOptions) throws GeneralSecurityException, IOException {
        NetHttpTransport transport;
        KeyStore keyStore = null;
        String password = null;

        if (keyStoreOptions.useMtlsClientCertificate()) {
            keyStore = keyStoreOptions.getKeyStore();
            password = keyStoreOptions.getKeyStorePassword();
        }

        // Both values must be non-null. When the provider declines client certificates or returns
        // either value as null, the transport only verifies servers and presents no client
        // certificate.
        if (keyStore != null && password != null) {
            transport = new NetHttpTransport.Builder().trustCertificates(GoogleUtils.getCertificateTrustStore(), keyStore, password).build();
        } else {
            transport = new NetHttpTransport.Builder().trustCertificates(GoogleUtils.getCertificateTrustStore()).build();
        }

        return transport;
    }
}
