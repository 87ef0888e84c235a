// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: GoogleAuthorizationCodeFlow and its builder.
package d4;

import com.google.api.client.auth.oauth2.CredentialRefreshListener;

import java.util.List;

public class a_2 {
    public static class a_3 {
        public a_3(k4.e transport, n4.a_2 jsonFactory, d_2 clientSecrets, List<String> scopes) {
        }

        /** setDataStoreFactory */
        public a_3 h(p4.k0_2 dataStoreFactory) {
            return this;
        }

        /** addRefreshListener */
        public a_3 d(CredentialRefreshListener listener) {
            return this;
        }

        /** setAccessType */
        public a_3 f(String accessType) {
            return this;
        }

        /** build */
        public a_2 e() {
            return new a_2();
        }
    }
}
