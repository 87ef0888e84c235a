/*
 * Drives an e-mail and password registration form for a user whose current account e-mail is
 * anonymous, and can also derive a guest e-mail and password from a device identifier. bindFields
 * must run first: it stores the views, disables submit, and builds text watchers that keep
 * emailValid and passwordValid current and call updateSubmitButtonState. A submit click captures
 * the cleaned texts as pendingEmail and pendingPassword, sets registrationInProgress and asks
 * DataService to validate the e-mail. onValidationResult then either registers the profile with
 * the pending values or resets that state and shows errors on the UI thread. saveFieldState and
 * restoreFieldState detach and reattach the field listeners and carry the typed texts across.
 */
package com.example.myapp;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;

import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.textfield.TextInputLayout;

import dating.tindoo.app.R;

import java.util.HashMap;
import java.util.Locale;
import java.util.List;

import net.dorredex.lib.NetworkIdentity;

import app.notifications.MyNotificationManager;
import util.Crypto;
import app.util.Decryptor;
import app.util.Logger2;
import app.util.Utils;

/**
 * Used as a process-wide singleton through getInstance, although the public constructor also
 * allows separate instances.
 */
public class RegistrationFormController {
    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile RegistrationFormController instance;

    /**
     * Tinted red in bindFields and passed to setError when a validation answer is missing.
     */
    private Drawable errorIcon;
    /**
     * Same drawable as errorIcon, tinted grey.
     */
    private Drawable neutralIcon;

    // field texts kept while the listeners are detached
    private String savedEmail;
    private String savedPassword;

    private CustomBackgroundTextInputEditText emailField;
    private CustomBackgroundTextInputEditText passwordField;
    private NestedScrollView scrollView;
    private View formContainer;
    private View submitButton;

    /**
     * Each flag is written by the watchers, by the public setters and by handleValidationResponse.
     * Both must be true before updateSubmitButtonState enables submit or onEditorAction clicks it.
     */
    private boolean emailValid = false;
    private boolean passwordValid = false;

    /**
     * Captured in submitRegistrationIfValid before the validation request is sent, and read by
     * onValidationResult. resetRegistrationState clears them.
     */
    private String pendingEmail;
    private String pendingPassword;

    /**
     * Blocks a second submit while a validation is pending. It is set in submitRegistrationIfValid
     * and cleared only by resetRegistrationState.
     */
    private boolean registrationInProgress = false;

    /**
     * Set by the constructor to onIntentReceived, so a holder of the controller can forward an
     * Intent without a reference to the private method.
     */
    public IntentCallback intentCallback;

    public interface IntentCallback {
        void onIntent(Intent intent);
    }

    public RegistrationFormController() {
        this.intentCallback = this::onIntentReceived;
    }

    /**
     * Uses onBackPressed to close the current screen, and does so only while the activity is still
     * alive.
     */
    private static void dismissActivityIfShowing() {
        if (MainActivity.getInstance().isActivityAlive()) {
            MainActivity.getInstance().onBackPressed();
        }
    }

    /**
     * Always returns false, so this check never stops animateFormIn.
     */
    public static boolean isScrollDisabled() {
        return false;
    }

    /**
     * The outer null check skips locking once the instance exists. The inner check stops two
     * threads that both saw null from each creating an instance.
     */
    public static RegistrationFormController getInstance() {
        if (instance == null) {
            synchronized (RegistrationFormController.class) {
                if (instance == null) {
                    instance = new RegistrationFormController();
                }
            }
        }
        return instance;
    }

    /**
     * Animates the form container and its parent once the container has been laid out.
     * On the fullscreen promo tile page the activity is dismissed instead.
     */
    public void animateFormIn() {
        if (formContainer == null) return;
        // A height of zero or less means the container has not been laid out. The method returns
        // without scheduling a retry.
        if (formContainer.getHeight() <= 0) {
            return;
        }
        if (!MainActivity.getInstance().isActivityAlive()) {
            return;
        }

        // On the fullscreen promo tile page, and only when a terms checkbox is bound, the screen
        // is closed instead of animated. The close is posted through the checkbox after 300 ms on
        // low-memory devices and 200 ms otherwise.
        if (termsCheckBox != null &&
                ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_PROMO_TILE_FULLSCREEN) {
            termsCheckBox.postDelayed(() -> dismissActivityIfShowing(),
                    MyApplication.getInstance().isLowMemoryDevice() ? 300 : 200);
            return;
        }

        if (isScrollDisabled()) {
            return;
        }

        // Liveness is checked again right before the animation starts.
        if (!MainActivity.getInstance().isActivityAlive()) {
            return;
        }

        // The container's height is animated from its current value down to 1, and its parent's
        // margin is opened. Both calls are passed the same 195 value.
        Utils.animateViewHeight(formContainer, formContainer.getHeight(), 1, 195, 0, false, null, true);
        Utils.animateMarginOpen((View) formContainer.getParent(), 195);
    }

    /**
     * Must be called before the other instance methods that touch the fields. The watchers it
     * creates also act as a bound marker, because saveFieldState and restoreFieldState do nothing
     * for a field whose watcher is still null.
     */
    public void bindFields(NestedScrollView scrollView,
                           View formContainer,
                           TextInputLayout emailLayout,
                           TextInputLayout passwordLayout,
                           CustomBackgroundTextInputEditText emailEditText,
                           CustomBackgroundTextInputEditText passwordEditText,
                           View submitButton,
                           CheckBox cbConfirm) {
        this.scrollView = scrollView;
        this.emailLayout = emailLayout;
        this.passwordLayout = passwordLayout;
        this.emailField = emailEditText;
        this.passwordField = passwordEditText;
        this.submitButton = submitButton;
        this.formContainer = formContainer;
        this.termsCheckBox = cbConfirm;

        // Submit starts disabled, and only updateSubmitButtonState enables it.
        this.submitButton.setEnabled(false);

        // A LengthFilter of 1000 truncates longer password input before any watcher sees it.
        this.passwordField.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(1000)});

        // mutate() gives this drawable its own state, so the colour filter does not tint other
        // users of the same resource. setBounds is needed because TextView.setError with an icon
        // requires the bounds to be set already.
        errorIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_error_triangle_small).mutate();
        int errorColor = MyApplication.getInstance().getResources().getColor(R.color.blocked_btn_red, null);
        errorIcon.setColorFilter(errorColor, PorterDuff.Mode.SRC_ATOP);
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());

        neutralIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.ic_error_triangle_small).mutate();
        int neutralColor = MyApplication.getInstance().getResources().getColor(R.color.grey_700, null);
        neutralIcon.setColorFilter(neutralColor, PorterDuff.Mode.SRC_ATOP);
        neutralIcon.setBounds(0, 0, neutralIcon.getIntrinsicWidth(), neutralIcon.getIntrinsicHeight());

        emailWatcher = new TextWatcher() {
            // Strips tabs and line breaks, then validates. emailValid is stored before the
            // liveness check, so the flag stays current even when the views can no longer be
            // updated.
            private void updateEmailState(String text) {
                String cleaned = UserInputHelper.removeTabsAndLineBreaks(text);
                boolean isValid = UserInputHelper.isValidEmail(cleaned);
                emailValid = isValid;
                MainActivity mainActivity = MainActivity.getInstance();
                if (!mainActivity.isActivityAlive() || emailField.getContext() == null) {
                    return;
                }

                if (isValid) {
                    emailField.setCbBorderColor(R.color.edittext_border_color_valid);
                    emailField.setError(null);
                } else {
                    emailField.setCbBorderColor(R.color.edittext_border_color_validating);
                }
                // Clears both the error text and its icon, whether the e-mail is valid or not.
                emailField.setError(null,null);
                updateSubmitButtonState();

                // A non-empty field gets the title colour for its hint. An empty field gets the
                // deactivated colour for its resting hint and the title colour for its focused
                // hint.
                if (cleaned.length() > 0) {
                    int colorResId = R.color.flirt_wiese_ci_meins_title_text_color;
                    emailLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), colorResId)));
                } else {
                    int colorResId2 = R.color.lov_color_redesign_normal_text_deactivated;
                    emailLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), colorResId2)));
                    int colorResId3 = R.color.flirt_wiese_ci_meins_title_text_color;
                    emailLayout.setHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), colorResId3)));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The text is rewritten only when cleaning changed it. The setText below fires the
                // watcher again, and on that pass the cleaned text compares equal, so the
                // recursion stops.
                String cleaned = UserInputHelper.removeTabsAndLineBreaks(editable.toString());
                if (editable.toString().equals(cleaned)) {
                    return;
                }
                // The cursor moves back one place for the removed character. For example, a tab
                // typed at index 5 leaves selectionEnd at 6, and the cursor goes back to 5. If the
                // cleaned text is shorter than that, the cursor goes to its end.
                int cursorPos = emailField.getSelectionEnd();
                if (cursorPos > 0) {
                    cursorPos--;
                }
                emailField.setText(cleaned);
                try {
                    if (cleaned.length() >= cursorPos) {
                        emailField.setSelection(cursorPos);
                    }
                    else {
                        emailField.setSelection(cleaned.length());
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                final String value = text.toString();
                // A string snapshot is validated in a posted task, so validation runs after the
                // current text change has finished.
                emailField.post(() -> updateEmailState(value));
            }
        };

        passwordWatcher = new TextWatcher() {
            // Unlike the e-mail path, passwordValid is only updated while the activity is alive.
            // The context checked is the e-mail field's context.
            private void updatePasswordState(String text) {
                if (MainActivity.getInstance().isActivityAlive() && emailField.getContext() != null) {
                    // A length error of 0 means the password is accepted.
                    if (UserInputHelper.getMessageLengthError(text) == 0) {
                        passwordValid = true;
                        passwordField.setCbBorderColor(R.color.edittext_border_color_valid);
                        passwordField.setError(null);
                    } else {
                        passwordValid = false;
                        passwordField.setCbBorderColor(R.color.edittext_border_color_validating);
                    }
                    updateSubmitButtonState();

                    if (text.length() > 0) {
                        passwordLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), R.color.flirt_wiese_ci_meins_title_text_color)));
                    } else {
                        passwordLayout.setDefaultHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), R.color.lov_color_redesign_normal_text_deactivated)));
                        passwordLayout.setHintTextColor(ColorStateList.valueOf(ContextCompat.getColor(MyApplication.getInstance(), R.color.flirt_wiese_ci_meins_title_text_color)));
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence text, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Same rewrite-and-cursor logic as the e-mail watcher, with
                // UserInputHelper.passThrough as the cleaning step.
                String cleaned = UserInputHelper.passThrough(editable.toString());
                if (editable.toString().equals(cleaned)) {
                    return;
                }
                int cursorPos = passwordField.getSelectionEnd();
                if (cursorPos > 0) {
                    cursorPos--;
                }
                passwordField.setText(cleaned);
                try {
                    if (cleaned.length() >= cursorPos) {
                        passwordField.setSelection(cursorPos);
                    } else {
                        passwordField.setSelection(cleaned.length());
                    }
                } catch (Throwable ignored) {
                }
            }

            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                String cleaned = UserInputHelper.passThrough(text.toString());
                passwordField.post(() -> updatePasswordState(cleaned));
            }
        };

        // The submit listener is attached only while the current user's e-mail is anonymous.
        // Otherwise nothing here handles the click.
        if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
            this.submitButton.setOnClickListener(view -> onSubmitClicked(cbConfirm, view));
        }
    }

    /**
     * Acts only for an anonymous-e-mail user. A terms checkbox that is missing, checked or
     * untagged does not block. For example, both flags true and a tagged but unchecked box keep
     * the button disabled.
     */
    private void updateSubmitButtonState() {
        if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
            if (emailValid && passwordValid
                    && (termsCheckBox == null || termsCheckBox.isChecked() || termsCheckBox.getTag() == null)) {
                // The enabled state is changed only when it differs, to avoid redundant view
                // updates.
                if (!submitButton.isEnabled()) {
                    submitButton.setEnabled(true);
                }
                return;
            }
            if (submitButton.isEnabled()) {
                submitButton.setEnabled(false);
            }
        }
    }

    private TextWatcher emailWatcher;
    private TextWatcher passwordWatcher;
    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    /**
     * A null tag makes this checkbox optional in updateSubmitButtonState and onSubmitClicked. It
     * also sets the password IME action to DONE and triggers the settings update on submit.
     * onEditorAction still requires the box to be bound and checked.
     */
    private CheckBox termsCheckBox;


    /**
     * True when the current user's e-mail is not anonymous. doFullRegisterLogic then skips
     * registration.
     */
    private boolean isLoggedOut() {
        return !DataCachingManager.getInstance().isCurrentUserEmailAnonymous();
    }

    /**
     * Returns Utils.md5Hex of the input. Null passes through as null.
     */
    public String transformEmail(String input) {
        if (input == null) {
            return null;
        }
        return Utils.md5Hex(input);
    }

    /**
     * Null gives false. Only an exact guest-mail suffix counts, and getStoredEmailOrNull and
     * generateEmail both produce that suffix.
     */
    public boolean isAnonymousEmail(String input) {
        return input != null && input.endsWith("@guest-mail.example");
    }

    /**
     * Removes the click, focus and editor listeners and snapshots the texts, for a later
     * restoreFieldState. When getText() is null, the previously saved text is kept.
     */
    public void saveFieldState() {
        if (emailField != null && emailWatcher != null) {
            emailField.setOnClickListener(null);
            emailField.setOnFocusChangeListener(null);
            if (emailField.getText() != null) {
                savedEmail = emailField.getText().toString();
            }
        }
        if (passwordField != null && passwordWatcher != null) {
            passwordField.setOnClickListener(null);
            passwordField.setOnFocusChangeListener(null);
            passwordField.setOnEditorActionListener(null);
            if (passwordField.getText() != null) {
                savedPassword = passwordField.getText().toString();
            }
        }
    }

    /**
     * Writes the saved texts back. The click and focus listeners return only when a scroll view is
     * bound, but the editor action listener is always reattached.
     */
    public void restoreFieldState() {
        if (emailField != null && emailWatcher != null) {
            emailField.setText((CharSequence) savedEmail);
            if (scrollView != null) {
                emailField.setOnClickListener(this::scrollToView);
                emailField.setOnFocusChangeListener(this::onEmailFocusChanged);
            }
        }
        if (passwordField != null && passwordWatcher != null) {
            passwordField.setText((CharSequence) savedPassword);
            if (scrollView != null) {
                passwordField.setOnClickListener(this::scrollToView);
                passwordField.setOnFocusChangeListener(this::onPasswordFocusChanged);
            }
            // An untagged checkbox makes the keyboard show DONE for the password field.
            if (termsCheckBox != null && termsCheckBox.getTag() == null) {
                passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            }
            passwordField.setOnEditorActionListener(this::onEditorAction);
        }
    }

    /**
     * Scrolls whether focus was gained or lost.
     */
    private void onEmailFocusChanged(View view, boolean hasFocus) {
        scrollToView(view);
    }

    private void onPasswordFocusChanged(View view, boolean hasFocus) {
        scrollToView(view);
    }

    /**
     * Only scrolls down, and does nothing until all four views are bound.
     */
    private void scrollToView(View targetView) {
        if (this.formContainer == null || this.emailField == null || this.passwordField == null || this.scrollView == null) {
            return;
        }
        // scroll at least to the form's top plus the height of the touched field
        int targetPos = ((View) this.formContainer.getParent()).getTop()
                + (targetView.getId() == this.emailField.getId() ? this.emailField.getHeight() : this.passwordField.getHeight());
        // For example, a parent top of 400 and an e-mail field height of 120 give a target of 520.
        // A current scrollY of 300 scrolls to 520, and a scrollY of 600 stays put.
        int currentScrollY = this.scrollView.getScrollY();
        if (currentScrollY < targetPos) {
            this.scrollView.scrollTo(this.scrollView.getScrollX(), targetPos);
        }
    }

    /**
     * DONE or GO submits only when the checkbox is bound and checked and both flags are true.
     * Otherwise focus is cleared after 50 ms, and GO also resets navigation. Returning false
     * leaves the event unconsumed, so the keyboard's default handling still runs.
     */
    private boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
            if (this.termsCheckBox == null || !this.termsCheckBox.isChecked() || !this.emailValid || !this.passwordValid) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    Utils.resetNavigation();
                }
                passwordField.postDelayed(this::clearFieldFocus, 50L);
            } else {
                this.submitButton.performClick();
            }
        }
        return false;
    }

    private void clearFieldFocus() {
        this.passwordField.clearFocus();
        this.emailField.clearFocus();
    }

    /**
     * The password is masked in the log. validaterequest is only logged and does not change what
     * happens.
     */
    private void doFullRegisterLogic(String email, String password, boolean validaterequest) {
        Logger2.log("AnonymousRegistrationManager", "doFullRegisterLogic email: " + email + " pw: *** dismiss? " + validaterequest);
        if (isLoggedOut()) {
            return;
        }
        registerProfile(email, password);
    }

    /**
     * Called on a failed validation, so the user can submit again.
     */
    public void resetRegistrationState() {
        registrationInProgress = false;
        pendingEmail = null;
        pendingPassword = null;
    }

    /**
     * These setters do not call updateSubmitButtonState, so the button follows only at the next
     * update.
     */
    public void setEmailValid(boolean valid) {
        this.emailValid = valid;
    }

    public void setPasswordValid(boolean valid) {
        this.passwordValid = valid;
    }

    /**
     * Handles the server's answer to the e-mail validation. Without reported errors the pending
     * credentials are stored and registered; otherwise the state is reset and the errors are shown.
     */
    public void onValidationResult(ValidateResponse response, int invalidEmailTextId) {
        if (response != null) {
            List<String> invalid = response.invalid;
            if (invalid != null && invalid.size() == 0) {
                List<String> conflict = response.conflict;
                if (conflict != null && conflict.size() == 0) {
                    if (pendingEmail != null && pendingPassword != null) {
                        BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registration_Full_Data,
                                "AnonymousRegistrationManager");
                        BasicRegistrationInformation.getInstance().setEmail(pendingEmail);
                        BasicRegistrationInformation.getInstance().setPassword(pendingPassword);
                        doFullRegisterLogic(pendingEmail, pendingPassword, false);
                    }
                    return;
                }
            }
        }
        // The second check also accepts null lists, but requires that no error response is
        // present. For example, invalid null, conflict empty and no error skip the first branch
        // and succeed here, turning both borders valid. Null pending values then stop inside
        // registerProfile.
        boolean success = response != null
                && (response.invalid == null || response.invalid.size() <= 0)
                && (response.conflict == null || response.conflict.size() <= 0)
                && response.get_error_response() == null;
        if (success) {
            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registration_Full_Data,
                    "AnonymousRegistrationManager");
            BasicRegistrationInformation.getInstance().setEmail(pendingEmail);
            BasicRegistrationInformation.getInstance().setPassword(pendingPassword);
            doFullRegisterLogic(pendingEmail, pendingPassword, false);
            emailField.setCbBorderColor(R.color.edittext_border_color_valid);
            passwordField.setCbBorderColor(R.color.edittext_border_color_valid);
            return;
        }
        // State is reset before the error display is posted, so a new submit is accepted at once.
        resetRegistrationState();
        if (emailField != null) {
            emailField.post(() -> handleValidationResponse(response, invalidEmailTextId));
        }
    }

    /**
     * A null response shows the invalid-e-mail text with errorIcon, and only when a non-zero
     * resource id was given. The checks then run in order: conflict on email, invalid email,
     * invalid password, nested server e-mail messages. Only the first match applies.
     */
    private void handleValidationResponse(ValidateResponse response, int invalidEmailTextId) {
        if (emailField == null || emailField.getContext() == null || !MainActivity.getInstance().isActivityAlive()) {
            return;
        }
        if (response == null) {
            if (invalidEmailTextId != 0) {
                emailField.setError(MyApplication.getInstance().getString(invalidEmailTextId), errorIcon);
                emailField.requestFocus();
            }
            return;
        }

        if (Utils.jsonArrayContains(response.conflict, "email")) {
            HashMap<NotificationArgs, Object> notifyArgs = MyNotificationManager.getInstance().getArgsFactory().existingEmailArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyArgs);
            // Only the flag named by the matching branch is cleared, and the other keeps its
            // earlier value.
            emailValid = false;
        }
        else if (Utils.jsonArrayContains(response.invalid, "email")) {
            HashMap<NotificationArgs, Object> notifyArgs = MyNotificationManager.getInstance().getArgsFactory().wrongEmailArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyArgs);
            emailValid = false;
        }
        else if (Utils.jsonArrayContains(response.invalid, "password")) {
            HashMap<NotificationArgs, Object> notifyArgs = MyNotificationManager.getInstance().getArgsFactory().wrongPasswordArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyArgs);
            passwordValid = false;
        }
        else if (response.get_error_response() != null && response.get_error_response().get_child_error_response()
                != null && response.get_error_response().get_child_error_response().getEmailError() != null) {
            // The server message texts are compared literally, so any change in their wording
            // falls through to the branch that marks both fields valid.
            if (Utils.arrayContains(response.get_error_response().get_child_error_response().getEmailError().get_errors(),
                    "Diese Email Adresse wird bereits verwendet."))
            {
                HashMap<NotificationArgs, Object> notifyArgs = MyNotificationManager.getInstance().getArgsFactory().existingEmailArgs();
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyArgs);
                emailValid = false;
            }
            else if (Utils.arrayContains(response.get_error_response().get_child_error_response().getEmailError().get_errors(),
                    "Dieser Wert ist keine gültige E-Mail-Adresse.")) {
                HashMap<NotificationArgs, Object> notifyArgs = MyNotificationManager.getInstance().getArgsFactory().wrongEmailArgs();
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyArgs);
                emailValid = false;
            } else {
                passwordValid = true;
                emailValid = true;
            }
        }
        else {
            passwordValid = true;
            emailValid = true;
        }

        // Only fields now marked invalid get the invalid border. Valid fields keep their current
        // border.
        if (!emailValid) {
            emailField.setCbBorderColor(R.color.edittext_border_color_invalid);
        }
        if (!passwordValid) {
            passwordField.setCbBorderColor(R.color.edittext_border_color_invalid);
        }
        updateSubmitButtonState();
    }

    /**
     * Any missing view, a dead activity, or a tagged but unchecked checkbox ends the click
     * silently. The submitButton parameter is the clicked view, not the field.
     */
    private void onSubmitClicked(CheckBox termsCheckBox, View submitButton) {
        if (termsCheckBox != null && !termsCheckBox.isChecked() && termsCheckBox.getTag() != null) {
            return;
        }
        if (emailLayout == null || passwordLayout == null ) {
            return;
        }
        // Prevent re-entry if validation is already in flight
        if (registrationInProgress) {
            return;
        }
        AppCompatEditText emailEditText =  emailField;
        if (emailEditText == null || emailEditText.getText() == null) {
            return;
        }
        AppCompatEditText passwordEditText =  passwordField;
        if (passwordEditText == null || passwordEditText.getText() == null) {
            return;
        }
        final MainActivity mainActivity = MainActivity.getInstance();
        if (!mainActivity.isActivityAlive()) {
            return;
        }
        // The texts are cleaned with the same helpers as the watchers, and are read now, before
        // the posted task runs.
        String strEmail = UserInputHelper.removeTabsAndLineBreaks(emailField.getText().toString());
        String strPassword = UserInputHelper.passThrough(passwordField.getText().toString());
        emailLayout.post(() -> submitRegistrationIfValid(strEmail, strPassword, termsCheckBox));

        // Haptic feedback fires even if the posted validity check later rejects the input.
        submitButton.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Validity and registrationInProgress are checked again, because another click can post its
     * own task before this one runs. Invalid input does nothing.
     */
    private void submitRegistrationIfValid(String email, String password, CheckBox cbConfirm) {
        if (UserInputHelper.isValidEmail(email) && !registrationInProgress
                && UserInputHelper.getMessageLengthError(password) == 0) {
            registrationInProgress = true;
            pendingEmail = email;
            pendingPassword = password;
            requestEmailValidation(email, true);

            // Only an untagged checkbox sends the settings update. Its daily e-mail notification
            // is on exactly when pendingStep is 1.
            if (cbConfirm != null && cbConfirm.getTag() == null) {
                SettingsUpdateRequestDto settingUpdateDto = Utils.buildSettingsUpdateRequest();
                settingUpdateDto.setNotificationEmailDaily(BasicRegistrationInformation.getInstance().pendingStep == 1);
                DataService.getInstance().requestUpdateSettings2(settingUpdateDto, true);
            }
            Utils.resetNavigation();
        }
    }

    /**
     * The address is logged in full. showError is passed on to DataService.validateEmail.
     */
    private void requestEmailValidation(String email, boolean showError) {
        final ValidateEmailRequestDto requestDto = new ValidateEmailRequestDto();
        requestDto.setMail(email);
        Logger2.log("AnonymousRegistrationManager", "registrationDebug:    AnonymousRegistrationManager - requestEmailAddressValidationAndExpectResult(email = "
                + email + ") - calling validateRegistrationRequest");
        DataService.getInstance().validateEmail(requestDto, showError);
    }

    /**
     * Null credentials return without a request, which covers onValidationResult running with no
     * pending values.
     */
    public void registerProfile(String email, String password) {
        if (email == null || password == null) {
            return;
        }
        RegisterProfileEmailRequestDto registerProfileEmailRequestDto = new RegisterProfileEmailRequestDto(email, password);
        DataService.getInstance().registerProfileWithEmail(registerProfileEmailRequestDto);
    }

    /**
     * The Intent's contents are not read. If a checkbox is bound, the same daily e-mail setting is
     * pushed. Then a non-null session API key is marked as fully registered.
     */
    private void onIntentReceived(Intent intent) {
        if (termsCheckBox != null) {
            SettingsUpdateRequestDto settingsNotifyDto = Utils.buildSettingsUpdateRequest();
            settingsNotifyDto.setNotificationEmailDaily(BasicRegistrationInformation.getInstance().pendingStep == 1);
            DataService.getInstance().applySettingsUpdate(settingsNotifyDto, true, false);
        }
        String token = DataService.getInstance().getSession().getApiKey();
        if (token != null) {
            SharedPreferencesManager.getInstance().markFullyRegistered(token);
        }
    }

    /**
     * Returns the cached value plus the guest suffix only when the value is non-empty and
     * updateZeroAdidFlag returns false. Otherwise it returns null.
     */
    public String getStoredEmailOrNull() {
        String cachedValue = DeviceConstants.cachedValue;
        if (cachedValue != null && !cachedValue.isEmpty() && !AnalyticsService.getInstance().updateZeroAdidFlag(DeviceConstants.cachedValue)) {
            return DeviceConstants.cachedValue + "@guest-mail.example";
        }
        return null;
    }

    /**
     * Elements 0 and 2 of the decrypted array transform the device identifier. The SHA-256 hex of
     * the result, plus the guest suffix, becomes the address.
     */
    public String generateEmail() {
        String[] decrypted = Decryptor.f("+1b1UtnVK1lmuxHE47otqRJLrslPFqYy9eOGQ1zWSiO3C9wHmEboQ6HhFQG4JvYISRxKakoJ0iAdds/sORk0J1J1iIpb9YvaVEYEgyqkYo8Daz0NYnw3FXaAHtxNWC/lQl7E13hbVlBjqb9U+p8EhMCFCBOsTN5jBp4yxzlGrTs");
        String encryptedSHA256 = NetworkIdentity.sha256Hex(Crypto.transform(getDeviceIdentifier(), decrypted[0], decrypted[2]));
        return encryptedSHA256 + "@guest-mail.example";
    }

    /**
     * Uses elements 1 and 3 of the same array. Base64 flag 11 is URL_SAFE (8), NO_WRAP (2) and
     * NO_PADDING (1).
     */
    public String generateEncodedPassword() {
        String[] decoded = Decryptor.f("+1b1UtnVK1lmuxHE47otqRJLrslPFqYy9eOGQ1zWSiO3C9wHmEboQ6HhFQG4JvYISRxKakoJ0iAdds/sORk0J1J1iIpb9YvaVEYEgyqkYo8Daz0NYnw3FXaAHtxNWC/lQl7E13hbVlBjqb9U+p8EhMCFCBOsTN5jBp4yxzlGrTs");
        byte[] encryptedPassword = Crypto.transform(getDeviceIdentifier(), decoded[1], decoded[3]);
        return Base64.encodeToString(encryptedPassword, 11);
    }

    /**
     * Phones (API 26+, no tablets) of the known brands use the Android ID combined with the
     * manufacturer and model; everything else uses the stored UUID.
     */
    private String getDeviceIdentifier() {
        String deviceManufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        String strManufacturer = Build.MANUFACTURER.toLowerCase(Locale.US);
        boolean useAndroidIdInsteadOfAdid = false;
        // Needs API 26 or later and a false isTablet resource. The manufacturer is lowercased with
        // Locale.US and must equal a knownBrands entry exactly, so only lowercase entries can
        // match.
        if (Build.VERSION.SDK_INT >= 26 && !MyApplication.getInstance().getResources().getBoolean(R.bool.isTablet)) {
            int length = DeviceConstants.knownBrands.length;
            int i = 0;
            while (true) {
                if (i < length) {
                    if (deviceManufacturer.equals(DeviceConstants.knownBrands[i])) {
                        useAndroidIdInsteadOfAdid = true;
                        break;
                    }
                    i++;
                } else {
                    break;
                }
            }
            if (!useAndroidIdInsteadOfAdid) {
                for (String knownBrand : DeviceConstants.knownBrands) {
                    if (strManufacturer.equals(knownBrand)) {
                        useAndroidIdInsteadOfAdid = true;
                        break;
                    }
                }
            }
        }
        String androidId = null;
        if (useAndroidIdInsteadOfAdid) {
            androidId = NetworkIdentity.getAndroidId(MyApplication.getInstance(), false);
        }
        // A null Android ID falls back to the stored UUID, just as ineligible devices do.
        if (useAndroidIdInsteadOfAdid && androidId != null) {
            // The Android ID is followed by the lowercase manufacturer twice and then the model.
            return androidId + deviceManufacturer + strManufacturer + Build.MODEL;
        }
        return SharedPreferencesManager.getInstance().getOrCreateUuid(true);
    }
}
