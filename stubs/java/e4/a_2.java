// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: GoogleNetHttpTransport.
package e4;

public final class a_2 {
    /** newTrustedTransport */
    public static k4.e a() {
        return new k4.e();
    }
}
