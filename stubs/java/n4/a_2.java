// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: the JSON factory (GsonFactory).
package n4;

public class a_2 {
    private static final a_2 INSTANCE = new a_2();

    /** getDefaultInstance */
    public static a_2 l() {
        return INSTANCE;
    }
}
