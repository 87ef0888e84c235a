// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: LocalServerReceiver and its builder.
package b4;

public class a_2 {
    public static class a_3 {
        /** setPort */
        public a_3 b(int port) {
            return this;
        }

        /** build */
        public a_2 a() {
            return new a_2();
        }
    }
}
