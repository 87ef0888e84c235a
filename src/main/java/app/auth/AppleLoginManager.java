/*
 * Builds the Sign in with Apple authorization URL with a fresh random nonce, opens it in a web
 * login, and later checks the returned id_token against that nonce. login() must run before
 * onIdTokenReceived(), because the stored nonce is the only value a token can match, and each
 * non-empty token that is checked clears it. A matching token fills subject, idToken and email and
 * copies them into ViewManager's deeplink fields. It then either signs the user in or adds the
 * Apple login to the cached current user.
 */
package app.auth;

import android.net.Uri;
import android.util.Base64;

import com.auth0.android.jwt.JWT;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import java.security.SecureRandom;

import app.util.Logger2;
import app.util.Utils;

import app.notifications.MyNotificationManager;

public class AppleLoginManager {
    private static volatile AppleLoginManager instance;
    private String subject;
    private String idToken;
    private String email;
    /**
     * Nonce sent by the last login() call. It is null before any login and after any token has
     * been checked, so it matches at most one id_token.
     */
    private String nonce;

    public AppleLoginManager() {
    }

    public static AppleLoginManager getInstance() {
        if (instance == null) {
            instance = new AppleLoginManager();
        }
        return instance;
    }

    public void login() {
        try {
            // Without both a redirect URI and a client ID the authorization URL would be
            // incomplete, so both values are reported and no login starts.
            if (ApiClient.getInstance().getRedirectUri() == null || ApiClient.getInstance().getRedirectUri().isEmpty() || ApiClient.getInstance().getClientId() == null || ApiClient.getInstance().getClientId().isEmpty()) {
                String msg = "Apple Login failed for ClientID " + ApiClient.getInstance().getClientId() + " with RedirectUri " + ApiClient.getInstance().getRedirectUri();
                ErrorReporter.report(new Throwable(msg), msg);
                MyNotificationManager.getInstance().showGeneralErrorNotification2();
                return;
            }

            String title = MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.apple));

            byte[] array = new byte[20]; // length is bounded by 20
            new SecureRandom().nextBytes(array);
            // 20 random bytes give a 28-character nonce: 18 bytes form six 4-character Base64
            // groups, and the last 2 bytes form a seventh group padded with one '='. NO_WRAP keeps
            // the nonce on a single line.
            nonce = Base64.encodeToString(array, Base64.NO_WRAP);

            Uri builder = Uri.parse("https://appleid.apple.com/auth/authorize");
            // appendQueryParameter percent-encodes characters such as '+', '/' and '=', so the
            // nonce reaches the authorization server intact. The id_token's nonce claim is then
            // compared with the unencoded value.
            Uri loginUri = builder
                    .buildUpon()
                    .appendQueryParameter("response_mode", "fragment")
                    .appendQueryParameter("response_type", "code id_token")
                    .appendQueryParameter("redirect_uri", ApiClient.getInstance().getRedirectUri())
                    .appendQueryParameter("client_id", ApiClient.getInstance().getClientId())
                    .appendQueryParameter("nonce", nonce)
                    .build();
            String loginUrl = loginUri.toString();
            Logger2.log("AppleLoginManager", "loginUrl: " + loginUrl);

            Utils.showWebLogin(title, loginUrl);
            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Apple_Login_Empty_Data, "continueWithApple");
        } catch (Throwable t) {
            ErrorReporter.logException(t);
        }
    }

    public String getEmail() {
        return email;
    }

    public String getSubject() {
        return subject;
    }

    public String getIdToken() {
        return idToken;
    }

    public void onIdTokenReceived(String token) {
        if (token != null && !token.isEmpty()) {
            JWT parsed = new JWT(token);
            // The nonce is taken and cleared before the comparison, so a mismatched token also
            // uses it up. Any later token fails until login() runs again.
            String expectedNonce = nonce;
            nonce = null;
            // A null expectedNonce means no login() preceded this token. A missing nonce claim
            // makes asString() return null, which also fails equals.
            if (expectedNonce == null || !expectedNonce.equals(parsed.getClaim("nonce").asString())) {
                ErrorReporter.report(new Throwable("Apple id_token nonce does not match"), "Apple id_token nonce does not match");
                MyNotificationManager.getInstance().showGeneralErrorNotification2();
                return;
            }
            idToken = token;
            subject = parsed.getClaim("sub").asString();
            email = parsed.getClaim("email").asString();

            ViewManager.deeplinkSource = "apple";
            ViewManager.deeplinkTarget = subject;
            ViewManager.deeplinkExtra = token;
            ViewManager.deeplinkUsername = email;

            BasicRegistrationInformation.getInstance().setEmailValidated(true);

            // With no cached current user the Apple identity signs in. Otherwise it is attached to
            // the existing profile through a UserAuthenticationDto that carries the subject and
            // the token.
            if (DataCachingManager.getInstance().getCurrentUser() == null) {
                DataService.getInstance().authenticateUser2("apple", subject, token, false, true, email);
            } else {
                UserAuthenticationDto authenticationDto = new UserAuthenticationDto("apple");
                authenticationDto.setIdentifier(subject);
                authenticationDto.setAuth(token);
                DataService.getInstance().createProfileLogin(authenticationDto, true);
            }
        } else {
            // Null or empty tokens are reported and shown as a general error, and no stored field
            // or nonce changes.
            ErrorReporter.report(new Throwable("Apple id_token is not valid"), "Apple id_token is not valid");
            MyNotificationManager.getInstance().showGeneralErrorNotification2();
        }
    }
}
