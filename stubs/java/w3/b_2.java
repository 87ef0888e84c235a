// Stand-in for googleid's GetSignInWithGoogleOption (see w3.c_2): a credential option no provider
// here answers.
package w3;

import android.os.Bundle;

import androidx.credentials.GetCustomCredentialOption;

/**
 * Builds a Google ID token credential option whose request data holds the server client id and an
 * optional nonce.
 */
public class b_2 extends GetCustomCredentialOption {
    private b_2(Bundle requestData) {
        super("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL", requestData, requestData, false);
    }

    /** GetSignInWithGoogleOption.Builder */
    public static class a_2 {
        private final Bundle data = new Bundle();

        public a_2(String serverClientId) {
            data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_SERVER_CLIENT_ID", serverClientId);
        }

        /** setNonce */
        public a_2 b(String nonce) {
            data.putString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_NONCE", nonce);
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2(data);
        }
    }
}
