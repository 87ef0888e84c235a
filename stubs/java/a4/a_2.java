// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: AuthorizationCodeInstalledApp, which authorizes nobody.
package a4;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

public class a_2 {
    public a_2(d4.a_2 flow, b4.a_2 receiver) {
    }

    /** authorize */
    public Credential a(String userId) throws IOException {
        throw new IOException("Google sign-in is not available here.");
    }
}
