// Stand-in for googleid's GetGoogleIdOption (see w3.c_2): a credential option no provider here
// answers.
package w3;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

/**
 * Builds a credential option of the Google ID token type whose request data holds only the filter
 * flag, server client id and nonce set on its builder.
 */
public class a_2 extends GetCustomCredentialOption {
    private a_2(Bundle requestData) {
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", requestData, requestData, false);
    }

    /** GetGoogleIdOption.Builder */
    public static class a_3 {
        private final Bundle data = new Bundle();

        /** setFilterByAuthorizedAccounts */
        public a_3 b(boolean filterByAuthorizedAccounts) {
            data.putBoolean("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FILTER_BY_AUTHORIZED_ACCOUNTS", filterByAuthorizedAccounts);
            return this;
        }

        /** setServerClientId */
        public a_3 d(String serverClientId) {
            data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId);
            return this;
        }

        /** setNonce */
        public a_3 c(String nonce) {
            data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE", nonce);
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2(data);
        }
    }
}
