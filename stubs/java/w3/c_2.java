// Stand-in for googleid's GoogleIdTokenCredential (com.google.android.libraries.identity.googleid),
// under the name GoogleLoginManager and GetCredentialCallback give it. Sign-in is not rebuilt here:
// the stand-in signs nobody in, so no such credential is ever handed out.
package w3;

import android.net.Uri;
import android.os.Bundle;

public class c_2 {
    private final Bundle data;

    private c_2(Bundle data) {
        this.data = data;
    }

    /** createFrom */
    public static c_2 a(Bundle data) {
        return new c_2(data);
    }

    /** getDisplayName */
    public String b() {
        return data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_DISPLAY_NAME");
    }

    /** getFamilyName */
    public String c() {
        return data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_FAMILY_NAME");
    }

    /** getGivenName */
    public String d() {
        return data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_GIVEN_NAME");
    }

    /** getIdToken */
    public String e() {
        return data.getString("com.google.android.libraries.identity.googleid.BUNDLE_KEY_ID_TOKEN");
    }

    /** getProfilePictureUri */
    public Uri f() {
        return data.getParcelable("com.google.android.libraries.identity.googleid.BUNDLE_KEY_PROFILE_PICTURE_URI");
    }
}
