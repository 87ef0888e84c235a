// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: the People API service, whose requests fail (nobody is signed in).
package q4;

import com.google.api.client.auth.oauth2.Credential;

import java.io.IOException;

public class a_2 {
    /** people */
    public b_2 l() {
        return new b_2();
    }

    /** PeopleService.Builder */
    public static class a_3 {
        public a_3(k4.e transport, n4.a_2 jsonFactory, Credential credential) {
        }

        /** setApplicationName */
        public a_3 j(String applicationName) {
            return this;
        }

        /** build */
        public a_2 h() {
            return new a_2();
        }
    }

    /** PeopleService.People */
    public static class b_2 {
        /** get */
        public c_2 a(String resourceName) {
            return new c_2();
        }
    }

    /** PeopleService.People.Get */
    public static class c_2 {
        /** setAccessToken */
        public c_2 u(String accessToken) {
            return this;
        }

        /** setPersonFields */
        public c_2 v(String personFields) {
            return this;
        }

        /** execute */
        public r4.x_2 g() throws IOException {
            throw new IOException("Nobody is signed in to Google here.");
        }
    }
}
