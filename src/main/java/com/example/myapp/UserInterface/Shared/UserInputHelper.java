/*
 * Turns one text field's content into visual validation feedback. A TextWatcher records each edit
 * and schedules a delayed check of the latest text. The check's result is mapped onto a small
 * state machine: unset, empty unfocused, empty focused, validating, valid and invalid. Each change
 * of state notifies a StateListener, swaps the Lottie icon and recolours the field's border.
 * Checks are chosen by input type, and some failing checks raise a notification on the field's
 * layout; text cached with a notification is marked invalid directly. Two helpers can be linked so
 * one check sets both states; bind must run before attach, and detach undoes attach.
 */
package com.example.myapp.UserInterface.Shared;

import android.animation.Animator;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;

import androidx.annotation.NonNull;

import com.airbnb.lottie.LottieAnimationView;
import com.airbnb.lottie.RenderMode;
import com.airbnb.lottie.LottieCompositionFactory;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.textfield.TextInputLayout;

import dating.tindoo.app.R;

import app.util.Logger2;
import app.notifications.MyNotificationManager;
import text.StringUtils;

import java.util.HashMap;

public class UserInputHelper {
    private static final String TAG = "UserInputHelper";
    private CustomBackgroundTextInputEditText inputField;
    private LottieAnimationView lottieView;
    private int inputType;
    private TextInputLayout inputLayout;
    private StateListener stateListener;
    /**
     * Last text seen by the watcher or readTextFromInput; the delayed runnable validates this
     * field, not the text that triggered it.
     */
    private String currentText;
    // -1 unset, 0 empty and unfocused, 1 empty and focused, 2 validating, 3 valid, 4 invalid
    private int state = -1;
    /**
     * Raw resource currently loaded into the Lottie view; 0 means none is loaded.
     */
    private int currentLottieRes = 0;
    /**
     * Raw resource the current state wants shown; updateLottieAnimation and the animator listener
     * move currentLottieRes towards it.
     */
    private int nextLottieRes = 0;
    /**
     * When true, entering any state other than 0 or 4 dismisses every notification.
     */
    private boolean autoValidate = true;
    private boolean lottieVisible = true;
    /**
     * Any text found as a key here is treated as invalid, and its stored arguments are shown again
     * instead of running the type checks.
     */
    private HashMap<String, HashMap<NotificationArgs, Object>> notificationCache; // key: text, value: notification args
    /**
     * Partner helper whose state is set together with this one in validate; setState with
     * dismissAlertDialogs clears the link on both sides.
     */
    private UserInputHelper linkedHelper;

    /**
     * Each callback receives the helper's inputType, so one listener can serve several fields;
     * setState calls these only when the state actually changes.
     */
    public interface StateListener {
        void onEmptyUnfocused(int inputType);

        void onEmptyFocused(int inputType);

        void onValidating(int inputType);

        void onValid(int inputType);

        void onInvalid(int inputType);

    }

    /**
     * After binding, starts loading six raw animations through LottieCompositionFactory, which
     * caches compositions, so later setAnimation calls can reuse them; MainActivity.getInstance()
     * must be non-null here.
     */
    public UserInputHelper(CustomBackgroundTextInputEditText editText, LottieAnimationView lottie, int inputType, TextInputLayout layout, StateListener listener) {
        this.bind(editText, lottie, inputType, layout, listener);

        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_processing);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_check);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_error);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_like_button);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_dislike_button);
        LottieCompositionFactory.fromRawRes(MainActivity.getInstance(), R.raw.lottie_open_chat_button);
    }

    /**
     * Accepts 1 to 1000 characters inclusive; null or "" gives false, and exactly 1000 characters
     * gives true.
     */
    public static boolean isValidMessageLength(String message) {
        return message != null && message.length() >= 1 && message.length() <= 1000;
    }

    /**
     * Returns 0 for 6 to 1000 characters, 20 for null or fewer than 6 (a 5-character "hello" gives
     * 20), and 21 above 1000. The code is passed to errorArgsForNotificationId by type 4.
     */
    public static int getMessageLengthError(String message) {
        if (message == null || message.length() < 6) {
            return 20;
        } else if (message.length() > 1000) {
            return 21;
        }
        return 0;
    }

    /**
     * Types 2, 4 and 1 turn a nonzero code into notification arguments, and type 5 uses the
     * wrong-email arguments. Types 3 and 8 check length silently, and every other type passes.
     * Only the boolean result decides the state.
     */
    private boolean validateByInputType(String s) {
        switch (inputType) {
            case 2: {
                int errorCode = getUsernameValidationCode(s);
                if (errorCode == 0) {
                    return true;
                } else {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().errorArgsForNotificationId(errorCode);
                    if (args != null && inputLayout != null) {
                        // The notification is skipped when the field or layout is disabled, but
                        // the check still returns false, so the state still becomes invalid.
                        if (this.inputField.isEnabled() && this.inputLayout.isEnabled()) {
                            MyNotificationManager.getInstance().handleNotification(inputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                        }
                    }
                    return false;
                }
            }
            case 3:
                return isValidMessageLength(s);
            case 4: {
                int errorCode = getMessageLengthError(s);
                if (errorCode == 0) {
                    return true;
                } else {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().errorArgsForNotificationId(errorCode);
                    if (args != null && inputLayout != null) {
                        if (this.inputField.isEnabled() && this.inputLayout.isEnabled()) {
                            MyNotificationManager.getInstance().handleNotification(inputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                        }
                    }
                    return false;
                }
            }
            case 5: {
                // isValidEmail also rejects the anonymous suffix, so such an address fails here.
                if (isValidEmail(s)) {
                    return true;
                } else if (inputLayout != null && this.inputField.isEnabled() && this.inputLayout.isEnabled()) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().wrongEmailArgs();
                    MyNotificationManager.getInstance().handleNotification(inputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                }
                return false;
            }
            case 8:
                return isValidEmailLength(s);
            case 1: {
                int errorCode = getEmailValidationCode(s);
                if (errorCode == 0) {
                    return true;
                } else {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().errorArgsForNotificationId(errorCode);
                    if (args != null && inputLayout != null) {
                        if (this.inputField.isEnabled() && this.inputLayout.isEnabled()) {
                            MyNotificationManager.getInstance().handleNotification(inputLayout, Identifiers.NotificationIdentifier.Unspecified, args);
                        }
                    }
                    return false;
                }
            }
            default:
                return true;
        }
    }

    /**
     * Lets one field take either an e-mail address or a user name. Text that matches the pattern
     * after removing tabs and line breaks gets 10 if it has the anonymous suffix, otherwise 0.
     * Anything else is checked as a user name with only line breaks removed.
     */
    public static int getEmailValidationCode(String s) {
        String cleaned = removeTabsAndLineBreaks(s);
        // Passing false lets an anonymous address match the pattern, so it gets its own code 10
        // instead of falling through to the user-name checks.
        if (matchesEmailPattern(cleaned, false)) {
            if (isAnonymousEmail(cleaned)) {
                return 10;
            }
            return 0;
        } else {
            // not an e-mail address, validate it as a user name
            s = removeLineBreaks(s);
            return getUsernameValidationCode(s);
        }
    }

    /**
     * Checks run in a fixed order and the first failure decides the result. The codes are: 1 for
     * null or under 5 characters, 2 for over 30, 3 if NAME_PATTERN fails, and 4 if the first
     * character fails LETTER_START_PATTERN. Next come 5 if WORD_PATTERN fails, 6 for a trailing
     * '.', ' ', '-' or '_', 7 if TOKEN_PATTERN fails, 8 if DIGIT_LIMIT_PATTERN fails, and 0
     * otherwise. For example, a 6-character name that passes the first three patterns but ends in
     * '_' returns 6.
     */
    public static int getUsernameValidationCode(String s) {
        if (s == null || s.length() < 5) {
            return 1;
        } else if (s.length() > 30) {
            return 2;
        } else if (DeviceConstants.NAME_PATTERN.matcher(s).matches()) {
            Logger2.debug("UserInputHelper", "PATTERN_USERNAME_VALIDATION_ALLOWED_CHARACTERS valid: " + s);
            // Safe to index because lengths under 5 returned 1 above.
            String edgeChar = s.substring(0, 1);
            if (DeviceConstants.LETTER_START_PATTERN.matcher(edgeChar).matches()) {
                Logger2.debug("UserInputHelper", "PATTERN_USERNAME_VALIDATION_FIRST_CHAR valid");
                if (DeviceConstants.WORD_PATTERN.matcher(s).matches()) {
                    Logger2.debug("UserInputHelper", "PATTERN_USERNAME_VALIDATION_SPECIAL_CHARACTERS_CONSECUTIVE valid");
                    edgeChar = s.substring(s.length() - 1, s.length());
                    if (!edgeChar.equals(".") && !edgeChar.equals(" ") && !edgeChar.equals("-") && !edgeChar.equals("_")) {
                        Logger2.debug("UserInputHelper", "PATTERN_USERNAME_VALIDATION_SPECIAL_CHARACTERS_PLACEMENT_END valid");
                        if (DeviceConstants.TOKEN_PATTERN.matcher(s).matches()) {
                            Logger2.debug("UserInputHelper", "PATTERN_USERNAME_VALIDATION_SPECIAL_CHARACTERS_PLACEMENT valid");
                            if (DeviceConstants.DIGIT_LIMIT_PATTERN.matcher(s).matches()) {
                                Logger2.debug("UserInputHelper", "PATTERN_USERNAME_VALIDATION_DIGITS valid");
                                return 0;
                            } else {
                                return 8;
                            }
                        } else {
                            return 7;
                        }
                    }
                    return 6;
                }
                return 5;
            }
            return 4;
        }
        return 3;
    }

    private void revalidateText(String s) {
        checkText(s);
    }

    /**
     * Reads currentText when it runs, not when it is posted, so only the text present after the
     * wait is checked. A single instance lets removeCallbacks cancel earlier posts.
     */
    private final Runnable validateRunnable = new Runnable() {
        @Override
        public void run() {
            checkText(currentText);
        }
    };

    /**
     * Debounces validation. Empty text sets state 1 or 0 at once, and may re-validate the
     * partner's text without showing errors. Non-empty text enters the validating state and posts
     * the check after DeviceConstants.getWaitTime(), and each new edit cancels the pending check.
     * The partner is rescheduled with notifyLinked false, so two linked helpers do not trigger
     * each other in turn. Any exception is reported rather than thrown.
     */
    private void scheduleValidation(boolean notifyLinked) {
        try {
            inputField.removeCallbacks(validateRunnable);
            if (StringUtils.isEmpty(currentText)) {
                if (inputField.hasFocus()) {
                    applyState(1); // clear text, focused
                } else {
                    applyState(0); // clear text, unfocused
                }
                if (notifyLinked && linkedHelper != null) {
                    linkedHelper.validate(linkedHelper.currentText, false);
                }
            } else {
                // Types 7 and 9 keep their current state on edits and get no delayed check.
                if (inputType != 7 && inputType != 9) { // text from user that should be validated after a delay
                    applyState(2); // validating...
                    inputField.postDelayed(validateRunnable, DeviceConstants.getWaitTime());
                }
                if (notifyLinked && linkedHelper != null) {
                    linkedHelper.scheduleValidation(false);
                }
            }
        } catch (Throwable e) {
            ErrorReporter.report(e);
        }
    }

    /**
     * Removes tabs, then newline, vertical tab, form feed and carriage return; spaces stay, so
     * "a\tb\r\n" becomes "ab".
     */
    public static String removeTabsAndLineBreaks(@NonNull String s) {
        //Remove tabs.
        if (s != null) {
            s = s.replaceAll("\\t", "");
        }
        //Remove line breaks.
        if (s != null) {
            s = s.replaceAll("[\\n\\x0B\\f\\r]", "");
        }
        return s;
    }

    public static String passThrough(@NonNull String s) {
        return s;
    }

    /**
     * Same line-break set as above, but tabs are kept.
     */
    public static String removeLineBreaks(@NonNull String s) {
        return s.replaceAll("[\\n\\x0B\\f\\r]", "");
    }

    private final TextWatcher textWatcher = new TextWatcher() {
        // Pending replacement text between onTextChanged and afterTextChanged; null means there is
        // nothing to replace.
        private String correctedText;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (s == null) {
                correctedText = null;
                return;
            }
            String newText = s.toString();
            // Unchanged text, such as bind writing currentText back, is ignored, so no extra
            // validation or state change happens.
            if (StringUtils.areEqual(currentText, newText)) {
                correctedText = null;
                return;
            }
            final String oldText = (currentText != null ? currentText : "");
            currentText = s.toString();
            Logger2.debug(TAG, "onTextChanged: " + currentText + " oldText: " + oldText + " count: " + count);
            // pasted text: strip whitespace from e-mail input
            if (count >= 2 && (inputType == 5 || inputType == 1 && currentText.contains("@"))) {
                String corrected = currentText.replaceAll("\\s", "");
                if (currentText.length() > corrected.length()) {
                    correctedText = corrected;
                    Logger2.debug(TAG, "onTextChanged. correctedText: " + correctedText);
                    return;
                }
            }
            scheduleValidation(true);
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (correctedText != null) {
                Logger2.debug(TAG, "afterTextChanged. correctedText: " + correctedText);
                inputField.setText(correctedText);
                if (inputField.getText() != null) {
                    // Puts the cursor at the end of the replaced text.
                    inputField.setSelection(inputField.getText().length());
                }
                correctedText = null;
            }
        }
    };

    /**
     * States 2 to 4 use their border colour for the shadow too. State -1 leaves both at 0, so
     * nothing is applied. A disabled field always gets the disabled colour, whatever its state.
     */
    private void updateBorderColors() {
        int lottieBorderColor = 0;
        int lottieShadowColor = 0;
        switch (state) {
            case 0:
                lottieBorderColor = R.color.edittext_border_color_empty_inactive;
                lottieShadowColor = R.color.edittext_shadow_color_empty_inactive;
                break;
            case 1:
                lottieBorderColor = R.color.edittext_border_color_empty_active;
                lottieShadowColor = R.color.edittext_shadow_color_empty_active;
                break;
            case 2: {
                lottieBorderColor = R.color.edittext_border_color_validating;
                lottieShadowColor = R.color.edittext_border_color_validating;
                break;
            }
            case 3: {
                lottieBorderColor = R.color.edittext_border_color_valid;
                lottieShadowColor = R.color.edittext_border_color_valid;
                break;
            }
            case 4: {
                lottieBorderColor = R.color.edittext_border_color_invalid;
                lottieShadowColor = R.color.edittext_border_color_invalid;
                break;
            }
        }

        Logger2.debug(TAG, "setBorderColors: " + lottieBorderColor + " text: " + currentText + " state: " + state);
        if (lottieBorderColor != 0) {
            if (inputField.isEnabled()) {
                inputField.applyShadowColors(lottieBorderColor, lottieShadowColor);
            } else {
                inputField.applyShadowColors(R.color.edittext_border_color_disabled, R.color.edittext_border_color_disabled);
            }
        }
    }

    /**
     * Does nothing when the state is unchanged, so listener calls and animation swaps happen once
     * per transition; b carries the caller's autoValidate value. Steps run in this order: handle
     * leaving validating, store the state, notify, pick the animation, reconcile it, recolour,
     * maybe unlink, and maybe dismiss notifications.
     */
    private void setState(int state, boolean b, boolean dismissAlertDialogs) {
        if (this.state != state) {
            if (this.state == 2) {
                // Narrows the looping spinner's range to its opening part, so its next repeat,
                // where the animator listener swaps in the new animation, comes sooner;
                // updateLottieAnimation restores the full range for the next spinner.
                if (lottieView != null && lottieView.getProgress() < 0.1334f) {
                    lottieView.setMinAndMaxProgress(0.0f, 0.1334f);
                }
            }
            this.state = state;

            Logger2.debug(TAG, "new state: " + this.state + " t: " + inputField.getText());

            int lottieResToLoad = 0;

            switch (this.state) {
                case 0:
                    if (stateListener != null) {
                        stateListener.onEmptyUnfocused(inputType);
                    }
                    break;
                case 1:
                    if (stateListener != null) {
                        stateListener.onEmptyFocused(inputType);
                    }
                    break;
                case 2: {
                    if (stateListener != null) {
                        stateListener.onValidating(inputType);
                    }
                    lottieResToLoad = R.raw.lottie_processing;
                    break;
                }
                case 3: {
                    if (stateListener != null) {
                        stateListener.onValid(inputType);
                    }
                    lottieResToLoad = R.raw.lottie_check;
                    break;
                }
                case 4: {
                    if (stateListener != null) {
                        stateListener.onInvalid(inputType);
                    }
                    lottieResToLoad = R.raw.lottie_error;
                    break;
                }
            }

            // An icon is wanted only when the field has text and the state has an animation;
            // otherwise the view is hidden and stopped, so states 0 and 1 never show one.
            if (inputField.getText() != null && inputField.getText().length() > 0 && lottieResToLoad != 0) {
                nextLottieRes = lottieResToLoad;
            } else {
                nextLottieRes = 0;
                if (lottieView != null) {
                    lottieView.setVisibility(View.GONE);
                    lottieView.cancelAnimation();
                }
            }

            updateLottieAnimation();

            updateBorderColors();

            // Runs on the partner when validate links the two states; because it sits inside the
            // change check, the link is cleared only if the partner's state actually changed.
            if (dismissAlertDialogs && linkedHelper != null) {
                linkedHelper.linkedHelper = null;
                linkedHelper = null;
            }

            // Invalid and empty-unfocused states keep existing notifications, so an error stays
            // visible while the field remains invalid.
            if (autoValidate && b && this.state != 4 && this.state != 0) {
                MyNotificationManager.getInstance().dismissAll();
            }
        }
    }

    // Validates the text on the input field's message queue.
    public void postValidateText(String text) {
        // The lambda captures text, so the posted value is checked rather than currentText at run
        // time.
        inputField.post(() -> this.revalidateText(text));
    }

    /**
     * Text that is empty, or any text for type 9, gives state 1 or 0 by focus, and cached text
     * gives state 4. Type 7 keeps its state, and other text gives 3 or 4 from validateByInputType.
     * The state is applied only while the activity is alive, but the return value still reflects
     * the computed state.
     */
    private boolean validate(String text, boolean showError) {
        Logger2.debug(TAG, "validate: " + text + " state: " + state);
        final boolean isEmpty = StringUtils.isEmpty(text) || inputType == 9;
        int state;
        if (isEmpty) {
            if (inputField.hasFocus()) {
                state = 1;
            } else {
                state = 0;
            }
        } else if (this.notificationCache != null && this.notificationCache.containsKey(text)) {
            state = 4;
            // Replays the cached notification only on entering invalid, not on each check while
            // already invalid.
            if (this.state != 4 && this.inputLayout != null && this.inputField.isEnabled() && this.inputLayout.isEnabled()) {
                MyNotificationManager.getInstance().handleNotification(inputLayout, Identifiers.NotificationIdentifier.Unspecified, this.notificationCache.get(text));
            }
        } else {
            if (inputType == 7) {
                state = this.state;
            } else if (validateByInputType(text)) {
                state = 3;
            } else {
                state = 4;
            }
        }

        if (MainActivity.getInstance().isActivityAlive()) {
            if (showError) {
                if (linkedHelper != null) {
                    // When this text is invalid, both helpers become invalid.
                    if (state == 4) {
                        applyState(state);
                        linkedHelper.setState(state, autoValidate, true);
                    } else {
                        int secondaryState;
                        // The partner's text is checked by its own rules, which may raise a
                        // notification on the partner's layout.
                        if (StringUtils.isEmpty(linkedHelper.currentText)) {
                            if (linkedHelper.inputField.hasFocus()) {
                                secondaryState = 1;
                            } else {
                                secondaryState = 0;
                            }
                            applyState(state);
                        } else if (linkedHelper.validateByInputType(linkedHelper.currentText)) {
                            applyState(state);
                            secondaryState = 3;
                        } else {
                            // If this text is valid (3) but the partner's fails, both become 4, so
                            // one bad field marks the pair invalid.
                            applyState(4);
                            secondaryState = 4;
                        }
                        linkedHelper.setState(secondaryState, autoValidate, true);
                    }
                } else {
                    applyState(state);
                }
            } else {
                applyState(state);
            }
        }

        return state == 3;
    }

    /**
     * A different, nonzero wanted animation replaces the current one. A spinner that is still
     * playing is not interrupted: the swap waits until the listener calls this again on repeat or
     * end. Check and error play once, and the spinner loops forever (repeat count -1). In empty
     * states the current resource is reset, so the next non-empty state loads its animation again.
     */
    private void updateLottieAnimation() {
        if (lottieView == null) {
            return;
        }
        Logger2.debug(TAG, "checkLottieAnimationState() - currentLottieRes: " + currentLottieRes + " nextLottieRes: " + nextLottieRes + " state: " + state);
        if (currentLottieRes != nextLottieRes && nextLottieRes != 0) {
            Logger2.debug(TAG, "checkLottieAnimationState() - should change state. isAnimating? " + lottieView.isAnimating() + " cur processing? " + (currentLottieRes == R.raw.lottie_processing));
            if (!lottieView.isAnimating() || currentLottieRes != R.raw.lottie_processing) {
                currentLottieRes = nextLottieRes;
                lottieView.setAnimation(currentLottieRes);
                if (nextLottieRes == R.raw.lottie_processing) { //If it's spinning
                    // Restores the full range, which setState may have narrowed when leaving
                    // validating.
                    lottieView.setRepeatCount(-1);
                    lottieView.setMaxProgress(1f);
                } else { // check or error
                    lottieView.setRepeatCount(0);
                    lottieView.setMinAndMaxProgress(0, 1f);
                }
                lottieView.playAnimation();
            }
            if (lottieVisible) {
                lottieView.setVisibility(View.VISIBLE);
            } else {
                lottieView.setVisibility(View.GONE);
            }
        } else { //Reset UI state
            if (state == 1 || state == 0) {
                currentLottieRes = 0;
                lottieView.setVisibility(View.GONE);
            }
        }
    }

    public void setAutoValidate(boolean autoValidate) {
        this.autoValidate = autoValidate;
    }

    public void setLinkedHelper(UserInputHelper helper) {
        this.linkedHelper = helper;
    }

    /**
     * Start records the wanted animation as current. Repeat and end re-run the reconciliation and
     * recolouring. The listener is removed around those calls, so the cancel and play calls inside
     * them do not call back into it while it is running.
     */
    private final Animator.AnimatorListener animatorListener = new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(@NonNull Animator animation) {
            currentLottieRes = nextLottieRes;
        }

        @Override
        public void onAnimationEnd(@NonNull Animator animation) {
            lottieView.removeAnimatorListener(animatorListener);
            updateLottieAnimation();
            updateBorderColors();
            lottieView.addAnimatorListener(animatorListener);
        }

        @Override
        public void onAnimationCancel(@NonNull Animator animation) {

        }

        @Override
        public void onAnimationRepeat(@NonNull Animator animation) {
            // The repeat of the looping spinner is where a deferred swap to check or error
            // happens.
            if (currentLottieRes != nextLottieRes) {
                lottieView.removeAnimatorListener(animatorListener);
                lottieView.cancelAnimation();
                updateLottieAnimation();
                updateBorderColors();
                lottieView.addAnimatorListener(animatorListener);
            } else {
                updateBorderColors();
            }
        }
    };

    /**
     * Syncs currentText from the field without validating or changing the state.
     */
    public void readTextFromInput() {
        if (inputField != null && inputField.getText() != null) {
            this.currentText = inputField.getText().toString();
        }
    }

    /**
     * The flag also applies to later animation swaps, and empty states hide the view even when it
     * is true.
     */
    public void setLottieVisible(boolean lottieVisible) {
        this.lottieVisible = lottieVisible;
        if (lottieView != null) {
            if (!lottieVisible || state == 1 || state == 0) {
                lottieView.setVisibility(View.GONE);
            } else {
                lottieView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Accepts 1 to 255 characters inclusive; null gives false.
     */
    public static boolean isValidEmailLength(String e) {
        return e != null && e.length() >= 1 && e.length() <= 255;
    }

    /**
     * Exact, case-sensitive suffix match; null or empty gives false.
     */
    public static boolean isAnonymousEmail(String email) {
        if (TextUtils.isEmpty(email)) {
            return false;
        }

        return email.endsWith("@anonymous.example");
    }

    public static boolean isValidEmail(String email) {
        return matchesEmailPattern(email, true);
    }

    /**
     * With validateAnonymous true, anonymous addresses are rejected before the pattern is tried.
     */
    public static boolean matchesEmailPattern(String email, boolean validateAnonymous) {
        if (TextUtils.isEmpty(email) || validateAnonymous && isAnonymousEmail(email)) {
            return false;
        }

        return DeviceConstants.EMAIL_PATTERN.matcher(email).matches();
    }

    /**
     * Always passes false for dismissAlertDialogs, so this path never unlinks helpers.
     */
    public void applyState(int state) {
        this.setState(state, this.autoValidate, false);
    }

    /**
     * Validates with error display and linked-helper handling; returns true only for the valid
     * state.
     */
    public boolean checkText(String text) {
        return this.validate(text, true);
    }

    /**
     * Creates the map on first use; caching the same text again replaces its arguments, and
     * validate matches the exact text only.
     */
    public void cacheNotifications(String text, HashMap<NotificationArgs, Object> notification) {
        if (this.notificationCache == null) {
            this.notificationCache = new HashMap<>();
        }

        this.notificationCache.put(text, notification);
    }

    /**
     * Pairs with detach; bind must already have set inputField.
     */
    public void attach() {
        if (this.lottieView != null) {
            this.lottieView.addAnimatorListener(this.animatorListener);
        }
        this.inputField.addTextChangedListener(this.textWatcher);
    }

    public void clearCache() {
        if (this.notificationCache != null) {
            this.notificationCache.clear();
        }
    }

    /**
     * Removes every animator listener on the view, not only this helper's, and dismisses all
     * notifications, not just this field's.
     */
    public void detach() {
        if (this.lottieView != null) {
            this.lottieView.removeAllAnimatorListeners();
        }
        this.inputField.removeTextChangedListener(this.textWatcher);
        MyNotificationManager.getInstance().dismissAll();
    }

    public String getText() {
        return this.currentText;
    }

    public HashMap<String, HashMap<NotificationArgs, Object>> getCache() {
        return this.notificationCache;
    }

    public int getState() {
        return this.state;
    }

    /**
     * Moves the helper onto new views while keeping currentText and its state. The state is reset
     * to -1 so applyState(prevState) sees a change and re-sends the listener call, animation and
     * colours. On first construction currentText is null and prevState is -1, so applyState(-1)
     * changes nothing. Below API 28 the Lottie view renders in software.
     */
    public void bind(CustomBackgroundTextInputEditText editText, LottieAnimationView lottie, int inputType, TextInputLayout layout, StateListener listener) {
        this.inputField = editText;
        this.lottieView = lottie;
        this.inputType = inputType;
        this.inputLayout = layout;
        this.stateListener = listener;

        if (lottie != null && Build.VERSION.SDK_INT < 28) {
            lottie.setRenderMode(RenderMode.SOFTWARE);
        }

        int prevState = this.state;
        this.state = -1;
        this.currentLottieRes = 0;
        this.nextLottieRes = 0;

        this.inputField.setText(this.currentText);
        this.applyState(prevState);
    }
}
