// Stand-in for the Google sign-in internals GoogleLoginManager uses, under the names its code
// gives them (google-api-client / OAuth installed-app flow / People API). Sign-in is not rebuilt
// here: the stand-in signs nobody in.
// This one: the People API's Person.
package r4;

import java.util.List;

public class x_2 {
    /** getGenders */
    public List<m_2> m() {
        return null;
    }

    /** getBirthdays */
    public List<d_2> l() {
        return null;
    }

    /** getAddresses */
    public List<a_2> j() {
        return null;
    }

    /** getLocations */
    public List<q_2> n() {
        return null;
    }

    /** getNicknames */
    public List<u_2> o() {
        return null;
    }
}
