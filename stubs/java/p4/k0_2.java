// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: FileDataStoreFactory.
package p4;

import java.io.File;

public class k0_2 {
    public k0_2(File dataDirectory) {
    }
}
