/*
 * Handles taps on the two buttons of the email verification screen and keeps a reference to the
 * fragment they belong to. A tap on the already-verified button disables that button and starts
 * its countdown. It then retries login with the stored credentials of the provider that matches
 * the current login status, falling back to username and password. A tap on the not-received
 * button shows a notification. Its retry action posts a PendingNavigationRunnable to the main
 * thread after 150 ms, which calls back into the fragment to leave the screen. In the Facebook
 * flow a second action offers a support mail.
 */
package app.registration3;

import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import app.util.Logger2;
import app.util.Utils;

import app.notifications.MyNotificationManager;

class ButtonClickListener implements View.OnClickListener {

    /**
     * Owning fragment. Its button and timer are used here, and PendingNavigationRunnable reads
     * this field to reach proceedFromVerification.
     */
    final EmailVerificationFragment fragment;

    ButtonClickListener(final EmailVerificationFragment parentFragment) {
        this.fragment = parentFragment;
    }

    /**
     * Posts to the main looper, so navigation runs on the UI thread 150 ms after the retry action
     * fires.
     */
    private void scheduleDelayedNavigation() {
        new Handler(Looper.getMainLooper()).postDelayed(
                //schedule navigation after a short delay
                new PendingNavigationRunnable(this), 150L
        );
    }

    /**
     * Second notification action, used only in the Facebook flow; sends the support mail only
     * while the main activity is alive.
     */
    private static void onNotificationRetry() {
        if (MainActivity.getInstance().isActivityAlive()) {
            Utils.sendSupportMail();
        }
    }

    @Override
    public void onClick(View v) {
        // The button is disabled before the timer starts, and the timer's onFinish re-enables it
        // after 5 seconds, so this button can start at most one attempt per countdown.
        if (v.getId() == R.id.registration_7th_step_email_verification_fragment_already_verified_btn) {
            fragment.alreadyVerifiedButton.setEnabled(false);
            fragment.alreadyVerifiedTimer.start();

            //authenticate with the provider matching the current login mode
            if (BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data ||
                    BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data) {
                // Each provider branch needs both stored values non-null and non-empty. If either
                // is missing, nothing is sent and nothing is logged, unlike the username branch.
                if (BasicRegistrationInformation.getInstance().getFacebookId() != null && !BasicRegistrationInformation.getInstance().getFacebookId().isEmpty()
                        && BasicRegistrationInformation.getInstance().getFacebookAuthToken() != null && !BasicRegistrationInformation.getInstance().getFacebookAuthToken().isEmpty()) {

                    DataService.getInstance().authenticateUser2(
                            "facebook",
                            BasicRegistrationInformation.getInstance().getFacebookId(),
                            BasicRegistrationInformation.getInstance().getFacebookAuthToken(),
                            false,
                            true, null);
                }
            } else if (BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data ||
                    BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Instagram_Registration_Full_Data) {
                // For Instagram the token and then the email fill the two credential arguments,
                // whereas the other providers pass an id and then a token.
                if (BasicRegistrationInformation.getInstance().getInstagramAuthToken() != null && !BasicRegistrationInformation.getInstance().getInstagramAuthToken().isEmpty()
                        && BasicRegistrationInformation.getInstance().getInstagramEmail() != null && !BasicRegistrationInformation.getInstance().getInstagramEmail().isEmpty()) {

                    DataService.getInstance().authenticateUser2(
                            "instagram",
                            BasicRegistrationInformation.getInstance().getInstagramAuthToken(), BasicRegistrationInformation.getInstance().getInstagramEmail(),
                            false,
                            true, null);
                }
            } else if (BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Google_Registration_Empty_Data ||
                    BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Google_Registration_Full_Data) {
                if (BasicRegistrationInformation.getInstance().getGoogleUserId() != null && !BasicRegistrationInformation.getInstance().getGoogleUserId().isEmpty()
                        && BasicRegistrationInformation.getInstance().getGoogleAuthToken() != null && !BasicRegistrationInformation.getInstance().getGoogleAuthToken().isEmpty()) {

                    DataService.getInstance().authenticateUser2(
                            "google",
                            BasicRegistrationInformation.getInstance().getGoogleUserId(), BasicRegistrationInformation.getInstance().getGoogleAuthToken(),
                            false,
                            true, null);
                }
            } else if (BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data ||
                    BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Apple_Registration_Full_Data) {
                if (BasicRegistrationInformation.getInstance().getAppleUserId() != null && !BasicRegistrationInformation.getInstance().getAppleUserId().isEmpty()
                        && BasicRegistrationInformation.getInstance().getAppleAuthToken() != null && !BasicRegistrationInformation.getInstance().getAppleAuthToken().isEmpty()) {

                    DataService.getInstance().authenticateUser2(
                            "apple",
                            BasicRegistrationInformation.getInstance().getAppleUserId(), BasicRegistrationInformation.getInstance().getAppleAuthToken(),
                            false,
                            true, null);
                }
            } else {
                // Username login only needs the name and password to be non-null; empty strings
                // still pass, unlike the provider checks.
                if (BasicRegistrationInformation.getInstance().getPreviousName() != null && BasicRegistrationInformation.getInstance().getPreviousPassword() != null) {
                    DataService.getInstance().authorizeUserNormally2(
                            "username", BasicRegistrationInformation.getInstance().getPreviousName(), BasicRegistrationInformation.getInstance().getPreviousPassword(),
                            false,
                            false);
                } else {
                    // Logs the name, Facebook id and login status, but not the password, so a
                    // skipped attempt can be traced.
                    Logger2.log("SeventhRegistrationStepEmailVerification", "authenticate not starting since credentials are invalid! username: "
                            + BasicRegistrationInformation.getInstance().getPreviousName() + " fID: " + BasicRegistrationInformation.getInstance().getFacebookId() +
                            " login mode: " + BasicRegistrationInformation.loginStatus);
                }
            }
        } else if (v.getId() == R.id.registration_7th_step_email_verification_fragment_not_received_email_btn) {
            // The Facebook flow is detected either from the login status or from the previous page
            // being the Facebook registration overview, so arriving from that page counts even
            // under another status.
            final boolean isFacebookRegistrationFlow = (BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data ||
                    BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data ||
                    ViewManager.getInstance().getPreviousPage() == Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW);

            // Retry action: delayed navigation away from this screen.
            final Runnable retryRunnable = () -> scheduleDelayedNavigation();
            // The second action exists only in the Facebook flow; otherwise null is passed for it.
            final Runnable notRetryRunnable = isFacebookRegistrationFlow ? (() -> onNotificationRetry()) : null;

            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error,
                    MyNotificationManager.getInstance().getArgsFactory().noMailPromptArgs(retryRunnable, notRetryRunnable, isFacebookRegistrationFlow));
        }

        // Runs for any clicked view, including one whose id matches neither button.
        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }
}
