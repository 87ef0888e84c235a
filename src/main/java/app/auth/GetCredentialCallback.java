/*
 * Receives the outcome of a credential-manager request and decides what happens next. On success,
 * only a custom credential of the Google ID token type is passed to the manager's
 * handleGoogleIdCredential, and a custom credential of any type then triggers signOut2. On error,
 * a user cancel ends the flow and an interruption schedules CredentialRetryTask on the main looper
 * after one second. Any other error tries the fallback request once, guarded by the manager's
 * shared credentialRetried flag, before switching to the legacy sign-in path.
 */
package app.auth;

import android.annotation.SuppressLint;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.credentials.Credential;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CustomCredential;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.PasswordCredential;
import androidx.credentials.PublicKeyCredential;
import androidx.credentials.exceptions.GetCredentialException;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;

import java.util.concurrent.Executors;

import app.util.Logger2;

import w3.c_2;

class GetCredentialCallback implements CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {

    /**
     * Shared manager whose credentialManager, credentialRetried and signingIn fields this callback
     * reads and sets.
     */
    final GoogleLoginManager loginManager;
    final GetCredentialRequest request;
    /**
     * Sent after the first generic error, with the same signal and this same callback.
     */
    final GetCredentialRequest fallbackRequest;
    final CancellationSignal signal;

    GetCredentialCallback(GoogleLoginManager loginManager, GetCredentialRequest request, CancellationSignal signal, GetCredentialRequest fallbackRequest)
    {
        this.loginManager = loginManager;
        this.request = request;
        this.signal = signal;
        this.fallbackRequest = fallbackRequest;
    }

    private void restartSignIn()
    {
        loginManager.startSignIn();
    }
    public CredentialManagerCallback<GetCredentialResponse, GetCredentialException> asCallback()
    {
        return this;
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onError(@NonNull GetCredentialException e)
    {
        // Stays empty if getType throws, so such an error falls into the generic branch.
        String type = "";
        try {
            type = e.getType();
        }catch (Throwable throwabl)
        {
            ErrorReporter.reportException(throwabl);
        }
        Logger2.log(GoogleLoginManager.TAG, "continueWithGoogle onError " + type);
        if ("android.credentials.GetCredentialException.TYPE_USER_CANCELED".equals(type)) {
            // cancelled by the user: nothing to do
        } else if ("android.credentials.GetCredentialException.TYPE_INTERRUPTED".equals(type)) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.postDelayed(new CredentialRetryTask(this), 1000);
        } else {
            // credentialRetried is not reset in this class, so a second generic error on the same
            // manager goes straight to the legacy sign-in.
            if (!loginManager.credentialRetried)
            {
                loginManager.credentialRetried = true;
                loginManager.credentialManager.getCredentialAsync(MainActivity.getInstance(), fallbackRequest, signal, Executors.newSingleThreadScheduledExecutor(), this);
            }
            else {
                // Makes any later signIn call go directly to startSignIn, and lets signOut2 sign
                // out the legacy client.
                loginManager.signingIn = true;
                ErrorReporter.reportException(e);
                MainActivity.getInstance().runOnUiThread(this::restartSignIn);
            }
        }
    }

    @Override
    public void onResult(GetCredentialResponse response)
    {
        Logger2.log(GoogleLoginManager.TAG, "continueWithGoogle onResult");
        try {

            Credential credential = response.getCredential();
            // Set only for a Google ID token credential; every other result, including a password
            // credential, ends in the 'not received' report.
            boolean received = false;
            if (credential instanceof PublicKeyCredential) {
                ((PublicKeyCredential) credential).getAuthenticationResponseJson();
            } else if (credential instanceof PasswordCredential) {
                ((PasswordCredential) credential).getId();
                ((PasswordCredential) credential).getPassword();
            } else if (credential instanceof CustomCredential) {
                if ("com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL".equals(credential.getType())) {
                    received = true;
                    c_2 googleIdTokenCredential = c_2.a(((CustomCredential) credential).getData());
                    loginManager.handleGoogleIdCredential(googleIdTokenCredential);
                }
                loginManager.signOut2();
            }
            if (!received)
            {
                ErrorReporter.reportError(new Throwable("Google credentials not received"), "Google credentials not received");
            }
        }catch (Throwable throwable)
        {
            // Also catches a malformed ID token thrown while handleGoogleIdCredential decodes it.
            ErrorReporter.reportException(throwable);
        }
    }

}
