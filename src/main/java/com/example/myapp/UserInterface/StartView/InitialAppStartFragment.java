/*
 * Shows the first start screen with sign-up, Google, Facebook and Apple login, a login button and
 * legal links, and moves its MotionLayout from a splash-like layout to its final layout.
 * onCreateView binds the views. onResume refreshes the provider buttons, attaches listeners and
 * schedules or jumps to the layout transition. onPause detaches the listeners and cancels the
 * pending transition. Transition state is shared between startLayoutTransition and the transition
 * listener through _currentLayoutState, _transitionCompleted and the static _transitionInProgress
 * flag. Every attached click listener routes to onButtonClicked, which rate-limits actions through
 * _lastClickTime and blocks account actions while SharedPreferencesManager reports no consent.
 */
package com.example.myapp.UserInterface.StartView;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;
import com.facebook.FacebookSdk;

import dating.tindoo.app.R;

import app.auth.AppleLoginManager;
import app.auth.GoogleLoginManager;

import text.StringUtils;

import app.notifications.MyNotificationManager;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Logger2;
import app.util.Utils;

public class InitialAppStartFragment extends BaseFragment {

    private static final String TAG = "InitialAppStartFragment";
    /**
     * Static, so one flag is shared by every instance of this fragment. It is set when a
     * MotionLayout transition starts and cleared on completion or in onPause, which stops
     * startLayoutTransition from starting a second transition while one runs.
     */
    private static final AtomicBoolean _transitionInProgress = new AtomicBoolean(false);
    // animation
    private MotionLayout _rootMotionLayout;
    /**
     * Becomes true after the first completed transition; onResume then skips the splash delay and
     * jumps to the final layout without a visible animation.
     */
    private boolean _transitionCompleted = false;
    /**
     * The two MotionLayout constraint sets the root layout moves between; fromId and
     * getConstraintId map them to and from layout resource ids.
     */
    enum LayoutStateIdentifier {
        LAYOUT_LIKE_SPLASH_SCREEN,
        LAYOUT_TRANSLATION_DONE;

        /**
         * Only the splash-like constraint id maps to LAYOUT_LIKE_SPLASH_SCREEN; any other id maps
         * to LAYOUT_TRANSLATION_DONE.
         */
        static LayoutStateIdentifier fromId(final int id) {
            if(id == R.id.initial_app_start_fragment_ml_transition_state_like_splash_screen){
                return LAYOUT_LIKE_SPLASH_SCREEN;
            }
            else{
                return LAYOUT_TRANSLATION_DONE;
            }
        }
        static int getConstraintId(final LayoutStateIdentifier layoutStateIdentifier){
            switch (layoutStateIdentifier){
                case LAYOUT_LIKE_SPLASH_SCREEN:
                    return R.id.initial_app_start_fragment_ml_transition_state_like_splash_screen;

                case LAYOUT_TRANSLATION_DONE:
                default:
                    return R.id.initial_app_start_fragment_ml_transition_state_translation_done;
            }
        }
    }
    /**
     * Reset to the splash-like state on every resume, and set from the reached constraint id in
     * onTransitionCompleted.
     */
    private LayoutStateIdentifier _currentLayoutState = LayoutStateIdentifier.LAYOUT_LIKE_SPLASH_SCREEN;
    /**
     * Target of every transition; it is not reassigned in this class, so each resume compares
     * against LAYOUT_TRANSLATION_DONE.
     */
    private LayoutStateIdentifier _desiredLayoutState = LayoutStateIdentifier.LAYOUT_TRANSLATION_DONE;
    protected View rootView = null;
    private Button _signUpButton;
    private Button _facebookButton, _instagramButton, _appleButton, _googleButton;
    private Button _loginButton;
    private View _generalTermsView, _privacyPolicyView,_contactSupportView, _termsAndPrivacyDisclaimerView;
    /**
     * Time of the last click that triggered an action. It starts at 0, so the first click passes
     * the 700 ms check.
     */
    private long _lastClickTime;
    /**
     * Held in a field so the same Runnable instance can be removed from toolbar in onPause and
     * before reposting in onResume.
     */
    private final Runnable _delayedTransitionRunnable = this::startLayoutTransitionDelayed;

    public InitialAppStartFragment() {
        super();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_initial_app_start, container, false);

        // A spacer sized to the status bar height pushes the content below the status bar; it is
        // skipped if the layout has no such view.
        View statusBarTopViewEmptyCompensationImageView = rootView.findViewById(R.id.initial_app_start_status_bar_top_margin);
        if (statusBarTopViewEmptyCompensationImageView != null) {
            statusBarTopViewEmptyCompensationImageView.getLayoutParams().height = MainActivity.getInstance().getStatusBarHeight();
        }

        _rootMotionLayout = rootView.findViewById(R.id.initial_app_start_root_ml);

        _signUpButton = rootView.findViewById(R.id.initial_app_start_btn_sign_up);

        _googleButton = rootView.findViewById(R.id.initial_app_start_continue_with_google);

        _facebookButton = rootView.findViewById(R.id.initial_app_start_btn_continue_with_facebook);

        _instagramButton = rootView.findViewById(R.id.initial_app_start_btn_continue_with_instagram);

        _appleButton = rootView.findViewById(R.id.initial_app_start_btn_continue_with_apple);

        _loginButton = rootView.findViewById(R.id.initial_app_start_btn_login);

        _generalTermsView = rootView.findViewById(R.id.initial_app_start_tv_generalterms);

        _contactSupportView = rootView.findViewById(R.id.initial_app_start_tv_contact_support);

        _privacyPolicyView = rootView.findViewById(R.id.initial_app_start_tv_privacy_policy);

        _termsAndPrivacyDisclaimerView = rootView.findViewById(R.id.initial_app_start_tv_terms_and_privacy_disclaimer);

        // Provider buttons are set from the current ApiClient flags here, and again in onResume
        // and when the config broadcast arrives.
        updateButtonVisibility();
        // The combined disclaimer link starts hidden, while the separate terms and privacy links
        // are shown.
        _termsAndPrivacyDisclaimerView.setVisibility(View.GONE);
        _generalTermsView.setVisibility(View.VISIBLE);
        _privacyPolicyView.setVisibility(View.VISIBLE);

        return rootView;
    }

    @Override
    public void onPause() {

        Logger2.log(TAG, "startDebug:    " + TAG + " - onPause()");
        // Pairs with attachListeners in onResume, so the broadcast receiver and click listeners
        // are not registered twice across pause and resume cycles.
        detachListeners();
        // Cancels a pending delayed transition so it cannot run while the fragment is paused.
        toolbar.removeCallbacks(_delayedTransitionRunnable);
        if (getActivity() != null) {
            // Restores resize behaviour for the soft keyboard, undoing the pan mode set in
            // onResume.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onPause();
        // With the transition listener detached, onTransitionCompleted cannot clear the flag for
        // an interrupted animation. Clearing it here lets the next startLayoutTransition run.
        _transitionInProgress.set(false);
    }

    /**
     * Reads the ApiClient flags on each call, so it can be rerun when configuration arrives later.
     * Instagram stays hidden in every case, and Google additionally needs isGmsAvailable to be
     * true.
     */
    private void updateButtonVisibility(){
        if (!ApiClient.getInstance().isFacebookLoginDisabled()) {
            _facebookButton.setVisibility(View.VISIBLE);
        } else {
            _facebookButton.setVisibility(View.GONE);
        }
        _instagramButton.setVisibility(View.GONE);
        if (!MyApplication.getInstance().isGmsAvailable() || ApiClient.getInstance().isGoogleLoginDisabled()) {
            _googleButton.setVisibility(View.GONE);
        } else {
            _googleButton.setVisibility(View.VISIBLE);
        }
        if (!ApiClient.getInstance().isAppleLoginDisabled()) {
            _appleButton.setVisibility(View.VISIBLE);
        } else {
            _appleButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Skips all setup when the activity is finishing or the fragment is detached or being
        // removed, so no listeners or transitions are set up for a leaving fragment.
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }
        Logger2.log(TAG, "startDebug:    " + TAG + " - onResume()");
        Logger2.log(TAG, "facebookDebug:    " + TAG + " - onResume()");

        updateButtonVisibility();

        attachListeners();

        // When the last email check found an existing email, sign-up is hidden; nothing in this
        // class makes it visible again.
        if(DataService.getInstance().getLastEmailCheck() != null && DataService.getInstance().getLastEmailCheck().doesEmailExist()){
            _signUpButton.setVisibility(View.GONE);
        }

        // Forced back to the splash-like state on each resume, so the check below holds, and a
        // transition is either scheduled or jumped to every time.
        _currentLayoutState = LayoutStateIdentifier.LAYOUT_LIKE_SPLASH_SCREEN;
        Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - onResume - _currentLayoutState = " + _currentLayoutState + " ; _desiredLayoutState = " + _desiredLayoutState);

        if(_currentLayoutState != _desiredLayoutState) {
            if (!_transitionCompleted) {
                // Delay before animating: 4500 ms on low-memory devices or API level 28 and below,
                // 3000 ms otherwise. For example, a device on API 30 that is not low-memory waits
                // 3000 ms.
                long delay = 4500L;//4.5sec
                if(!MyApplication.getInstance().isLowMemoryDevice()
                        && Build.VERSION.SDK_INT > 28) {
                    delay = 3000L;//3sec
                }
                // Removing first keeps only one pending transition if onResume runs again before
                // the delay ends.
                toolbar.removeCallbacks(_delayedTransitionRunnable);
                toolbar.postDelayed(_delayedTransitionRunnable, delay);
            } else {
                // After one completed transition, the final layout is reached again without delay
                // and without a visible animation.
                startLayoutTransition(false);
            }
        }

        // Reopens the router's sheet when it is of type 26, not already showing, and consent is
        // still missing. The call is posted after 200 ms, or 300 ms on low-memory devices.
        if(MainActivity.getInstance().getFragmentRouter()!= null
                && MainActivity.getInstance().getFragmentRouter().getSheetType() == 26
                && !MainActivity.getInstance().getFragmentRouter().isSheetShowing()
                && SharedPreferencesManager.getInstance().hasNoConsent()) {
            long delay = 200L;
            if(MyApplication.getInstance().isLowMemoryDevice()){
                delay = 300L;
            }
            toolbar.postDelayed(() -> openNavigationPrompt(), delay);
        }

        if(getActivity() != null) {
            // Pan mode keeps the layout from resizing when the keyboard opens on this screen;
            // onPause switches back to resize.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
    }

    private void attachListeners() {
        // Listens for the config-finished broadcast so provider buttons are refreshed once
        // configuration loads; detachListeners unregisters it.
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).registerReceiver(_configFinishedReceiver, new IntentFilter("API_GET_CONFIG_FINISHED"));

        if(_rootMotionLayout != null) {
            Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - attachListeners - _currentLayoutState = " + _currentLayoutState + " ; _desiredLayoutState = " + _desiredLayoutState);
            _rootMotionLayout.setTransitionListener(_localTransitionListener);
        }
        if (_signUpButton != null) {
            _signUpButton.setOnClickListener(_clickListener);
        }
        // Provider buttons get the click listener only if the provider is enabled at resume time;
        // onButtonClicked checks the flag again on each click.
        if (!ApiClient.getInstance().isGoogleLoginDisabled() && _googleButton != null) {
            _googleButton.setOnClickListener(_clickListener);
        }
        if (!ApiClient.getInstance().isFacebookLoginDisabled() && _facebookButton != null) {
            _facebookButton.setOnClickListener(_clickListener);
        }
        if (_appleButton != null && !ApiClient.getInstance().isAppleLoginDisabled()) {
            _appleButton.setOnClickListener(_clickListener);
        }
        if (_loginButton != null) {
            _loginButton.setOnClickListener(_clickListener);
        }
        if(_generalTermsView != null) {
            _generalTermsView.setOnClickListener(_clickListener);
        }
        if(_contactSupportView != null) {
            _contactSupportView.setOnClickListener(_clickListener);
        }
        if(_privacyPolicyView != null) {
            _privacyPolicyView.setOnClickListener(_clickListener);
        }
        if(_termsAndPrivacyDisclaimerView != null) {
            _termsAndPrivacyDisclaimerView.setOnClickListener(_clickListener);
        }
    }

    /**
     * Called from onPause to undo attachListeners, so the receiver and transition listener stop
     * firing while the fragment is paused.
     */
    private void detachListeners() {
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).unregisterReceiver(_configFinishedReceiver);

        if(_rootMotionLayout != null) {
            _rootMotionLayout.setTransitionListener(null);
        }
        if (_signUpButton != null) {
            _signUpButton.setOnClickListener(null);
        }
        if (_facebookButton != null) {
            _facebookButton.setOnClickListener(null);
        }
        if (_instagramButton != null) {
            _instagramButton.setOnClickListener(null);
        }
        if (_appleButton != null) {
            _appleButton.setOnClickListener(null);
        }
        if (_loginButton != null) {
            _loginButton.setOnClickListener(null);
        }
        if(_generalTermsView != null) {
            _generalTermsView.setOnClickListener(null);
        }
        if(_contactSupportView != null) {
            _contactSupportView.setOnClickListener(null);
        }
        if(_privacyPolicyView != null) {
            _privacyPolicyView.setOnClickListener(null);
        }
        if(_termsAndPrivacyDisclaimerView != null) {
            _termsAndPrivacyDisclaimerView.setOnClickListener(null);
        }
    }


    /**
     * Target of _delayedTransitionRunnable; this delayed path is the one that plays the full
     * animation.
     */
    private void startLayoutTransitionDelayed(){
        startLayoutTransition(true);//can be animated
    }

    /**
     * Uses only the activity's fragment router, which onResume checked for null before posting
     * this call.
     */
    private static void openNavigationPrompt(){
        MainActivity.getInstance().getFragmentRouter().resumeSheet();
    }

    private void startLayoutTransition(final boolean animateChange){
        Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - startLayoutTransition - _currentLayoutState = " + _currentLayoutState + " ; _desiredLayoutState = " + _desiredLayoutState);

        // With the keyboard open, no transition starts: the keyboard is hidden and this call
        // returns without retrying, leaving the next resume to try again.
        if(keyboardVisible){
            ViewManager.getInstance().hideKeyboard();
            return;
        }

        Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - startLayoutTransition - _rootMotionLayout != null ? " + (_rootMotionLayout != null) + " ; _transitionInProgress ? " + _transitionInProgress.get());
        // A missing MotionLayout, or a transition already running, makes this call a no-op.
        if(_rootMotionLayout != null && !_transitionInProgress.get()) {
            if (_currentLayoutState != _desiredLayoutState) {
                final int startConstraintId = LayoutStateIdentifier.getConstraintId(_currentLayoutState);
                final int endConstraintId = LayoutStateIdentifier.getConstraintId(_desiredLayoutState);

                // Builds the transition from the current to the desired constraint set; on a fresh
                // resume this runs from splash-like to translation-done.
                _rootMotionLayout.setTransition(startConstraintId, endConstraintId);
                if(!animateChange){
                    Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - startLayoutTransition - !animateChange - skipping animation");
                    // Jumping to 99% before transitionToEnd makes the remaining animation almost
                    // instant while still reaching the end state through the transition, so the
                    // listener can record it.
                    _rootMotionLayout.setProgress(0.99f);
                }
                _rootMotionLayout.transitionToEnd();
                Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - startLayoutTransition - transition should have been started");
            }
        }
    }

    @Override
    public void onDestroy() {

        Logger2.log(TAG, "startDebug:    " + TAG + " - onDestroy()");

        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Hides the keyboard when leaving; ViewManager is null-checked before use.
        ViewManager manager = ViewManager.getInstance();
        if(manager != null){
            manager.hideKeyboard();
        }
        super.onDetach();
    }

    /**
     * One listener serves every clickable view; onButtonClicked dispatches on the view id.
     */
    private final View.OnClickListener _clickListener = this::onButtonClicked;

    private void onButtonClicked(View view) {
        // Clicks on a fragment that is going away only give haptic feedback and do nothing else.
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            return;
        }

        // Runs for every accepted click, including the legal links, so email validation must be
        // redone after any click on this screen.
        BasicRegistrationInformation.getInstance().setEmailValidated(false);

        // Missing consent blocks sign-up, login and the provider buttons, while the legal and
        // support links still work.
        final boolean hasNoConsent = SharedPreferencesManager.getInstance().hasNoConsent();
        // clicks within 700 ms of the last handled click are ignored
        final boolean isClickTooRecent = System.currentTimeMillis() - _lastClickTime < 700L;
        // Sign-up first tries a shortcut login. If the last email check found an existing,
        // non-empty email, the generated email and then the stored email are compared with it. On
        // a match, the user is logged in directly instead of starting registration.
        if (view.getId() == R.id.initial_app_start_btn_sign_up) {
            boolean shortcutLoggedIn = false;
            if(!hasNoConsent
                    && !isClickTooRecent
                    && DataService.getInstance().getLastEmailCheck() != null && DataService.getInstance().getLastEmailCheck().doesEmailExist()
                    && StringUtils.hasText(DataService.getInstance().getLastEmailCheck().getEmail())){
                Logger2.log(TAG, "startDebug:    " + TAG + " - onClick() - initial_app_start_btn_sign_up. getLastCheckedAnonymousEmail: " + StringUtils.isNotEmpty(DataService.getInstance().getLastEmailCheck().getEmail()));
                // The generated email is paired with generateEncodedPassword, while the
                // stored-email branch below derives the password with transformEmail.
                String anonymousEmail = RegistrationFormController.getInstance().generateEmail();
                if(anonymousEmail != null
                        && anonymousEmail.equals(DataService.getInstance().getLastEmailCheck().getEmail())){
                    ViewManager.getInstance().showLoadingSymbol2(false);
                    DataService.getInstance().authorizeUserNormally2("email", anonymousEmail, RegistrationFormController.getInstance().generateEncodedPassword(), false, false);
                    // A shortcut login skips the registration flow below; _lastClickTime is not
                    // updated on this path.
                    shortcutLoggedIn = true;
                }
                else {
                    String anonymousEmail_FromPersistentStorage = RegistrationFormController.getInstance().getStoredEmailOrNull();
                    if (anonymousEmail_FromPersistentStorage != null
                            && anonymousEmail_FromPersistentStorage.equals(DataService.getInstance().getLastEmailCheck().getEmail())) {
                        ViewManager.getInstance().showLoadingSymbol2(false);
                        DataService.getInstance().authorizeUserNormally2("email", anonymousEmail_FromPersistentStorage, RegistrationFormController.getInstance().transformEmail(anonymousEmail_FromPersistentStorage), false, false);
                        shortcutLoggedIn = true;
                    }
                }
            }
            // Runs only if consent exists, no shortcut login started, and the click is not within
            // 700 ms of the last handled one.
            if(!hasNoConsent
                && !shortcutLoggedIn
                && !isClickTooRecent) {
                // During the registration cooldown, only a notification is shown.
                if (BasicRegistrationInformation.isRegistrationCooldown()) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().registrationNotAllowedArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                } else if (DataService.getInstance().isLoginInProgress() && DataService.getInstance().getLastEmailCheck() != null && StringUtils.isNotEmpty(DataService.getInstance().getLastEmailCheck().getEmail())) {
                    // nothing to do
                } else {
                    // Complete registration data in normal mode, with legal consent still
                    // required, resumes at the consent step: the username page is opened, then the
                    // legal consent page.
                    if (BasicRegistrationInformation.getInstance().isLegalConsentRequired()
                            && BasicRegistrationInformation.getInstance().isNameAvailable()
                            && BasicRegistrationInformation.getInstance().getGender() != null
                            && BasicRegistrationInformation.getInstance().getDateOfBirth() != null
                            && BasicRegistrationInformation.getInstance().getValidatedArea() != null
                            && BasicRegistrationInformation.getInstance().getName() != null
                            && BasicRegistrationInformation.MODE_NORMAL == BasicRegistrationInformation.getInstance().getLoginMode()) {

                        _lastClickTime = System.currentTimeMillis();
                        BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registration_Empty_Data, TAG);

                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME, null);
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);
                    } else {
                        // Otherwise registration starts over: data is cleared, the mode is reset
                        // to normal if needed, and the flow opens at the gender page.
                        BasicRegistrationInformation.getInstance().cleanUp2(false);

                        _lastClickTime = System.currentTimeMillis();
                        if (BasicRegistrationInformation.getInstance().getLoginMode() != BasicRegistrationInformation.MODE_NORMAL) {
                            BasicRegistrationInformation.getInstance().resetAndSetMode(BasicRegistrationInformation.MODE_NORMAL);
                        }
                        BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registration_Empty_Data, TAG);

                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER, null);
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_SIGNUP_NORMAL");
                        // IP information is requested only while no EEA status is known yet.
                        if(!AnalyticsService.getInstance().hasEeaStatus()) {
                            DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                        }
                    }
                }
            }
        }
        else if (view.getId() == R.id.initial_app_start_continue_with_google) {
            // Google sign-in requires isGmsAvailable, an enabled provider, consent, and a click
            // outside the 700 ms window.
            if(MyApplication.getInstance().isGmsAvailable() && !ApiClient.getInstance().isGoogleLoginDisabled()
                    && !hasNoConsent && !isClickTooRecent) {
                _lastClickTime = System.currentTimeMillis();
                GoogleLoginManager.getInstance().signIn();
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_CONTINUE_WITH_GOOGLE");
            }
        }
        else if (view.getId() == R.id.initial_app_start_btn_continue_with_facebook) {
            if(!ApiClient.getInstance().isFacebookLoginDisabled() && !hasNoConsent && !isClickTooRecent) {
                Logger2.log(TAG, "startDebug:    " + TAG + " - onClick() - initial_app_start_btn_continue_with_facebook");
                _lastClickTime = System.currentTimeMillis();
                if(MainActivity.getInstance() != null) {
                    if (FacebookSdk.isInitialized()) {
                        // Facebook login is held back until 7000 ms after
                        // MainActivity.lastLoadTime. For example, if lastLoadTime was 2000 ms ago,
                        // DelayedFacebookLoginTask runs in 5000 ms; at 7000 ms or more, the login
                        // opens immediately.
                        final long timeToWaitAfterAppBecameReadyFromAppWasBackgrounded = 7000L;
                        long timeSinceAppBecameReadyFromAppWasBackgrounded = System.currentTimeMillis() - MainActivity.getInstance().lastLoadTime;
                        if (timeSinceAppBecameReadyFromAppWasBackgrounded < timeToWaitAfterAppBecameReadyFromAppWasBackgrounded) {
                            // Posted on the main looper, so the task runs on the UI thread. It is
                            // not cancelled when the fragment pauses; the task itself checks
                            // isActivityAlive before showing the login.
                            Handler latePostHandler = new Handler(Looper.getMainLooper());
                            latePostHandler.postDelayed(new DelayedFacebookLoginTask(this), timeToWaitAfterAppBecameReadyFromAppWasBackgrounded - timeSinceAppBecameReadyFromAppWasBackgrounded);
                        } else {
                            Utils.showFacebookLogin(this, true);
                        }
                        // Tracked on both the delayed and the immediate path.
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_CONTINUE_WITH_FACEBOOK");
                    }
                    else {
                        // An uninitialized SDK is reported with the time since lastLoadTime, and
                        // initialization is requested again; no login opens from this click.
                        String cause = "tried to login via Facebook while it's not initialized. millis since first creation: "+(System.currentTimeMillis() - MainActivity.getInstance().lastLoadTime);
                        ErrorReporter.report(new Throwable(cause), cause);
                        AnalyticsService.getInstance().initFacebook();
                    }
                }
            }
        }
        else if (view.getId() == R.id.initial_app_start_btn_continue_with_instagram) {
            // the Instagram button is always hidden, nothing to do
        }
        else if (view.getId() == R.id.initial_app_start_btn_continue_with_apple) {
            if(!ApiClient.getInstance().isAppleLoginDisabled()
                    && !hasNoConsent && !isClickTooRecent) {
                Logger2.log(TAG, "startDebug:    " + TAG + " - onClick() - initial_app_start_btn_continue_with_apple");
                _lastClickTime = System.currentTimeMillis();
                AppleLoginManager.getInstance().login();
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_CONTINUE_WITH_APPLE");
            }
        }
        else if(view.getId() == R.id.initial_app_start_btn_login) {
            Logger2.log(TAG, "startDebug:    " + TAG + " - onClick() - initial_app_start_tv_login");
            // Opens the login page only when consent exists and the click is not too recent.
            if (!hasNoConsent && !isClickTooRecent) {
                _lastClickTime = System.currentTimeMillis();
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
            }
        }
        else if (view.getId() == R.id.initial_app_start_tv_generalterms) {
            Logger2.log(TAG, "startDebug:    " + TAG + " - onClick() - initial_app_start_tv_generalterms");
            // Legal and support links are rate-limited but not gated by consent.
            if (!isClickTooRecent) {
                _lastClickTime = System.currentTimeMillis();
                Utils.openGeneralTerms(true);
            }
        }
        else if (view.getId() == R.id.initial_app_start_tv_contact_support) {
            Context context = getContext();
            // Support mail is sent only while the fragment has a context.
            if (context != null && !isClickTooRecent) {
                _lastClickTime = System.currentTimeMillis();
                Utils.sendSupportMail();
            }
        }
        else if (view.getId() == R.id.initial_app_start_tv_privacy_policy) {
            Logger2.log(TAG, "startDebug:    " + TAG + " - onClick() - initial_app_start_tv_privacy_policy");
            if (!isClickTooRecent) {
                _lastClickTime = System.currentTimeMillis();
                Utils.openDataPrivacy(true);
            }
        }
        else if (view.getId() == R.id.initial_app_start_tv_terms_and_privacy_disclaimer) {
            // The disclaimer opens the general terms, the same target as the terms link.
            if (!isClickTooRecent) {
                _lastClickTime = System.currentTimeMillis();
                Utils.openGeneralTerms(true);
            }
        }
        // Every click that passes the first check ends here, so haptic feedback also fires for
        // ignored or blocked clicks.
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Keeps the transition state in step with MotionLayout; it is attached in attachListeners and
     * removed in detachListeners.
     */
    private final MotionLayout.TransitionListener _localTransitionListener = new MotionLayout.TransitionListener() {
        @Override
        public void onTransitionStarted(final MotionLayout motionLayout, final int startId, final int endId) {
            Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - _localTransitionListener - onTransitionStarted");

            // Set so startLayoutTransition ignores further requests until the transition
            // completes.
            _transitionInProgress.set(true);
        }
        @Override
        public void onTransitionChange(final MotionLayout motionLayout, final int startId, final int endId, final float progress) {
        }
        @Override
        public void onTransitionCompleted(final MotionLayout motionLayout, final int currentId) {
            Logger2.log(TAG, "startAnimationDebug:     " + TAG + " - _localTransitionListener - onTransitionCompleted");

            // The reached constraint id decides the new state; any id other than the splash-like
            // one counts as done.
            _currentLayoutState = LayoutStateIdentifier.fromId(currentId);
            if(_currentLayoutState == LayoutStateIdentifier.LAYOUT_TRANSLATION_DONE) {
                // Once the final layout is reached, the activity's initial logo layout is hidden
                // if it exists.
                View animatedLogo = MainActivity.getInstance().initialAppLogoLayout;
                if (animatedLogo != null) {
                    animatedLogo.setVisibility(View.GONE);
                }
            }

            // Marks the first completion so later resumes skip the delay, and clears the running
            // flag for the next transition.
            _transitionCompleted = true;
            _transitionInProgress.set(false);
        }
        @Override
        public void onTransitionTrigger(final MotionLayout motionLayout, final int triggerId, final boolean positive, final float progress) {
        }
    };

    /**
     * Refreshes provider buttons when the config broadcast arrives. The broadcast is ignored if
     * the activity is not alive, or if the fragment has no context or is detached or being
     * removed.
     */
    private final BroadcastReceiver _configFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if(!MainActivity.getInstance().isActivityAlive()
                    || getContext() == null
                    || isDetached()
                    || isRemoving()) {
                return;
            }
            updateButtonVisibility();
        }
    };


    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final MotionLayout animatedLogo = MainActivity.getInstance().initialAppLogoLayout;

        // Provider button labels share one format string, filled with each provider's name from
        // resources.
        _googleButton.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.google)));
        _appleButton.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.apple)));
        _facebookButton.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.facebook)));
        _instagramButton.setText(MyApplication.getInstance().getString(R.string.continue_with_siwp, MyApplication.getInstance().getString(R.string.instagram)));
    }
}
