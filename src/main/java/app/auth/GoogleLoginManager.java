/*
 * Runs the Google sign-in flow for the app and keeps the signed-in user's id, ID token, email,
 * display name and profile image URL for other code to read. signIn first tries the credential
 * manager with a primary and a fallback Google ID request, handled by GetCredentialCallback. Once
 * signingIn is set, it uses startSignIn instead, the legacy GoogleSignIn client whose results
 * return through launchers that registerLaunchers must set up first. Both paths end in
 * handleAccount or handleGoogleIdCredential, which publish the identity to ViewManager's deeplink
 * fields and either authenticate a new user or attach the login to the current one through
 * DataService. signOut2 then signs out the legacy client when appropriate and clears
 * credential-manager state.
 */
package app.auth;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.CancellationSignal;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CredentialManager;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.exceptions.ClearCredentialException;

import com.auth0.android.jwt.JWT;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.ViewManager;
import com.example.myapp.ImageCropHelper;
import com.google.android.gms.auth.api.identity.AuthorizationClient;
import com.google.android.gms.auth.api.identity.AuthorizationResult;
import com.google.android.gms.auth.api.identity.Identity;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.api.client.auth.oauth2.Credential;
import com.google.api.client.auth.oauth2.CredentialRefreshListener;
import com.google.api.client.auth.oauth2.TokenErrorResponse;
import com.google.api.client.auth.oauth2.TokenResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import k4.e;

import app.util.Decryptor;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import net.dorredex.lib.NetworkIdentity;

import p4.k0_2;

import r4.q_2;
import r4.u_2;
import r4.x_2;

import w3.c_2;

public class GoogleLoginManager {
    static String TAG = "GoogleLoginManager";

    /**
     * Launched by startSignIn with the legacy sign-in intent; its result comes back to
     * handleSignInActivityResult. Null until registerLaunchers runs.
     */
    private ActivityResultLauncher<Intent> signInLauncher;
    /**
     * Launched only when an authorization result needs user resolution; its result returns to
     * handleAuthorizationActivityResult, which can loop back here.
     */
    private ActivityResultLauncher<IntentSenderRequest> authorizationLauncher;
    /**
     * Set only by handleAccount; signOut2 uses it to decide whether the legacy client should be
     * signed out.
     */
    private GoogleSignInAccount account;
    private GoogleSignInClient signInClient;
    private AuthorizationClient authorizationClient;

    /**
     * Identity fields are filled by handleAccount from the account, or by handleGoogleIdCredential
     * from the token's 'sub' and 'email' claims, and are read through the public getters;
     * displayName is set only on the credential-manager path.
     */
    private String userId;
    private String idToken;
    private String email;
    private String displayName;
    private String imageUrl;
    /**
     * Once true, signIn skips the credential manager and goes to startSignIn. It is set by
     * startSignIn and by GetCredentialCallback after repeated errors, and is not reset in this
     * class.
     */
    boolean signingIn;
    /**
     * Created lazily from the main activity by signIn or revokeCredentialState, and shared with
     * GetCredentialCallback and CredentialRetryTask.
     */
    CredentialManager credentialManager;
    /**
     * Limits the fallback credential request to a single attempt; read and set by
     * GetCredentialCallback.
     */
    boolean credentialRetried;

    /**
     * Failure listener for the legacy sign-in task: it reports the exception, then hides the
     * splash screen through clearSession.
     */
    private void handleError(Exception exception)
    {

        ErrorReporter.reportException(exception);
        clearSession();

    }

    /**
     * Handles the legacy sign-in activity result. getResult throws ApiException when sign-in
     * failed; the catch logs its status code with the matching status name, reports it and hides
     * the splash screen. On success, the listeners pass the account to handleSignedInAccount or
     * the error to handleError.
     */
    private void handleSignInActivityResult(ActivityResult result)
    {
        try
        {
            Task<GoogleSignInAccount> accountTask = GoogleSignIn.getSignedInAccountFromIntent(result.getData());
            accountTask.getResult(ApiException.class);
            accountTask.addOnSuccessListener(this::handleSignedInAccount);
            accountTask.addOnFailureListener(this::handleError);
        }catch (Throwable throwable)
        {
            if (throwable instanceof ApiException)
            {
                String message = String.format(Locale.US, "apiException (%d): %s", ((ApiException) throwable).getStatusCode(), GoogleSignInStatusCodes.getStatusCodeString(((ApiException) throwable).getStatusCode()));
                Logger2.log(TAG, message);
            }
            ErrorReporter.reportException(throwable);
            clearSession();
        }
    }

    /**
     * Turns an authorization activity result into an AuthorizationResult, creating the client
     * lazily from the main activity. Any failure is logged with its ApiException status if it has
     * one, reported, and ends in clearSession.
     */
    private void handleAuthorizationActivityResult(ActivityResult result)
    {

        try
        {
            if (authorizationClient == null)
                authorizationClient = Identity.getAuthorizationClient(MainActivity.getInstance());
            handleAuthorizationResult(authorizationClient.getAuthorizationResultFromIntent(result.getData()));
        }catch (Throwable throwable)
        {

            if (throwable instanceof ApiException)
            {
                String message = String.format(Locale.US, "apiException (%d): %s", ((ApiException) throwable).getStatusCode(), GoogleSignInStatusCodes.getStatusCodeString(((ApiException) throwable).getStatusCode()));
                Logger2.log(TAG, message);
            }
            ErrorReporter.reportException(throwable);
            clearSession();
        }
    }

    /**
     * Publishes a legacy signed-in account. It stores the id, ID token and email, copies them into
     * ViewManager's deeplink fields, marks the email validated and derives a profile image URL. It
     * then logs the details, sends the token to DataService, and finally calls signOut2.
     */
    private void handleAccount(@NonNull GoogleSignInAccount account)
    {
        this.account = account;
        // Cleared first, so a URL from an earlier account does not survive when this account has
        // no photo.
        imageUrl = null;
        String displayName = account.getDisplayName();
        String familyName = account.getFamilyName();
        String givenName = account.getGivenName();
        String accountName = null;
        if (account.getAccount() != null)
            accountName = account.getAccount().toString();
        this.email = account.getEmail();
        Uri imageUri = account.getPhotoUrl();
        boolean isExpired = account.isExpired();
        this.userId = account.getId();
        this.idToken = account.getIdToken();
        ViewManager.deeplinkSource = "google";
        ViewManager.deeplinkTarget = userId;
        ViewManager.deeplinkExtra = idToken;
        ViewManager.deeplinkUsername = email;
        BasicRegistrationInformation.getInstance().setEmailValidated(true);
        if (imageUri != null) {
            String imageUrl = imageUri.toString();
            if (!imageUrl.isEmpty()) {
                ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                // larger profile image only on a suitable network and a wide enough screen
                int quality = 1080;
                // The value 2160 requires all of these: a wifi network per NetworkIdentity, not a
                // special device, a screen at least 1080 pixels wide, not a low-memory device, and
                // findScammyCountry(null) returning null. Failing any one keeps 1080.
                if (NetworkIdentity.isWifiNetwork(networkInfo))
                    if (!ImageCropHelper.isSpecialDevice && MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels >= 1080 && !MyApplication.getInstance().isLowMemoryDevice() && Utils.findScammyCountry(null) == null)
                        quality = 2160;
                if (imageUrl.contains(""))
                    this.imageUrl = imageUrl.replace("", "" + quality + "");
                else if (imageUrl.contains("")) {
                    String substring = imageUrl.substring(0, imageUrl.indexOf("?"));
                    this.imageUrl = substring + "" + quality;
                }
            }
        }

        // Diagnostic line only; it includes the user id but not the ID token.
        String message = "onCredentialsReceived. account: "
                + accountName + " displayName: " + displayName + " givenName: " + givenName
                + " familyName: " + familyName + " email: " + this.email + " photoUrl: "
                + imageUri + " largeImageUrl: " + imageUrl + "" + userId +
                " isExpired? " + isExpired;
        Logger2.log(TAG, message);
        // With no cached current user this is a fresh login, so authenticateUser2 runs with the id
        // and token. Otherwise the google identity is attached to the existing profile through
        // createProfileLogin.
        if (DataCachingManager.getInstance().getCurrentUser() == null)
            DataService.getInstance().authenticateUser2("google", userId, idToken, false, true, email);
        else
        {
            UserAuthenticationDto oAuthentication =
                    new UserAuthenticationDto("google");
            oAuthentication.setIdentifier(userId);
            oAuthentication.setAuth(idToken);
            DataService.getInstance().createProfileLogin(oAuthentication, true);
        }

        // Runs right after the token is handed to DataService, so the Google session is not kept;
        // the stored fields stay readable through the getters.
        signOut2();
    }

    /**
     * Credential-manager counterpart of handleAccount, called by GetCredentialCallback; a null
     * credential is ignored. Unlike handleAccount, it also stores displayName and takes email and
     * userId from the ID token's claims. It leaves signOut2 to the callback, which calls it
     * afterwards.
     */
    final void handleGoogleIdCredential(c_2 credential)
    {
        if (credential != null) {
            imageUrl = null;
            displayName = credential.b();
            String familyName = credential.c();
            String givenName = credential.d();
            Uri imageUri = credential.f();
            idToken = credential.e();
            // A malformed token makes the JWT constructor throw, before any identity field below
            // is replaced; the exception reaches GetCredentialCallback.onResult's catch.
            JWT jwt = new JWT(idToken);
            email = jwt.getClaim("email").asString();
            // The 'sub' claim becomes userId, which is sent to DataService as the identifier and
            // exposed through ViewManager.deeplinkTarget.
            userId = jwt.getClaim("sub").asString();
            ViewManager.deeplinkSource = "google";
            ViewManager.deeplinkTarget = userId;
            ViewManager.deeplinkExtra = idToken;
            ViewManager.deeplinkUsername = email;

            BasicRegistrationInformation.getInstance().setEmailValidated(true);

            if (imageUri != null) {
                String imageUrl = imageUri.toString();
                if (!imageUrl.isEmpty()) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
                    // larger profile image only on a suitable network and a wide enough screen
                    int quality = 1080;
                    // Same quality rule as in handleAccount: 2160 only when every condition holds,
                    // otherwise 1080.
                    if (NetworkIdentity.isWifiNetwork(networkInfo))
                        if (!ImageCropHelper.isSpecialDevice && MyApplication.getInstance().getResources().getDisplayMetrics().widthPixels >= 1080 && !MyApplication.getInstance().isLowMemoryDevice() && Utils.findScammyCountry(null) == null)
                            quality = 2160;
                    if (imageUrl.contains(""))
                        this.imageUrl = imageUrl.replace("", "" + quality + "");
                    else if (imageUrl.contains("")) {
                        String substring = imageUrl.substring(0, imageUrl.indexOf("?"));
                        this.imageUrl = substring + "" + quality;
                    }
                }
            }

            String message = "onCredentialsReceived. displayName: "
                    + displayName + " givenName: " + givenName + " familyName: "
                    + familyName + " email: " + email + " photoUrl: " + imageUri +
                    " largeImageUrl: " + imageUrl + "" + userId;
            Logger2.log(TAG, message);
            // Same branch as in handleAccount: a fresh login without a cached user, otherwise a
            // login added to the current profile.
            if (DataCachingManager.getInstance().getCurrentUser() == null)
                DataService.getInstance().authenticateUser2("google", userId, idToken, false, true, email);
            else
            {
                UserAuthenticationDto oAuthentication =
                        new UserAuthenticationDto("google");
                oAuthentication.setIdentifier(userId);
                oAuthentication.setAuth(idToken);
                DataService.getInstance().createProfileLogin(oAuthentication, true);
            }

        }
    }

    /**
     * Logs each granted scope, or the scope count and resolution flag when none were granted. If
     * user resolution is needed, it launches the pending intent through authorizationLauncher,
     * whose result loops back through handleAuthorizationActivityResult. Otherwise it fetches the
     * user's profile data with the access token.
     */
    private void handleAuthorizationResult(AuthorizationResult authorizationResult)
    {
        if (authorizationResult == null || authorizationResult.getAccessToken() == null || authorizationResult.getAccessToken().isEmpty())
            Logger2.log(TAG, "authorizationResult invalid!");

        if (authorizationResult.getGrantedScopes().size() > 0)
            for (int i = 0; i < authorizationResult.getGrantedScopes().size(); i++)
                Logger2.log(TAG, "scope" + i + " " + authorizationResult.getGrantedScopes().get(i));
        else
            Logger2.log(TAG, "scope size 0! hasResolution? " + authorizationResult.hasResolution());

        if (authorizationResult.hasResolution())
        {
            PendingIntent pendingIntent = authorizationResult.getPendingIntent();
            try {
                // Failures building or launching the request are only reported; this branch does
                // not hide the splash screen.
                IntentSenderRequest intentSenderRequest = new IntentSenderRequest.Builder(pendingIntent.getIntentSender()).build();
                authorizationLauncher.launch(intentSenderRequest);
            } catch (Throwable e) {

                ErrorReporter.reportException(e);
            }
        } else {
            fetchUserData(authorizationResult.getAccessToken());
        }
    }

    /**
     * Legacy sign-in path. It sets signingIn and shows the splash screen, then reuses the last
     * signed-in account if its id and ID token are both non-empty. Otherwise it launches the
     * sign-in intent, whose result arrives in handleSignInActivityResult. Any throw, for example
     * from a launcher that was never registered, hides the splash screen through clearSession.
     */
    final void startSignIn()
    {
        signingIn = true;
        try {
            ViewManager.getInstance().showSplashScreen();
            GoogleSignInAccount googleSignInAccount = GoogleSignIn.getLastSignedInAccount(MyApplication.getInstance());
            if (googleSignInAccount != null && googleSignInAccount.getId() != null && !googleSignInAccount.getId().isEmpty() && googleSignInAccount.getIdToken() != null && !googleSignInAccount.getIdToken().isEmpty())
                handleAccount(googleSignInAccount);
            else {

                Intent intent = getSignInClient().getSignInIntent();
                signInLauncher.launch(intent);

            }
        }catch (Throwable throwable)
        {
            ErrorReporter.reportException(throwable);
            clearSession();
        }
    }

    private static volatile GoogleLoginManager instance;
    /**
     * Created on the first call; callers of getInstance then share this one manager and all of its
     * state fields.
     */
    public static GoogleLoginManager getInstance() {
        if (instance == null)
            instance = new GoogleLoginManager();
        return instance;
    }

    /**
     * Builds the credential that fetchUserData passes to the people request. It parses the
     * decrypted JSON, combines it with the two read scopes, a 'tokens' store under the cache
     * directory and a refresh listener that only logs, and returns what the resulting
     * installed-app object yields for userId. Any failure is reported and null is returned.
     */
    private Credential createCredential(e httpTransport)
    {
        try {

            String jsonString = Decryptor.decrypt("");
            Logger2.log(TAG, "getCredentials");
            ByteArrayInputStream bis = new ByteArrayInputStream(jsonString.getBytes());
            d4.d_2 clientSecrets = d4.d_2.l(n4.a_2.l(), new InputStreamReader(bis));
            // Read-only scopes: the user's addresses and basic profile.
            List<String> scopes = Arrays.asList(
                    "https://www.googleapis.com/auth/user.addresses.read",
                    "https://www.googleapis.com/auth/userinfo.profile");
            File dataStoreDir = new File(MyApplication.getInstance().getCacheDir(), "tokens");
            // getCacheDir supplies the parent directory, so mkdir only has to create the 'tokens'
            // level.
            if (!dataStoreDir.exists())
                dataStoreDir.mkdir();
            d4.a_2 authorizationCodeFlow = new d4.a_2.a_3(httpTransport, n4.a_2.l(), clientSecrets, scopes)
                    .h(new k0_2(dataStoreDir))
                    .d(new CredentialRefreshListener() {
                        @Override
                        public void onTokenErrorResponse(Credential credential, TokenErrorResponse tokenErrorResponse) {

                            Logger2.log(TAG, "addRefreshListener onTokenErrorResponse");
                        }

                        @Override
                        public void onTokenResponse(Credential credential, TokenResponse tokenResponse) {
                            Logger2.log(TAG, "addRefreshListener onTokenResponse");
                        }
                    })
                    .f("offline").e();
            b4.a_2 localServerReceiver = new b4.a_2.a_3().b(8888).a();
            a4.a_2 authorizationCodeInstalledApp = new a4.a_2(authorizationCodeFlow, localServerReceiver
            );
            return authorizationCodeInstalledApp.a(userId);
        } catch (Throwable t) {

            ErrorReporter.reportException(t);
        }
        // Reached only after a reported failure; fetchUserData then builds its request with a null
        // credential.
        return null;
    }

    /**
     * Runs the people request for people/me on a new single-thread executor with zero delay, so
     * the network call stays off the caller's thread. The response is only logged: for each of the
     * five requested fields, the first entry or a 'no ... available' line. Nothing is stored in
     * this manager.
     */
    private void fetchUserData(String accessToken)
    {

        ScheduledExecutorService newSingleThreadExecutor = Executors.newSingleThreadScheduledExecutor();
        Runnable task = () -> {

            try {

                Logger2.log(TAG, "get own user data");
                e httpTransport = e4.a_2.a();
                x_2 userInfo = new q4.a_2.a_3(httpTransport,
                        n4.a_2.l(), createCredential(httpTransport))
                        .j("sampleapp").h().l().a("people/me")
                        .u(accessToken)
                        .v("birthdays,genders,addresses,locations,nicknames").g();
                List<r4.m_2> genders = userInfo.m();
                if (genders != null && genders.size() > 0)
                    Logger2.log(TAG, "getOwnUserData gender: " + genders.get(0).j());
                else
                    Logger2.log(TAG, "getOwnUserData. no gender available");
                List<r4.d_2> birthdays = userInfo.l();
                if (birthdays != null && birthdays.size() > 0)
                    Logger2.log(TAG, "getOwnUserData birthday: " + birthdays.get(0).j());
                else
                    Logger2.log(TAG, "getOwnUserData. no birthday available");
                List<r4.a_2> addresses = userInfo.j();
                if (addresses != null && addresses.size() > 0)
                    Logger2.log(TAG, "getOwnUserData address city: " + addresses.get(0).j());
                else
                    Logger2.log(TAG, "getOwnUserData. no address available");
                List<q_2> locations = userInfo.n();
                if (locations != null && locations.size() > 0)
                    Logger2.log(TAG, "getOwnUserData location: " + locations.get(0).j());
                else
                    Logger2.log(TAG, "getOwnUserData. no location available");
                List<u_2> nicknames = userInfo.o();
                if (nicknames != null && nicknames.size() > 0)
                    Logger2.log(TAG, "getOwnUserData nickname: " + nicknames.get(0).j());
                else
                    Logger2.log(TAG, "getOwnUserData. no nickname available");


            } catch (Throwable throwable) {

                ErrorReporter.reportException(throwable);
            }

            // Placed outside the try, so legacy sign-out and credential clearing follow both a
            // successful and a failed request.
            signOut2();
        };

        newSingleThreadExecutor.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Builds the legacy client once, asking for profile, email, id and an ID token issued for the
     * app's web client id; handleAccount later sends that ID token to DataService.
     */
    private GoogleSignInClient getSignInClient()
    {
        if (signInClient == null) {
            GoogleSignInOptions.Builder googleSignInOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestProfile().requestEmail().requestId().requestIdToken(MyApplication.getInstance().getString(R.string.default_web_client_id));
            signInClient = GoogleSignIn.getClient(MyApplication.getInstance(), googleSignInOptionsBuilder.build());
        }
        return signInClient;
    }

    /**
     * Only hides the splash screen; the stored identity fields and the signingIn flag are left as
     * they are.
     */
    private void clearSession()
    {
        ViewManager.getInstance().hideSplashScreenDelayed(false, true);
    }
    /**
     * Same validity rule as startSignIn's cached-account check: id and ID token must both be
     * non-empty. Otherwise only the id, if any, is logged and the splash screen is hidden.
     */
    private void handleSignedInAccount(GoogleSignInAccount account)
    {
        if (account != null && account.getId() != null && !account.getId().isEmpty() && account.getIdToken() != null && !account.getIdToken().isEmpty())
            handleAccount(account);
        else
        {
            Logger2.log(TAG, "success, but user invalid!");
            if (account != null)
                Logger2.log(TAG, "" + account.getId());
            clearSession();
        }
    }

    public void setImageUrl(String url)
    {
        this.imageUrl = url;
    }

    /**
     * Signs out the legacy client only during a signingIn flow, and only when an account was
     * handled or a last signed-in account exists. Because && binds before ||, isGmsAvailable
     * guards only the getLastSignedInAccount call. Credential-manager state is cleared in every
     * case.
     */
    public void signOut2()
    {
        if (signingIn && (account != null || MyApplication.getInstance().isGmsAvailable() && GoogleSignIn.getLastSignedInAccount(MyApplication.getInstance()) != null))
            getSignInClient().signOut();
        revokeCredentialState();
    }

    /**
     * Clears the credential manager's stored state asynchronously on a new single-thread executor,
     * creating credentialManager from the main activity if needed. Success is only logged and
     * failure only reported, so callers get no result back.
     */
    public void revokeCredentialState()
    {
        CancellationSignal cancellationSignal = new CancellationSignal();
        cancellationSignal.setOnCancelListener(() -> Logger2.log(TAG, "CancellationSignal logOut onCancel"));
        ClearCredentialStateRequest request = new ClearCredentialStateRequest();
        CredentialManagerCallback<Void, ClearCredentialException> callback = new CredentialManagerCallback<Void, ClearCredentialException>() {
            @Override
            public void onResult(Void result) {
                Logger2.log(TAG, "CredentialManagerCallback onResult logged out");
            }

            @Override
            public void onError(@NonNull ClearCredentialException e) {
                ErrorReporter.reportException(e);
            }
        };
        if (credentialManager == null)
            credentialManager = CredentialManager.create(MainActivity.getInstance());
        credentialManager.clearCredentialStateAsync(request, cancellationSignal, Executors.newSingleThreadScheduledExecutor(), callback);
    }

    /**
     * Entry point. It records the login mode, then takes the legacy path if signingIn is set.
     * Otherwise it builds a primary and a fallback credential request that share one random nonce
     * and one cancellation signal, starts the primary one, and leaves the outcome to
     * GetCredentialCallback.
     */
    public void signIn()
    {
        /* Trigger Google Signin */
        BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Google_Login_Empty_Data, "continueWithGoogleCredentialsManager");
        if (signingIn)
            startSignIn();
        else {
            try {
                // 50 random bytes, Base64-encoded without line breaks, form the nonce; both
                // requests receive the same string.
                byte[] nonce = new byte[50];
                new SecureRandom().nextBytes(nonce);
                String nonceString = Base64.encodeToString(nonce, Base64.NO_WRAP);
                w3.a_2 googleIdOption = new w3.a_2.a_3().b(false).d(MyApplication.getInstance().getString(R.string.default_web_client_id)).c(nonceString).a();
                GetCredentialRequest request = new GetCredentialRequest.Builder().addCredentialOption(googleIdOption).build();
                w3.b_2 googleIdOptionFallback = new w3.b_2.a_2(MyApplication.getInstance().getString(R.string.default_web_client_id)).b(nonceString).a();
                GetCredentialRequest requestFallback = new GetCredentialRequest.Builder().addCredentialOption(googleIdOptionFallback).build();
                CancellationSignal cancellationSignal = new CancellationSignal();
                cancellationSignal.setOnCancelListener(() -> Logger2.log(TAG, "continueWithGoogle onCancel"));
                if (credentialManager == null)
                    credentialManager = CredentialManager.create(MainActivity.getInstance());
                GetCredentialCallback callback = new GetCredentialCallback(GoogleLoginManager.this, request, cancellationSignal, requestFallback);

                // Checked after everything is built, so a dead activity drops the attempt silently
                // without logging or reporting.
                if (!MainActivity.getInstance().isActivityAlive())
                    return;
                credentialManager.getCredentialAsync(MainActivity.getInstance(), request, cancellationSignal, Executors.newSingleThreadScheduledExecutor(), callback);
            }catch (Throwable throwable)
            {

                Logger2.log(TAG, "continueWithGoogle catched exception");
                ErrorReporter.reportException(throwable);
            }
        }
    }

    public String getUserId() {
        return userId;
    }

    public String getIdToken() {
        return idToken;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getEmail() {
        return email;
    }
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * Must run on the activity before it starts, as activity-result registration requires; without
     * it, startSignIn and handleAuthorizationResult call launch on null launchers.
     */
    public void registerLaunchers(@NonNull MainActivity activity)
    {
        signInLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), this::handleSignInActivityResult);

        authorizationLauncher = activity.registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), this::handleAuthorizationActivityResult);
    }
}
