/*
 * Binds the app-settings row: birthday, email and password fields, login-provider buttons, four
 * preference switches and the support section, all read from cached user data, with user changes
 * sent to the presenter. The constructor looks up the views and attaches two input helpers, which
 * report state back through this class's StateListener methods. setClickListeners wires a shared
 * outer listener, and onBind fills the views through bindData and then attaches the password
 * handlers. A password goes submitPassword → requestPasswordChange → confirmation dialog →
 * changePassword, and a birthday goes picker → BirthdayCallback → prompt → updateBirthday. Each
 * switch is refreshed with its listener detached, so programmatic changes are not sent back.
 */
package settings.ui;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.DataServices.DataModel.NotificationSettings;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.textfield.TextInputLayout;

import dating.tindoo.app.R;

import de.hdodenhof.circleimageview.CircleImageView;

import java.lang.ref.SoftReference;
import java.util.Date;
import java.util.HashMap;

import app.notifications.MyNotificationManager;
import app.util.ImageHelper;
import app.util.Utils;
import text.StringUtils;
import app.ui.BirthdayPickerHelper;
import app.settings.AppSettingsContract;

public class SettingsHolder extends BaseHolder implements UserInputHelper.StateListener
{
    /**
     * Receives user changes; every use is null-checked, so with a null presenter changes only
     * update the views and local fields.
     */
    private final AppSettingsContract presenter;
    /**
     * Current user from DataCachingManager, read again on each bind; null hides the birthday,
     * email and password rows.
     */
    private UserProfile profile;

    private final View birthdayRow;
    private final CustomBackgroundTextInputEditText birthdayField;
    private final View notificationsRow;
    private final View emailRow;
    private final CustomBackgroundTextInputEditText emailField;
    private final View passwordRow;
    private final CustomBackgroundTextInputEditText passwordField;
    private final CustomBackgroundButton passwordButton;

    /**
     * Last password handed to the presenter, null at first; a submission equal to it is dropped by
     * both requestPasswordChange and changePassword.
     */
    private String password;
    /**
     * Passed to the presenter together with each new password.
     */
    private String userId;
    /**
     * Last birthday sent to the presenter; it is null until the first updateBirthday, so the first
     * confirmed date is always sent, even if it matches the profile.
     */
    private Date lastBirthday;
    /**
     * Created on the first birthday-field click and reused afterwards.
     */
    private BirthdayPickerHelper datePicker;
    private UserInputHelper birthdayController;
    /**
     * Its state decides whether passwordButton is enabled (see refreshPasswordButton).
     */
    private UserInputHelper passwordController;

    private final View facebookRow;
    private final CustomBackgroundButton facebookButton;
    private final View loginProvidersRow;
    private final CustomBackgroundButton googleButton;
    private final CustomBackgroundButton facebookConnectButton;
    private final CustomBackgroundButton appleButton;
    /**
     * These checkmarks mark a provider as connected in bindData, and they are hidden together with
     * their button when ApiClient hides that provider.
     */
    private View googleCheckmark;
    private View facebookCheckmark;
    private View appleCheckmark;

    private final SwitchCompat autoRedeemSwitch;
    private final SwitchCompat locationSwitch;
    private final SwitchCompat profileVisibilitySwitch;
    private final SwitchCompat notificationsSwitch;

    private final CircleImageView supportImage;

    private final TextView supportText;
    private final CustomBackgroundButton contactSupportButton;
    private final CustomBackgroundButton blockedProfilesButton;
    private final CustomBackgroundButton galleryAccessButton;
    private final CustomBackgroundButton logoutButton;
    private final CustomBackgroundButton deleteAccountButton;
    private final TextView versionText;
    /**
     * Cached by scrollToPassword and looked up again once the soft reference is cleared.
     */
    private SoftReference<RecyclerView.LayoutManager> layoutManagerRef;

    public SettingsHolder(View itemView, AppSettingsContract presenter)
    {
        super(itemView);
        this.presenter = presenter;

        birthdayRow = itemView.findViewById(R.id.settings_birthday);
        birthdayField = itemView.findViewById(R.id.settings_birthday_et);
        notificationsRow = itemView.findViewById(R.id.settings_notifications);
        emailRow = itemView.findViewById(R.id.settings_email);
        emailField = itemView.findViewById(R.id.settings_email_et);
        passwordRow = itemView.findViewById(R.id.settings_password);
        passwordField = itemView.findViewById(R.id.settings_password_et);
        // Caps typed or pasted input at 1000 characters.
        passwordField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        passwordButton = itemView.findViewById(R.id.settings_password_button);
        // Stays disabled until the password helper reaches the state that refreshPasswordButton
        // accepts.
        passwordButton.setEnabled(false);

        TextInputLayout birthdayInputLayout = itemView.findViewById(R.id.settings_birthday_til);
        TextInputLayout passwordInputLayout = itemView.findViewById(R.id.settings_password_til);
        LottieAnimationView birthdayIconView = itemView.findViewById(R.id.settings_birthday_indicator_lottie);
        LottieAnimationView passwordIconView = itemView.findViewById(R.id.settings_password_indicator_lottie);
        // Both helpers report to this holder, so a birthday-field state change also triggers
        // refreshPasswordButton, which reads only the password helper.
        birthdayController = new UserInputHelper(birthdayField, birthdayIconView, 6, birthdayInputLayout, this);
        birthdayController.attach();

        passwordController = new UserInputHelper(passwordField, passwordIconView, 4, passwordInputLayout, this);
        passwordController.attach();

        facebookRow = itemView.findViewById(R.id.settings_facebook);
        facebookButton = itemView.findViewById(R.id.settings_facebook_button);
        loginProvidersRow = itemView.findViewById(R.id.settings_login_providers);
        googleButton = itemView.findViewById(R.id.settings_login_provider_btn_connect_with_google);
        facebookConnectButton = itemView.findViewById(R.id.settings_login_provider_btn_connect_with_facebook);
        appleButton = itemView.findViewById(R.id.settings_login_provider_btn_connect_with_apple);
        googleCheckmark = itemView.findViewById(R.id.settings_login_provider_connect_with_google_checkmark);
        facebookCheckmark = itemView.findViewById(R.id.settings_login_provider_connect_with_facebook_checkmark);
        appleCheckmark = itemView.findViewById(R.id.settings_login_provider_connect_with_apple_checkmark);

        autoRedeemSwitch = itemView.findViewById(R.id.settings_autoredeem_switch);
        locationSwitch = itemView.findViewById(R.id.settings_location_services_switch);
        profileVisibilitySwitch = itemView.findViewById(R.id.settings_profile_visibility_switch);
        notificationsSwitch = itemView.findViewById(R.id.settings_notifications_switch);

        supportImage = itemView.findViewById(R.id.settings_support_image);
        supportText = itemView.findViewById(R.id.settings_support_text);
        contactSupportButton = itemView.findViewById(R.id.settings_contact_support_button);
        blockedProfilesButton = itemView.findViewById(R.id.settings_blocked_profiles_button);
        galleryAccessButton = itemView.findViewById(R.id.settings_gallery_access_button);
        logoutButton = itemView.findViewById(R.id.settings_logout_button);
        deleteAccountButton = itemView.findViewById(R.id.settings_delete_account_button);
        versionText = itemView.findViewById(R.id.settings_version_text);
    }

    /**
     * Runs only from the confirmation dialog. It repeats the equality and validity checks of
     * requestPasswordChange because the dialog action runs later, and a second confirm with the
     * same text stops at the first check.
     */
    private void changePassword(String newPassword)
    {
        String pass = newPassword;

        if (TextUtils.equals(pass, password) || !passwordController.checkText(pass))
        {
            return;
        }

        // Recorded before the presenter call, so later submissions of the same text are dropped
        // whatever the request's outcome.
        password = pass;

        if (this.presenter != null && this.presenter.getPasswordSettings() != null)
        {
            this.presenter.getPasswordSettings().onPasswordChanged(userId, password);
        }

        if (passwordButton != null)
        {
            passwordButton.setEnabled(false);
        }

        Utils.resetNavigation();

        // The completion receiver is registered only while the activity is alive; otherwise the
        // field is not cleared when the change finishes.
        if (MainActivity.getInstance().isActivityAlive())
        {
            // Clears the password field once the API reports the change as finished.
            BroadcastReceiver passwordChangeBroadcastReceiver = new BroadcastReceiver()
            {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                    if (MainActivity.getInstance().isActivityAlive())
                    {
                        // Unregistering on the first broadcast means each receiver handles one
                        // completion; each new change registers a new one.
                        LocalBroadcastManager.getInstance(MainActivity.getInstance()).unregisterReceiver(this);

                        if (passwordRow != null && passwordField != null)
                        {
                            passwordField.setText("");
                            passwordField.clearFocus();

                            // The success notice is shown only after the field has been reset.
                            HashMap<NotificationArgs, Object> hashMap = MyNotificationManager.getInstance().getArgsFactory().passwordChangedArgs();

                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, hashMap);
                        }
                    }
                }
            };
            LocalBroadcastManager.getInstance(MainActivity.getInstance()).registerReceiver(passwordChangeBroadcastReceiver, new IntentFilter("NOTIF_API_Change_Password_Finished"));
        }
    }

    /**
     * Both the click handler and the focus handler go through scrollToPassword, which also updates
     * the empty-field state.
     */
    private void onPasswordFieldClick(View v)
    {
        scrollToPassword();
    }

    private void onPasswordFocusChanged(View v, boolean isFocused)
    {
        scrollToPassword();
    }

    /**
     * Go submits through the button's click handler, so it takes the same path as a tap on
     * submitPassword.
     */
    private boolean onPasswordEditorAction(TextView v, int actionId, KeyEvent event)
    {
        if (actionId == EditorInfo.IME_ACTION_GO)
        {
            passwordButton.performClick();
        }
        // Returning true marks every editor action as handled, not only Go.
        return true;
    }

    /**
     * Forwards the field text to requestPasswordChange, and gives haptic feedback even when the
     * text is null.
     */
    private void submitPassword(View ignoredItem)
    {
        if (passwordField.getText() != null)
        {
            String pass = UserInputHelper.passThrough(passwordField.getText().toString());
            requestPasswordChange(pass);
        }
        ignoredItem.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    /**
     * Opens the reused picker and drops focus from the password field; an empty password then gets
     * state 0, the same state scrollToPassword applies to an empty unfocused field.
     */
    private void showBirthdayPicker(View view)
    {
        if (datePicker == null)
        {
            datePicker = new BirthdayPickerHelper(new BirthdayCallback(this));
        }
        datePicker.showPicker();
        passwordField.clearFocus();

        if (passwordController.getText() == null || passwordController.getText().isEmpty())
        {
            passwordController.applyState(0);
        }
    }

    private void applyPasswordChange(String newPassword)
    {
        changePassword(newPassword);
    }

    /**
     * Entry point from the button and from the Go action. Unchanged or invalid input returns
     * without a prompt; otherwise the dialog's confirm action passes this same string to
     * applyPasswordChange.
     */
    private void requestPasswordChange(final String newPassword)
    {
        String toCheck = newPassword;

        if (TextUtils.equals(toCheck, password) || !passwordController.checkText(toCheck))
        {
            return;
        }

        // The change is only sent after the user confirms the dialog.
        Runnable leftOnClick = () -> applyPasswordChange(newPassword);

        HashMap<NotificationArgs, Object> hashMap = MyNotificationManager.getInstance().getArgsFactory().changePasswordPromptArgs(leftOnClick);

        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, hashMap);
    }

    /**
     * Enabled only when the password helper is in state 3; called from every StateListener
     * callback, whichever field reported.
     */
    private void refreshPasswordButton()
    {
        passwordButton.setEnabled(passwordController.getState() == 3);
    }

    /**
     * An empty password gets helper state 1 when focused and 0 otherwise, while non-empty text
     * keeps its state. The list is then scrolled so the item at adapter position 1 starts the
     * field's height above the list's top edge.
     */
    private void scrollToPassword()
    {
        if (passwordController.getText() == null || passwordController.getText().isEmpty())
        {
            if (passwordField.hasFocus())
            {
                passwordController.applyState(1);
            }
            else
            {
                passwordController.applyState(0);
            }
        }

        if (layoutManagerRef == null || layoutManagerRef.get() == null)
        {
            // Looks up the settings list from the root view; the reference is soft, so this lookup
            // runs again after it has been cleared.
            layoutManagerRef = new SoftReference<>(itemView.getRootView().<RecyclerView>findViewById(R.id.app_settings_recyclerlistview).getLayoutManager());
        }
        // The instanceof check also covers a null manager; other kinds of layout manager are not
        // scrolled.
        if (layoutManagerRef != null && layoutManagerRef.get() instanceof LinearLayoutManager)
        {
            ((LinearLayoutManager) layoutManagerRef.get()).scrollToPositionWithOffset(1, -passwordField.getHeight());
        }
    }

    /**
     * The listener is detached first so that the programmatic setChecked does not reach the
     * presenter; the other three refresh methods follow the same pattern.
     */
    private void refreshLocationSwitch()
    {
        locationSwitch.setOnCheckedChangeListener(null);
        // On only when all three hold: coarse location permission is granted, the billing manager
        // reports location enabled, and the stored toggle is on. If any one fails, the switch
        // shows off.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED && MainActivity.getInstance().getBillingManager().isLocationEnabled() && SharedPreferencesManager.getInstance().isLocationToggleOn())
        {
            locationSwitch.setChecked(true);
        }
        else
        {
            locationSwitch.setChecked(false);
        }
        locationSwitch.setOnCheckedChangeListener(locationListener);
    }

    private void refreshAutoRedeemSwitch()
    {
        autoRedeemSwitch.setOnCheckedChangeListener(null);
        // With no settings response yet the switch shows on; otherwise it mirrors
        // redeemCreditsAutomatically.
        autoRedeemSwitch.setChecked(DataService.getInstance().getSettingsResponse() == null || DataService.getInstance().getSettingsResponse().redeemCreditsAutomatically());
        autoRedeemSwitch.setOnCheckedChangeListener(autoRedeemListener);
    }

    private void refreshNotificationSwitch()
    {
        notificationsSwitch.setOnCheckedChangeListener(null);
        // Defaults to off without a settings response, unlike the auto-redeem and visibility
        // switches.
        notificationsSwitch.setChecked(DataService.getInstance().getSettingsResponse() != null && DataService.getInstance().getSettingsResponse().isNotification_email_daily());
        notificationsSwitch.setOnCheckedChangeListener(notificationListener);
    }

    private void refreshVisibilitySwitch()
    {
        profileVisibilitySwitch.setOnCheckedChangeListener(null);
        // Defaults to on without a settings response; otherwise it mirrors isSearch_radar.
        profileVisibilitySwitch.setChecked(DataService.getInstance().getSettingsResponse() == null || DataService.getInstance().getSettingsResponse().isSearch_radar());
        profileVisibilitySwitch.setOnCheckedChangeListener(visibilityListener);
    }

    /**
     * Called by BirthdayCallback after confirmation; birthday must be non-null because equals is
     * called on it. The date is sent and the field reformatted only when it differs from
     * lastBirthday, and the return value says whether that happened; confirming the same date
     * twice sends it once and the second call returns false.
     */
    final boolean updateBirthday(Date birthday)
    {
        boolean changed = !birthday.equals(lastBirthday);
        if (changed)
        {
            if (presenter != null && presenter.getDobSettings() != null)
            {
                presenter.getDobSettings().onDobChanged(birthday);
            }
            birthdayField.setText(Utils.formatDateUtc(birthday, 1));
            lastBirthday = birthday;
        }
        return changed;
    }

    /**
     * One outer listener serves all these views except the birthday field, which opens the picker.
     * Provider buttons get the listener only while not connected; this is checked once per call,
     * so a later connection keeps the listener until this runs again.
     */
    public void setClickListeners(View.OnClickListener listener)
    {
        if (birthdayRow != null && birthdayField != null)
        {
            birthdayField.setOnClickListener(view -> showBirthdayPicker(view));
        }

        if (facebookRow != null && facebookButton != null)
        {
            facebookButton.setOnClickListener(listener);
        }

        // Facebook connect is clickable when no user is cached or the cached user is not
        // Facebook-connected.
        if (facebookConnectButton != null && (DataCachingManager.getInstance().getCurrentUser() == null || !DataCachingManager.getInstance().getCurrentUser().isFacebookConnected()))
        {
            facebookConnectButton.setOnClickListener(listener);
        }

        // The Google and Apple conditions are the ones bindData uses to show their checkmarks, so
        // a provider showing a checkmark gets no click listener.
        if (googleButton != null && !DataCachingManager.getInstance().hasCachedConversations())
        {
            googleButton.setOnClickListener(listener);
        }

        if (appleButton != null && !DataCachingManager.getInstance().isPromoEnabled())
        {
            appleButton.setOnClickListener(listener);
        }

        if (contactSupportButton != null)
        {
            contactSupportButton.setOnClickListener(listener);
        }

        if (blockedProfilesButton != null)
        {
            blockedProfilesButton.setOnClickListener(listener);
        }

        if (galleryAccessButton != null)
        {
            galleryAccessButton.setOnClickListener(listener);
        }

        if (logoutButton != null)
        {
            logoutButton.setOnClickListener(listener);
        }

        if (deleteAccountButton != null)
        {
            deleteAccountButton.setOnClickListener(listener);
        }

        if (versionText != null)
        {
            versionText.setOnClickListener(listener);
        }
    }

    /**
     * Refills the views from cached data; args is unused. The birthday row needs a profile with a
     * birthday, and the email row needs a non-anonymous, non-empty email.
     */
    public void bindData(@Nullable Bundle args)
    {
        profile = DataCachingManager.getInstance().getCurrentUser();

        if (birthdayRow != null)
        {
            if (profile != null && profile.getBirthday() != null)
            {
                birthdayField.setText(Utils.formatDateUtc(profile.getBirthday(), 1));
                birthdayRow.setVisibility(View.VISIBLE);
            }
            else
            {
                birthdayRow.setVisibility(View.GONE);
            }
        }

        if (profile == null || profile.isEmailAnonymous() || StringUtils.isEmpty(profile.getEmail()))
        {
            if (emailRow != null)
            {
                emailRow.setVisibility(View.GONE);
            }
        }
        else
        {
            if (emailRow != null)
            {
                emailField.setText(profile.getEmail());
                emailRow.setVisibility(View.VISIBLE);
            }
        }

        if (passwordRow != null)
        {
            // Hidden only without a profile, or for an anonymous email with no Facebook
            // connection; an anonymous email with Facebook connected still shows the row.
            if (profile == null || (profile.isEmailAnonymous() && !profile.isFacebookConnected()))
            {
                passwordRow.setVisibility(View.GONE);
            }
            else
            {
                passwordRow.setVisibility(View.VISIBLE);
            }
        }

        if (facebookRow != null)
        {
            // The separate Facebook row is always hidden; Facebook appears only in the
            // login-providers row.
            facebookRow.setVisibility(View.GONE);
        }

        // Each provider follows one pattern: when ApiClient hides it, the button and checkmark are
        // gone; otherwise the button shows and the checkmark marks it as connected.
        if (loginProvidersRow != null)
        {
            loginProvidersRow.setVisibility(View.VISIBLE);
            if (!ApiClient.getInstance().isFacebookLoginHidden())
            {
                if (profile != null && profile.isFacebookConnected())
                {
                    facebookCheckmark.setVisibility(View.VISIBLE);
                }
                else
                {
                    facebookCheckmark.setVisibility(View.GONE);
                }
                facebookConnectButton.setVisibility(View.VISIBLE);
            }
            else
            {
                facebookCheckmark.setVisibility(View.GONE);
                facebookConnectButton.setVisibility(View.GONE);
            }

            if (!ApiClient.getInstance().isGoogleLoginHidden())
            {
                if (DataCachingManager.getInstance().hasCachedConversations())
                {
                    googleCheckmark.setVisibility(View.VISIBLE);
                }
                else
                {
                    googleCheckmark.setVisibility(View.GONE);
                }
                googleButton.setVisibility(View.VISIBLE);
            }
            else
            {
                googleCheckmark.setVisibility(View.GONE);
                googleButton.setVisibility(View.GONE);
            }

            if (!ApiClient.getInstance().isAppleLoginHidden())
            {
                if (DataCachingManager.getInstance().isPromoEnabled())
                {
                    appleCheckmark.setVisibility(View.VISIBLE);
                }
                else
                {
                    appleCheckmark.setVisibility(View.GONE);
                }
                appleButton.setVisibility(View.VISIBLE);
            }
            else
            {
                appleCheckmark.setVisibility(View.GONE);
                appleButton.setVisibility(View.GONE);
            }
        }

        if (autoRedeemSwitch != null)
        {
            refreshAutoRedeemSwitch();
        }

        if (locationSwitch != null)
        {
            refreshLocationSwitch();
        }

        if (profileVisibilitySwitch != null)
        {
            refreshVisibilitySwitch();
        }

        if (notificationsSwitch != null)
        {
            refreshNotificationSwitch();
        }

        if (blockedProfilesButton != null)
        {
            // Label and enabled state both follow hasBlockedProfiles, so with none the button is
            // disabled and shows the inactive text.
            if (DataCachingManager.getInstance().hasBlockedProfiles())
            {
                blockedProfilesButton.setText(MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_blocked_button));
                blockedProfilesButton.setEnabled(true);
            }
            else
            {
                blockedProfilesButton.setText(MyApplication.getInstance().getString(R.string.settings_tabview_app_setting_blocked_button_inactive));
                blockedProfilesButton.setEnabled(false);
            }
        }

        if (galleryAccessButton != null)
        {
            // Enabled only while gallery profiles are pending.
            if (DataCachingManager.getInstance().hasPendingGalleryProfiles())
            {
                galleryAccessButton.setEnabled(true);
            }
            else
            {
                galleryAccessButton.setEnabled(false);
            }
        }
    }

    @Override
    @SuppressLint({"StringFormatInvalid", "SetTextI18n"})
    public void onBind(@Nullable Bundle ignoredArgs)
    {
        // bindData runs first, so isBound is set only after the views are filled; the password
        // handlers and the support section follow.
        bindData(null);

        isBound = true;

        // The email is set again from a fresh read, even when bindData hid the row.
        profile = DataCachingManager.getInstance().getCurrentUser();
        if (emailField != null && profile != null)
        {
            emailField.setText(profile.getEmail());
        }

        // Password handlers are attached on each bind rather than in the constructor; a repeated
        // bind replaces them.
        if (passwordField != null && passwordButton != null)
        {
            passwordField.setOnClickListener(v -> onPasswordFieldClick(v));
            passwordField.setOnFocusChangeListener((v, isFocused) -> onPasswordFocusChanged(v, isFocused));
            passwordField.setOnEditorActionListener((v, actionId, event) -> onPasswordEditorAction(v, actionId, event));
            passwordButton.setOnClickListener(v -> submitPassword(v));
        }

        if (autoRedeemSwitch != null)
        {
            refreshAutoRedeemSwitch();
        }

        if (locationSwitch != null)
        {
            refreshLocationSwitch();
        }

        if (profileVisibilitySwitch != null)
        {
            refreshVisibilitySwitch();
        }

        if (notificationsSwitch != null)
        {
            refreshNotificationSwitch();
        }

        if (supportText != null)
        {
            // The support section uses the selected profile, not the current user; this local
            // hides the field of the same name.
            UserProfile profile = DataCachingManager.getInstance().getSelectedProfile();
            // Without an avatar URL no image is loaded, and the text uses the generic name even if
            // the profile has a username.
            if (profile != null && profile.getAvatarImageUrl() != null)
            {
                supportText.setText(MyApplication.getInstance().getString(R.string.settings_support_text, profile.getUsername()));
                int imageWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
                ImageHelper.getInstance().displayImageWithSize(profile.getAvatarImageUrl(), imageWidth, true, false, supportImage, R.drawable.help_avatar);
            }
            else
            {
                supportText.setText(MyApplication.getInstance().getString(R.string.settings_support_text, "exampleapp - help"));
            }
            // The version text is set only when supportText exists.
            versionText.setText(Utils.getAppVersionString());
        }
    }

    /**
     * All five StateListener callbacks only refresh the password button; their int arguments are
     * unused.
     */
    @Override
    public void onEmptyFocused(int drawable)
    {
        refreshPasswordButton();
    }

    @Override
    public void onEmptyUnfocused(int drawable)
    {
        refreshPasswordButton();
    }

    @Override
    public void onValid(int drawable)
    {
        refreshPasswordButton();
    }

    @Override
    public void onValidating(int blePinLength)
    {
        refreshPasswordButton();
    }

    @Override
    public void onInvalid(int length)
    {
        refreshPasswordButton();
    }

    // Each switch listener detaches itself while the change is sent and re-attaches after a short delay.
    private final CompoundButton.OnCheckedChangeListener autoRedeemListener = new CompoundButton.OnCheckedChangeListener()
    {
        // Runs 750 ms after a change and restores the listener and clickability, so the switch can
        // be toggled again.
        private void reattachListener()
        {
            autoRedeemSwitch.setOnCheckedChangeListener(autoRedeemListener);
            autoRedeemSwitch.setClickable(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Detached and unclickable during the delay, so neither a tap nor a programmatic
            // setChecked sends a second change before reattachListener runs.
            autoRedeemSwitch.setOnCheckedChangeListener(null);
            autoRedeemSwitch.setClickable(false);
            if (presenter != null && presenter.getUnlockSettings() != null)
            {
                presenter.getUnlockSettings().onUnlockWithoutFeedbackChanged(isChecked);
            }
            autoRedeemSwitch.postDelayed(this::reattachListener, 750);
        }
    };

    private final CompoundButton.OnCheckedChangeListener locationListener = new CompoundButton.OnCheckedChangeListener()
    {
        private void reattachListener()
        {
            locationSwitch.setOnCheckedChangeListener(locationListener);
            locationSwitch.setClickable(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            locationSwitch.setOnCheckedChangeListener(null);
            locationSwitch.setClickable(false);
            // Location and visibility share the presenter's show-me settings, but each calls its
            // own method.
            if (presenter != null && presenter.getShowMeSettings() != null)
            {
                presenter.getShowMeSettings().onAllowLocationChanged(isChecked);
            }
            locationSwitch.postDelayed(this::reattachListener, 750);
        }
    };

    private final CompoundButton.OnCheckedChangeListener visibilityListener = new CompoundButton.OnCheckedChangeListener()
    {
        private void reattachListener()
        {
            profileVisibilitySwitch.setOnCheckedChangeListener(visibilityListener);
            profileVisibilitySwitch.setClickable(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            profileVisibilitySwitch.setOnCheckedChangeListener(null);
            profileVisibilitySwitch.setClickable(false);
            if (presenter != null && presenter.getShowMeSettings() != null)
            {
                presenter.getShowMeSettings().onShowMeChanged(isChecked);
            }
            profileVisibilitySwitch.postDelayed(this::reattachListener, 750);
        }
    };

    private final CompoundButton.OnCheckedChangeListener notificationListener = new CompoundButton.OnCheckedChangeListener()
    {
        private void reattachListener()
        {
            notificationsSwitch.setOnCheckedChangeListener(notificationListener);
            notificationsSwitch.setClickable(true);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
        {
            // Without a settings response nothing is sent and the listener stays attached, so the
            // new position shows only locally.
            if (DataService.getInstance().getSettingsResponse() != null)
            {
                notificationsSwitch.setOnCheckedChangeListener(null);
                notificationsSwitch.setClickable(false);
                if (presenter != null)
                {
                    // Only the daily flag comes from the switch; the message, bookmark and visit
                    // flags are copied from the current response, so they keep their values.
                    NotificationSettings notificationSettings = new NotificationSettings(isChecked,
                                                                                         DataService.getInstance().getSettingsResponse().isNotification_email_message(),
                                                                                         DataService.getInstance().getSettingsResponse().isNotification_email_bookmark(),
                                                                                         DataService.getInstance().getSettingsResponse().isNotification_email_visit());
                    presenter.onNotificationSettingsChanged(notificationSettings);
                }
                // The delay runs even when there is no presenter, so the switch is locked for 750
                // ms either way.
                notificationsSwitch.postDelayed(this::reattachListener, 750);
            }
        }
    };
}
