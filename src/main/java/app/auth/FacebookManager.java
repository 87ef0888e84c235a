/*
 * Drives Facebook login through the SDK's LoginManager and fetches the user's email and profile
 * with Graph API "me" requests, reporting each outcome as a local broadcast instead of a return
 * value. loginWithReadPermissions() either reuses an existing access token or registers a one-shot
 * callback on the shared static CallbackManager and starts the SDK login. Success leads to
 * broadcastLoginFinished(), which may first ask for the email. requestProfile() sends a wider
 * field request whose result broadcastGraphResult() parses into the instance fields, which it then
 * copies into intent extras.
 */
package app.auth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.Response;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;
import com.example.myapp.ImageCropHelper;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.NetworkIdentity;

import org.json.JSONObject;

import app.notifications.MyNotificationManager;

public class FacebookManager {
    private final String logTag = "FacebookManager: ";
    private Activity activity;
    private String accessTokenString;
    private String facebookId;
    private String gender;
    private String birthday;
    private String locationId;
    private String countryCode;
    private String country;
    private String city;
    private String zipCode;

    /**
     * Double.MAX_VALUE marks a coordinate that was not read. broadcastGraphResult() also sends
     * this value when the location lacks it, so receivers must treat it as absent.
     */
    private double latitude = Double.MAX_VALUE;
    private double longitude = Double.MAX_VALUE;
    private String username;
    private String email;
    private String profileImageUrl;
    private int profileImageWidth;
    private int profileImageHeight;
    private boolean profileImageIsDefault;
    private static FacebookManager instance;

    /**
     * Keeps one instance while its activity lives. Once that activity is finishing, the next call
     * builds a new instance for the given activity, which broadcastGraphResult() then uses as its
     * broadcast context.
     */
    public static FacebookManager getInstance(Activity activity) {
        if (instance == null || instance.activity.isFinishing()) {
            instance = new FacebookManager(activity);
        }
        return instance;
    }

    public FacebookManager(Activity activity) {
        this.activity = activity;

        // Each constructed instance replaces the static callbackManager shared by every instance,
        // and logins register and run on whichever manager is current.
        callbackManager = CallbackManager.Factory.create();
    }

    private static CallbackManager callbackManager;

    /**
     * Passes the email, or null on any failure, to the callback. An error response, null data or a
     * missing 'email' key all give null, and the email field is set only on success.
     */
    private void handleEmailResponse(Response.Listener callback, JSONObject data, GraphResponse response) {
        if (response != null && response.getError() == null && data != null) {
            try {
                email = data.getString("email");
                callback.onResponse(email);
            } catch (Exception e) {
                callback.onResponse(null);
            }
        } else {
            callback.onResponse(null);
        }
    }

    /**
     * Each field is read in its own try, so one missing key does not stop the others. Fields are
     * reset first, so a key missing now is broadcast with its default value.
     */
    private void broadcastGraphResult(JSONObject data, GraphResponse response) {
        Intent intent = new Intent("NOTIF_FacebookManager_Graph_Api_Call_Finished");
        // Graph request failed
        if (response != null && response.getError() != null) {
            intent.putExtra("success", false);
            intent.putExtra("error", response.getError().getErrorMessage());
        }

        // Graph request succeeded
        else {
            // A null response also lands here. With null data every lookup fails, and the extras
            // carry default values.
            intent.putExtra("success", true);

            // Reset before parsing, so values from an earlier profile never reach this broadcast.
            // For example, a response without 'location' sends a null city and Double.MAX_VALUE
            // coordinates even if the previous response had them.
            facebookId = gender = birthday = locationId = countryCode = country = city = zipCode = null;
            username = email = profileImageUrl = null;
            latitude = longitude = Double.MAX_VALUE;
            profileImageWidth = profileImageHeight = 0;
            profileImageIsDefault = false;

            try {
                // With no current token, getToken() on null throws and the exception is swallowed.
                // accessTokenString is not reset above, so it keeps its earlier value.
                AccessToken accessToken = AccessToken.getCurrentAccessToken();
                accessTokenString = accessToken.getToken();
            } catch (Exception e) {
            }

            try {
                facebookId = data.getString("id");
            } catch (Exception e) {
            }

            try {
                gender = data.getString("gender");
            } catch (Exception e) {

            }

            try {
                birthday = data.getString("birthday");
            } catch (Exception e) {

            }

            try {
                locationId = data.getJSONObject("location").getString("id");
            } catch (Exception e) {
            }

            try {
                // These location values come from the nested location.location object, which
                // matches the location{location{...}} field list that requestProfile() sends.
                // locationId above is read one level higher.
                countryCode = data.getJSONObject("location").getJSONObject("location").getString("country_code");
            } catch (Exception e) {
            }

            try {
                country = data.getJSONObject("location").getJSONObject("location").getString("country");
            } catch (Exception e) {
            }

            try {
                city = data.getJSONObject("location").getJSONObject("location").getString("city");
            } catch (Exception e) {
            }

            try {
                zipCode = data.getJSONObject("location").getJSONObject("location").getString("zip");
            } catch (Exception e) {
            }

            try {
                latitude = data.getJSONObject("location").getJSONObject("location").getDouble("latitude");
            } catch (Exception e) {
            }

            try {
                longitude = data.getJSONObject("location").getJSONObject("location").getDouble("longitude");
            } catch (Exception e) {
            }

            try {
                username = data.getString("name");

            } catch (Exception e) {
            }

            try
            {
                email = data.getString("email");
            }
            catch (Exception e)
            {

            }

            try {
                // Picture values come from picture.data. is_silhouette is stored as
                // profileImageIsDefault, and width and height stay 0 when absent.
                profileImageUrl = data.getJSONObject("picture").getJSONObject("data").getString("url");
            } catch (Exception e) {
            }

            try {
                profileImageWidth = data.getJSONObject("picture").getJSONObject("data").getInt("width");
            } catch (Exception e) {
            }

            try {
                profileImageHeight = data.getJSONObject("picture").getJSONObject("data").getInt("height");
            } catch (Exception e) {
            }

            try {
                profileImageIsDefault = data.getJSONObject("picture").getJSONObject("data").getBoolean("is_silhouette");
            } catch (Exception e) {
            }

            intent.putExtra("FACEBOOK_ID", facebookId);
            intent.putExtra("FACEBOOK_GENDER", gender);
            intent.putExtra("FACEBOOK_DATE_OF_BIRTH", birthday);
            intent.putExtra("FACEBOOK_LOCATION_ID", locationId);
            intent.putExtra("FACEBOOK_LOCATION_COUNTRY_CODE", countryCode);
            intent.putExtra("FACEBOOK_LOCATION_COUNTRY", country);
            intent.putExtra("FACEBOOK_LOCATION_CITY", city);
            intent.putExtra("FACEBOOK_LOCATION_ZIP_CODE", zipCode);
            intent.putExtra("FACEBOOK_LOCATION_LATITUDE", latitude);
            intent.putExtra("FACEBOOK_LOCATION_LONGITUDE", longitude);
            intent.putExtra("FACEBOOK_USERNAME", username);
            intent.putExtra("FACEBOOK_EMAIL", email);

            intent.putExtra("FACEBOOK_PROFILE_IMAGE_URL", profileImageUrl);
            intent.putExtra("FACEBOOK_PROFILE_IMAGE_WIDTH", profileImageWidth);
            intent.putExtra("FACEBOOK_PROFILE_IMAGE_HEIGHT", profileImageHeight);
            intent.putExtra("FACEBOOK_PROFILE_IMAGE_IS_DEFAULT_IMAGE", profileImageIsDefault);
        }

        // Sent whether the request succeeded or failed, through the broadcast manager of the
        // activity this instance was created for.
        LocalBroadcastManager.getInstance(this.activity).sendBroadcast(intent);
    }

    private void broadcastLoginFinished(boolean fetchEmail) {
        // The splash screen shows at once. The broadcast follows only after the optional email
        // lookup and a fixed main-looper delay of 150 ms with email or 200 ms without.
        ViewManager.getInstance().showSplashScreen();

        if (fetchEmail) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            requestEmail(accessToken, new Response.Listener<String>() {
                @Override
                public void onResponse(String email) {
                    (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent("NOTIF_FacebookManager_Login_Finished");

                            // The email extra is added only when the value is non-empty and passes
                            // UserInputHelper.isValidEmail(); otherwise receivers get the finished
                            // notice without an email.
                            if (email != null && !email.isEmpty() && UserInputHelper.isValidEmail(email))
                                intent.putExtra("email", email);

                            LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
                        }
                    }, 150);
                }
            });

            return;
        }

        (new Handler(Looper.getMainLooper())).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("NOTIF_FacebookManager_Login_Finished");
                LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
            }
        }, 200);
    }

    /**
     * Detaches callbackManager from LoginManager after each login outcome, so a later login starts
     * with a fresh registration. Errors are logged, not thrown.
     */
    private void unregisterCallback() {
        try {
            if (callbackManager != null)
                LoginManager.getInstance().unregisterCallback(callbackManager);
        } catch (Throwable t) {
            ErrorReporter.logException(t);
        }
    }

    /**
     * Requests only the 'email' field for the given token, and the answer reaches the callback
     * through handleEmailResponse().
     */
    public void requestEmail(AccessToken accessToken, Response.Listener<String> callback) {
        Bundle parameters = new Bundle();
        parameters.putString("fields", "email");

        GraphRequest request = GraphRequest.newMeRequest(accessToken, (data, response) -> {
            handleEmailResponse(callback, data, response);
        });

        request.setParameters(parameters);
        request.executeAsync(); // Executes graph API call async.
    }

    public void requestProfile(AccessToken accessToken) {
        ConnectivityManager conMgr = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean wifiConnection = NetworkIdentity.isWifiNetwork(activeNetwork);
        // The picture size defaults to 1080 pixels square and rises to 2160 only when all five
        // checks pass: a Wi-Fi network, not ImageCropHelper.isSpecialDevice, a display at least
        // 1080 pixels wide, not a low-memory device, and Utils.findScammyCountry(null) returning
        // null. For a 1440-pixel-wide phone on Wi-Fi that meets the rest, the field list ends in
        // picture.width(2160).height(2160).
        int profileImageSize = 1080;

        if (wifiConnection &&
                !ImageCropHelper.isSpecialDevice &&
                MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels >= 1080 &&
                !MyApplication.getInstance().isLowMemoryDevice() &&
                Utils.findScammyCountry(null) == null) {
            profileImageSize = 2160;
        }

        Bundle parameters = new Bundle();
        parameters.putString("fields", "id, gender, age_range, location{location{latitude, longitude, city, zip, country, country_code}}, name, email, picture.width(" + profileImageSize + ").height(" + profileImageSize + ")");

        GraphRequest request = GraphRequest.newMeRequest(accessToken, (data, response) -> {
            broadcastGraphResult(data, response);
        });

        request.setParameters(parameters);
        request.executeAsync(); // Executes graph API call async.
    }

    /**
     * Logs out of Facebook whenever the SDK is initialized and holds an access token, so the next
     * loginWithReadPermissions() goes through the full SDK login instead of reusing a token.
     */
    public void checkLoginState() {
        try {
            boolean isLoggedIn = FacebookSdk.isInitialized() && AccessToken.getCurrentAccessToken() != null;
            if (isLoggedIn) {
                LoginManager.getInstance().logOut();
            }
        } catch(Throwable t) {
            ErrorReporter.logException(t);
        }
    }

    public void loginWithReadPermissions(Fragment fragment, boolean fetchEmail) {
        Logger2.log(logTag, "facebookDebug:    loginWithReadPermissions()");

        List<String> readPermissions = new ArrayList<>(Arrays.asList("user_gender", "user_location", "public_profile", "email"));
        AccessToken accessToken = AccessToken.getCurrentAccessToken();

        // Cancel and error outcomes are broadcast 200 ms later on the main looper through
        // MainActivity's broadcast manager.
        Runnable onLoginCanceled = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("NOTIF_FacebookManager_Login_Cancelled");
                LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
            }
        };

        Runnable onLoginError = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent("NOTIF_FacebookManager_Login_Error");
                LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
            }
        };

        // The SDK login runs only when there is no current token. With a token,
        // broadcastLoginFinished() runs at once and no callback is registered.
        if (accessToken == null) {
            Logger2.log(logTag, "facebookDebug:    loginWithReadPermissions() - accessToken == null");

            LoginManager.getInstance().setLoginBehavior(LoginBehavior.NATIVE_WITH_FALLBACK);
            // The callback unregisters itself in each of its three outcomes, so it handles a
            // single login.
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult result) {
                    Logger2.log(logTag, "facebookDebug:    loginWithReadPermissions() - FacebookCallback onSuccess");

                    Logger2.log(logTag, "LoginManager FacebookCallback onSuccess");
                    broadcastLoginFinished(fetchEmail);
                    unregisterCallback();
                }

                @Override
                public void onCancel() {
                    Logger2.log(logTag, "facebookDebug:    loginWithReadPermissions() - FacebookCallback onCancel");

                    Logger2.log(logTag, "loginWithReadPermissions::On cancel");
                    (new Handler(Looper.getMainLooper())).postDelayed(onLoginCanceled, 200);
                    // The splash screen is hidden right away, before the delayed cancel broadcast
                    // goes out.
                    ViewManager.getInstance().hideSplashScreen(false);
                    unregisterCallback();
                }

                @Override
                public void onError(@NonNull FacebookException error) {
                    Logger2.log(logTag, "facebookDebug:    loginWithReadPermissions() - FacebookCallback onError - error = " + error.toString());

                    Logger2.log(logTag, error.toString());
                    (new Handler(Looper.getMainLooper())).postDelayed(onLoginError, 200);
                    ViewManager.getInstance().hideSplashScreen(false);
                    // Besides the delayed error broadcast, errors also show a Facebook-connect
                    // error notification.
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().facebookConnectErrorArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                    unregisterCallback();
                }
            });

            // Starts the SDK login from the fragment, and its result reaches the callback above
            // through callbackManager.
            LoginManager.getInstance().logInWithReadPermissions(fragment, callbackManager, readPermissions);
        }
        else {
            Logger2.log(logTag, "facebookDebug:    loginWithReadPermissions()");

            broadcastLoginFinished(fetchEmail);
        }
    }
}
