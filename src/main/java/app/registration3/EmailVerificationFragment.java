/*
 * Shows the registration step that asks the user to verify their email, with the stored email in
 * its text, and wires both buttons to one ButtonClickListener. Listeners are bound in onResume and
 * removed in onPause, so taps arrive only while the fragment is resumed. A 5-second countdown
 * disables the already-verified button and shows the remaining seconds; it starts after each tap
 * on that button and on each resume except the first. Back presses and delayed retries both go
 * through proceedFromVerification. That method pops one or two pages depending on the previous
 * page, but only after a minimum time since creation.
 */
package app.registration3;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Shared.MyScrollView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import app.util.Logger2;

@SuppressWarnings("ConstantConditions")
public class EmailVerificationFragment extends BaseFragment {
    /**
     * Inflated in onCreateView; the buttons, scroll view and text are looked up from it.
     */
    protected View rootView = null;
    private MyScrollView scrollView;
    /**
     * True until the first onResume after onCreate or onCreateView, which lets that first resume
     * skip the countdown.
     */
    private boolean firstResume = true;
    CustomBackgroundButton alreadyVerifiedButton;
    /**
     * Ticks about every 100 ms for 5 s; onFinish then restores the label and re-enables the
     * button.
     */
    final CountDownTimer alreadyVerifiedTimer = new CountDownTimer(5000L, 100L) {
        @Override
        public void onFinish() {
            if (alreadyVerifiedButton != null) {
                Logger2.log("SeventhRegistrationStepEmailVerification", "alreadyVerifiedButtonCountDownTimer onFinish()");

                alreadyVerifiedButton.setText(R.string.verification_view_is_verified_button);
                alreadyVerifiedButton.setEnabled(true);
            }
        }

        @Override
        public void onTick(long millisUntilFinished) {
            if (alreadyVerifiedButton != null) {
                // Rounds up, so 4,350 ms left gives 5 and 100 ms left gives 1.
                final int seconds = (int) Math.ceil(millisUntilFinished / 1000.0);
                Logger2.log("SeventhRegistrationStepEmailVerification", "alreadyVerifiedButtonCountDownTimer onTick(" + millisUntilFinished + ") - seconds = " + seconds);
                // The plural form is chosen for seconds + 1, while seconds is the number shown;
                // with 4,350 ms left that is quantity 6 and value 5.
                alreadyVerifiedButton.setText(MainActivity.getInstance().getResources().getQuantityString(R.plurals.retry_countdown, seconds + 1, seconds));
            }
        }
    };

    private CustomBackgroundButton notReceivedEmailButton;

    /**
     * One listener serves both buttons and tells them apart by view id.
     */
    public View.OnClickListener clickListener = new ButtonClickListener(EmailVerificationFragment.this);

    /**
     * Does nothing unless the activity is alive. In the Facebook registration flow it posts the
     * close-app notification instead of navigating; otherwise it follows the same path as a
     * delayed retry.
     */
    private final OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true /* enabled by default */) {
        @Override
        public void handleOnBackPressed() {
            if (MainActivity.getInstance().isActivityAlive()) {
                if (BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data ||
                        BasicRegistrationInformation.loginStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data){
                    MainActivity.getInstance().postCloseAppNotification(true);
                    return;
                }

                proceedFromVerification();
            }
        }
    };

    /**
     * Captured when the fragment object is constructed; proceedFromVerification measures its
     * minimum wait from here.
     */
    private final long creationTimeMillis = System.currentTimeMillis();

    private void bindClickListeners() {
        if (alreadyVerifiedButton != null) {
            alreadyVerifiedButton.setOnClickListener(clickListener);
        }

        if (notReceivedEmailButton != null) {
            notReceivedEmailButton.setOnClickListener(clickListener);
        }

        if (scrollView != null){
            scrollView.attachListeners();
        }
    }

    private void unbindClickListeners() {
        if (alreadyVerifiedButton != null) {
            alreadyVerifiedButton.setOnClickListener(null);
        }

        if (notReceivedEmailButton != null) {
            notReceivedEmailButton.setOnClickListener(null);
        }

        if (scrollView != null){
            scrollView.detachListeners();
        }
    }

    /**
     * Ignores calls within 700 ms of creation on low-memory devices, or 400 ms on others; for
     * example, a back press 300 ms after creation does nothing. After the wait, it pops once if
     * the username page came before, and twice if the legal consent page came before. For any
     * other previous page it returns without navigating or animating.
     */
    final void proceedFromVerification() {
        final long minimumWait = MyApplication.getInstance().isLowMemoryDevice() ? 700 : 400;

        if (System.currentTimeMillis() - creationTimeMillis > minimumWait) {
            Identifiers.PageIdentifier previousPage = ViewManager.getInstance().getPreviousPage();
            if (previousPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME) {
                ViewManager.getInstance().goBackOnce();
            } else if (previousPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT) {
                ViewManager.getInstance().goBackOnce();
                ViewManager.getInstance().goBackOnce();
            } else {
                return;
            }

            // Reached only after one of the two back navigations above.
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
        }
    }

    //Basic overridden methods

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered with this fragment as lifecycle owner, so the callback handles back presses
        // only while the fragment is at least started, and it is removed when the fragment is
        // destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressedCallback);

        // Reset here and in onCreateView, so a recreated view again skips the countdown on its
        // first resume.
        this.firstResume = true;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.firstResume = true;

        rootView = inflater.inflate(R.layout.fragment_reg_flow_layout_7_email_verification, container, false);

        scrollView = rootView.findViewById(R.id.registration_7th_step_email_verification_fragment_scrollview);
        scrollView.setIndicators(
                R.id.registration_7th_step_email_verification_fragment_scrollview_scroll_indicator_top,
                R.id.registration_7th_step_email_verification_fragment_scrollview_scroll_indicator_bottom);

        alreadyVerifiedButton = rootView.findViewById(R.id.registration_7th_step_email_verification_fragment_already_verified_btn);
        notReceivedEmailButton = rootView.findViewById(R.id.registration_7th_step_email_verification_fragment_not_received_email_btn);
        final TextView contentTextView = rootView.findViewById(R.id.registration_7th_step_email_verification_fragment_tv_content_text);
        // Fills the stored email from the registration data into the content text.
        contentTextView.setText(MyApplication.getInstance().getString(R.string.verification_view_no_status_text,
                BasicRegistrationInformation.getInstance().getPreviousEmail()));

        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger2.log("SeventhRegistrationStepEmailVerification", "startDebug:    onDestroy()");
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Logger2.log("SeventhRegistrationStepEmailVerification", "startDebug:    onPause()");
        // Removing the listeners here means a tap cannot reach ButtonClickListener while the
        // fragment is paused.
        this.unbindClickListeners();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        final FragmentActivity activity = getActivity();
        // Skips binding when the activity is gone or finishing or the fragment is being detached
        // or removed, so listeners stay unbound.
        if ((activity == null) || activity.isFinishing() || isDetached() || isRemoving()) {
            return;
        }
        this.bindClickListeners();

        // On a later resume the countdown starts again, so the already-verified button stays
        // disabled for 5 seconds after returning to this screen.
        if (!firstResume) {
            if (alreadyVerifiedButton != null) {
                alreadyVerifiedButton.setEnabled(false);
                alreadyVerifiedTimer.start();
            }
        }
        this.firstResume = false;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Finishes the logo transition once the view exists, if that layout is present.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
        }
    }
}
