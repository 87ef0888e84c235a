// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: GoogleClientSecrets; there are no client secrets to load.
package d4;

import java.io.IOException;
import java.io.Reader;

public class d_2 {
    /** load */
    public static d_2 l(n4.a_2 jsonFactory, Reader reader) throws IOException {
        throw new IOException("No Google client secrets here.");
    }
}
