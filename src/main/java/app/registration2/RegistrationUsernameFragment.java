/*
 * Runs a registration screen where the user enters a username, email and password, sends all three
 * to the server for validation, and moves on once each comes back valid. A UserInputHelper wraps
 * each field and reports state changes through the StateListener callbacks, which recompute the
 * next button and re-validate fields left invalid. A tap on a field is routed through a hidden
 * anchor EditText: the tapped field's id is remembered, the anchor takes focus, and focus is
 * handed back once the keyboard is up. Validation results arrive as a local broadcast, and
 * accepted values are written into the shared BasicRegistrationInformation singleton. Listeners
 * are attached in onResume and removed in onPause, while the broadcast receiver lives from
 * onCreateView to onDestroyView.
 */
package app.registration2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.Group;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;
import com.google.android.material.textfield.TextInputLayout;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;

import app.notifications.MyNotificationManager;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import text.StringUtils;

/**
 * Serves as the click listener for the buttons, the email clicker and the support link, as the
 * focus listener for the three fields and the anchor, and as the StateListener for all three
 * UserInputHelpers, so one instance routes every event on the screen.
 */
public class RegistrationUsernameFragment extends BaseFragment implements
        View.OnClickListener,
        View.OnFocusChangeListener,
        UserInputHelper.StateListener {

    /**
     * Set in onCreateView and nulled in onDestroyView; the global layout listener null-checks it
     * because it can fire around that window.
     */
    protected View rootView = null;
    private ScrollView scrollView;
    private CustomBackgroundTextInputEditText usernameEditText;
    private CustomBackgroundTextInputEditText emailEditText;
    private CustomBackgroundTextInputEditText passwordEditText;
    private TextInputLayout usernameInputLayout;
    private TextInputLayout emailInputLayout;
    private TextInputLayout passwordInputLayout;
    /**
     * Takes focus for a moment while a tapped field waits for the keyboard. It copies the tapped
     * field's input type and IME options, so the keyboard that opens matches that field.
     */
    private EditText anchorEditText;


    private TextView termsTextView;

    /**
     * Overlay on the email field. It is shown and clickable only when a previous login id exists
     * and email change mode is off; otherwise it is hidden.
     */
    private View emailClickerView;

    private View contactSupportView;

    /**
     * Kept so onDestroyView can remove it if the layout never produced a non-zero height.
     */
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    /**
     * Stays 0 until the root view first lays out with a non-zero height. Because the fragment
     * instance can outlive its view, a later onCreateView skips measuring once this is set.
     */
    private int contentHeight;

    /**
     * 0 means no focus handoff is pending. A view id means that field was tapped and focus went to
     * the anchor. -1 means refocusActiveField has just asked that field to take focus back. The
     * field's next focus event resets the value to 0, which ends the cycle.
     */
    private int focusedViewId;

    /**
     * The helpers are created once per fragment instance and are only rebound to new views in
     * onCreateView, so their state and cached notifications survive a view recreation.
     */
    private UserInputHelper usernameField;
    private UserInputHelper emailField;
    private UserInputHelper passwordField;

    /**
     * The values sent in the latest validation request. A response is only applied when its
     * username equals pendingUsername, and the screen only advances when the stored values equal
     * all three.
     */
    private String pendingUsername;
    private String pendingEmail;
    private String pendingPassword;

    /**
     * Snapshots of the already stored name, email and password, taken in onResume. The go-back
     * path writes them back into BasicRegistrationInformation.
     */
    private String savedUsername;
    private String savedEmail;
    private String savedPassword;

    private CustomBackgroundButton nextButton;

    private CustomBackgroundButton goBackButton;

    /**
     * Set once onValid has cleared the stored data because the email was changed. While it is
     * true, updateInputEnabledState keeps username and password editable even though a previous
     * login id exists.
     */
    private boolean resetPending = false;

    /**
     * Turned on by startChangeEmail. It keeps the email clicker hidden in attachListeners and lets
     * onValid notice that the email differs from the previous one.
     */
    private boolean emailChangeMode = false;

    /**
     * Makes the onboarding analytics event fire at most once per fragment instance, however often
     * the button toggles.
     */
    private boolean analyticsSent;

    /**
     * When true, onValid skips the cross-field re-validation and the button update. onCreateView
     * clears it for each new view.
     */
    private boolean updatesPaused;

    /**
     * Handles the validation-finished broadcast that onCreateView registers.
     */
    private final BroadcastReceiver validationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Runs before the lifecycle check, so the splash screen is hidden even when the result
            // is then dropped because the fragment is leaving.
            ViewManager.getInstance().hideSplashScreen(false);

            if (getActivity() == null ||
                    getActivity().isFinishing() ||
                    isDetached() ||
                    isRemoving()) {
                return;
            }
            handleValidationResult(intent);
        }
    };

    /**
     * Called from onResume. Null checks cover views that findViewById did not resolve. The
     * clicker's visibility is decided here again each time, because detachListeners hides it on
     * pause.
     */
    private void attachListeners() {
        if (usernameEditText != null) {
            usernameEditText.setOnFocusChangeListener(this);
            usernameEditText.setOnClickListener(view -> onUsernameClick(view));
            // The username's editor action is wired only when both the email and password layouts
            // are disabled, as in the social sign-up path set up in onViewCreated. Then IME GO on
            // the username submits through the next button.
            if (!(emailInputLayout.isEnabled() ||
                    passwordInputLayout.isEnabled())) {
                usernameEditText.setOnEditorActionListener((v, actionId, event) ->
                        onUsernameEditorAction(v, actionId, event));
            }
        }

        if (emailEditText != null) {
            emailEditText.setOnFocusChangeListener(this);
            emailEditText.setOnClickListener(view -> onEmailClick(view));
        }

        if (emailClickerView != null) {
            // Only a returning registration with a non-empty previous login id, and not yet in
            // email change mode, gets the tappable overlay that offers to change the email.
            if ((BasicRegistrationInformation.getInstance().getPreviousLoginId() != null)
                    && (!BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty())
                    && (!emailChangeMode)) {
                emailClickerView.setOnClickListener(this);
                emailClickerView.setVisibility(View.VISIBLE);

            } else {
                emailClickerView.setOnClickListener(null);
                emailClickerView.setVisibility(View.GONE);
            }
        }

        if (passwordEditText != null) {
            passwordEditText.setOnFocusChangeListener(this);
            passwordEditText.setOnClickListener(view -> onPasswordClick(view));
            passwordEditText.setOnEditorActionListener((v, actionId, event) ->
                    onPasswordEditorAction(v, actionId, event));
        }

        if (anchorEditText != null) {
            anchorEditText.setOnFocusChangeListener(this);
        }

        // Lets each helper react to its field again after a pause. This pairs with the clearCache
        // calls in detachListeners.
        if (usernameField != null) {
            usernameField.attach();
        }
        if (emailField != null) {
            emailField.attach();
        }
        if (passwordField != null) {
            passwordField.attach();
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        if (goBackButton != null) {
            goBackButton.setOnClickListener(this);
        }

        if (contactSupportView != null) {
            contactSupportView.setOnClickListener(this);
        }
    }

    /**
     * Unlocks username and password when no previous login id exists or a reset is pending.
     * Otherwise it greys them out and disables them. The isEnabled checks make the restyling run
     * only on an actual change, so repeated onResume calls do not reapply styles or flip the
     * lottie indicators.
     */
    private void updateInputEnabledState() {

        // The toggle icon is removed on every call. Only the unlocked branch adds it back after
        // 100 ms, so locked password fields never show the visibility toggle.
        passwordInputLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        Logger2.log("FourthRegistrationStepUsernameFragment", "focusDebug:    checkInputEnabledState() for " + BasicRegistrationInformation.getInstance().getPreviousLoginId());
        if ((resetPending) || (BasicRegistrationInformation.getInstance().getPreviousLoginId() == null) || BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty()) {
            if (!usernameInputLayout.isEnabled()) {
                usernameEditText.applyStyle(R.style.default_edittext_style, R.color.lov_color_redesign_normal_text_dark);

                usernameField.setLottieVisible(true);
                usernameInputLayout.setEnabled(true);
            }
            toolbar.postDelayed(() -> showPasswordEndIcon(), 100);

            if (!passwordInputLayout.isEnabled()) {

                passwordEditText.applyStyle(R.style.default_edittext_style, R.color.lov_color_redesign_normal_text_dark);
                passwordField.setLottieVisible(true);
                passwordInputLayout.setEnabled(true);

            }

        } else {
            if (usernameInputLayout.isEnabled()) {
                usernameEditText.applyStyle(R.style.disabled_edittext_style, R.color.lov_color_default_gray);
                usernameField.setLottieVisible(false);
                usernameInputLayout.setEnabled(false);
            }
            if (passwordInputLayout.isEnabled()) {
                passwordEditText.applyStyle(R.style.disabled_edittext_style, R.color.lov_color_default_gray);
                passwordField.setLottieVisible(false);
                passwordInputLayout.setEnabled(false);
            }
            // Moves focus to the scroll view's content so neither disabled field keeps focus.
            scrollView.getChildAt(0).requestFocus();
        }

    }

    /**
     * Enables the next button only when all three helpers report state 3. A missing helper or any
     * other state disables it. The first time the button becomes enabled, the analytics event is
     * sent.
     */
    private void updateNextButtonState() {

        Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    checkNextButtonState()");
        if (nextButton != null) {
            // state 3: the input has been validated
            if (usernameField != null
                    && usernameField.getState() == 3
                    && emailField != null
                    && emailField.getState() == 3
                    && passwordField != null
                    && passwordField.getState() == 3) {
                Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    checkNextButtonState() - set to enabled");
                nextButton.setEnabled(true);
                if (!analyticsSent) {
                    analyticsSent = true;
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REG_USERNAME");
                }
            } else {
                Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    checkNextButtonState() - set to disabled");
                nextButton.setEnabled(false);
            }
        }
    }

    /**
     * Mirrors attachListeners for onPause. It also clears each helper's cache and hides the email
     * clicker; attachListeners decides the clicker's visibility again on resume.
     */
    private void detachListeners() {
        if (usernameEditText != null) {
            usernameEditText.setOnFocusChangeListener(null);
            usernameEditText.setOnClickListener(null);
            usernameEditText.setOnEditorActionListener(null);
        }
        usernameField.clearCache();
        if (emailEditText != null) {
            emailEditText.setOnFocusChangeListener(null);
            emailEditText.setOnClickListener(null);
            emailEditText.setOnEditorActionListener(null);
        }

        if (emailField != null) {
            emailField.clearCache();
        }

        if (emailClickerView != null) {
            emailClickerView.setOnClickListener(null);
            emailClickerView.setVisibility(View.GONE);
        }

        if (passwordEditText != null) {
            passwordEditText.setOnFocusChangeListener(null);
            passwordEditText.setOnClickListener(null);
            passwordEditText.setOnEditorActionListener(null);
        }

        if (passwordField != null) {
            passwordField.clearCache();
        }

        if (anchorEditText != null) {
            anchorEditText.setOnFocusChangeListener(null);
        }

        if (nextButton != null) {
            nextButton.setOnClickListener(null);
        }
        if (goBackButton != null) {
            goBackButton.setOnClickListener(null);
        }

        if (contactSupportView != null) {
            contactSupportView.setOnClickListener(null);
        }
    }


    /**
     * notifyOnly is true when called from onFocusChange, because the view already has focus, and
     * false when called from a click. A field tap with no pending handoff records the field, marks
     * its helper focused and moves focus to the anchor. The anchor's own focus event then shows
     * the keyboard and schedules refocusActiveField. The whole handoff is skipped when the anchor
     * is missing or GONE.
     */
    private void handleEditTextFocus(@NonNull View v, boolean notifyOnly) {

        if ((anchorEditText != null) && (anchorEditText.getVisibility() != View.GONE)) {

            if (notifyOnly || v.hasFocus()) {
                if (v.getId() == anchorEditText.getId()) {
                    // The anchor only acts while a field id is pending. Focus is handed back at
                    // once if the keyboard is already visible, and after the device default delay
                    // otherwise.
                    if (focusedViewId != 0) {
                        if (ViewManager.getInstance().getInputMethodManager() != null) {
                            ViewManager.getInstance().getInputMethodManager().showSoftInput(v, 0);
                        }
                        v.postDelayed(() -> refocusActiveField(), keyboardVisible ? 0 : DeviceConstants.getDefaultDelay());
                    }
                } else {
                    if (focusedViewId == 0) {

                        // Remember the tapped field before the focus moves to the anchor
                        focusedViewId = v.getId();

                        if (v instanceof EditText) {
                            try {
                                // Copies the tapped field's input type and IME options to the
                                // anchor, so an email or password keyboard does not change type
                                // during the handoff.
                                anchorEditText.setInputType(((EditText) v).getInputType());
                                anchorEditText.setImeOptions(((EditText) v).getImeOptions());
                                // state 1: focused
                                if (focusedViewId == usernameEditText.getId()) {
                                    // The field itself is about to lose focus to the anchor, so
                                    // its helper is told explicitly to show the focused state.
                                    usernameField.applyState(1);
                                } else if ((emailField != null) && (emailEditText != null) && (focusedViewId == emailEditText.getId())) {
                                    emailField.applyState(1);

                                } else if ((passwordField != null) && (passwordEditText != null) && (focusedViewId == passwordEditText.getId())) {
                                    passwordField.applyState(1);
                                }
                            } catch (Throwable e) {
                                ErrorReporter.report(e);
                            }
                        }

                        anchorEditText.requestFocus();
                    } else if (focusedViewId == -1) {
                        focusedViewId = 0;
                    }
                }
            } else {
                Logger2.log("FourthRegistrationStepUsernameFragment", "handleEditTextsFocussing ignored");
            }
        }

        // state 4: invalid
        if (keyboardVisible && ((usernameField.getState() == 4)
                || ((emailField != null) && (emailField.getState() == 4))
                || ((passwordField != null) && (passwordField.getState() == 4)))) {
            scrollToFocusedField(true);
        }
    }

    /**
     * Reads the response and the original request from the broadcast extras. Each field is judged
     * only if its current text still equals what was sent, so a field edited after submitting
     * keeps its own state. For each field, invalid is checked first, then conflict, then valid;
     * for example, "email" in both the invalid and valid lists counts as invalid. Accepted values
     * are stored, and the screen advances only when all three stored values match the pending
     * ones.
     */
    private synchronized void handleValidationResult(Intent intent) {
        Logger2.log("FourthRegistrationStepUsernameFragment", "registrationDebug:    handleValidationRequestFinished()");
        Serializable value = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
        Serializable requestData = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");

        // Broadcasts for other request types, or without a request object, end here.
        if (!(requestData instanceof ValidateRegistrationRequestDto)) {
            return;
        }

        ValidateRegistrationRequestDto requestDto = (ValidateRegistrationRequestDto) requestData;

        String usernameString = null;
        String passwordString = null;
        String emailString = null;

        // Responses for an earlier submission whose username differs from pendingUsername are
        // ignored, so a stale reply cannot mark current fields.
        if ((requestDto.getUsername() != null) && (!requestDto.getUsername().isEmpty()) && (requestDto.getUsername().equals(pendingUsername))) {
            if (value instanceof ValidateResponse) {

                ValidateResponse validateResponse = (ValidateResponse) value;

                if (passwordField != null) {
                    passwordString = passwordField.getText();
                    if ((passwordString != null) && (!passwordString.isEmpty()) && (requestDto.getPassword() != null) && (passwordString.equals(requestDto.getPassword()))) {
                        // Password only has invalid and valid outcomes here; there is no conflict
                        // check. Only a valid result stores the password.
                        if ((validateResponse.invalid != null) && (validateResponse.invalid.size() > 0) && (Utils.jsonArrayContains(validateResponse.invalid, "password"))) {
                            passwordField.applyState(4);
                        } else if ((validateResponse.valid != null) && (validateResponse.valid.size() > 0) && (Utils.jsonArrayContains(validateResponse.valid, "password"))) {
                            passwordField.applyState(3);
                            BasicRegistrationInformation.getInstance().setPassword(passwordString);
                        }
                    }
                }
                if (emailField != null) {
                    emailString = emailField.getText();
                    if ((emailString != null) && (!emailString.isEmpty()) && (requestDto.getMail() != null) && (emailString.equals(requestDto.getMail()))) {
                        if ((validateResponse.invalid != null) && (validateResponse.invalid.size() > 0) && (Utils.jsonArrayContains(validateResponse.invalid, "email"))) {
                            emailField.applyState(4);
                            // The message arguments are cached in the helper against this exact
                            // email text and are also shown at once on the email layout.
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().wrongEmailArgs();
                            emailField.cacheNotifications(emailString, args);
                            MyNotificationManager.getInstance().handleNotification(emailInputLayout, Identifiers.NotificationIdentifier.Unspecified, args);

                        } else if ((validateResponse.conflict != null) && (validateResponse.conflict.size() > 0) && (Utils.jsonArrayContains(validateResponse.conflict, "email"))) {
                            emailField.applyState(4);
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().existingEmailArgs();
                            emailField.cacheNotifications(emailString, args);
                            MyNotificationManager.getInstance().handleNotification(emailInputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                        } else if ((validateResponse.valid != null) && (validateResponse.valid.size() > 0) && (Utils.jsonArrayContains(validateResponse.valid, "email"))) {
                            emailField.applyState(3);
                            BasicRegistrationInformation.getInstance().setEmail(emailString);
                        }
                    }
                }

                // Username is handled last, after password and email, so the final check below
                // sees every value stored by this response.
                usernameString = usernameField.getText();
                if ((usernameField.getText() != null) && (!usernameString.isEmpty()) && (requestDto.getUsername() != null) && (usernameString.equals(requestDto.getUsername()))) {
                    if ((validateResponse.invalid != null) && (validateResponse.invalid.size() > 0) && (Utils.jsonArrayContains(validateResponse.invalid, "username"))) {
                        usernameField.applyState(4);
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().usernameInvalidArgs();
                        usernameField.cacheNotifications(usernameString, args);
                        MyNotificationManager.getInstance().handleNotification(usernameInputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                    } else if ((validateResponse.conflict != null) && (validateResponse.conflict.size() > 0) && (Utils.jsonArrayContains(validateResponse.conflict, "username"))) {
                        usernameField.applyState(4);
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().existingUsernameArgs();
                        usernameField.cacheNotifications(usernameString, args);
                        MyNotificationManager.getInstance().handleNotification(usernameInputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                    } else if ((validateResponse.valid != null) && (validateResponse.valid.size() > 0) && (Utils.jsonArrayContains(validateResponse.valid, "username"))) {
                        usernameField.applyState(3);
                        BasicRegistrationInformation.getInstance().setName(usernameString);
                    }
                }

                // For example, if username and password come back valid but the email is a
                // conflict, setEmail is not called. Unless the stored email already equals
                // pendingEmail, the screen scrolls instead of advancing.
                if ((BasicRegistrationInformation.getInstance().getName() != null) && (!BasicRegistrationInformation.getInstance().getName().isEmpty()) && (BasicRegistrationInformation.getInstance().getName().equals(pendingUsername))
                        && (BasicRegistrationInformation.getInstance().getEmail() != null) && (!BasicRegistrationInformation.getInstance().getEmail().isEmpty()) && (BasicRegistrationInformation.getInstance().getEmail().equals(pendingEmail))
                        && (BasicRegistrationInformation.getInstance().getPassword() != null) && (!BasicRegistrationInformation.getInstance().getPassword().isEmpty()) && (BasicRegistrationInformation.getInstance().getPassword().equals(pendingPassword))) {

                    // A successful submission ends any reset started by an email change.
                    resetPending = false;
                    BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                } else {
                    scrollToFocusedField(false);
                }
            }
        }
    }

    private void onUsernameClick(View view) {
        Logger2.log("FourthRegistrationStepUsernameFragment", "focusDebug:    etUsername - onClick - normal starting handleEditTextsFocussing()");
        handleEditTextFocus(view, false);

    }

    /**
     * Returns true for every action, so the keyboard's own handling never runs. Only GO submits,
     * by clicking the next button.
     */
    private boolean onUsernameEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_GO) {
            nextButton.performClick();
        }
        return true;
    }

    private void onEmailClick(View view) {
        Logger2.log("FourthRegistrationStepUsernameFragment", "focusDebug:    etEmail - onClick - normal starting handleEditTextsFocussing()");
        handleEditTextFocus(view, false);
    }

    private void onPasswordClick(View view) {
        Logger2.log("FourthRegistrationStepUsernameFragment", "focusDebug:    etPassword - onClick - normal starting handleEditTextsFocussing()");
        handleEditTextFocus(view, false);
    }

    /**
     * Like the username handler, it consumes every editor action and submits only on GO.
     */
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event) {

        if (actionId == EditorInfo.IME_ACTION_GO) {
            nextButton.performClick();
        }
        return true;
    }

    /**
     * Posted 100 ms after unlocking in updateInputEnabledState, which removed the toggle at its
     * start.
     */
    private void showPasswordEndIcon() {
        passwordInputLayout.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
    }

    /**
     * Posted from the anchor's focus event, with a delay that lets the keyboard appear before
     * focus returns to the recorded field.
     */
    private void refocusActiveField() {
        onKeyboardShown();
    }

    /**
     * Passed as the action of the change-email prompt. It turns on change mode, hides the overlay,
     * puts the cursor at the end of the current email, then focuses the field and asks for the
     * keyboard.
     */
    private void startChangeEmail() {
        emailChangeMode = true;
        Logger2.log("FourthRegistrationStepUsernameFragment", "focusDebug:    etEmail - onClick - changeEmailRbl started");
        emailClickerView.setOnClickListener(null);
        emailClickerView.setVisibility(View.GONE);
        emailEditText.setSelection(emailEditText.getText().length());
        emailEditText.requestFocus();
        if (ViewManager.getInstance().getInputMethodManager() != null) {
            ViewManager.getInstance().getInputMethodManager().showSoftInput(emailEditText, 0);
        }
    }

    /**
     * Posted scrolls can run after the fragment starts leaving; the guard skips them then.
     */
    private void scrollBy(int dy) {
        if (!isDetached() && !isRemoving()) {
            scrollView.smoothScrollBy(0, dy);
        }
    }

    /**
     * Scrolls down by one fixed text-input height, optionally after 200 ms, but only when
     * getLocalVisibleRect reports that no part of the next button is visible. It does not compute
     * the position of any particular field.
     */
    private void scrollToFocusedField(boolean delayed) {
        Rect bounds = new Rect();
        scrollView.getHitRect(bounds);
        int dy = 0;
        if (!nextButton.getLocalVisibleRect(bounds)) {
            dy = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.lov_dimens_general_textinput_height);
        }
        if (dy != 0) {
            final int y = dy;
            scrollView.postDelayed(() -> scrollBy(y), delayed ? 200 : 0);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registering with the fragment as lifecycle owner ties the back callback to this
        // fragment's lifecycle, so it is removed when the fragment is destroyed.
        requireActivity().getOnBackPressedDispatcher().addCallback(this, backPressCallback);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Cleared for every new view, so onValid resumes updating after any earlier pause.
        updatesPaused = false;
        rootView = inflater.inflate(R.layout.fragment_reg_flow_layout_4_username, container, false);
        // The height is measured only once per fragment instance. The listener removes itself
        // after the first layout with a non-zero height, and an early zero-height pass keeps it
        // registered.
        if (contentHeight == 0) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    if (rootView != null) {
                        contentHeight = rootView.getHeight();
                        if (contentHeight > 0) {
                            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        scrollView = rootView.findViewById(R.id.registration_4th_step_username_sv);

        usernameEditText = rootView.findViewById(R.id.registration_4th_step_username_fragment_et_username);
        emailEditText = rootView.findViewById(R.id.registration_4th_step_username_fragment_et_email);
        passwordEditText = rootView.findViewById(R.id.registration_4th_step_username_fragment_et_password);

        usernameInputLayout = rootView.findViewById(R.id.registration_4th_step_username_fragment_input_layout);
        emailInputLayout = rootView.findViewById(R.id.registration_4th_step_username_fragment_email_input_layout);
        passwordInputLayout = rootView.findViewById(R.id.registration_4th_step_username_fragment_password_input_layout);

        emailClickerView = rootView.findViewById(R.id.registration_4th_step_username_fragment_email_input_layout_clicker);

        nextButton = rootView.findViewById(R.id.registration_4th_step_username_fragment_btn_next);

        anchorEditText = rootView.findViewById(R.id.registration_4th_step_username_fragment_et_anchor);

        contactSupportView = rootView.findViewById(R.id.registration_4th_step_username_fragment_tv_contact_support);
        termsTextView = rootView.findViewById(R.id.registration_4th_step_username_fragment_tv_terms_and_privacy_disclaimer_alt);

        goBackButton = rootView.findViewById(R.id.registration_4th_step_username_fragment_btn_go_back);

        Group emailPasswordInputGroup = rootView.findViewById(R.id.registration_4th_step_username_fragment_email_password_input_group);
        Group emailPasswordLabelGroup = rootView.findViewById(R.id.registration_4th_step_username_fragment_email_password_label_group);

        TextView headline = rootView.findViewById(R.id.registration_4th_step_username_fragment_tv_title);
        TextView subHeadline = rootView.findViewById(R.id.registration_4th_step_username_fragment_tv_subtitle);

        // IME NEXT by default. onViewCreated switches it to GO for social sign-ups, where username
        // is the only editable field.
        usernameEditText.setImeOptions(EditorInfo.IME_ACTION_NEXT);

        LottieAnimationView checkedIndicatorLottie = rootView.findViewById(R.id.registration_4th_step_username_fragment_email_checked_indicator_lottie);

        // input type 5: email, 4: password, 2: username; state 0: empty
        if (emailField == null) {
            emailField = new UserInputHelper(emailEditText,
                    checkedIndicatorLottie,
                    5,
                    emailInputLayout,
                    this);

            // A new helper starts empty. A rebound helper keeps its previous state, which onResume
            // then checks against the field text and the stored values.
            emailField.applyState(0);
        } else {
            emailField.bind(emailEditText,
                    checkedIndicatorLottie,
                    5,
                    emailInputLayout,
                    this);
        }

        // The same local variable is reused to pick up each field's own indicator animation before
        // that field's helper is built or rebound.
        checkedIndicatorLottie = rootView.findViewById(R.id.registration_4th_step_username_fragment_password_checked_indicator_lottie);
        if (passwordField == null) {
            passwordField = new UserInputHelper(passwordEditText,
                    checkedIndicatorLottie,
                    4,
                    passwordInputLayout,
                    this);

            passwordField.applyState(0);
        } else {
            passwordField.bind(passwordEditText,
                    checkedIndicatorLottie,
                    4,
                    passwordInputLayout,
                    this);
        }

        headline.setText(R.string.online_tagline);
        subHeadline.setText(R.string.online_tagline_text);

        emailPasswordInputGroup.setVisibility(View.VISIBLE);
        emailPasswordLabelGroup.setVisibility(View.GONE);

        checkedIndicatorLottie = rootView.findViewById(R.id.registration_4th_step_username_fragment_checked_indicator_lottie);
        if (usernameField == null) {
            usernameField = new UserInputHelper(usernameEditText,
                    checkedIndicatorLottie,
                    2,
                    usernameInputLayout,
                    this);

            usernameField.applyState(0);
        } else {
            usernameField.bind(usernameEditText,
                    checkedIndicatorLottie,
                    2,
                    usernameInputLayout,
                    this);
        }


        // Terms are shown when consent is not required at all, or when it is required, not yet
        // given, and no previous login id exists. They are hidden when consent is required and
        // either already given or the user is returning. The choice also sets the next button's
        // label.
        if (BasicRegistrationInformation.getInstance().isLegalConsentRequired()) {
            if (!(BasicRegistrationInformation.getInstance().isConsentGiven()) && ((BasicRegistrationInformation.getInstance().getPreviousLoginId() == null) || BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty())) {
                setAcceptTermsVisible(true);
            } else {
                setAcceptTermsVisible(false);
            }
        } else {
            setAcceptTermsVisible(true);
        }

        // Registered against the application context and removed in onDestroyView, so results are
        // received only while a view exists.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(validationReceiver,
                new IntentFilter("NOTIF_Validate_Request_Finished"));
        return rootView;
    }

    @Override
    public void onDestroy() {
        Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    onDestroy()");
        super.onDestroy();
    }

    /**
     * The fields are made non-focusable before their focus is cleared, so none of them can take
     * focus back when clearFocus lets the window choose a new target. The views are then dropped,
     * while the helpers stay for the next view. Failures are reported instead of being thrown out
     * of the lifecycle call.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if (usernameEditText != null) {
                usernameEditText.setFocusable(false);
                usernameEditText.setFocusableInTouchMode(false);
            }
            if (emailEditText != null) {
                emailEditText.setFocusable(false);
                emailEditText.setFocusableInTouchMode(false);
            }
            if (passwordEditText != null) {
                passwordEditText.setFocusable(false);
                passwordEditText.setFocusableInTouchMode(false);
            }
            if (anchorEditText != null) {
                anchorEditText.setFocusable(false);
                anchorEditText.setFocusableInTouchMode(false);
            }


            if (usernameEditText != null) {
                usernameEditText.clearFocus();
                usernameEditText = null;
            }
            if (emailEditText != null) {
                emailEditText.clearFocus();
                emailEditText = null;
            }
            if (passwordEditText != null) {
                passwordEditText.clearFocus();
                passwordEditText = null;
            }

            if (anchorEditText != null) {
                anchorEditText.clearFocus();
                anchorEditText = null;
            }

            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);

            rootView = null;
            layoutListener = null;
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(validationReceiver);
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    @Override
    public void onDetach() {
        // Hides the keyboard before the fragment detaches, so it is not left open over the next
        // screen.
        ViewManager viewManager = ViewManager.getInstance();
        if (viewManager != null) {
            viewManager.hideKeyboard();
        }

        Logger2.log("FourthRegistrationStepUsernameFragment", "validationDebug:    onDetach()");

        super.onDetach();
    }

    /**
     * Gaining focus starts the anchor handoff logic. When the anchor is missing or GONE, every
     * focus change, whether gained or lost, re-checks the fields that are empty, so their
     * empty-state display follows focus.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {

        if (hasFocus) {
            Logger2.log("FourthRegistrationStepUsernameFragment", "onFocusChange - hasFocus");
            handleEditTextFocus(v, true);
        }

        if ((anchorEditText == null) || (anchorEditText.getVisibility() == View.GONE)) {
            if ((usernameField.getText() == null) || (usernameField.getText().isEmpty())) {
                usernameField.checkText(usernameField.getText());
            }

            if ((emailField != null) && ((emailField.getText() == null) || (emailField.getText().isEmpty()))) {
                emailField.checkText(emailField.getText());
            }

            if ((passwordField != null) && ((passwordField.getText() == null) || (passwordField.getText().isEmpty()))) {
                passwordField.checkText(passwordField.getText());
            }
        }
    }

    @Override
    public void onPause() {
        Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    onPause()");
        // Listeners are removed before the base pause, mirroring onResume, which attaches them
        // after the base resume.
        detachListeners();
        super.onPause();
    }

    /**
     * Stores the resume time for the back-press delay, then attaches listeners, snapshots the
     * stored values and locks or unlocks the fields. It then reconciles each field with its stored
     * value in the order password, email, username. Matching text is marked valid, differing text
     * is re-checked, an empty field is filled from the stored value, and otherwise the field shows
     * focused or empty.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Set before the lifecycle check, so even an aborted resume restarts the back-press delay.
        lastResumeTime = System.currentTimeMillis();
        if ((getActivity() == null) ||
                getActivity().isFinishing() ||
                isDetached() ||
                isRemoving()) {
            return;
        }

        Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    onResume()");
        Logger2.log("FourthRegistrationStepUsernameFragment", "facebookDebug:    onResume()");

        attachListeners();

        String email = BasicRegistrationInformation.getInstance().getEmail();
        if ((BasicRegistrationInformation.getInstance().getPreviousLoginId() != null) && (!BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty())) {
            LottieAnimationView lottieView = MainActivity.getInstance().loadingAnimation;
        }

        if ((BasicRegistrationInformation.getInstance().getName() != null) && (!BasicRegistrationInformation.getInstance().getName().isEmpty())) {
            savedUsername = BasicRegistrationInformation.getInstance().getName();
        }

        if ((BasicRegistrationInformation.getInstance().getEmail() != null) && (!BasicRegistrationInformation.getInstance().getEmail().isEmpty())) {
            savedEmail = BasicRegistrationInformation.getInstance().getEmail();
        }

        if ((BasicRegistrationInformation.getInstance().getPassword() != null) && (!BasicRegistrationInformation.getInstance().getPassword().isEmpty())) {
            savedPassword = BasicRegistrationInformation.getInstance().getPassword();
        }

        // Must run before the fields are reconciled, so enabling and restyling reflect the current
        // previous login id and resetPending.
        updateInputEnabledState();

        String password = BasicRegistrationInformation.getInstance().getPassword();
        if ((passwordEditText.getText() != null) && (passwordEditText.getText().length() > 0)) {
            String currentPassword = passwordEditText.getText().toString();
            if ((password != null) && (!password.isEmpty()) && (password.equals(currentPassword))) {
                int position = passwordEditText.getSelectionStart();
                // Setting the same text again and restoring the caret keeps the cursor where it
                // was. The length check keeps setSelection inside the text.
                passwordEditText.setText(currentPassword);
                if (position <= currentPassword.length()) {
                    passwordEditText.setSelection(position);
                }
                passwordField.applyState(3);
            } else {
                // The typed password differs from the stored one, so the field goes to validating
                // and its text is checked again.
                passwordField.applyState(2);
                passwordField.checkText(passwordField.getText());
            }
        } else {
            if ((password != null) && (!password.isEmpty())) {
                int position = passwordEditText.getSelectionStart();
                passwordEditText.setText(password);
                if (position <= password.length()) {
                    passwordEditText.setSelection(position);
                }
                passwordField.applyState(3);
            } else if (passwordEditText.hasFocus()) {
                passwordField.applyState(1);
            } else {
                passwordField.applyState(0);
            }
        }

        if ((emailEditText.getText() != null) && (emailEditText.getText().length() > 0)) {
            String currentEmail = emailEditText.getText().toString();
            if ((email != null) && (!email.isEmpty()) && (email.equals(currentEmail))) {
                int position = emailEditText.getSelectionStart();
                emailEditText.setText(currentEmail);
                if (position <= currentEmail.length()) {
                    emailEditText.setSelection(position);
                }
                emailField.applyState(3);
            } else {
                emailField.checkText(emailField.getText());
            }
        } else {
            if ((email != null) && (!email.isEmpty())) {
                int position = emailEditText.getSelectionStart();
                emailEditText.setText(email);
                if (position <= email.length()) {
                    emailEditText.setSelection(position);
                }
                emailField.applyState(3);
            } else if (emailEditText.hasFocus()) {
                emailField.applyState(1);
            } else {
                emailField.applyState(0);
            }
        }

        String name = BasicRegistrationInformation.getInstance().getName();

        if ((usernameEditText.getText() != null) && (usernameEditText.getText().length() > 0)) {
            String currentName = usernameEditText.getText().toString();
            Logger2.log("FourthRegistrationStepUsernameFragment", "validationDebug:    onResume() - currentText: " + currentName);
            // The typed username counts as validated only if it equals the stored name and
            // savedUsername, and the stored email also equals the email text just reconciled
            // above. Otherwise the username is re-checked even if it matches.
            if ((name != null) && (!name.isEmpty()) && (name.equals(currentName)) && (name.equals(savedUsername))) {

                if ((email != null) && (emailEditText.getText() != null) && (email.equals(emailEditText.getText().toString()))) {

                    Logger2.log("FourthRegistrationStepUsernameFragment", "startDebug:    onResume() - filling in already validated username");
                    usernameEditText.setText(currentName);
                    usernameEditText.setSelection(currentName.length());
                    usernameField.applyState(3);
                } else {
                    usernameField.applyState(2);
                    usernameField.checkText(usernameField.getText());
                }
            } else {
                usernameField.applyState(2);
                usernameField.checkText(usernameField.getText());
            }
        } else {
            // An empty username field is filled from the stored name with the cursor at the end,
            // and marked valid without a new request.
            if ((name != null) && (!name.isEmpty())) {
                usernameEditText.setText(name);
                usernameEditText.setSelection(name.length());
                usernameField.applyState(3);
            } else if (usernameEditText.hasFocus()) {
                usernameField.applyState(1);
            } else {
                usernameField.applyState(0);
            }
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The support link appears only for returning users that have a previous login id.
        if ((BasicRegistrationInformation.getInstance().getPreviousLoginId() != null) && (!BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty())) {
            contactSupportView.setVisibility(View.VISIBLE);
        } else {
            contactSupportView.setVisibility(View.GONE);
        }

        // Google and Apple registrations lock the email to the provider's address, hide the
        // password, and make IME GO on the username submit. attachListeners later sees both
        // layouts disabled and wires the username's editor action.
        if ((BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Google_Registration_Empty_Data) ||
                (BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Google_Registration_Full_Data) ||
                (BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data) ||
                (BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Apple_Registration_Full_Data)) {
            usernameEditText.setImeOptions(EditorInfo.IME_ACTION_GO);

            if (emailInputLayout.isEnabled()) {
                emailEditText.applyStyle(R.style.disabled_edittext_style, R.color.lov_color_default_gray);
                emailField.setLottieVisible(false);
                emailInputLayout.setEnabled(false);
            }

            if ((((BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Google_Registration_Empty_Data) || (BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Google_Registration_Full_Data))) && (BasicRegistrationInformation.getInstance().getGoogleEmail() != null)) {
                emailEditText.setText(BasicRegistrationInformation.getInstance().getGoogleEmail());
                // After the text is set programmatically, readTextFromInput lets the helper pick
                // up the provider email.
                emailField.readTextFromInput();
            } else if (((BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data) || (BasicRegistrationInformation.getInstance().getCurrentLoginStatus() == AppCurrentLoginStatus.App_Apple_Registration_Full_Data)) && (BasicRegistrationInformation.getInstance().getAppleEmail() != null)) {
                emailEditText.setText(BasicRegistrationInformation.getInstance().getAppleEmail());
                emailField.readTextFromInput();
            }

            // Sets the right padding equal to the left padding; the other sides are kept.
            emailEditText.setPadding(emailEditText.getPaddingLeft(), emailEditText.getPaddingTop(), emailEditText.getPaddingLeft(), emailEditText.getPaddingBottom());

            View passwordLabel = rootView.findViewById(R.id.registration_4th_step_username_fragment_password_label);
            passwordLabel.setVisibility(View.GONE);
            passwordInputLayout.setVisibility(View.GONE);
            if (passwordInputLayout.isEnabled()) {
                passwordEditText.applyStyle(R.style.disabled_edittext_style, R.color.lov_color_default_gray);
                passwordField.setLottieVisible(false);
                passwordInputLayout.setEnabled(false);
            }

            // Social sign-ups get a generated password
            byte[] arr = new byte[10];
            SecureRandom random = new SecureRandom();
            // 10 random bytes encode to 16 Base64 characters; the last byte becomes two characters
            // plus "==" padding.
            random.nextBytes(arr);
            String str = Base64.encodeToString(arr, Base64.NO_WRAP);

            passwordEditText.setText(str);
            // The generated value goes through the password field and its helper, so it is sent
            // and validated like a typed password.
            passwordField.readTextFromInput();

        }

        // Only first registrations run the logo layout's transition to its end state; returning
        // users skip it.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            Logger2.log("FourthRegistrationStepUsernameFragment", "onViewCreated. lastRegisteredUserSlug: " + BasicRegistrationInformation.getInstance().getPreviousLoginId());
            if ((BasicRegistrationInformation.getInstance().getPreviousLoginId() != null) && (!BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty())) {
                LottieAnimationView lottieView = MainActivity.getInstance().loadingAnimation;
            } else {
                MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
                LottieAnimationView lottieView = MainActivity.getInstance().loadingAnimation;
            }
        }
    }

    /**
     * Also called through refocusActiveField. If the remembered field lacks focus, focusedViewId
     * is set to -1 and the field asks for focus; its focus event then resets the id to 0.
     * Afterwards it scrolls if any field is invalid.
     */
    @Override
    public void onKeyboardShown() {
        if ((usernameEditText != null) && (focusedViewId == usernameEditText.getId())) {
            if (!usernameEditText.hasFocus()) {
                focusedViewId = -1;
                usernameEditText.requestFocus();
            }
        } else if ((emailEditText != null) && (focusedViewId == emailEditText.getId())) {
            if (!emailEditText.hasFocus()) {
                focusedViewId = -1;
                emailEditText.requestFocus();
            }
        } else if ((passwordEditText != null) && (focusedViewId == passwordEditText.getId())) {
            if (!passwordEditText.hasFocus()) {
                focusedViewId = -1;
                passwordEditText.requestFocus();
            }
        }
        if ((usernameField.getState() == 4)
                || ((emailField != null) && (emailField.getState() == 4))
                || ((passwordField != null) && (passwordField.getState() == 4))) {
            scrollToFocusedField(true);
        }
    }

    @Override
    public void onInvalid(int inputType) {
        // Besides updating the button, an invalid field scrolls after a delay so the error area is
        // brought into view.
        updateNextButtonState();
        scrollToFocusedField(true);
    }

    @Override
    public void onEmptyFocused(int inputType) {
        updateNextButtonState();
    }

    @Override
    public void onEmptyUnfocused(int inputType) {
        updateNextButtonState();
    }

    @Override
    public void onValidating(int inputType) {
        updateNextButtonState();
    }

    /**
     * inputType tells which helper reported (5 email, 4 password, 2 username). The first branch
     * resets the form once: a valid email in change mode that differs from the previous email
     * clears the stored data and unlocks the fields. Otherwise the cross-field pass runs.
     */
    @Override
    public void onValid(int inputType) {

        if ((inputType == 5) && emailChangeMode && !resetPending && emailEditText.getText() != null && BasicRegistrationInformation.getInstance().getPreviousEmail() != null && !BasicRegistrationInformation.getInstance().getPreviousEmail().isEmpty() && !BasicRegistrationInformation.getInstance().getPreviousEmail().equals(emailEditText.getText().toString())) {


            // Set first, so a later valid email does not repeat the reset, and
            // updateInputEnabledState below unlocks username and password.
            resetPending = true;

            BasicRegistrationInformation.getInstance().setName(null);

            BasicRegistrationInformation.getInstance().setEmail(null);

            BasicRegistrationInformation.getInstance().setPassword(null);

            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registration_Empty_Data, "DataServices - registerUserWithFacebook");

            updateInputEnabledState();

            // Marked valid directly so the password field does not hold the next button disabled
            // after the reset.
            passwordField.applyState(3);

            // The old username and email are cached with their "already exists" messages, and the
            // old username is sent for validation again.
            usernameField.cacheNotifications(BasicRegistrationInformation.getInstance().getPreviousName(), MyNotificationManager.getInstance().getArgsFactory().existingUsernameArgs());

            emailField.cacheNotifications(BasicRegistrationInformation.getInstance().getPreviousEmail(), MyNotificationManager.getInstance().getArgsFactory().existingEmailArgs());

            usernameField.postValidateText(BasicRegistrationInformation.getInstance().getPreviousName());

        } else if (!updatesPaused) {

            // When everything is valid, all notifications are dismissed. Otherwise every other
            // field in state 4 is moved to validating and sent again. For example, email reporting
            // valid while username is 4 re-posts the username text. The reporting field is
            // skipped, so it never re-validates itself.
            if ((usernameField.getState() == 3)
                    && (emailField != null) && (emailField.getState() == 3)
                    && (passwordField != null) && (passwordField.getState() == 3)) {

                MyNotificationManager.getInstance().dismissAll();
            } else {

                // Re-validate other invalid fields (state 2: validating)
                if ((inputType != 2)
                        && (usernameField.getState() == 4)) {

                    usernameField.applyState(2);
                    usernameField.postValidateText(usernameField.getText());
                }

                if ((emailField != null)
                        && (inputType != 5)
                        && (emailField.getState() == 4)) {

                    emailField.applyState(2);
                    emailField.postValidateText(emailField.getText());
                }

                if ((passwordField != null)
                        && (inputType != 4)
                        && (passwordField.getState() == 4)) {

                    passwordField.applyState(2);
                    passwordField.postValidateText(passwordField.getText());
                }
            }

            updateNextButtonState();
        }
    }


    /**
     * Dispatches by view id. Haptic feedback runs after any branch, except when the next branch
     * returns early for an empty username, email or password.
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == R.id.registration_4th_step_username_fragment_email_input_layout_clicker) {
            Logger2.log("FourthRegistrationStepUsernameFragment", "focusDebug:    emailClicker - onClick");
            // A tap when no email change applies simply hides the overlay.
            if (resetPending || (BasicRegistrationInformation.getInstance().getPreviousLoginId() == null) || BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty()) {
                emailClickerView.setVisibility(View.GONE);
            } else {
                // The prompt is given startChangeEmail as its action, and the email field is
                // unlocked only through that action.
                Runnable action = () -> startChangeEmail();
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().changeMailPromptArgs(action));
            }
        } else if (v.getId() == R.id.registration_4th_step_username_fragment_btn_next) {

            // Next has three outcomes. The exact previous account goes to email verification.
            // Values that all match the stored ones advance with no request. Anything else is sent
            // to the server for validation.
            if ((usernameEditText != null) && (usernameEditText.getText() != null)) {
                String username = usernameEditText.getText().toString();

                if (username.isEmpty()) {
                    return;
                }
                boolean isSameName = (BasicRegistrationInformation.getInstance().getName() != null) && (!BasicRegistrationInformation.getInstance().getName().isEmpty()) && (BasicRegistrationInformation.getInstance().getName().equals(username));
                String email = "";
                if ((emailEditText != null) && (emailEditText.getText() != null)) {
                    email = emailEditText.getText().toString();
                }
                String password = "";
                if ((passwordEditText != null) && (passwordEditText.getText() != null)) {
                    password = passwordEditText.getText().toString();
                }

                if (email.isEmpty() || password.isEmpty()) {
                    return;
                }

                // All three inputs equal the previous account's values, so the flow jumps to email
                // verification. The username field is made non-focusable first.
                if ((BasicRegistrationInformation.getInstance().getPreviousLoginId() != null) && (!BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty()) && (username.equals(BasicRegistrationInformation.getInstance().getPreviousName())) && (email.equals(BasicRegistrationInformation.getInstance().getPreviousEmail())) && (password.equals(BasicRegistrationInformation.getInstance().getPreviousPassword()))) {

                    resetPending = false;
                    emailChangeMode = false;
                    usernameEditText.setFocusableInTouchMode(false);
                    usernameEditText.setFocusable(false);
                    ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION, null);
                } else if (isSameName && (BasicRegistrationInformation.getInstance().getEmail() != null) && (!BasicRegistrationInformation.getInstance().getEmail().isEmpty()) && (BasicRegistrationInformation.getInstance().getEmail().equals(email)) && (BasicRegistrationInformation.getInstance().getPassword() != null) && (!BasicRegistrationInformation.getInstance().getPassword().isEmpty()) && (BasicRegistrationInformation.getInstance().getPassword().equals(password))) {

                    resetPending = false;
                    emailChangeMode = false;
                    BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                } else {
                    // Each pending value is recorded and its field set to validating before the
                    // request is sent, so handleValidationResult can match the reply.
                    pendingUsername = username;
                    usernameField.applyState(2);
                    pendingEmail = email;
                    emailField.applyState(2);
                    pendingPassword = password;
                    passwordField.applyState(2);
                    validateBasicSetupUsername(username, email, password);
                }
            }
        } else if (v.getId() == R.id.registration_4th_step_username_fragment_tv_terms_and_privacy_disclaimer ||
                v.getId() == R.id.registration_4th_step_username_fragment_tv_terms_and_privacy_disclaimer_alt) {
            Utils.openGeneralTerms(true);

        } else if ((v.getId() == R.id.registration_4th_step_username_fragment_btn_back) ||
                (v.getId() == R.id.registration_4th_step_username_fragment_btn_go_back)) {

            // Restoring is allowed only when all three snapshots are non-empty, and not when
            // consent is required and has already been given. The stored values are written back,
            // caches cleared and the screen leaves for email verification. Without snapshots, only
            // a first registration goes back to the location page; otherwise back does nothing.
            if (StringUtils.isNotEmpty(savedUsername) && StringUtils.isNotEmpty(savedEmail) && StringUtils.isNotEmpty(savedPassword) && !(BasicRegistrationInformation.getInstance().isLegalConsentRequired() && BasicRegistrationInformation.getInstance().isConsentGiven())) {
                resetPending = false;
                emailChangeMode = false;
                BasicRegistrationInformation.getInstance().setName(savedUsername);
                BasicRegistrationInformation.getInstance().setEmail(savedEmail);
                BasicRegistrationInformation.getInstance().setPassword(savedPassword);
                usernameField.clearCache();
                emailField.clearCache();
                passwordField.clearCache();
                usernameEditText.setFocusableInTouchMode(false);
                usernameEditText.setFocusable(false);
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION, null);
                usernameEditText.setText(savedUsername);
                emailEditText.setText(savedEmail);
                passwordEditText.setText(savedPassword);

            } else if ((BasicRegistrationInformation.getInstance().getPreviousLoginId() == null) || BasicRegistrationInformation.getInstance().getPreviousLoginId().isEmpty()) {
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LOCATION, null);
            }
        } else if (v.getId() == R.id.registration_4th_step_username_fragment_tv_contact_support) {
            Utils.sendSupportMail();
        }

        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }


    /**
     * Builds the request from the three values and hands it to DataService. The reply is expected
     * as the validation-finished broadcast carrying this request object as its extra data.
     */
    public void validateBasicSetupUsername(String username, String email, String password) {
        Logger2.log("FourthRegistrationStepUsernameFragment", "registrationDebug:    validateBasicSetupUsername(username = " + username + ")");

        ValidateRegistrationRequestDto requestDto = new ValidateRegistrationRequestDto();
        requestDto.setUsername(username);
        requestDto.setMail(email);
        requestDto.setPassword(password);
        DataService.getInstance().validateRegistration2(requestDto);
    }

    /**
     * Visible terms show the disclaimer with tappable terms and privacy links, and the accept
     * label on the next button. Hidden terms restore the plain next label.
     */
    private void setAcceptTermsVisible(boolean visible) {
        if (visible) {
            termsTextView.setVisibility(View.VISIBLE);
            nextButton.setText(MyApplication.getInstance().getString(R.string.regflow_finish_registration_accept_button));
            ClickableSpan termsClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Utils.openGeneralTerms(true);
                    widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            };
            ClickableSpan privacyClickableSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Utils.openDataPrivacy(true);
                    widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            };

            // The disclaimer's current text, the two link labels and their spans are passed
            // together; each span opens its page and gives haptic feedback.
            Utils.linkifyTwoTexts(termsTextView, termsTextView.getText().toString(), MyApplication.getInstance().getString(R.string.regflow_consent_overlay_optin_tandc_link), MyApplication.getInstance().getString(R.string.regflow_prereg_consent_notif_privacy_policy_link), termsClickableSpan, privacyClickableSpan, true);


        } else {
            termsTextView.setVisibility(View.GONE);
            nextButton.setText(MyApplication.getInstance().getString(R.string.next));
        }
    }

    /**
     * Starts at construction time and is reset at the start of every onResume.
     */
    private long lastResumeTime = System.currentTimeMillis();

    /**
     * Enabled from the start, so it handles every back press while registered. A press within 400
     * ms of resume, or 700 ms on low-memory devices, is ignored. For example, 300 ms after resume
     * on a normal device, nothing happens. Otherwise the press acts like the go-back button.
     */
    private final OnBackPressedCallback backPressCallback = new OnBackPressedCallback(true) {
        @Override
        public void handleOnBackPressed() {

            long backPressDelay = MyApplication.getInstance().isLowMemoryDevice() ? 700 : 400;
            if (((System.currentTimeMillis() - lastResumeTime) > backPressDelay) &&
                    (MainActivity.getInstance().isActivityAlive()) &&
                    (getActivity() != null)) {
                goBackButton.performClick();
                Logger2.log("FourthRegistrationStepUsernameFragment", "onBackPressedCallback");
            }
        }
    };
}
