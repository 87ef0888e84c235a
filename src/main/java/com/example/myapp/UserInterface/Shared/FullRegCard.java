package com.example.myapp.UserInterface.Shared;

import android.content.res.ColorStateList;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.DeviceConstants;
import com.google.android.material.textfield.TextInputLayout;

import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

// Handles logic for the Full Registration Card (Email/Password entry)
public class FullRegCard implements View.OnFocusChangeListener, UserInputHelper.StateListener {

    // Field ids passed to UserInputHelper and reported back in the callbacks
    private static final int FIELD_EMAIL = 5;
    private static final int FIELD_PASSWORD = 4;

    private View cardView;              // Main card view
    private boolean goneWhenHidden;     // Whether to hide completely or just minimize
    private boolean pinned;             // Whether card is pinned (never hidden)
    private boolean limitMaxHeight;     // Whether to limit max height of scroll view
    private boolean isExpanded;
    private boolean isCollapsed;

    private int collapsedHeight;

    private int savedTopMargin;
    private int savedBottomMargin;

    // UI Elements
    private MyScrollView scrollView;
    private ImageView backgroundImage;
    private TextView legacyText;
    private TextView title;
    private TextView subtitle;
    private TextView description;       // Instructions/Description
    private Button submitButton;        // "Submit" or "Resend" button

    private View content;               // Main content container
    private View collapsableContent;    // Content that collapses/expands
    private View termsView;             // "Terms & Conditions" link view
    private View emailInfoView;         // Info text for email

    private TextInputLayout emailLayout;
    private TextInputLayout passwordLayout;
    private CustomBackgroundTextInputEditText emailField;
    private CustomBackgroundTextInputEditText passwordField;

    private LottieAnimationView emailAnimation;       // Animation for email
    private LottieAnimationView passwordAnimation;    // Animation for password

    private CheckBox emailCheckbox; // "Notify me via Email" checkbox
    private EditText anchorField;   // Dummy field to handle focus transitions

    private UserInputHelper emailValidator;
    private UserInputHelper passwordValidator;

    private int nextFocusId;      // ID of the field to be focused next
    private int currentState;     // Current layout state
    private int targetState;      // Target layout state

    private boolean emailInfoInitialized;
    private boolean showEmailOptIn;
    private boolean optInDecision;      // Opt-in visibility decided by initOptIn

    private boolean termsInitialized;
    private boolean anchorInitialized;
    private boolean emailOptInInitialized;

    public FullRegCard(View cardView, boolean goneWhenHidden, boolean pinned, boolean showEmailOptIn, boolean limitMaxHeight) {
        this.cardView = cardView;
        this.goneWhenHidden = goneWhenHidden;
        this.pinned = pinned;
        this.limitMaxHeight = limitMaxHeight;
        initOptIn(showEmailOptIn);
    }

    /**
     * Handles focus logic for EditTexts.
     * @param view The view that gained focus or was clicked
     * @param requestByFocusChanged True if triggered by a focus change, false if by a click
     */
    private void handleEditTextFocus(@NonNull View view, boolean requestByFocusChanged) {
        // Focus is first moved to a hidden anchor field and from there to the requested field.

        Logger2.log("FullRegCard", "handleEditTextsFocussing id: " + view.getId() + " nextFocusId: " + nextFocusId + " focusChangedToTrue? " + requestByFocusChanged + " isKeyboardOpen? " + BaseFragment.keyboardVisible);

        // Ensure anchor is ready and request was valid (focus gained)
        if (anchorField == null || (!requestByFocusChanged && !view.hasFocus())) {
            // Ignored when there is no anchor in the layout, and for clicks on a view that does
            // not hold focus. The focus-change callback already handles the click that gives a
            // field focus.
            Logger2.log("FullRegCard", "handleEditTextsFocussing ignored");
            return;
        }

        // nextFocusId works as a small state machine: 0 means idle, a view id means a jump to that
        // field is pending, and -1 means the jump was just issued.
        if (view.getId() == anchorField.getId()) {
            // Focus arrived at the anchor
            if (nextFocusId != 0) {
                // Show keyboard if needed
                if (ViewManager.getInstance().getInputMethodManager() != null && requestByFocusChanged)
                    ViewManager.getInstance().getInputMethodManager().showSoftInput(view, 0);

                // Jump focus to the pending field, delayed while the keyboard is still closed
                view.postDelayed(this::onDelayedFocus, (BaseFragment.keyboardVisible ? 0 : DeviceConstants.getDefaultDelay()));
            }
        } else {
            // Proceed with requested focus (navigating between fields)
            if (nextFocusId == 0) {
                // Capture the next focus ID and configure the anchor to match the target
                nextFocusId = view.getId();
                // The anchor copies the target's input type and IME options, so the keyboard
                // opened on the anchor already matches the field that gets focus next.
                if (view instanceof EditText) {
                    anchorField.setInputType(((EditText) view).getInputType());
                    anchorField.setImeOptions(((EditText) view).getImeOptions());
                }

                if (anchorField.isFocusable())
                    anchorField.requestFocus();
            } else if (nextFocusId == -1) {
                // Previous forced focus is done. Reset state.
                nextFocusId = 0;
            }
        }
    }

    private void onDelayedFocus() {
        focusPendingField();
    }

    // --- Listener Callbacks ---

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (hasFocus) {
            handleEditTextFocus(view, true);
        }
    }

    @Override
    public void onEmptyFocused(int id) {
        // Any state other than valid disables submit and marks that field invalid in the
        // controller. The same applies in the three callbacks below.
        submitButton.setEnabled(false);
        if (id == FIELD_EMAIL) {
            RegistrationFormController.getInstance().setEmailValid(false);
        } else if (id == FIELD_PASSWORD) {
            RegistrationFormController.getInstance().setPasswordValid(false);
        }
    }

    @Override
    public void onEmptyUnfocused(int id) {
        submitButton.setEnabled(false);
        if (id == FIELD_EMAIL) {
            RegistrationFormController.getInstance().setEmailValid(false);
        } else if (id == FIELD_PASSWORD) {
            RegistrationFormController.getInstance().setPasswordValid(false);
        }
    }

    @Override
    public void onValidating(int id) {
        submitButton.setEnabled(false);
        if (id == FIELD_EMAIL) {
            RegistrationFormController.getInstance().setEmailValid(false);
        } else if (id == FIELD_PASSWORD) {
            RegistrationFormController.getInstance().setPasswordValid(false);
        }
    }

    @Override
    public void onInvalid(int id) {
        submitButton.setEnabled(false);
        if (id == FIELD_EMAIL) {
            RegistrationFormController.getInstance().setEmailValid(false);
        } else if (id == FIELD_PASSWORD) {
            RegistrationFormController.getInstance().setPasswordValid(false);
        }
    }

    @Override
    public void onValid(int id) {
        // Enable submit button only if:
        //  - Validating Email AND (Password is hidden OR Password is valid)
        //  - OR Validating Password AND Email is valid
        if ((id == FIELD_EMAIL && (passwordLayout.getVisibility() != View.VISIBLE || passwordValidator.getState() == 3))
                || (id == FIELD_PASSWORD && emailValidator.getState() == 3)) {
            // Enable button
            submitButton.setEnabled(true);
        } else {
            // Disable button
            submitButton.setEnabled(false);
        }

        if (id == FIELD_EMAIL) {
            RegistrationFormController.getInstance().setEmailValid(true);
        } else if (id == FIELD_PASSWORD) {
            RegistrationFormController.getInstance().setPasswordValid(true);
        }
    }

    // --- Actions ---

    private void onEmailFieldClick(View view) {
        handleEditTextFocus(view, false);
    }

    private void onPasswordFieldClick(View view) {
        handleEditTextFocus(view, false);
    }

    /**
     * Handles 'Resend Verification' button click.
     * Moves the entered email into the hint and clears the field.
     */
    private void onResendClick(View view) {
        submitButton.setEnabled(false);

        // The typed address stays visible as the hint after the field is cleared.
        emailField.setHint(emailField.getText());
        emailField.setText(null);
        Utils.resetNavigation();
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Handles Opt-In Checkbox change.
     * Stores the choice and updates the checkbox color.
     */
    private void onEmailOptInChanged(CompoundButton view, boolean isChecked) {
        // The choice is stored as 1 for checked and 0 for unchecked. updateCard reads it back to
        // restore the checkbox.
        BasicRegistrationInformation.getInstance().pendingStep = isChecked ? 1 : 0;

        // If password field has text AND the email is anonymous,
        // set the password text again and restore its selection.
        if (passwordField.getText() != null && DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous()) {
            // setText moves the cursor, so the selection is read before the text is re-set and
            // restored afterwards.
            int start = passwordField.getSelectionStart();
            int end = passwordField.getSelectionEnd();
            String text = passwordField.getText().toString();
            passwordField.setText("" + text);
            passwordField.setText(text);
            passwordField.setSelection(start, end);

            // Update checkbox appearance only while the checkbox has no tag
            if (emailCheckbox.getTag() == null) {
                if (isChecked) {
                    emailCheckbox.setButtonTintList(ColorStateList.valueOf(submitButton.getResources().getColor(R.color.lov_color_reg_flow_checkbox_highlight_color, null)));
                } else {
                    emailCheckbox.setButtonTintList(ColorStateList.valueOf(submitButton.getResources().getColor(R.color.lov_color_reg_flow_checkbox_standard_color, null)));
                }
            }
        }
    }

    private static void onTermsClick(View view) {
        Utils.openLegalWithAnchor("#prize-draw", true);
        view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);

    }

    /**
     * Transfers focus to the pending field (email or password).
     * Called after the anchor field gained focus.
     */
    public void focusPendingField() {
        Logger2.log("FullRegCard", "handleEditTextsFocussing onKeyboardOpen. nextFocusId: " + nextFocusId);

        // Jump focus to the target field
        if (nextFocusId == emailField.getId()) {
            if (emailField.isFocusable() && !emailField.hasFocus()) {
                // -1 marks a focus change this class started itself. The focus event it causes
                // resets nextFocusId to 0 instead of being routed through the anchor again.
                nextFocusId = -1;
                emailField.requestFocus();
            }
        } else if (nextFocusId == passwordField.getId()) {
            if (passwordField.isFocusable() && !passwordField.hasFocus()) {
                nextFocusId = -1;
                passwordField.requestFocus();
            }
        }
    }

    public View getCardView() {
        return cardView;
    }

    /**
     * Clears all view references.
     */
    public void clearViews() {
        cardView = null;
        scrollView = null;
        backgroundImage = null;
        legacyText = null;
        title = null;
        subtitle = null;
        description = null;
        submitButton = null;
        content = null;
        collapsableContent = null;
        termsView = null;
        emailInfoView = null;
        emailLayout = null;
        passwordLayout = null;
        emailField = null;
        passwordField = null;
        emailAnimation = null;
        passwordAnimation = null;
        emailCheckbox = null;
        anchorField = null;
        emailValidator = null;
        passwordValidator = null;
    }

    public void setDescriptionText(int descriptionTxt) {
        if (description != null)
            description.setText(MyApplication.getInstance().getString(descriptionTxt));
    }

    /**
     * Configures Opt-In logic.
     * If daily email notifications are already enabled and no opt-in is requested, hide opt-ins.
     */
    public void initOptIn(boolean showEmailOptIn) {
        // The opt-in is shown if the caller asks for it, if no settings are loaded, or if daily
        // email is off.
        if (showEmailOptIn || DataService.getInstance().getSettingsResponse() == null || !DataService.getInstance().getSettingsResponse().isNotification_email_daily()) {
            this.showEmailOptIn = true;
        } else {
            this.showEmailOptIn = false;
        }

        this.optInDecision = this.showEmailOptIn;

        // This forces the next updateCard to look up the checkbox and re-apply the stored choice.
        this.emailOptInInitialized = false;
    }

    /**
     * Main UI Update method.
     * Manages state transitions (Open/Close), visibility, and listener attachment.
     * @param scrollView Container scroll view (if any)
     * @param showSplashScreen whether the card's appearance is animated when it is gone when hidden
     */
    public void updateCard(NestedScrollView scrollView, boolean showSplashScreen) {
        // This mode can only apply when an outer scroll view is passed.
        boolean scrollDisabled = scrollView != null && RegistrationFormController.isScrollDisabled();

        if (cardView == null) {
            Logger2.log("FullRegCard", "full reg card is null while toggling!");
            return;
        }

        // 1. Handle HIDING
        // Card isn't pinned, email isn't anonymous and the mode flag isn't set
        if (!pinned && !DataCachingManager.getInstance().isCurrentUserEmailAnonymous() && !scrollDisabled) {
            Logger2.log("FullRegCard", "full reg card hiding.. " + (cardView.getLayoutParams().getClass().getName()));
            if (goneWhenHidden) {
                // Hide completely
                cardView.setVisibility(View.GONE);
            } else {
                // Collapse height to 1px
                cardView.setVisibility(View.INVISIBLE);
                // INVISIBLE with a height of 1px keeps the card in the layout while it takes
                // almost no space. The margins are zeroed below for the same reason.
                cardView.getLayoutParams().height = 1;

                if (cardView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    // Preserve margins for later restoration
                    int topMargin = ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin;
                    int bottomMargin = ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).bottomMargin;
                    // Only positive margins are saved. A second hide, which sees the margins
                    // already zeroed, then does not overwrite the saved values with 0.
                    if (topMargin > 0)
                        savedTopMargin = topMargin;
                    if (bottomMargin > 0)
                        savedBottomMargin = bottomMargin;

                    ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = 0;
                    ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).bottomMargin = 0;
                }
            }
            currentState = 0;
            return;
        }

        // 2. Handle SHOWING
        isCollapsed = false;
        Logger2.log("FullRegCard", "full reg card opening..");

        // Each combination of mode and email state gets its own layout state
        if (scrollDisabled) {
            if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
                targetState = 3;
            } else {
                targetState = 1;
            }
        } else {
            if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
                targetState = 2;
            } else {
                targetState = 4;
            }
        }

        // Don't update again if state hasn't changed
        if (currentState == targetState)
            return;

        // currentState starts at 0 and targets are 1 to 4, so the first show always gets past the
        // early return. Hiding resets currentState to 0.
        currentState = targetState;

        // Animate the card in
        if (goneWhenHidden && showSplashScreen) {
            // The current layout height becomes the animation's end value. The height is set to 0
            // before the card becomes visible, so it never flashes at full size.
            int tempHeight = cardView.getLayoutParams().height;
            cardView.getLayoutParams().height = 0;
            cardView.setVisibility(View.VISIBLE);
            // Animate height from 0 to target
            Utils.animateViewHeight(cardView, 0, tempHeight, 300, 0, false, null, false);
        }

        // Initialize View References (Lazy Loading)
        if (this.scrollView == null) {
            this.scrollView = cardView.findViewById(R.id.sv_full_reg);
            this.scrollView.setIndicators(R.id.full_reg_scoll_indicator_top, R.id.full_reg_scoll_indicator_bottom);
            // This tests the parameter, not the field. Listeners are attached only when updateCard
            // was called without an outer scroll view.
            if (scrollView == null)
                this.scrollView.attachListeners();
        }

        if (content == null) {
            content = this.scrollView.findViewById(R.id.full_reg_content);
        }

        if (collapsableContent == null) {
            collapsableContent = cardView.findViewById(R.id.full_reg_collapsable_content);
        }
        collapsableContent.setPadding(0, 0, 0, 0);

        if (backgroundImage == null) {
            backgroundImage = cardView.findViewById(R.id.iv_full_reg_background_image);
        }

        if (title == null) {
            title = cardView.findViewById(R.id.tv_full_reg_title);
        }

        if (subtitle == null) {
            subtitle = cardView.findViewById(R.id.tv_full_reg_subtitle);
        }

        if (description == null) {
            description = cardView.findViewById(R.id.tv_full_reg_description);
        }

        // A null parameter means the card is not inside an outer scroll view.
        if (scrollView == null) {
            // The card is not inside a scroll-view

            // Remove padding/margins
            cardView.setBackgroundResource(R.drawable.background_card);
            cardView.setPadding(0, 0, 0, 0);

            // Remove the background image
            ((ConstraintLayout.LayoutParams) backgroundImage.getLayoutParams()).dimensionRatio = null;
            backgroundImage.setImageDrawable(null);
            subtitle.setVisibility(View.VISIBLE);
            title.setVisibility(View.GONE);

            description.setPadding(description.getPaddingLeft(), 0, description.getPaddingRight(), description.getPaddingBottom());
        } else if (backgroundImage.getDrawable() == null) {
            // The card is inside a scroll-view

            ((ConstraintLayout.LayoutParams) backgroundImage.getLayoutParams()).dimensionRatio = MyApplication.getInstance().getString(R.string.card_full_reg_background_ratio);
            backgroundImage.setImageResource(R.drawable.full_reg_background);

            subtitle.setVisibility(View.GONE);
            ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).leftMargin = 0;
            ((ViewGroup.MarginLayoutParams) content.getLayoutParams()).rightMargin = 0;
            title.setVisibility(View.GONE);

            description.setPadding(description.getPaddingLeft(), MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_small), description.getPaddingRight(), description.getPaddingBottom());
        }

        if (submitButton == null) {
            submitButton = cardView.findViewById(R.id.btn_full_reg);
        }

        // Anchor Field (hidden helper for focus)
        if (anchorField == null && !anchorInitialized) {
            anchorInitialized = true;
            anchorField = cardView.findViewById(R.id.et_full_reg_anchor);
        }

        if (emailField == null) {
            emailField = cardView.findViewById(R.id.tiet_full_reg_email);
        }

        if (emailLayout == null) {
            emailLayout = cardView.findViewById(R.id.til_full_reg_email);
        }

        if (emailAnimation == null) {
            emailAnimation = cardView.findViewById(R.id.lav_full_reg_email);
        }

        // Setup Email Validator
        if (emailValidator == null) {
            emailValidator = new UserInputHelper(emailField, emailAnimation, FIELD_EMAIL, emailLayout, this);
            emailValidator.attach();
        }

        if (passwordField == null) {
            passwordField = cardView.findViewById(R.id.tiet_full_reg_password);
        }

        if (passwordLayout == null) {
            passwordLayout = cardView.findViewById(R.id.til_full_reg_password);

            // The listeners are wired only inside the first lookup of passwordLayout. The mode at
            // the first show therefore decides whether focus routing through the anchor ever
            // happens.
            if (!scrollDisabled) {
                if (anchorField != null) {
                    // Add the focus and click listeners for each input.
                    anchorField.setOnFocusChangeListener(this);
                    emailField.setOnFocusChangeListener(this);
                    emailField.setOnClickListener(this::onEmailFieldClick);
                    passwordField.setOnFocusChangeListener(this);
                    passwordField.setOnClickListener(this::onPasswordFieldClick);
                }
            }
        }

        if (passwordAnimation == null) {
            passwordAnimation = cardView.findViewById(R.id.lav_full_reg_password);
        }

        if (passwordValidator == null) {
            passwordValidator = new UserInputHelper(passwordField, passwordAnimation, FIELD_PASSWORD, passwordLayout, this);
            passwordValidator.attach();
        }

        if (emailInfoView == null && !emailInfoInitialized) {
            emailInfoInitialized = true;
            emailInfoView = cardView.findViewById(R.id.promo_tile_fullscreen_fragment_email_info);
            if (emailInfoView != null) {
                if (DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous()) {
                    emailInfoView.setVisibility(View.GONE);
                } else {
                    emailInfoView.setVisibility(View.VISIBLE);
                }
            }
        }

        if (scrollDisabled) {
            emailField.setHint(DataCachingManager.getInstance().getCurrentUser().getEmail());
            passwordLayout.setVisibility(View.GONE);
            cardView.findViewById(R.id.tv_full_reg_password_subheader).setVisibility(View.GONE);
            showEmailOptIn = false;
            title.setText(R.string.email_verify);
            description.setText(MyApplication.getInstance().getString(R.string.must_verify_tile_text, 20));
            submitButton.setText(R.string.verification_view_request_new_button);
            submitButton.setOnClickListener(this::onResendClick);
        } else {
            emailField.setHint(R.string.your_e_mail);
            passwordLayout.setVisibility(View.VISIBLE);
            cardView.findViewById(R.id.tv_full_reg_password_subheader).setVisibility(View.VISIBLE);
            showEmailOptIn = optInDecision;
            title.setText(R.string.regflow_finish_registration_accept_button);
            description.setText(R.string.register_tile_text);
            submitButton.setText(R.string.regflow_finish_registration_accept_button);
            submitButton.setOnClickListener(null);
        }

        // Handle Opt-In logic
        if (!emailOptInInitialized) {
            emailOptInInitialized = true;
            if (emailCheckbox == null) {
                emailCheckbox = this.cardView.findViewById(R.id.cb_full_reg_email_checkbox_lea);
            }

            if (emailCheckbox != null && showEmailOptIn) {
                // Restore opt-in state from pending info or active settings
                if (BasicRegistrationInformation.getInstance().pendingStep == 1 || (DataService.getInstance().getSettingsResponse() != null && DataService.getInstance().getSettingsResponse().isNotification_email_daily())) {
                    emailCheckbox.setChecked(true);
                    emailCheckbox.setButtonTintList(ColorStateList.valueOf(submitButton.getResources().getColor(R.color.lov_color_reg_flow_checkbox_highlight_color, null)));
                    BasicRegistrationInformation.getInstance().pendingStep = 1;
                } else {
                    emailCheckbox.setChecked(false);
                    emailCheckbox.setButtonTintList(ColorStateList.valueOf(submitButton.getResources().getColor(R.color.lov_color_reg_flow_checkbox_standard_color, null)));
                    BasicRegistrationInformation.getInstance().pendingStep = 0;
                }
                emailCheckbox.setOnCheckedChangeListener(this::onEmailOptInChanged);
            }
        }

        if (emailCheckbox != null) {
            if (showEmailOptIn) {
                emailCheckbox.setVisibility(View.VISIBLE);
            } else {
                emailCheckbox.setVisibility(View.GONE);
            }
        }

        // Terms & Conditions Link
        if (termsView == null && !termsInitialized) {
            termsInitialized = true;
            termsView = cardView.findViewById(R.id.promo_tile_fullscreen_fragment_txtv_tandc);
            if (termsView != null) {
                termsView.setOnClickListener(FullRegCard::onTermsClick);
            }
        }

        // 0 means the value has not been loaded yet. The dimension is read only once.
        if (collapsedHeight == 0)
            collapsedHeight = MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.card_full_reg_collapsed_height);


        // Register Controller
        RegistrationFormController.getInstance().bindFields(
                scrollView,
                this.scrollView,
                emailLayout,
                passwordLayout,
                emailField,
                passwordField,
                submitButton,
                emailCheckbox);

        // Handle Collapsed vs Expanded state
        // Only a card that is gone when hidden can start collapsed

        if (!goneWhenHidden || isExpanded || DataService.getInstance().getInteractionCount() > 0) {
            // Expand
            this.scrollView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            // The height is capped at 60% of the screen height; for example, 2000px gives 1200.
            if (limitMaxHeight) {
                ((ConstraintLayout.LayoutParams) this.scrollView.getLayoutParams()).matchConstraintMaxHeight = (int) (MyApplication.getInstance().getResources().getDisplayMetrics().heightPixels * 0.6f);
            }
            description.setAlpha(1);
            emailField.setFocusable(true);
            emailField.setFocusableInTouchMode(true);
            passwordField.setFocusable(true);
            passwordField.setFocusableInTouchMode(true);
            isExpanded = true;
        } else {
            // Collapse
            this.scrollView.getLayoutParams().height = collapsedHeight;
            description.setAlpha(0);
            // While collapsed, the fields cannot take focus, so a tap does not open the keyboard.
            emailField.setFocusable(false);
            emailField.setFocusableInTouchMode(false);
            passwordField.setFocusable(false);
            passwordField.setFocusableInTouchMode(false);
            isExpanded = false;
        }

        this.scrollView.setScrollY(0);

        backgroundImage.setClipToOutline(true);

        // Only a card that is not gone when hidden had its margins zeroed and its height set to
        // 1px, so only that card is restored here.
        if (!goneWhenHidden) {
            if (cardView.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                if (savedTopMargin > 0) {
                    ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).topMargin = savedTopMargin;
                }
                if (savedBottomMargin > 0) {
                    ((ViewGroup.MarginLayoutParams) cardView.getLayoutParams()).bottomMargin = savedBottomMargin;
                }
            }
            cardView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        cardView.setVisibility(View.VISIBLE);
        cardView.invalidate();
        cardView.requestLayout();

        // This runs after bindFields, so the restored state goes into the views bound just above.
        RegistrationFormController.getInstance().restoreFieldState();
    }
}
