/*
 * Tracks an Instagram login as its callbacks arrive, all on one shared instance.
 * onAuthCodeReceived clears earlier credentials, stores the new code, and starts app
 * authentication when no user is cached. onAccessTokenReceived stores the user id and token, sets
 * the deeplink fields from the stored code, and requests the profile.
 * onInstagramUserProfileReceived keeps the username only when the profile matches the stored id,
 * then reports the login result. For the deeplink fields to carry a code, the code must arrive
 * before the token, and the id check needs the token step to have run first.
 */
package app.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.example.myapp.DataServices.DataModel.userProfile.InstagramUserProfile;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.ViewManager;

import app.util.Logger2;

public class InstagramLoginManager {
    /**
     * Created lazily by getInstance; every callback reads and writes this one object's fields.
     */
    private  static volatile InstagramLoginManager instance;

    private String authCode;
    private String instagramUserId;
    private String accessToken;

    private String lastUsername;

    /**
     * Creates the instance on the first call and hands back that same object afterwards, so state
     * stored by one callback is seen by the next.
     */
    public static InstagramLoginManager getInstance() {
        if (instance == null) {
            instance = new InstagramLoginManager();
        }
        return instance;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getInstagramUserId() {
        return instagramUserId;
    }

    public String getLastUsername() {
        return lastUsername;
    }

    public String buildUserInfoUrl() {
        if (accessToken == null || accessToken.isEmpty())
            return null;

        return Uri.parse("https://graph.instagram.com/me")
                .buildUpon()
                .appendQueryParameter("fields", "id,username")
                .appendQueryParameter("access_token", accessToken)
                .build()
                .toString();
    }

    /**
     * Both arguments must be non-empty; otherwise the method returns before changing any state, so
     * an earlier id and token stay in place.
     */
    public void onAccessTokenReceived(String instagramUserId, String instagramAccessToken) {
        // Only whether a token is present is logged, never its value.
        Logger2.log("InstagramLoginManager", "instagramDebug - onAccessTokenReceived() -  instagramUserId = " + instagramUserId + " | instagramAccessToken = " + (instagramAccessToken != null ? "<redacted>" : null));

        if (instagramUserId == null || instagramUserId.isEmpty() ||
                instagramAccessToken == null || instagramAccessToken.isEmpty()){
            return;
        }

        this.instagramUserId = instagramUserId;
        this.accessToken = instagramAccessToken;

        ViewManager.deeplinkSource = "instagram";
        // The auth code, not the access token, becomes both deeplink extra and target. It was
        // stored by onAuthCodeReceived and is null if no code arrived first.
        ViewManager.deeplinkExtra = ViewManager.deeplinkTarget = authCode;

        // The id stored above is what onInstagramUserProfileReceived compares a profile against,
        // so it is set before this request.
        DataService.getInstance().requestInstagramUserProfile2();
    }

    /**
     * A null or empty code is ignored without clearing anything.
     */
    public void onAuthCodeReceived(String instagramAuthCode){
        Logger2.log("InstagramLoginManager", "instagramDebug - onAuthCodeReceived() -  instagramAuthCode = " + (instagramAuthCode != null ? "<redacted>" : null));

        if (instagramAuthCode == null || instagramAuthCode.isEmpty()){
            return;
        }

        // A new code drops the user id and token of an earlier round, so buildUserInfoUrl returns
        // null until onAccessTokenReceived supplies a new token.
        clearCredentials();

        this.authCode = instagramAuthCode;

        // Authentication starts only when no current user is cached, with the code passed as both
        // credential arguments; otherwise the code is only stored.
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
            DataService.getInstance().authenticateUser2(
                    "instagram",
                    this.authCode, this.authCode,
                    false,
                    true, null);
        }
    }

    /**
     * Resets the three login fields; lastUsername is kept.
     */
    private void clearCredentials(){
        this.authCode = null;
        this.instagramUserId = null;
        this.accessToken = null;
    }

    /**
     * The username is kept only when the profile is non-null, its id equals the stored id, and its
     * username is non-empty. For example, a profile with id 42 while 17 is stored leaves
     * lastUsername unchanged.
     */
    public void onInstagramUserProfileReceived(@Nullable InstagramUserProfile response){
        if (response != null &&
                response.getInstagramUserId() != null &&
                response.getInstagramUsername() != null &&
                response.getInstagramUserId().equals(getInstance().getInstagramUserId()) &&
                !response.getInstagramUsername().isEmpty()){

            Logger2.log("InstagramLoginManager", "instagramDebug - onInstagramUserProfileReceived() - username = " + response.getInstagramUsername());

            this.lastUsername = response.getInstagramUsername();

            Logger2.log("InstagramLoginManager", "instagramDebug - onInstagramUserProfileReceived() - setting lastUsername to -> " + this.lastUsername);
        }

        // Called on every invocation, even with a null or mismatched profile, so the registration
        // flow always receives a result for the Instagram login.
        BasicRegistrationInformation.getInstance().handleProviderLoginResult(DataServiceGlobals.RequestIdentifier.LoginWithInstagram,true, null);
    }
}
