/*
 * Drives the combined sign-up form shown after a social login. It collects own gender, search
 * gender, username, e-mail, date of birth and location, prefills them from the login provider,
 * checks each field through a UserInputHelper, and sends the whole set to the server once Continue
 * is tapped. Data arrives mostly by local broadcasts registered in onStart and removed in onStop:
 * a Graph API result fills the form, location and geocoder results fill the city, and a validation
 * response marks each field, stores accepted values in BasicRegistrationInformation and, when all
 * of them match the form, starts the next registration step. validateUserData is the hub every
 * change passes through: it restyles the gender buttons, builds the request and decides whether to
 * send it. An avatar MotionLayout switches between the provider's photo and a gender placeholder,
 * and the wanted state is kept in static fields that outlive the fragment until resetStaticState
 * is called.
 */
package com.example.myapp.UserInterface.StartView.BasicSetup.Facebook;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.style.ClickableSpan;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.motion.widget.MotionLayout;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.AddressDetailsDto;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.GeoPoint;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyScrollView;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.facebook.AccessToken;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.material.textfield.TextInputLayout;

import de.hdodenhof.circleimageview.CircleImageView;

import dating.tindoo.app.R;

import app.auth.AppleLoginManager;
import app.auth.FacebookManager;
import app.auth.GoogleLoginManager;
import app.auth.InstagramLoginManager;
import app.notifications.MyNotificationManager;
import app.profile.text.ProfileLabels;
import app.ui.BirthdayPickerHelper;
import app.ui.PropertiesBottomSheet;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;
import text.StringUtils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class FacebookRegistrationOverviewFragmentRedesigned
        extends BaseFragment
        implements
        UserInputHelper.StateListener,
        BirthdayPickerHelper.OnBirthdayPickedListener {

    /**
     * Names the form fields that setFieldState can address. Only USERNAME, E_MAIL, DATE_OF_BIRTH
     * and LOCATION map to a controller, so passing OWN_GENDER or SEARCH_GENDER falls to the
     * default branch and changes nothing.
     */
    private enum RegistrationFieldIdentifier
    {
        OWN_GENDER,
        SEARCH_GENDER,
        USERNAME,
        E_MAIL,
        DATE_OF_BIRTH,
        LOCATION
    }

    /**
     * The three constraint sets of the avatar MotionLayout. fromId and getConstraintId convert
     * between enum values and constraint ids. For the three known ids the two methods agree in
     * both directions, and anything unrecognised maps to the no-avatar set.
     */
    enum LayoutStateIdentifier  {
        DEFAULT_AVATAR_IS_SELECTED,
        USER_AVATAR_IS_SELECTED,
        NO_USER_AVATAR_FOUND;

        /**
         * Returns NO_USER_AVATAR_FOUND for any id other than the two avatar-selected constraint
         * sets, so it never returns null.
         */
        static LayoutStateIdentifier fromId(@IdRes int id)  {
            if (id ==
                    R.id.fragment_reg_flow_facebook_overview_redesigned_default_avatar_selected)
                return DEFAULT_AVATAR_IS_SELECTED;
            else if (id ==
                    R.id.fragment_reg_flow_facebook_overview_redesigned_user_avatar_selected)
                return USER_AVATAR_IS_SELECTED;
            else
                return NO_USER_AVATAR_FOUND;
        }

        /**
         * Gives the constraint set id that startLayoutTransition passes to setTransition;
         * NO_USER_AVATAR_FOUND takes the default branch.
         */
        static int getConstraintId(LayoutStateIdentifier layoutStateIdentifier)   {
            switch(layoutStateIdentifier)   {
                case DEFAULT_AVATAR_IS_SELECTED: return
                        R.id.fragment_reg_flow_facebook_overview_redesigned_default_avatar_selected;
                case USER_AVATAR_IS_SELECTED: return
                        R.id.fragment_reg_flow_facebook_overview_redesigned_user_avatar_selected;
                default: return
                        R.id.fragment_reg_flow_facebook_overview_redesigned_no_user_avatar_found;
            }
        }
    }

    /**
     * Static, so the wanted avatar state survives the fragment being recreated.
     * startLayoutTransition compares it with the per-instance currentLayoutState, which
     * onCreateView resets, so a new view is moved back to the remembered choice. Only
     * resetStaticState clears it.
     */
    private static LayoutStateIdentifier desiredLayoutState = LayoutStateIdentifier.NO_USER_AVATAR_FOUND;
    /**
     * True from onTransitionStarted until onTransitionCompleted or onPause. While it is set,
     * startLayoutTransition does nothing and clickListener ignores every tap, so no new transition
     * or input can start mid-animation.
     */
    private final static AtomicBoolean transitionInProgress = new AtomicBoolean(false);
    /**
     * Provider image URL and size, shared by all instances. The URL gates avatar toggling and is
     * redisplayed in onResume. Width and height stay -1 unless a Facebook photo of at least 400 by
     * 400 was accepted, and they are handed on with the URL when the next step starts.
     */
    private static String facebookImageUrl = null;
    private static int facebookImageWidth = -1;
    private static int facebookImageHeight = -1;
    /**
     * Mirrors which avatar the user picked. clickListener flips it, and the validation receiver
     * saves the provider image for later upload only while it is true.
     */
    private static boolean userAvatarSelected = false;
    /**
     * True while a device location fix is awaited. autoFillLocation3 sets it with getAndSet(true)
     * so that a second request is not started. Both the finished receiver and the timeout consume
     * it with getAndSet(false), so only the first of the two acts on a given request.
     */
    private final static AtomicBoolean waitingForLocation = new AtomicBoolean(false);

    private View rootView = null;
    private MyScrollView scrollView;
    private MotionLayout avatarMotionLayout;
    private CircleImageView userAvatarView;
    private CircleImageView defaultAvatarView;
    private CustomBackgroundButton primaryGenderButton;
    private CustomBackgroundButton secondaryGenderButton;
    private CustomBackgroundButton ownFemaleButton;
    private CustomBackgroundButton ownMaleButton;
    private CustomBackgroundTextInputEditText usernameInput;
    private CustomBackgroundTextInputEditText emailInput;
    private CustomBackgroundTextInputEditText dobInput;
    private CustomBackgroundTextInputEditText locationInput;
    private TextView termsDisclaimerView;
    private int defaultAvatarResId;
    private TextInputLayout usernameLayout;
    private TextInputLayout emailLayout;
    private TextInputLayout dobLayout;
    private TextInputLayout locationContainer;
    private TextView locationHelpLabel;
    private CompoundButton locationSwitch;
    private ProgressBar locationProgressBar;
    private PropertiesBottomSheet genderPickerDialog;
    private CustomBackgroundButton continueButton;
    private CustomBackgroundButton backButton;
    private View emailSelectionLabel;
    private View dobSelectionLabel;

    /**
     * Compared with the inputs' view ids in onKeyboardShown to give focus back to a field that
     * lost it. It is reset to -1 after use, so the restore happens once.
     */
    private int focusedFieldId;

    /**
     * Each flag is set by the validation receiver the first time the server accepts that field and
     * is never cleared. trackRegistrationProgress reads them to decide which analytics events may
     * fire.
     */
    private boolean emailValidated;
    private boolean genderValidated;
    private boolean searchGenderValidated;
    private boolean dobValidated;
    private boolean locationValidated;
    private boolean usernameValidated;

    /**
     * Each flag guards one analytics event, so that event is sent at most once per fragment
     * instance.
     */
    private boolean genderEventSent;
    private boolean ageEventSent;
    private boolean locationEventSent;
    private boolean usernameEventSent;

    /**
     * Set in onCreate for Google, Instagram and Apple logins that hold credentials. onResume
     * clears it when it prefills, so provider data is applied at most once and later edits are not
     * overwritten by it.
     */
    private boolean initDataPending;
    /**
     * Records whether a Google or Apple e-mail was already validated and prefilled. onViewCreated
     * passes it to setEmailEnabled, so a rebuilt view keeps the field locked.
     */
    private boolean emailPrefilled;

    /**
     * One UserInputHelper per text field, created in onCreateView and re-bound to new views when
     * the view is rebuilt. The field ids they receive (2 for username, 5 for e-mail, 6 for date of
     * birth, 7 for location) come back as fieldId in the StateListener callbacks and in
     * scrollToField.
     */
    private UserInputHelper usernameController;
    private UserInputHelper emailController;
    private UserInputHelper dobController;
    /**
     * Holds the chosen birth date as a Date and opens the picker. It is created in onCreate with
     * this fragment as the OnBirthdayPickedListener, so it exists before any view does.
     */
    private BirthdayPickerHelper dateOfBirthController;
    private UserInputHelper locationController;

    /**
     * Set once Facebook data has arrived or stored values were restored; onResume skips the
     * Facebook profile request while it is true.
     */
    private boolean fieldsPrefilled = false;
    /**
     * Set by the Continue tap and cleared whenever the button is disabled or a validation response
     * is handled. As a result a request is only sent, and the next step only started, for an
     * explicit tap whose data is still unchanged.
     */
    private boolean continueRequested = false;
    /**
     * Reused when parsing the Facebook birth date; its time fields are zeroed before the Date is
     * read, so the stored date falls at midnight.
     */
    private final Calendar calendar =Calendar.getInstance();

    /**
     * The constraint set the avatar layout is currently in. Only onTransitionCompleted updates it,
     * and onCreateView resets it to NO_USER_AVATAR_FOUND.
     */
    private LayoutStateIdentifier currentLayoutState = LayoutStateIdentifier.NO_USER_AVATAR_FOUND;
    /**
     * Defaults used until a provider or the user picks otherwise. initFromRegistrationData always
     * sets the search gender to the opposite of the own gender.
     */
    private GenderIdentifier ownGender = GenderIdentifier.MALE;
    private SearchGenderIdentifier searchGender = SearchGenderIdentifier.FEMALE;
    /**
     * The area built by the geocoder receiver, set only when both a country code and a city were
     * found. validateUserData copies its parts into the request, and the validation receiver
     * compares the echoed request against it.
     */
    private BasicRegistrationInformation.ValidatedRegistrationArea selectedLocation = null;

    public FacebookRegistrationOverviewFragmentRedesigned()  {
        useDelayedKeyboardCheck = false;
    }

    /**
     * Acts only when BaseFragment reports the keyboard as shown: it clears focus from both text
     * inputs, asks MainActivity to warm up the keyboard and resets navigation. With the keyboard
     * hidden nothing changes.
     */
    private void clearInputFocus()  {
        if(BaseFragment.keyboardVisible)    {
            usernameInput.clearFocus();
            emailInput.clearFocus();
            MainActivity.getInstance().warmUpKeyboard();

            Utils.resetNavigation();
        }
    }

    /**
     * Undoes registerReceivers and is called from onStop. LocalBroadcastManager.unregisterReceiver
     * drops every filter registered for a receiver, so both actions of locationCanceledReceiver go
     * with one call. View listeners are then nulled and the controllers detached; none of this
     * runs if the application instance is gone.
     */
    private void unregisterListeners()   {
        if(MyApplication.getInstance() != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(facebookLoginReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    validateResponseReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    locationRequestFinishedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    geocoderAddressDetailsReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    locationProviderStateReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    locationPermissionDeniedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    locationPermissionGrantedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(
                    locationCanceledReceiver);

            if(avatarMotionLayout != null)
                avatarMotionLayout.setTransitionListener(null);
            if(userAvatarView != null)
                userAvatarView.setOnClickListener(null);
            if(defaultAvatarView != null)
                defaultAvatarView.setOnClickListener(null);
            if(ownFemaleButton != null)
                ownFemaleButton.setOnClickListener(null);
            if(ownMaleButton != null)
                ownMaleButton.setOnClickListener(null);
            if(primaryGenderButton != null)
                primaryGenderButton.setOnClickListener(null);
            if(secondaryGenderButton != null)
                secondaryGenderButton.setOnClickListener(null);

            if(usernameInput != null)   {
                usernameInput.setOnFocusChangeListener(null);
                usernameInput.setOnClickListener(null);
            }
            // Each controller is detached after its view listeners are removed, and
            // registerReceivers attaches it again on the next onStart.
            usernameController.detach();

            if(emailInput != null)   {
                emailInput.setOnFocusChangeListener(null);
                emailInput.setOnClickListener(null);
            }
            emailController.detach();

            if(dobInput != null)
                dobInput.setOnClickListener(null);
            dobController.detach();

            if(locationInput != null)
                locationInput.setOnClickListener(null);
            locationController.detach();

            if(continueButton != null)
                continueButton.setOnClickListener(null);
            if(backButton != null)
                backButton.setOnClickListener(null);

            if(scrollView != null)
                scrollView.detachListeners();
        }
    }

    /**
     * Runs on focus or a tap on the e-mail field. With both username and e-mail in state 4, it
     * dismisses open notifications and re-checks the e-mail 200 ms later; otherwise an e-mail in
     * state 0 moves to state 1. An e-mail still in state 4 also scrolls so that the date-of-birth
     * input below comes into view.
     */
    private void onEmailFieldFocus()   {
        if(usernameController.getState() == 4 &&
                emailController.getState() == 4)   {
            MyNotificationManager.getInstance().dismissAll();
            emailInput.postDelayed(this::validateEmailField, 200);
        } else if(emailController.getState() == 0)
                setFieldState(RegistrationFieldIdentifier.E_MAIL, 1);
        if(emailController.getState() == 4)
            scrollToField(5, true);
    }

    /**
     * Mirrors onEmailFieldFocus for the username: a re-check after 200 ms when both fields are in
     * state 4, state 0 becomes 1, and a username in state 4 scrolls so the e-mail input below
     * becomes visible.
     */
    private void onUsernameFieldFocus()   {
        if(usernameController.getState() == 4 &&
                emailController.getState() == 4)  {
            MyNotificationManager.getInstance().dismissAll();
            usernameInput.postDelayed(this::validateUsernameField, 200);
        } else if(usernameController.getState() == 0)
            setFieldState(RegistrationFieldIdentifier.USERNAME, 1);
        if(usernameController.getState() == 4)
            scrollToField(2, true );
    }

    /**
     * Fills the form from a provider's data. Gender comes from the DTO and the search gender is
     * set to the opposite one. Username and e-mail are written only when non-empty, otherwise the
     * existing text stays. The birth date is taken only for ages 18 to 99 inclusive; an age of 17
     * or 100 is reported and the field is left empty.
     */
    private void initFromRegistrationData(@NonNull RegistrationRequestDto requestDto,
                                          double latitude,
                                          double longitude) {
        Logger2.debug(TAG, "registrationDebug:    initData");

        ownGender = GenderIdentifier.fromInt(requestDto.getGender());
        if(ownGender == GenderIdentifier.MALE)
            searchGender = SearchGenderIdentifier.FEMALE;
        else
            searchGender = SearchGenderIdentifier.MALE;

        if(requestDto.getUsername() != null && !requestDto.getUsername().isEmpty()) {
            usernameInput.setText(requestDto.getUsername());
        }
        if(requestDto.getEmail() != null && !requestDto.getEmail().isEmpty()) {
            emailInput.setText(requestDto.getEmail());
        }
        if(requestDto.getDateOfBirth() != null)  {
            int userAge = Utils.getAge(requestDto.getDateOfBirth());

            if(userAge >= 18 && userAge <= 99) {
                dateOfBirthController.setBirthDate(requestDto.getDateOfBirth());
                dobInput.setText(Utils.formatDate(requestDto.getDateOfBirth(), 2));
            } else {
                ErrorReporter.logMessage("Facebook reg age out of bounds");
            }
        }

        // Coordinates of 0 or Double.MAX_VALUE count as missing. MAX_VALUE is the default the
        // Facebook receiver uses for absent extras and the other providers pass 0, 0, so only
        // Facebook data can reach the coordinate lookup.
        if(latitude != 0 && latitude != Double.MAX_VALUE && longitude != 0 && longitude != Double.MAX_VALUE) {
            MainActivity.getInstance().getBillingManager().requestAddressDetails(
                    latitude,
                    longitude,
                    null,
                    true,
                    false);
        } else {
            // Without usable coordinates the lookup uses hometown and country, both required, with
            // the zip code possibly null. When neither lookup can run, validateUserData is called
            // here directly; otherwise the geocoder receiver calls it later.
            if (requestDto.getHometown() != null && requestDto.getCountry() != null) {
                MainActivity.getInstance().getBillingManager().requestAddressDetailsForCity(
                        requestDto.getZipCode(),
                        requestDto.getHometown(),
                        requestDto.getCountry(),
                        true,
                        false
                );
            } else {
                validateUserData(false);
            }
        }
    }

    /**
     * Attached to the username input. On the IME next action it moves the e-mail caret to the end
     * when the caret sits at position 0 with no selection, so focus arriving there lands after any
     * prefilled text. Returning false lets the default handling move the focus.
     */
    private boolean onEmailEditorAction(TextView v, int actionId, KeyEvent event)   {
        if(actionId == EditorInfo.IME_ACTION_NEXT)  {
            if(emailInput.getText() != null && emailInput.getSelectionStart() == 0 &&
                    emailInput.getSelectionEnd() == 0)
                emailInput.setSelection(emailInput.getText().length());
        }
        return false;
    }

    /**
     * Losing focus returns a username in state 1 to state 0; any other state is kept.
     */
    private void onUsernameFocusChanged(View view, boolean hasFocus)   {
        if(hasFocus)
            onUsernameFieldFocus();
        else {
            if(usernameController.getState() == 1)
                setFieldState(RegistrationFieldIdentifier.USERNAME, 0);
        }
    }

    /**
     * A tap on an already focused input fires no focus change, so the click runs the same focus
     * handler.
     */
    private void onUsernameClicked(View view)   {
        onUsernameFieldFocus();
    }

    /**
     * Same rules as onUsernameFocusChanged, applied to the e-mail field.
     */
    private void onEmailFocusChanged(View view, boolean hasFocus)   {
        if(hasFocus)    {
            onEmailFieldFocus();
        }
        else {
            if(emailController.getState() == 1)
                setFieldState(RegistrationFieldIdentifier.E_MAIL, 0);
        }
    }

    private void onEmailClicked(View view)    {
        onEmailFieldFocus();
    }
    
    /**
     * Runs 200 ms after being posted, so it first checks that the fragment is still attached and
     * the activity alive before handing the current text to the controller.
     */
    private void validateEmailField()  {
        if(isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive())
            return;

        emailController.checkText(emailController.getText());
    }
    
    private void validateUsernameField() {
        if(isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive())
            return;

        usernameController.checkText(usernameController.getText());
    }

    /**
     * Also run from a posted task, hence the detached and removing check; factor divides the
     * button height as in smoothScrollByButtonHeight.
     */
    private void scrollByButtonHeight(int factor)  {
        if(isDetached() || isRemoving())
            return;

        smoothScrollByButtonHeight(factor);
    }

    /**
     * Jumps the scroll view to the end of its content; used after location messages and after a
     * validation answer that did not finish the step.
     */
    private void scrollToBottom() {
        scrollView.fullScroll(View.FOCUS_DOWN);
    }

    /**
     * Posted by showLocationHelp. It shows the message only if the location request is still
     * pending and the screen is alive, anchors it to the location container, and then scrolls to
     * the bottom after a delay.
     */
    private void showLocationNotification(HashMap<NotificationArgs, Object> notificationArgs)    {
        if(!waitingForLocation.get())
            return;

        if(isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive())
            return;

        MyNotificationManager.getInstance().handleNotification(
                locationContainer,
                Identifiers.NotificationIdentifier.Notification_General_Error,
                notificationArgs);

        scrollToBottomDelayed();
    }

    /**
     * Runs 2 s after a location request starts. If the request is still pending, it clears other
     * notifications and builds location-failed arguments whose content is replaced by the help
     * label and bound to the input. It then shows them 200 ms later through
     * showLocationNotification, which checks the pending flag again.
     */
    private void showLocationHelp()      {
        if(!waitingForLocation.get())   {
            return;
        }

        MyNotificationManager.getInstance().dismissAll();
        HashMap<NotificationArgs, Object> notificationArgs =
                MyNotificationManager.getInstance().getArgsFactory().locationFailedArgs(
                        null);
        notificationArgs.put(NotificationArgs.Args_NotificationContent,
                MyApplication.getInstance().getString(
                        R.string.regflow_location_tile_button_help_label));
        notificationArgs.put(NotificationArgs.Args_NotificationBindToInput,
                Boolean.TRUE);

        locationContainer.postDelayed(
                () -> FacebookRegistrationOverviewFragmentRedesigned.this.showLocationNotification(
                        notificationArgs),
                200);
    }

    /**
     * Re-runs the check for a username or e-mail left in state 4. When both are in that state,
     * only one is re-checked: the e-mail if it has focus, otherwise the username. It is posted 200
     * ms after a location timeout and uses the same lifecycle guard as the other posted tasks.
     */
    private void revalidateFocusedField()   {
        if(isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive())
            return;

        if(usernameController.getState() == 4 &&
                emailController.getState() == 4)    {
            if(emailInput.hasFocus())
                emailController.checkText(emailController.getText());
            else
                usernameController.checkText(usernameController.getText());
        } else if(usernameController.getState() == 4)
            usernameController.checkText(usernameController.getText());
        else if (emailController.getState() == 4)
            emailController.checkText(emailController.getText());
    }

    /**
     * Runs 6 s after a location request. getAndSet(false) reports whether the request was still
     * pending; only then is consent recorded, the spinner and help label hidden, and a failure
     * notification shown. Notifications are dismissed and the focused field re-checked in every
     * case, even when the finished receiver already consumed the flag.
     */
    private void onLocationRequestTimeout() {
        boolean requestWasPending = waitingForLocation.getAndSet(false);

        MyNotificationManager.getInstance().dismissAll();

        if(requestWasPending) {
            BasicRegistrationInformation.getInstance().setConsentGiven(true);
            setProgressViewVisibility(false);
            locationHelpLabel.setVisibility(View.GONE);

            HashMap<NotificationArgs, Object> notificationArgs =
                    MyNotificationManager.getInstance().getArgsFactory().locationFailedArgs(
                            null);
            MyNotificationManager.getInstance().showNotification(
                    Identifiers.NotificationIdentifier.Notification_General_Error,
                    notificationArgs);
        }

        locationSwitch.postDelayed(
                FacebookRegistrationOverviewFragmentRedesigned.this::revalidateFocusedField,
                200);
    }

    /**
     * The static avatar fields outlive every instance, so they keep the previous provider image
     * and avatar choice until this is called.
     */
    public static void resetStaticState()   {
        facebookImageUrl = null;
        facebookImageWidth = -1;
        facebookImageHeight = -1;
        userAvatarSelected = false;
        desiredLayoutState = LayoutStateIdentifier.NO_USER_AVATAR_FOUND;
    }

    /**
     * Scrolls down by the general button height divided by factor. With a 48 px button, a factor
     * of 3 moves 16 px and a factor of 1 moves the full 48 px.
     */
    private void smoothScrollByButtonHeight(int factor)   {
        scrollView.smoothScrollBy(
                0,
                MyApplication.getInstance().getResources().getDimensionPixelSize(
                        R.dimen.lov_dimens_general_button_height) / factor);
    }

    /**
     * Scrolls just enough to show the field below an invalid one. For fieldId 2 (the username
     * controller) it looks at the e-mail input, and for 5 (the e-mail controller) at the
     * date-of-birth input. If that input is partly visible nothing scrolls; if only its label is
     * visible it scrolls a third of a button height; if neither is visible it scrolls a whole
     * button height.
     */
    private void scrollToField(int invalidFieldId, boolean hasDelay)   {
        Rect visibleArea = new Rect();
        scrollView.getHitRect(visibleArea);

        int scrollAmount = 1;

        if(invalidFieldId == 2) {
            if (emailInput.getLocalVisibleRect(visibleArea))
                scrollAmount = 0;
            else if (emailSelectionLabel.getLocalVisibleRect(visibleArea))
                scrollAmount = 3;
        } else if(invalidFieldId == 5) {
            if(dobInput.getLocalVisibleRect(visibleArea))
                scrollAmount = 0;
            else if(dobSelectionLabel.getLocalVisibleRect(visibleArea))
                scrollAmount = 3;
        } else {
            // Any other field id, such as the date-of-birth or location ids, never scrolls.
            scrollAmount = 0;
        }
        // The scroll is posted, 200 ms later when hasDelay is true, and goes through
        // scrollByButtonHeight's lifecycle check.
        if(scrollAmount > 0)    {
            final int finalScrollAmount = scrollAmount;
            scrollView.postDelayed(
                    () -> scrollByButtonHeight(finalScrollAmount), hasDelay ? 200 : 0);
        }
    }

    /**
     * Waits 500 ms on a low-memory device and 200 ms otherwise before scrolling to the bottom.
     */
    private void scrollToBottomDelayed()  {
        scrollView.postDelayed(
                this::scrollToBottom,
                MyApplication.getInstance().isLowMemoryDevice() ? 500 : 200);
    }

    /**
     * Sends onboarding analytics in a fixed order: gender, age, location, username, each at most
     * once. A later event needs every earlier step validated. For example, a username accepted
     * before the location is reported on the first call after the location has also been
     * validated; searchGenderValidated is not part of this chain.
     */
    private void trackRegistrationProgress()    {
        if(genderValidated) {
           if(!genderEventSent) {
                genderEventSent = true;
               AnalyticsService.getInstance().trackSimpleEvent(
                       "EVENT_ID_ONBOARDING_REG_GENDER");
           }
            if (dobValidated) {
                if (!ageEventSent) {
                    ageEventSent = true;
                    AnalyticsService.getInstance().trackSimpleEvent(
                            "EVENT_ID_ONBOARDING_REG_AGE");
                }
                if(locationValidated)   {
                    if(!locationEventSent)   {
                        locationEventSent = true;
                        AnalyticsService.getInstance().trackSimpleEvent(
                                "EVENT_ID_ONBOARDING_REG_LOCATION");
                    }
                    if(usernameValidated)   {
                        if(!usernameEventSent)   {
                            usernameEventSent = true;
                            AnalyticsService.getInstance().trackSimpleEvent(
                                    "EVENT_ID_ONBOARDING_REG_USERNAME");
                        }
                    }
                }
            }
        }
    }

    // true locks the e-mail field, false makes it editable again
    private void setEmailEnabled(boolean emailEnabled)  {
        // Locking disables the layout and input, applies the disabled style, hides the check
        // animation and sets equal side padding. Unlocking reverses this, re-binds the e-mail
        // controller with field id 5 to the same views, and widens the right padding to 44 dp
        // while the indicator is visible. Calling it twice with the same value re-applies the same
        // state.
        int defaultPadding = MyApplication.getInstance().getResources().getDimensionPixelSize(
                R.dimen.universal_margin_padding_medium_large);
        if(emailEnabled)  {
            emailLayout.setEnabled(false);
            emailInput.setEnabled(false);
            emailInput.setClickable(false);
            emailInput.setLongClickable(false);
            emailInput.setCursorVisible(false);
            emailInput.setFocusable(false);
            emailInput.setFocusableInTouchMode(false);
            emailInput.applyStyle(
                    R.style.disabled_edittext_style,
                    R.color.lov_color_default_gray);

            emailController.setLottieVisible(false);
            emailInput.setPadding(defaultPadding,
                    emailInput.getPaddingTop(),
                    defaultPadding,
                    emailInput.getPaddingBottom());
        }  else {
            emailLayout.setEnabled(true);
            emailInput.setEnabled(true);
            emailInput.setClickable(true);
            emailInput.setLongClickable(true);
            emailInput.setCursorVisible(true);
            emailInput.setFocusable(true);
            emailInput.setFocusableInTouchMode(true);
            emailInput.applyStyle(
                    R.style.default_edittext_style,
                    R.color.lov_color_redesign_normal_text_dark);

            LottieAnimationView emailIndicator =
                    rootView.findViewById(
                            R.id.registration_facebook_overview_checked_indicator_lottie_email);
            emailController.setLottieVisible(true);
            emailController.bind(
                    emailInput,
                    emailIndicator,
                    5,
                    emailLayout,
                    this);
            emailInput.setPadding(defaultPadding,
                    emailInput.getPaddingTop(),
                    Utils.dpToPx(44.0f),
                    emailInput.getPaddingBottom());
        }
    }

    /**
     * Picks the female placeholder only for FEMALE; every other own gender, null included, gets
     * the male one. validateUserData calls this first, so the placeholder follows gender changes.
     */
    private void updateAvatarPlaceholder()  {
        defaultAvatarResId = ownGender == GenderIdentifier.FEMALE ?
                R.drawable.placeholder_female :
                R.drawable.placeholder_male;

        defaultAvatarView.setImageResource(defaultAvatarResId);
    }

    /**
     * Either shows the terms disclaimer with linked terms and privacy text and relabels Continue
     * as accept, or hides it and uses the plain next label. onCreateView enables it unless legal
     * consent is required and the name is available.
     */
    private void setTermsDisclaimer(boolean enabled)  {
        if(enabled) {
            termsDisclaimerView.setVisibility(View.VISIBLE);
            continueButton.setText(MyApplication.getInstance().getString(
                    R.string.regflow_finish_registration_accept_button));

            // Each span opens its document, drops focus from both text inputs and gives haptic
            // feedback. linkifyTwoTexts attaches the two spans to the two link strings inside the
            // disclaimer text.
            ClickableSpan terms = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Utils.openGeneralTerms(true);

                    usernameInput.clearFocus();
                    emailInput.clearFocus();

                    widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            };
            ClickableSpan privacy = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Utils.openDataPrivacy(true);
                    usernameInput.clearFocus();
                    emailInput.clearFocus();
                    widget.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
                }
            };

            Utils.linkifyTwoTexts(
                    termsDisclaimerView,
                    termsDisclaimerView.getText().toString(),
                    MyApplication.getInstance().getString(
                            R.string.regflow_consent_overlay_optin_tandc_link),
                    MyApplication.getInstance().getString(
                            R.string.regflow_prereg_consent_notif_privacy_policy_link),
                    terms,
                    privacy,
                    true);
        }  else  {
            termsDisclaimerView.setVisibility(View.GONE);
            continueButton.setText(MyApplication.getInstance().getString(R.string.next));
        }
    }

    /**
     * The spinner is shown only when asked for and the location switch is checked. Every other
     * case makes it INVISIBLE, which keeps its space in the layout. Without a switch nothing
     * changes.
     */
    private void setProgressViewVisibility(boolean visible)   {
        Logger2.debug(TAG, "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " +
                visible + ")");
        if(locationSwitch != null) {
            Logger2.debug(TAG, "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " +
                    visible + ") - allowLocationButton != null");
            if(locationSwitch.isChecked() && visible)   {
                Logger2.debug(TAG, "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " +
                        visible + ") - was set visible");
                locationProgressBar.setVisibility(View.VISIBLE);
            }   else   {
                Logger2.debug(TAG, "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " +
                        visible + ") - was set invisible");
                locationProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows the spinner and arms two timers on the switch: help after 2 s and timeout after 6 s.
     * Removing both first means a repeated start restarts the timers instead of stacking them.
     */
    private void startLocationRequest()  {
        if(locationSwitch != null) {
            setProgressViewVisibility(true);

            locationSwitch.removeCallbacks(locationHelpTask);
            locationSwitch.removeCallbacks(locationTimeoutTask);
            locationSwitch.postDelayed(locationHelpTask, 2000);
            locationSwitch.postDelayed(locationTimeoutTask, 6000);
        }
    }

    /**
     * Kept as fields so that removeCallbacks receives the same Runnable objects that were posted;
     * a fresh method reference would be a different object and would not be removed.
     */
    private final Runnable locationHelpTask = this::showLocationHelp;
    private final Runnable locationTimeoutTask = this::onLocationRequestTimeout;

    /**
     * Moves the avatar layout from currentLayoutState to desiredLayoutState. Nothing happens
     * without the layout, while a transition runs, or when both states already match. Without
     * animation the progress jumps to 0.99 before transitionToEnd, so the change is nearly instant
     * but still completes through the listener, which updates currentLayoutState and clears the
     * in-progress flag.
     */
    private void startLayoutTransition(boolean animated)  {
        Logger2.debug(TAG, "registrationDebug:     startLayoutTransition - _currentLayoutState = " +
                currentLayoutState + " ; _desiredLayoutState = " + desiredLayoutState);
        if(avatarMotionLayout == null || transitionInProgress.get())
            return;
        if(currentLayoutState != desiredLayoutState) {
            int currentLayoutId = LayoutStateIdentifier.getConstraintId(currentLayoutState);
            int targetLayoutId = LayoutStateIdentifier.getConstraintId(desiredLayoutState);

            avatarMotionLayout.setTransition(
                    currentLayoutId,
                    targetLayoutId);

            if(!animated)  {
                avatarMotionLayout.setProgress(0.99f);
            }
            avatarMotionLayout.transitionToEnd();
            Logger2.debug(TAG, "registrationDebug:     startLayoutTransition - transition should have been started");
        }
    }

    /**
     * Forwards a target state to the matching controller; the two gender identifiers have no
     * controller and are ignored.
     */
    private void setFieldState(RegistrationFieldIdentifier id, int targetState)    {
        switch(id)    {
            case USERNAME: {
                usernameController.applyState(targetState);
                break;
            }
            case E_MAIL: {
                emailController.applyState(targetState);
                break;
            }
            case DATE_OF_BIRTH:
                dobController.applyState(targetState);
                break;
            case LOCATION:
                locationController.applyState(targetState);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing once the activity is no longer alive, so late callbacks leave the button as it
     * was.
     */
    private void setContinueEnabled(boolean continueEnabled)   {
        if(MainActivity.getInstance().isActivityAlive())
            continueButton.setEnabled(continueEnabled);
    }

    /**
     * Called from onStart. It registers the broadcast receivers, then the view listeners, and
     * attaches the controllers; unregisterListeners undoes the same set in onStop. A failure while
     * registering receivers is reported, and the listener setup still runs.
     */
    private void registerReceivers()   {
        try  {
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(locationRequestFinishedReceiver,
                            new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_REQUEST_FINISHED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(
                            geocoderAddressDetailsReceiver,
                            new IntentFilter(
                                    "DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_REQUEST_FINISHED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(
                            locationProviderStateReceiver,
                            new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(
                            locationPermissionDeniedReceiver,
                            new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_WAS_DENIED_PERMANENTLY"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(
                            locationPermissionGrantedReceiver,
                            new IntentFilter(
                                    "DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_IS_GRANTED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(
                            locationCanceledReceiver,
                            new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_CANCELED"));
            // The same receiver is registered a second time for another action, so a cancel at the
            // rationale step is handled exactly like a location cancel.
            LocalBroadcastManager.getInstance(MyApplication.getInstance())
                    .registerReceiver(
                            locationCanceledReceiver,
                            new IntentFilter("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE"));

            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(
                    validateResponseReceiver,
                    new IntentFilter("NOTIF_Validate_Request_Finished"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(
                    facebookLoginReceiver,
                    new IntentFilter("NOTIF_FacebookManager_Graph_Api_Call_Finished"));
        } catch(Throwable t)  {
            ErrorReporter.logException(t);
        }

        // Listener setup stops here when there is no application instance, matching the guard in
        // unregisterListeners.
        if(MyApplication.getInstance() == null)
            return;

        if(avatarMotionLayout != null)
            avatarMotionLayout.setTransitionListener(transitionListener);
        if (userAvatarView != null)
            userAvatarView.setOnClickListener(clickListener);
        if(defaultAvatarView != null)
            defaultAvatarView.setOnClickListener(clickListener);
        if(ownFemaleButton != null)
            ownFemaleButton.setOnClickListener(clickListener);
        if(ownMaleButton != null)
            ownMaleButton.setOnClickListener(clickListener);
        if(primaryGenderButton != null)
            primaryGenderButton.setOnClickListener(clickListener);
        if(secondaryGenderButton != null)
            secondaryGenderButton.setOnClickListener(clickListener);

        if(usernameInput != null)   {
            // The username input gets the editor-action handler that adjusts the e-mail caret; the
            // e-mail input gets only focus and click handlers.
            usernameInput.setOnEditorActionListener(this::onEmailEditorAction);
            usernameInput.setOnFocusChangeListener(this::onUsernameFocusChanged);
            usernameInput.setOnClickListener(this::onUsernameClicked);
        }
        usernameController.attach();

        if(emailInput != null)   {
            emailInput.setOnFocusChangeListener(this::onEmailFocusChanged);
            emailInput.setOnClickListener(this::onEmailClicked);
        }
        emailController.attach();

        if(dobInput != null)
            dobInput.setOnClickListener(clickListener);
        dobController.attach();

        if(locationInput != null)
            locationInput.setOnClickListener(clickListener);
        locationController.attach();

        // The switch listener stores the preference and starts autofill whenever the checked state
        // changes, including changes made by updateLocationSwitch3.
        if(locationSwitch != null)  {
            locationSwitch.setOnCheckedChangeListener(locationSwitchListener);
        }

        if(continueButton != null)
            continueButton.setOnClickListener(clickListener);
        if(backButton != null)
            backButton.setOnClickListener(clickListener);

        if(scrollView != null)
            scrollView.attachListenersWithLayout(avatarMotionLayout);
    }

    /**
     * Fills the location from the best source available, and only when both the switch and the
     * stored toggle are on. A cached secondary area with a city and coordinates is used at once.
     * Otherwise, with the provider enabled and coarse permission granted, a fresh fix is
     * requested. Failing both, MainActivity is asked to deal with provider and permission, and the
     * provider and permission receivers call this method again afterwards.
     */
    private void autoFillLocation3()   {
        if(!locationSwitch.isChecked() || !SharedPreferencesManager.getInstance().isLocationToggleOn())
            return;

        if(BasicRegistrationInformation.getInstance().secondaryArea != null &&
                BasicRegistrationInformation.getInstance().secondaryArea.getCityName() != null &&
                BasicRegistrationInformation.getInstance().secondaryArea.getLatLon() != null && locationInput != null) {
            Logger2.debug(TAG, "ls_debug:    autoFillLocation() - first condition");

            // The cached area becomes the validated area in BasicRegistrationInformation before
            // validateUserData runs; selectedLocation itself is not changed here.
            BasicRegistrationInformation.getInstance().setValidatedArea(
                    BasicRegistrationInformation.getInstance().secondaryArea);
            locationInput.setText(
                    BasicRegistrationInformation.getInstance().getValidatedArea().getCityName());

            validateUserData(false);

            Logger2.debug(TAG, "registerDebug:    validatedautoFillCity used: " +
                    BasicRegistrationInformation.getInstance().getValidatedArea().getCityName());
        } else if(MainActivity.getInstance().getBillingManager().isLocationEnabled() &&
                ContextCompat.checkSelfPermission(
                        MyApplication.getInstance(),
                        Manifest.permission.ACCESS_COARSE_LOCATION) ==
                        PackageManager.PERMISSION_GRANTED &&
                SharedPreferencesManager.getInstance().isLocationToggleOn()) {

            Logger2.debug(TAG, "ls_debug:    autoFillLocation() - second condition");

            // getAndSet(true) starts a request only if none is pending, so repeated broadcasts or
            // switch toggles do not start parallel requests.
            if(!waitingForLocation.getAndSet(true)) {
                Logger2.debug(TAG, "ls_debug:    autoFillLocation() - location provider is enabled --> starting locationRequest");

                startLocationRequest();
                MainActivity.getInstance().getBillingManager().requestCurrentLocation(false, true);
            }
        }   else    {
            MainActivity.getInstance().handleLocationProviderAndPermission2();
            Logger2.debug(TAG, "ls_debug:    autoFillLocation() - third condition");
        }
    }

    /**
     * Enables Continue only when both genders are set and all four controllers report state 3. Any
     * other case disables it and drops a pending continue request, so a tap made before a field
     * changed does not send the request later.
     */
    private void updateContinueButtonState()   {
        if(continueButton == null)
            return;

        if(ownGender != null && searchGender != null &&
                usernameController.getState() == 3 &&
                emailController.getState() == 3 &&
                dobController.getState() == 3 &&
                locationController.getState() == 3)    {
            setContinueEnabled(true);
        } else {
            setContinueEnabled(false);
            continueRequested = false;
        }
    }

    /**
     * Central refresh after any change: it restyles the gender buttons and builds a
     * ValidateRegistrationRequestDto. With dataChanged true, as in onResume, each text field is
     * checked locally or its cached message for the current text is shown again, and nothing is
     * sent. With dataChanged false, the username, e-mail and date go into the request, and so does
     * the location when it is complete and a continue is pending. The request is sent only after a
     * Continue tap while the button is enabled.
     */
    private void validateUserData(boolean dataChanged)    {
        updateAvatarPlaceholder();

        ValidateRegistrationRequestDto request = new ValidateRegistrationRequestDto();
        // The chosen own-gender button gets the second outline style and dark text; the other gets
        // the first style and deactivated text.
        if(ownGender != null)   {
            primaryGenderButton.setText(ProfileLabels.getGenderLabel(ownGender));
            if(ownGender == GenderIdentifier.FEMALE)    {
                ownFemaleButton.applyStyle(R.style.outline_button_style_two,
                        R.color.lov_color_redesign_normal_text_dark);
                ownFemaleButton.setSelected(true);

                ownMaleButton.applyStyle(R.style.outline_button_style,
                        R.color.lov_color_redesign_normal_text_deactivated);
                ownMaleButton.setSelected(false);
            }  else {
                ownFemaleButton.applyStyle(R.style.outline_button_style,
                        R.color.lov_color_redesign_normal_text_deactivated);
                ownFemaleButton.setSelected(false);

                ownMaleButton.applyStyle(R.style.outline_button_style_two,
                        R.color.lov_color_redesign_normal_text_dark);
                ownMaleButton.setSelected(true);
            }

            request.setGender(ownGender);
        }
        if(searchGender != null) {
            secondaryGenderButton.setText(ProfileLabels.getSearchGenderLabel(searchGender));
            request.setSearchGender(searchGender);
        }

        // A username in state 4 that has a cached message for the same text shows that message
        // again instead of being re-checked.
        if(dataChanged)   {
            if(usernameController.getState() == 4 &&
                usernameController.getCache() != null &&
                    usernameController.getCache().containsKey(usernameController.getText()))  {
                MyNotificationManager.getInstance().handleNotification(
                        usernameLayout,
                        Identifiers.NotificationIdentifier.Unspecified,
                        usernameController.getCache().get(usernameController.getText()));
            }  else   {
                usernameController.checkText(usernameController.getText());
            }
        }  else {
            request.setUsername(usernameController.getText());
        }

        if(dataChanged)   {
            if(emailController.getState() == 4 &&
                    emailController.getCache() != null &&
                    emailController.getCache().containsKey(emailController.getText()))  {

                // The cached e-mail message is shown only while the field is enabled and visible,
                // so a locked, prefilled address gets no message here.
                if(emailInput.isEnabled() && emailLayout.isEnabled() &&
                        emailLayout.getVisibility() == View.VISIBLE) {
                    MyNotificationManager.getInstance().handleNotification(
                            emailLayout,
                            Identifiers.NotificationIdentifier.Unspecified,
                            emailController.getCache().get(emailController.getText()));
                }
            }  else   {
                emailController.checkText(emailController.getText());
            }
        }  else {
            request.setMail(emailController.getText());
        }

        // The request carries the birth date whenever one is chosen; without one, only a
        // dataChanged pass re-checks the text.
        if(dateOfBirthController.getBirthDate() != null)   {
            request.setDateOfBirth(dateOfBirthController.getBirthDate());
        }  else if(dataChanged)   {
            dobController.checkText(dobController.getText());
        }

        if(dataChanged)   {
            locationController.checkText(locationController.getText());
        }  else   {

            // Location parts are added only for a location in state 3 after a Continue tap, and
            // only when it has a country code, a city and at least one of zip code, place id or
            // coordinates. For example, a city and country code with only a place id qualify; a
            // city without a country code does not, and the request then goes out without any
            // location.
            if(selectedLocation != null && locationController.getState() == 3) {
                if(selectedLocation.getCountryCode() != null &&
                        !selectedLocation.getCountryCode().isEmpty()   &&
                        selectedLocation.getCityName() != null &&
                        !selectedLocation.getCityName().isEmpty() &&
                        (selectedLocation.getZipCode() != null && !selectedLocation.getZipCode().isEmpty() ||
                                selectedLocation.getGooglePlaceId() != null && !selectedLocation.getGooglePlaceId().isEmpty() ||
                                selectedLocation.getLatLon() != null) && continueRequested)    {

                    if(selectedLocation.getCountryCode() != null &&
                            !selectedLocation.getCountryCode().isEmpty())   {
                        request.setCountry(selectedLocation.getCountryCode());
                    }
                    if(selectedLocation.getCityName() != null &&
                            !selectedLocation.getCityName().isEmpty())   {
                        request.setCity(selectedLocation.getCityName());
                    }
                    if(selectedLocation.getZipCode() != null && !selectedLocation.getZipCode().isEmpty())  {
                        request.setZipCode(selectedLocation.getZipCode());
                    }
                    if (selectedLocation.getGooglePlaceId() != null && !selectedLocation.getGooglePlaceId().isEmpty()) {
                        request.setGooglePlaceId(selectedLocation.getGooglePlaceId());
                    }
                    if (selectedLocation.getLatLon() != null) {
                        request.setRegLatLon(selectedLocation.getLatLon().toString());
                    }
                }
            }

            // A location in state 4 scrolls to the bottom so that its message can be seen.
            if(locationController.getState() == 4)    {
                scrollToBottomDelayed();
            }
        }

        updateContinueButtonState();

        // The request goes out only for a Continue tap on a non-refresh pass and only while
        // updateContinueButtonState has left the button enabled; in the other case that method has
        // already cleared continueRequested.
        if(!dataChanged && continueRequested)    {
            if(continueButton.isEnabled())  {
                Logger2.debug(TAG, "facebookDebug:    validateUserData() - startingValidation");
                // The answer is handled by validateResponseReceiver, which checks that its echoed
                // request still matches the form.
                DataService.getInstance().validateRegistration2(request);
                clearInputFocus();
            }
        }
    }

    @Override
    public void onKeyboardHidden() {
        // Restores the bottom area when the keyboard hides. The disclaimer returns under the
        // inverse of the condition onCreateView uses to hide it, and both buttons become visible
        // again.
        if(!BasicRegistrationInformation.getInstance().isLegalConsentRequired() || !BasicRegistrationInformation.getInstance().isNameAvailable())  {
            termsDisclaimerView.setVisibility(View.VISIBLE);
        }

        backButton.setVisibility(View.VISIBLE);
        continueButton.setVisibility(View.VISIBLE);
    }

    /**
     * Hides the disclaimer and both buttons while typing and updates the scroll indicators. If the
     * remembered field has lost focus, it gets focus back once; focusedFieldId is set to -1 before
     * requestFocus, so the restore does not repeat.
     */
    @Override
    public void onKeyboardShown() {
        termsDisclaimerView.setVisibility(View.GONE);

        backButton.setVisibility(View.GONE);
        continueButton.setVisibility(View.GONE);

        scrollView.requestIndicatorLayouts();

        if(focusedFieldId == usernameInput.getId()) {
            if(!usernameInput.hasFocus()) {
                focusedFieldId = -1;
                usernameInput.requestFocus();
            }
        } else if (focusedFieldId == emailInput.getId())   {
            if(!emailInput.hasFocus())  {
                focusedFieldId = -1;
                emailInput.requestFocus();
            }
        }
    }

    /**
     * Checks the switch only when coarse location permission is granted, the provider is enabled
     * and the stored toggle is on. A change of checked state runs locationSwitchListener, which
     * writes the toggle back and calls autoFillLocation3.
     */
    public void updateLocationSwitch3() {
        Logger2.debug(TAG, "ls_debug:    updateLocationSwitch()");
        if(ContextCompat.checkSelfPermission(
                MyApplication.getInstance(),
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && MainActivity.getInstance().getBillingManager().isLocationEnabled() && SharedPreferencesManager.getInstance().isLocationToggleOn()) {
            locationSwitch.setChecked(true);
        }   else   {
            locationSwitch.setChecked(false);
        }
    }

    /**
     * An emptied field, focused or not, disables Continue; the button comes back only through
     * updateContinueButtonState.
     */
    @Override
    public void onEmptyFocused(int fieldId) {
        setContinueEnabled(false);
    }

    @Override
    public void onEmptyUnfocused(int fieldId) {
        setContinueEnabled(false);
    }

    /**
     * Called when a controller reaches state 3. With all four fields there, open notifications are
     * dismissed. Otherwise a username (id 2) turning valid re-validates an e-mail in state 4, and
     * an e-mail (id 5) turning valid re-validates a username in state 4. The Continue state is
     * then recomputed.
     */
    @Override
    public void onValid(int fieldId) {
        if(usernameController.getState() == 3 &&
                emailController.getState() == 3
                && dobController.getState() == 3 &&
                locationController.getState() == 3)    {
            MyNotificationManager.getInstance().dismissAll();
        }    else if(fieldId == 2 && emailController.getState() == 4)  {
            emailController.postValidateText(emailController.getText());
        } else if(fieldId == 5 && usernameController.getState() == 4)
            usernameController.postValidateText(usernameController.getText());

        updateContinueButtonState();
    }

    /**
     * While a field is being checked, Continue stays disabled so that no request goes out with a
     * value still under check.
     */
    @Override
    public void onValidating(int fieldId) {
        setContinueEnabled(false);
    }

    /**
     * Disables Continue and scrolls, without delay, so that the field after the invalid one
     * becomes visible.
     */
    @Override
    public void onInvalid(int fieldId) {
        setContinueEnabled(false);
        scrollToField(fieldId, false);
    }

    /**
     * Handles the places autocomplete result for request code 2021. With result code -1 and data,
     * the location cache and the primary area are cleared, the place name is written when it is
     * not empty, the location moves to state 2 and the place is handed to the billing manager.
     * Focus is cleared for this request code whatever the result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 2021)   {
            if(resultCode == -1 && data != null) {
                locationController.clearCache();
                Place place = Autocomplete.getPlaceFromIntent(data);
                BasicRegistrationInformation.getInstance().primaryArea = null;
                if (StringUtils.isNotEmpty(place.getName()))
                    locationInput.setText(place.getName());
                setFieldState(
                        RegistrationFieldIdentifier.LOCATION,
                        2);
                MainActivity.getInstance().getBillingManager().onPlaceSelected(place);
            }

            clearInputFocus();
        }
    }

    /**
     * Reacts to the location switch. It detaches itself while running, so a checked change made
     * during autofill does not re-enter it. It then stores the new state as the preference,
     * cancels a pending wait when switched off, and runs autoFillLocation3, which returns at once
     * when the switch is off.
     */
    private final CompoundButton.OnCheckedChangeListener locationSwitchListener =
            new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            Logger2.debug(TAG, "ls_debug:    localOnCheckedChangeListener - onCheckedChanged()");

            locationSwitch.setOnCheckedChangeListener(null);

            SharedPreferencesManager.getInstance().setLocationToggleState(isChecked);

            if(!isChecked) {
                waitingForLocation.set(false);
            }

            autoFillLocation3();
            locationSwitch.setOnCheckedChangeListener(this);
        }
    };

    /**
     * One handler for every clickable view, chosen by id. Taps are ignored while the activity is
     * missing or finishing, the fragment is detached or being removed, or an avatar transition
     * runs. Every handled tap ends with haptic feedback, except an avatar tap that is cancelled.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Logger2.debug(TAG, "registrationDebug:     _localOnClickListener - onClick");
            if(getActivity() == null || getActivity().isFinishing() ||
                    isDetached() || isRemoving() || transitionInProgress.get())    {
                return;
            }
            Logger2.debug(TAG, "registrationDebug:     _localOnClickListener - onClick - preconditions fulfilled");

            if(view.getId() == R.id.registration_facebook_overview_user_avatar_iv ||
                    view.getId() == R.id.registration_facebook_overview_default_avatar_iv)  {
                Logger2.debug(TAG, "registrationDebug:     _localOnClickListener - onClick - images clicked");

                // Toggling needs a provider image and a layout that has left the no-avatar state;
                // otherwise the tap does nothing.
                if(facebookImageUrl == null || facebookImageUrl.isEmpty() ||
                        currentLayoutState == LayoutStateIdentifier.NO_USER_AVATAR_FOUND)   {
                    Logger2.debug(TAG, "registrationDebug:     _localOnClickListener - onClick - images clicked - canceling");
                    return;
                }

                // Flips the choice and animates towards the matching constraint set; the border
                // colours change in onTransitionStarted.
                if(userAvatarSelected) {
                    Logger2.debug(TAG, "registrationDebug:     _localOnClickListener - onClick - images clicked - switching to DEFAULT_AVATAR_IS_SELECTED");
                    userAvatarSelected = false;
                    desiredLayoutState = LayoutStateIdentifier.DEFAULT_AVATAR_IS_SELECTED;
                }   else {
                    Logger2.debug(TAG, "registrationDebug:     _localOnClickListener - onClick - images clicked - switching to USER_AVATAR_IS_SELECTED");
                    userAvatarSelected = true;
                    desiredLayoutState = LayoutStateIdentifier.USER_AVATAR_IS_SELECTED;
                }
                startLayoutTransition(true);
            } else if(view.getId() == R.id.registration_facebook_overview_primary_gender_selection_btn)   {
                // The picker sheet is created once and reused for both gender buttons, and
                // onDestroyView releases it. Its callback reads the choice back and refreshes
                // through validateUserData(false), which sends nothing unless a Continue tap is
                // pending.
                if(genderPickerDialog == null)
                    genderPickerDialog = new PropertiesBottomSheet();

                genderPickerDialog.showSheetWithCallback(
                        4,
                        false,
                        new Runnable() {
                            @Override
                            public void run()  {
                                ownGender = genderPickerDialog.getSelectedGender();
                                FacebookRegistrationOverviewFragmentRedesigned.this.validateUserData(false);
                            }
                        });
            }   else if(view.getId() == R.id.registration_facebook_overview_secondary_gender_selection_btn)   {
                if(genderPickerDialog == null)
                    genderPickerDialog = new PropertiesBottomSheet();

                genderPickerDialog.showSheetWithCallback(
                        5,
                        false,
                        new Runnable() {
                            @Override
                            public void run()  {
                                searchGender = genderPickerDialog.getSearchGender();
                                FacebookRegistrationOverviewFragmentRedesigned.this.validateUserData(false);
                            }
                        });
            }   else if(view.getId() == R.id.registration_facebook_overview_own_gender_btn_female)   {
                // The two own-gender buttons set the gender directly; validateUserData then
                // restyles both buttons and swaps the placeholder.
                ownGender = GenderIdentifier.FEMALE;
                FacebookRegistrationOverviewFragmentRedesigned.this.validateUserData(false);
            }   else if(view.getId() == R.id.registration_facebook_overview_own_gender_btn_male)   {
                ownGender = GenderIdentifier.MALE;
                FacebookRegistrationOverviewFragmentRedesigned.this.validateUserData(false);
            }  else if(view.getId() == R.id.registration_facebook_overview_text_input_et_dob) {
                // The date and location fields open a picker instead of taking typed text, and
                // focus is taken from both text inputs.
                dateOfBirthController.showPicker();
                usernameInput.clearFocus();
                emailInput.clearFocus();
            }
            else if(view.getId() == R.id.registration_facebook_overview_text_input_et_location) {
                MainActivity.getInstance().getBillingManager()
                        .launchPlacesAutocomplete(FacebookRegistrationOverviewFragmentRedesigned.this,
                                false);
                usernameInput.clearFocus();
                emailInput.clearFocus();
            } else if(view.getId() == R.id.registration_facebook_overview_continue_button) {
                Logger2.debug(TAG, "registrationDebug:    onClick - registration_facebook_overview_continue_button");
                // Marks the continue request and then validates; validateResponseReceiver finishes
                // the step when the server's answer matches the form.
                continueRequested = true;
                validateUserData(false);
            } else if(view.getId() == R.id.registration_facebook_overview_tv_terms_and_privacy_disclaimer)    {
                Utils.openGeneralTerms(true);
                usernameInput.clearFocus();
                emailInput.clearFocus();
            } else if(view.getId() == R.id.registration_facebook_overview_btn_back) {
                // Back goes to the initial start page, unless the previous page was the login page
                // or a logged-in session exists; in either of those cases it goes to the login
                // page.
                if (ViewManager.getInstance().getPreviousPage() !=
                        Identifiers.PageIdentifier.PAGE_LOGIN &&
                        (DataService.getInstance().getSession() == null ||
                                !DataService.getInstance().getSession().isLoggedIn()))   {
                    ViewManager.getInstance().goToPage2(
                            Identifiers.PageIdentifier.PAGE_INITIAL_APP_START,
                            null);
                }   else   {
                    ViewManager.getInstance().goToPage2(
                            Identifiers.PageIdentifier.PAGE_LOGIN,
                            null);
                }
            }

            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }
    };

    /**
     * Tracks the avatar animation. onTransitionStarted raises the in-progress flag before anything
     * else, so taps are blocked even when there is no context for the border colours; the avatar
     * matching desiredLayoutState gets the active border. onTransitionCompleted maps the reached
     * constraint id back to currentLayoutState and clears the flag; an unknown id leaves the state
     * unchanged.
     */
    private final MotionLayout.TransitionListener transitionListener =
            new MotionLayout.TransitionListener() {
                @Override
                public void onTransitionStarted(MotionLayout motionLayout, int startId, int endId) {
                    Logger2.debug(TAG, "registrationDebug:     _localTransitionListener - onTransitionStarted");
                    transitionInProgress.set(true);
                    if(getContext() == null)
                        return;

                    if(desiredLayoutState == LayoutStateIdentifier.USER_AVATAR_IS_SELECTED)    {
                        userAvatarView.setBorderColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.lov_color_reg_flow_facebook_image_border_active));
                        defaultAvatarView.setBorderColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.lov_color_reg_flow_facebook_image_border_passive));
                    }   else   {
                        userAvatarView.setBorderColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.lov_color_reg_flow_facebook_image_border_passive));
                        defaultAvatarView.setBorderColor(
                                ContextCompat.getColor(
                                        getContext(),
                                        R.color.lov_color_reg_flow_facebook_image_border_active));
                    }
                }

                @Override
                public void onTransitionChange(MotionLayout motionLayout, int startId, int endId, float progress) { }

                @Override
                public void onTransitionCompleted(MotionLayout motionLayout, int currentStateId) {
                    Logger2.debug(TAG, "registrationDebug:     _localTransitionListener - onTransitionCompleted");
                    if(currentStateId ==
                            R.id.fragment_reg_flow_facebook_overview_redesigned_user_avatar_selected)   {
                        Logger2.debug(TAG, "registrationDebug:     _localTransitionListener - onTransitionCompleted - currentStateId = USER_AVATAR_IS_SELECTED");
                        currentLayoutState = LayoutStateIdentifier.USER_AVATAR_IS_SELECTED;
                    } else if(currentStateId ==
                            R.id.fragment_reg_flow_facebook_overview_redesigned_default_avatar_selected)    {
                        Logger2.debug(TAG, "registrationDebug:     _localTransitionListener - onTransitionCompleted - currentStateId = DEFAULT_AVATAR_IS_SELECTED");
                        currentLayoutState = LayoutStateIdentifier.DEFAULT_AVATAR_IS_SELECTED;
                    } else if(currentStateId ==
                            R.id.fragment_reg_flow_facebook_overview_redesigned_no_user_avatar_found)   {
                        Logger2.debug(TAG, "registrationDebug:     _localTransitionListener - onTransitionCompleted - currentStateId = DEFAULT_AVATAR_IS_SELECTED");
                        currentLayoutState = LayoutStateIdentifier.NO_USER_AVATAR_FOUND;
                    }
                    transitionInProgress.set(false);
                }

                @Override
                public void onTransitionTrigger(MotionLayout motionLayout, int triggerId, boolean positive, float progress) { }
            };

    /**
     * Provider-state, permission-denied and permission-granted broadcasts each re-run
     * autoFillLocation3 while the fragment is active, and that method picks the next step from the
     * new situation.
     */
    private final BroadcastReceiver locationProviderStateReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                        return;

                    autoFillLocation3();
                }
            };

    private final BroadcastReceiver locationPermissionDeniedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                        return;

                    autoFillLocation3();
                }
            };

    private final BroadcastReceiver locationPermissionGrantedReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                        return;

                    autoFillLocation3();
                }
            };

    /**
     * Ends a location attempt the user cancelled. It hides the spinner and help label, re-syncs
     * the switch with permission and provider, and clears the pending flag. The help task then
     * finds the flag cleared and does nothing, and the timeout skips its failure branch.
     */
    private final BroadcastReceiver locationCanceledReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                        return;

                    setProgressViewVisibility(false);
                    locationHelpLabel.setVisibility(View.GONE);
                    updateLocationSwitch3();
                    waitingForLocation.set(false);
                }
            };

    /**
     * A successful fix for a pending request asks the billing manager for address details of the
     * last location, which arrive at geocoderAddressDetailsReceiver. A failure, or a fix nobody is
     * waiting for, hides the spinner and help label and clears the flag.
     */
    protected BroadcastReceiver locationRequestFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, "registerDebug:    locationRequestFinishedReceiver - onReceive");
            if(getActivity() == null || getActivity().isFinishing() || isDetached()
                    || isRemoving())
                return;

            boolean success = intent.getBooleanExtra(
                    "DEVICE_LOCATION_MANAGER_SUCCESS",
                    false);

            // getAndSet(false) consumes the pending flag, so the later timeout finds it cleared
            // and shows no failure.
            if(success && waitingForLocation.getAndSet(false))   {
                MainActivity.getInstance().getBillingManager()
                        .requestAddressDetailsForLastLocation(false);
            }   else   {
                Logger2.debug(TAG, "registerDebug:    locationRequestFinishedReceiver - onReceive - DEVICE_LOCATION_MANAGER_SUCCESS == false or not waiting for result");

                setProgressViewVisibility(false);
                locationHelpLabel.setVisibility(View.GONE);
                waitingForLocation.set(false);
            }
        }
    };

    /**
     * Passed along with location messages. It clears the location text only if the field is still
     * in state 4 when it runs, so a location corrected in the meantime is kept.
     */
    private final Runnable clearLocationTask = new Runnable()    {
        @Override
        public void run() {
            if(locationController.getState() == 4 &&
                    MainActivity.getInstance().isActivityAlive())   {
                locationInput.setText(null);
            }
        }
    };

    /**
     * Handles a geocoder answer, hiding the spinner and clearing focus first. On success the
     * address decides the field: no country code gives state 4 and shows the city if one is known;
     * a missing city gives state 4 with the location error; both present give state 3 and a new
     * selectedLocation. validateUserData(false) then runs for any success, while a failed lookup
     * ends after the first two steps.
     */
    private final BroadcastReceiver geocoderAddressDetailsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG,
                    "registerDebug:    geocoderAddressDetailsRequestFinishedReceiver - onReceive");
            if(getActivity() == null || getActivity().isFinishing() || isDetached()
                    || isRemoving())
                return;

            setProgressViewVisibility(false);
            clearInputFocus();

            boolean success = intent.getBooleanExtra(
                    "DEVICE_LOCATION_MANAGER_SUCCESS",
                    false);
            if(success) {
                if (intent.getSerializableExtra(
                        "DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_RESULT")
                        instanceof AddressDetailsDto) {

                    AddressDetailsDto tempAddressDetails = (AddressDetailsDto)intent.getSerializableExtra(
                            "DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_RESULT");

                    if (tempAddressDetails != null)  {
                        Logger2.debug(TAG,
                                "registerDebug:    geocoderAddressDetailsRequestFinishedReceiver - tempAddressDetails != null");

                        String countryCode = tempAddressDetails.getCountryCode();
                        String countryName = tempAddressDetails.getCountryName();
                        String cityName = tempAddressDetails.getCity();
                        String zipCode = tempAddressDetails.getPostcode();
                        String googlePlaceId = tempAddressDetails.getGooglePlaceId();
                        // Coordinates are kept only when both are non-zero and within ±90 and
                        // ±180, so a latitude of exactly 0 or a longitude of 181 gives no
                        // GeoPoint.
                        GeoPoint latLon = tempAddressDetails.getLatitude() != 0 &&
                                tempAddressDetails.getLatitude() >= -90 &&
                                tempAddressDetails.getLatitude() <= 90 &&
                                tempAddressDetails.getLongitude() != 0 &&
                                tempAddressDetails.getLongitude() >= -180 &&
                                tempAddressDetails.getLongitude() <= 180 ?
                                new GeoPoint(
                                        tempAddressDetails.getLatitude(),
                                        tempAddressDetails.getLongitude()) :
                                null;

                        // The message is cached under the field's current text, which holds the
                        // city when one was just written, so validateUserData can show it again
                        // for that text.
                        if (countryCode == null || StringUtils.isBlank(countryCode)) {
                            setFieldState(
                                    RegistrationFieldIdentifier.LOCATION,
                                    4);
                            HashMap<NotificationArgs, Object> notificationArgs;

                            if(cityName != null && !StringUtils.isBlank(cityName))  {
                                locationInput.setText(cityName);

                                notificationArgs = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs(clearLocationTask);
                            }
                            else   {
                                notificationArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .locationFailedArgs(
                                                        clearLocationTask);
                            }

                            locationController.cacheNotifications(
                                    locationController.getText(),
                                    notificationArgs);
                            MyNotificationManager.getInstance().showNotification(
                                    Identifiers.NotificationIdentifier.Unspecified,
                                    notificationArgs);

                            // An incomplete address clears selectedLocation, so validateUserData
                            // sends no location and the response receiver skips its location
                            // checks.
                            selectedLocation = null;
                        } else if (cityName == null || StringUtils.isBlank(cityName)) {
                            setFieldState(
                                    RegistrationFieldIdentifier.LOCATION,
                                    4);

                            HashMap<NotificationArgs, Object> notificationArgs =
                                    MyNotificationManager
                                            .getInstance()
                                            .getArgsFactory()
                                            .locationErrorArgs(
                                                    clearLocationTask);
                            locationController.cacheNotifications(
                                    locationController.getText(),
                                    notificationArgs);
                            MyNotificationManager.getInstance().showNotification(
                                    Identifiers.NotificationIdentifier.Unspecified,
                                    notificationArgs);

                            selectedLocation = null;
                        } else  {
                            locationInput.setText(cityName);
                            setFieldState(
                                    RegistrationFieldIdentifier.LOCATION,
                                    3);

                            // Zip code, place id and coordinates may each be null here; the
                            // validation receiver later keeps only the parts the server accepts.
                            selectedLocation = new BasicRegistrationInformation.ValidatedRegistrationArea(
                                    countryCode,
                                    countryName,
                                    zipCode,
                                    cityName,
                                    googlePlaceId,
                                    latLon);
                        }
                    } else {
                        setFieldState(
                                RegistrationFieldIdentifier.LOCATION,
                                4);

                        HashMap<NotificationArgs, Object> notificationArgs =
                                MyNotificationManager
                                        .getInstance()
                                        .getArgsFactory()
                                        .locationErrorArgs(
                                                clearLocationTask);
                        locationController.cacheNotifications(
                                locationController.getText(),
                                notificationArgs);
                        MyNotificationManager.getInstance().showNotification(
                                Identifiers.NotificationIdentifier.Unspecified,
                                notificationArgs);
                    }
                }
                validateUserData(false);
            }
        }
    };

    /**
     * Handles the Graph API result. fieldsPrefilled is set first, so onResume does not request the
     * profile again. Otherwise the extras fill a RegistrationRequestDto passed to
     * initFromRegistrationData, the e-mail field is locked when an address came, and a large
     * enough profile photo becomes the selected avatar. Any exception is reported and ends the
     * handler.
     */
    private final BroadcastReceiver facebookLoginReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    fieldsPrefilled = true;

                    try {
                        String accessToken = null;
                        String facebookId = null;
                        AccessToken fbAccessToken = AccessToken.getCurrentAccessToken();

                        if(fbAccessToken != null)  {
                            accessToken = fbAccessToken.getToken();
                        }
                        // The id comes from the SDK token when one exists and from the FACEBOOK_ID
                        // extra otherwise; the token string is taken from the SDK only.
                        if(fbAccessToken != null)  {
                            facebookId = fbAccessToken.getUserId();
                        } else  {
                            facebookId = intent.getStringExtra("FACEBOOK_ID");
                        }

                        // Without the success flag, a token or an id, the registration data is
                        // cleaned up, the login state is rechecked and the start page is shown
                        // with a generic error.
                        if(!intent.getBooleanExtra(
                        "success", false) ||
                                accessToken == null || accessToken.isEmpty() ||
                                facebookId == null || facebookId.isEmpty()) {
                            // no facebook data
                            Logger2.debug(TAG, "registrationDebug:    _handleFacebookManagerLoginFinished() - no success");

                            BasicRegistrationInformation.getInstance().cleanUp2(true);
                            FacebookManager.getInstance(
                                    MainActivity.getInstance()).checkLoginState();

                            ViewManager.getInstance().goToPage2(
                                    Identifiers.PageIdentifier.PAGE_INITIAL_APP_START,
                                    null);

                            HashMap<NotificationArgs, Object> notificationArgs =
                                    MyNotificationManager
                                            .getInstance()
                                            .getArgsFactory()
                                            .genericErrorArgs();
                            MyNotificationManager.getInstance().showNotification(
                                    Identifiers.NotificationIdentifier.Notification_General_Error,
                                    notificationArgs);
                            return;
                        }
                        Logger2.debug(TAG, "registrationDebug:    _handleFacebookManagerLoginFinished() - success");

                        String gender = intent.getStringExtra(
                                "FACEBOOK_GENDER");
                        String strDob = intent.getStringExtra(
                                "FACEBOOK_DATE_OF_BIRTH");
                        intent.getStringExtra(
                                "FACEBOOK_LOCATION_ID");
                        String locationCountryCode = intent.getStringExtra(
                                "FACEBOOK_LOCATION_COUNTRY_CODE");
                        intent.getStringExtra(
                                "FACEBOOK_LOCATION_COUNTRY");
                        String locationCity = intent.getStringExtra(
                                "FACEBOOK_LOCATION_CITY");
                        String locationZipcode = intent.getStringExtra(
                                "FACEBOOK_LOCATION_ZIP_CODE");
                        // Absent coordinates default to Double.MAX_VALUE, which
                        // initFromRegistrationData treats as missing.
                        double locationLatitude = intent.getDoubleExtra(
                                "FACEBOOK_LOCATION_LATITUDE", Double.MAX_VALUE);
                        double locationLongitude = intent.getDoubleExtra(
                                "FACEBOOK_LOCATION_LONGITUDE", Double.MAX_VALUE);
                        String fbUsername = intent.getStringExtra(
                                "FACEBOOK_USERNAME");
                        String fbEmail = intent.getStringExtra(
                                "FACEBOOK_EMAIL");
                        String fbImgUrl = intent.getStringExtra(
                                "FACEBOOK_PROFILE_IMAGE_URL");
                        int fbImgWidth = intent.getIntExtra(
                                "FACEBOOK_PROFILE_IMAGE_WIDTH", 0);
                        int fbImgHeight = intent.getIntExtra(
                                "FACEBOOK_PROFILE_IMAGE_HEIGHT", 0);
                        // A missing default-image flag counts as a default image, so no photo is
                        // used unless the extra says otherwise.
                        boolean fbImgIsDefaultImage = intent.getBooleanExtra(
                                "FACEBOOK_PROFILE_IMAGE_IS_DEFAULT_IMAGE",
                                true);

                        Logger2.debug(TAG,
                                "registrationDebug:    _handleFacebookManagerLoginFinished() - facebookPictureUrl = " + fbImgUrl + " - fbImgIsDefaultImage = " + fbImgIsDefaultImage);
                        GenderIdentifier fbGender;
                        // Only the values female and weiblich give FEMALE; null or any other value
                        // gives MALE.
                        if (gender != null && (gender.equals("female") || gender.equals("weiblich"))) {
                            fbGender = GenderIdentifier.FEMALE;
                        } else {
                            fbGender = GenderIdentifier.MALE;
                        }

                        boolean validEmailFound = false;
                        // A non-empty address is written to the field, stored with the Facebook id
                        // and token in ViewManager's deeplink fields, and marked as validated;
                        // validEmailFound then locks the field further down.
                        if(fbEmail != null && !fbEmail.isEmpty()) {
                            Logger2.debug(TAG, "fbEmailDebug:    _handleFacebookManagerGraphApiCallFinished() - fbEmail != null && !fbEmail.isEmpty() --> fbEmail = -" + fbEmail + "-");
                            emailInput.setText(fbEmail);
                            ViewManager.deeplinkSource = "facebook";
                            ViewManager.deeplinkTarget = facebookId;
                            ViewManager.deeplinkExtra = accessToken;
                            ViewManager.deeplinkUsername = fbEmail;
                            BasicRegistrationInformation.getInstance().setEmailValidated(true);
                            validEmailFound = true;
                        }

                        Date tempDate = null;
                        if (strDob != null && !strDob.isEmpty()) {
                            Logger2.debug(TAG, "registrationDebug:    _handleFacebookManagerGraphApiCallFinished()");
                            // A full MM/dd/yyyy date is tried first; its time fields are zeroed
                            // below, so it is kept at midnight.
                            tempDate = Utils.parseDate(strDob, "MM/dd/yyyy", true);

                            if (tempDate == null) {
                                // only the year is known: use today's month and day
                                tempDate = Utils.parseDate(strDob, "yyyy", true);

                                if (tempDate != null) {
                                    calendar.setTime(tempDate);
                                    // The calendar keeps the parsed year and takes today's month
                                    // and day, so the result lies a whole number of years before
                                    // today at midnight.
                                    calendar.set(Calendar.MONTH, Calendar.getInstance().get(Calendar.MONTH));
                                    calendar.set(Calendar.DAY_OF_MONTH, Calendar.getInstance().get(Calendar.DAY_OF_MONTH));
                                    calendar.set(Calendar.HOUR_OF_DAY, 0);
                                    calendar.set(Calendar.MINUTE, 0);
                                    calendar.set(Calendar.SECOND, 0);
                                    calendar.set(Calendar.MILLISECOND, 0);

                                    tempDate = calendar.getTime();
                                }
                            } else {
                                calendar.setTime(tempDate);
                                calendar.set(Calendar.HOUR_OF_DAY, 0);
                                calendar.set(Calendar.MINUTE, 0);
                                calendar.set(Calendar.SECOND, 0);
                                calendar.set(Calendar.MILLISECOND, 0);
                            }
                            // Applies the same 18 to 99 bound as initFromRegistrationData; an age
                            // outside it is only reported, and the field is left empty.
                            int userAge = Utils.getAge(tempDate);
                            if(userAge >= 18 && userAge <= 99) {
                                dateOfBirthController.setBirthDate(tempDate);
                                dobInput.setText(
                                Utils.formatDate(tempDate, 2));
                            } else {
                                ErrorReporter.logMessage("Facebook reg age out of bounds");
                            }
                        }

                        // The DTO carries the Facebook values to initFromRegistrationData, which
                        // starts the location lookup; the gender is the one worked out above.
                        RegistrationRequestDto testData = new RegistrationRequestDto();
                        testData.setType("facebook");
                        testData.setCountry(locationCountryCode);
                        testData.setHometown(locationCity);
                        testData.setZipCode(locationZipcode);
                        testData.setDateOfBirthday(tempDate);
                        testData.setGender(fbGender);
                        testData.setEmail(fbEmail);
                        testData.setUsername(fbUsername);

                        initFromRegistrationData(
                                testData,
                                locationLatitude,
                                locationLongitude);
                        // Runs after the prefill, so an address that came from Facebook ends up
                        // locked even though initFromRegistrationData wrote it as text.
                        setEmailEnabled(validEmailFound);

                        Logger2.debug(TAG, "registrationDebug:    _handleFacebookManagerLoginFinished() test1");
                        // The photo is taken only if it is not the default image, has a URL and is
                        // at least 400 by 400; a 400 by 399 photo is refused. It is shown at a
                        // quarter of the display width when the scroll view is missing or
                        // scrollable and at half otherwise, and the avatar switches without
                        // animation.
                        if (!fbImgIsDefaultImage &&
                                fbImgUrl != null &&
                                !fbImgUrl.isEmpty() &&
                                fbImgWidth >= 400 && fbImgHeight >= 400) {
                            Logger2.debug(TAG, "registrationDebug:    _handleFacebookManagerLoginFinished() - fbImgUrl = " + fbImgUrl);
                            facebookImageUrl = fbImgUrl;
                            facebookImageWidth = fbImgWidth;
                            facebookImageHeight = fbImgHeight;

                            Logger2.debug(TAG, "registrationDebug:    _handleFacebookManagerLoginFinished() user-image found");
                            int displayWidth;
                            if (scrollView == null || scrollView.isScrollable())
                                displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
                            else
                                displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);

                            ImageHelper.getInstance().displayImageWithoutCallback(
                                    facebookImageUrl,
                                    displayWidth,
                                    true,
                                    true,
                                    false,
                                    userAvatarView,
                                    defaultAvatarResId);
                            userAvatarSelected = true;
                            desiredLayoutState = LayoutStateIdentifier.USER_AVATAR_IS_SELECTED;
                            startLayoutTransition(false);
                        }
                    } catch (Throwable t)   {
                        ErrorReporter.logException(t);
                    }
                }
            };

    /**
     * Processes the server's validation answer. Each field is judged only if the echoed request
     * still matches the current form value, so an answer for an older value is ignored. A field
     * listed as invalid or in conflict goes to state 4 with a cached message; a field listed as
     * valid is stored in BasicRegistrationInformation and recorded for analytics.
     */
    private final BroadcastReceiver validateResponseReceiver =
            new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Serializable data = intent.getSerializableExtra(
                            "FLIRTDS_NOTIF_Param_Data");
                    Serializable dataExtra = intent.getSerializableExtra(
                            "FLIRTDS_NOTIF_Param_Data_Extra");

                    if (dataExtra instanceof ValidateRegistrationRequestDto &&
                            data instanceof ValidateResponse)   {
                        ValidateRegistrationRequestDto request = (ValidateRegistrationRequestDto)dataExtra;
                        ValidateResponse response = (ValidateResponse)data;

                        if (ownGender != null && request.getGender() != null &&
                                ownGender == GenderIdentifier.fromInt(request.getGender()))   {
                            // An invalid or conflicting gender leaves the stored gender as it was;
                            // only a valid one is stored.
                            if (response.invalid != null &&
                                    response.invalid.size() > 0 &&
                                    Utils.jsonArrayContains(response.invalid, "gender")) {

                            } else if (response.conflict != null &&
                                    response.conflict.size() > 0 &&
                                    Utils.jsonArrayContains(response.conflict, "gender")) {

                            } else if (response.valid != null &&
                                    response.valid.size() > 0 &&
                                    Utils.jsonArrayContains(response.valid, "gender")) {
                                BasicRegistrationInformation.getInstance().setGender(ownGender);

                                if(!genderValidated) {
                                    genderValidated = true;
                                    trackRegistrationProgress();
                                }
                            }
                        }

                        // The search gender follows the same rule as the own gender.
                        if (searchGender != null && request.getSearchGender() != null &&
                                searchGender == SearchGenderIdentifier.fromInt(request.getSearchGender()))   {
                            if (response.invalid != null &&
                                    response.invalid.size() > 0 &&
                                    Utils.jsonArrayContains(response.invalid, "search_gender")) {

                            } else if (response.conflict != null &&
                                    response.conflict.size() > 0 &&
                                    Utils.jsonArrayContains(response.conflict, "search_gender")) {

                            } else if (response.valid != null &&
                                    response.valid.size() > 0 &&
                                    Utils.jsonArrayContains(response.valid, "search_gender")) {
                                BasicRegistrationInformation.getInstance().setSearchGender(searchGender);

                                if(!searchGenderValidated) {
                                    searchGenderValidated = true;
                                    trackRegistrationProgress();
                                }
                            }
                        }

                        String email = emailController.getText();
                        if (email != null && !email.isEmpty() &&
                                request.getMail() != null &&
                                email.equals(request.getMail())) {

                            // An invalid address is marked and its message cached, and the message
                            // is shown only while the field is enabled and visible.
                            if (response.invalid != null &&
                                    response.invalid.size() > 0 &&
                                    Utils.jsonArrayContains(response.invalid, "email")) {
                                setFieldState(
                                        RegistrationFieldIdentifier.E_MAIL,
                                        4);

                                HashMap<NotificationArgs, Object> notifArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .wrongEmailArgs();
                                emailController.cacheNotifications(
                                        email,
                                        notifArgs);

                                if(emailInput.isEnabled() && emailLayout.isEnabled() &&
                                        emailLayout.getVisibility() == View.VISIBLE) {
                                    MyNotificationManager.getInstance().handleNotification(
                                            emailLayout,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                }
                            } else if (response.conflict != null &&
                                    response.conflict.size() > 0 &&
                                    Utils.jsonArrayContains(response.conflict, "email")) {
                                // An address already in use gets the existing-user message with
                                // two actions. If the field is locked or hidden, as with a
                                // prefilled provider address, the credentials are cleared, the app
                                // goes back one page, and the message is shown as a general
                                // notification instead.
                                setFieldState(
                                        RegistrationFieldIdentifier.E_MAIL,
                                        4);

                                // resetTask and deepLinkTask differ only in that the deep link
                                // task sets ViewManager.deeplinkPending instead of resetting
                                // the pending state. Both then go to the login page from the
                                // initial start page, or step back from the forgot-password page.
                                Runnable resetTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewManager.getInstance().resetPendingState();

                                        Identifiers.PageIdentifier currentPageId = ViewManager.getInstance().getCurrentPage2();

                                        if (currentPageId == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START) {
                                            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                                            return;
                                        }

                                        if (currentPageId == Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD) {
                                            ViewManager.getInstance().goBackOnce();
                                        }
                                    }
                                };
                                Runnable deepLinkTask = new Runnable() {
                                    @Override
                                    public void run() {
                                        ViewManager.deeplinkPending = true;
                                        Identifiers.PageIdentifier currentPageId = ViewManager.getInstance().getCurrentPage2();

                                        if(currentPageId == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START)  {
                                            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                                            return;
                                        }

                                        if (currentPageId == Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD) {
                                            ViewManager.getInstance().goBackOnce();
                                        }
                                    }
                                };


                                HashMap<NotificationArgs, Object> notifArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .existingUserFoundArgs(
                                                        resetTask,
                                                        deepLinkTask,
                                                        BasicRegistrationInformation.PROVIDER_FACEBOOK);
                                emailController.cacheNotifications(
                                        email,
                                        notifArgs);

                                if(emailInput.isEnabled() && emailLayout.isEnabled() &&
                                        emailLayout.getVisibility() == View.VISIBLE) {
                                    MyNotificationManager.getInstance().handleNotification(
                                            emailLayout,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else  {
                                    BasicRegistrationInformation.getInstance().clearCredentials();

                                    ViewManager.getInstance().goBackOnce();

                                    MyNotificationManager.getInstance().showNotification(
                                                Identifiers.NotificationIdentifier.Unspecified,
                                                notifArgs);

                                }
                            } else if (response.valid != null &&
                                    response.valid.size() > 0 &&
                                    Utils.jsonArrayContains(response.valid, "email")) {
                                // A valid address is stored, and progress is counted once.
                                BasicRegistrationInformation.getInstance().setEmail(email);
                                if (!emailValidated)
                                {
                                    emailValidated = true;
                                    trackRegistrationProgress();
                                }
                            }
                        }

                        // The username is matched the same way. Invalid and conflict both set
                        // state 4, each with its own message, and the message is always shown on
                        // the username layout.
                        String name = usernameController.getText();
                        if (usernameController.getText() != null &&
                                !name.isEmpty()
                                && request.getUsername() != null &&
                                name.equals(
                                        request.getUsername())) {
                            if (response.invalid != null &&
                                    response.invalid.size() > 0 &&
                                    Utils.jsonArrayContains(response.invalid, "username")) {
                                setFieldState(
                                        RegistrationFieldIdentifier.USERNAME,
                                        4);

                                HashMap<NotificationArgs, Object> notifArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .usernameInvalidArgs();
                                usernameController.cacheNotifications(name, notifArgs);

                                MyNotificationManager.getInstance().handleNotification(
                                        usernameLayout,
                                        Identifiers.NotificationIdentifier.Unspecified,
                                        notifArgs);
                            } else if (response.conflict != null &&
                                    response.conflict.size() > 0 &&
                                    Utils.jsonArrayContains(response.conflict, "username")) {
                                setFieldState(
                                        RegistrationFieldIdentifier.USERNAME,
                                        4);

                                HashMap<NotificationArgs, Object> notifArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .existingUsernameArgs();
                                usernameController.cacheNotifications(name, notifArgs);

                                MyNotificationManager.getInstance().handleNotification(
                                        usernameLayout,
                                        Identifiers.NotificationIdentifier.Unspecified,
                                        notifArgs);
                            } else if (response.valid != null &&
                                    response.valid.size() > 0 &&
                                    Utils.jsonArrayContains(response.valid, "username")) {
                                BasicRegistrationInformation.getInstance().setName(name);
                                if(!usernameValidated) {
                                    usernameValidated = true;
                                    trackRegistrationProgress();
                                }
                            }
                        }

                        // The date-of-birth text serves as the cache key, and invalid and conflict
                        // both give the birthday-invalid message.
                        String cityKey = dobController.getText();
                        if (dateOfBirthController.getBirthDate() != null &&
                                request.equalsDateOfBirth(dateOfBirthController.getBirthDate()))  {
                            if (response.invalid != null &&
                                    response.invalid.size() > 0 &&
                                    Utils.jsonArrayContains(response.invalid, "dob")) {
                                setFieldState(
                                        RegistrationFieldIdentifier.DATE_OF_BIRTH,
                                        4);

                                HashMap<NotificationArgs, Object> notifArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .birthdayInvalidArgs();
                                dobController.cacheNotifications(
                                        cityKey,
                                        notifArgs);

                                MyNotificationManager.getInstance().handleNotification(
                                        dobLayout,
                                        Identifiers.NotificationIdentifier.Unspecified,
                                        notifArgs);
                            } else if (response.conflict != null &&
                                    response.conflict.size() > 0 &&
                                    Utils.jsonArrayContains(response.conflict, "dob")) {
                                setFieldState(
                                        RegistrationFieldIdentifier.DATE_OF_BIRTH,
                                        4);

                                HashMap<NotificationArgs, Object> notifArgs =
                                        MyNotificationManager
                                                .getInstance()
                                                .getArgsFactory()
                                                .birthdayInvalidArgs();
                                dobController.cacheNotifications(
                                        cityKey,
                                        notifArgs);

                                MyNotificationManager.getInstance().handleNotification(
                                        dobLayout,
                                        Identifiers.NotificationIdentifier.Unspecified,
                                        notifArgs);
                            } else if (response.valid != null &&
                                    response.valid.size() > 0 &&
                                    Utils.jsonArrayContains(response.valid, "dob")) {
                                BasicRegistrationInformation.getInstance().setDateOfBirth(dateOfBirthController.getBirthDate());
                                if(!dobValidated) {
                                    dobValidated = true;
                                    trackRegistrationProgress();
                                }
                            }
                        }

                        // Location is checked in stages: the city only after the country is valid,
                        // and zip code, coordinates and place id only after both. Coordinate
                        // errors are shown only when the zip code was valid, and place id errors
                        // only when both zip code and coordinates were. Every location message is
                        // cached under the city name.
                        if(selectedLocation != null)    {
                            boolean countryValid = false;
                            if(selectedLocation.getCountryCode() != null &&
                                    selectedLocation.getCountryCode().equals(request.getCountry()))   {
                                if (response.invalid != null &&
                                        response.invalid.size() > 0 &&
                                        Utils.jsonArrayContains(response.invalid, "country")) {
                                    setFieldState(
                                            RegistrationFieldIdentifier.LOCATION,
                                            4);

                                    HashMap<NotificationArgs, Object> notifArgs =
                                            MyNotificationManager
                                                    .getInstance()
                                                    .getArgsFactory()
                                                    .defaultUnsupportedCountryArgs();
                                    locationController.cacheNotifications(
                                            selectedLocation.getCityName(),
                                            notifArgs);

                                    MyNotificationManager.getInstance().handleNotification(
                                            locationContainer,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else if (response.conflict != null &&
                                        response.conflict.size() > 0 &&
                                        Utils.jsonArrayContains(response.conflict, "country")) {
                                    setFieldState(
                                            RegistrationFieldIdentifier.LOCATION,
                                            4);

                                    HashMap<NotificationArgs, Object> notifArgs =
                                            MyNotificationManager
                                                    .getInstance()
                                                    .getArgsFactory()
                                                    .defaultUnsupportedCountryArgs();
                                    locationController.cacheNotifications(
                                            selectedLocation.getCityName(),
                                            notifArgs);

                                    MyNotificationManager.getInstance().handleNotification(
                                            locationContainer,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else if (response.valid != null &&
                                        response.valid.size() > 0 &&
                                        Utils.jsonArrayContains(response.valid, "country")) {
                                    countryValid = true;
                                }
                            }

                            boolean cityValid = false;
                            if(countryValid &&
                                    selectedLocation.getCityName() != null &&
                                    selectedLocation.getCityName().equals(request.getCity()))  {
                                if (response.invalid != null &&
                                        response.invalid.size() > 0 &&
                                        Utils.jsonArrayContains(response.invalid, "city")) {
                                    setFieldState(
                                            RegistrationFieldIdentifier.LOCATION,
                                            4);

                                    HashMap<NotificationArgs, Object> notifArgs =
                                            MyNotificationManager
                                                    .getInstance()
                                                    .getArgsFactory()
                                                    .locationErrorArgs();
                                    locationController.cacheNotifications(
                                            selectedLocation.getCityName(),
                                            notifArgs);

                                    MyNotificationManager.getInstance().handleNotification(
                                            locationContainer,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else if (response.conflict != null &&
                                        response.conflict.size() > 0 &&
                                        Utils.jsonArrayContains(response.conflict, "city")) {
                                    setFieldState(
                                            RegistrationFieldIdentifier.LOCATION,
                                            4);

                                    HashMap<NotificationArgs, Object> notifArgs =
                                            MyNotificationManager
                                                    .getInstance()
                                                    .getArgsFactory()
                                                    .locationErrorArgs();
                                    locationController.cacheNotifications(
                                            selectedLocation.getCityName(),
                                            notifArgs);

                                    MyNotificationManager.getInstance().handleNotification(
                                            locationContainer,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else if (response.valid != null &&
                                        response.valid.size() > 0 &&
                                        Utils.jsonArrayContains(response.valid, "city")) {
                                    cityValid = true;
                                }
                            }

                            boolean zipCodeValid = false;
                            if(countryValid && cityValid &&
                                    selectedLocation.getZipCode() != null &&
                                    selectedLocation.getZipCode().equals(request.getZipCode())) {
                                if (response.invalid != null &&
                                        response.invalid.size() > 0 &&
                                        Utils.jsonArrayContains(response.invalid, "zip_code")) {
                                    setFieldState(
                                            RegistrationFieldIdentifier.LOCATION,
                                            4);

                                    HashMap<NotificationArgs, Object> notifArgs =
                                            MyNotificationManager
                                                    .getInstance()
                                                    .getArgsFactory()
                                                    .locationErrorArgs();
                                    locationController.cacheNotifications(
                                            selectedLocation.getCityName(),
                                            notifArgs);

                                    MyNotificationManager.getInstance().handleNotification(
                                            locationContainer,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else if (response.conflict != null &&
                                        response.conflict.size() > 0 &&
                                        Utils.jsonArrayContains(response.conflict, "zip_code")) {
                                    setFieldState(
                                            RegistrationFieldIdentifier.LOCATION,
                                            4);

                                    HashMap<NotificationArgs, Object> notifArgs =
                                            MyNotificationManager
                                                    .getInstance()
                                                    .getArgsFactory()
                                                    .locationErrorArgs();
                                    locationController.cacheNotifications(
                                            selectedLocation.getCityName(),
                                            notifArgs);

                                    MyNotificationManager.getInstance().handleNotification(
                                            locationContainer,
                                            Identifiers.NotificationIdentifier.Unspecified,
                                            notifArgs);
                                } else if (response.valid != null &&
                                        response.valid.size() > 0 &&
                                        Utils.jsonArrayContains(response.valid, "zip_code")) {
                                    zipCodeValid = true;
                                }
                            }

                            boolean hasGeoPoint = false;
                            if(countryValid && cityValid &&
                                    selectedLocation.getLatLon() != null &&
                                    selectedLocation.getLatLon().toString().equals(request.getRegLatLon()))    {
                                if (response.invalid != null &&
                                        response.invalid.size() > 0 &&
                                        Utils.jsonArrayContains(response.invalid, "reg_latlon")) {
                                    if(zipCodeValid)   {
                                        setFieldState(
                                                RegistrationFieldIdentifier.LOCATION,
                                                4);

                                        HashMap<NotificationArgs, Object> notifArgs =
                                                MyNotificationManager
                                                        .getInstance()
                                                        .getArgsFactory()
                                                        .locationErrorArgs();
                                        locationController.cacheNotifications(
                                                selectedLocation.getCityName(),
                                                notifArgs);

                                        MyNotificationManager.getInstance().handleNotification(
                                                locationContainer,
                                                Identifiers.NotificationIdentifier.Unspecified,
                                                notifArgs);
                                    }
                                } else if (response.conflict != null &&
                                        response.conflict.size() > 0 &&
                                        Utils.jsonArrayContains(response.conflict, "reg_latlon")) {
                                    if(zipCodeValid) {
                                        setFieldState(
                                                RegistrationFieldIdentifier.LOCATION,
                                                4);

                                        HashMap<NotificationArgs, Object> notifArgs =
                                                MyNotificationManager
                                                        .getInstance()
                                                        .getArgsFactory()
                                                        .locationErrorArgs();
                                        locationController.cacheNotifications(
                                                selectedLocation.getCityName(),
                                                notifArgs);

                                        MyNotificationManager.getInstance().handleNotification(
                                                locationContainer,
                                                Identifiers.NotificationIdentifier.Unspecified,
                                                notifArgs);
                                    }
                                } else if (response.valid != null &&
                                        response.valid.size() > 0 &&
                                        Utils.jsonArrayContains(response.valid, "reg_latlon")) {
                                    hasGeoPoint = true;
                                }
                            }

                            boolean hasPlaceId = false;
                            if(countryValid && cityValid &&
                                    (selectedLocation.getGooglePlaceId() != null &&
                                    selectedLocation.getGooglePlaceId().equals(request.getGooglePlaceId())))    {
                                if (response.invalid != null &&
                                        response.invalid.size() > 0 &&
                                        Utils.jsonArrayContains(response.invalid, "google_place_id")) {
                                    if(zipCodeValid && hasGeoPoint)   {
                                        setFieldState(
                                                RegistrationFieldIdentifier.LOCATION,
                                                4);

                                        HashMap<NotificationArgs, Object> notifArgs =
                                                MyNotificationManager
                                                        .getInstance()
                                                        .getArgsFactory()
                                                        .locationErrorArgs();
                                        locationController.cacheNotifications(
                                                selectedLocation.getCityName(),
                                                notifArgs);

                                        MyNotificationManager.getInstance().handleNotification(
                                                locationContainer,
                                                Identifiers.NotificationIdentifier.Unspecified,
                                                notifArgs);
                                    }
                                } else if (response.conflict != null &&
                                        response.conflict.size() > 0 &&
                                        Utils.jsonArrayContains(response.conflict, "google_place_id")) {
                                    if(zipCodeValid && hasGeoPoint) {
                                        setFieldState(
                                                RegistrationFieldIdentifier.LOCATION,
                                                4);

                                        HashMap<NotificationArgs, Object> notifArgs =
                                                MyNotificationManager
                                                        .getInstance()
                                                        .getArgsFactory()
                                                        .locationErrorArgs();
                                        locationController.cacheNotifications(
                                                selectedLocation.getCityName(),
                                                notifArgs);

                                        MyNotificationManager.getInstance().handleNotification(
                                                locationContainer,
                                                Identifiers.NotificationIdentifier.Unspecified,
                                                notifArgs);
                                    }
                                } else if (response.valid != null &&
                                        response.valid.size() > 0 &&
                                        Utils.jsonArrayContains(response.valid, "google_place_id")) {
                                    hasPlaceId = true;
                                }
                            }

                            // The area is accepted when country and city are valid and at least
                            // one of zip code, coordinates or place id is valid; unconfirmed parts
                            // are set to null before storing. For example, an invalid zip code
                            // with a valid place id stores the area without a zip code, and
                            // without coordinates unless those were valid too.
                            if(countryValid && cityValid &&
                                    (zipCodeValid || hasGeoPoint || hasPlaceId))    {
                                if(!zipCodeValid)
                                    selectedLocation.setZipCode(null);
                                if(!hasGeoPoint)
                                    selectedLocation.setLatLon(null);
                                if(!hasPlaceId)
                                    selectedLocation.setGooglePlaceId(null);

                                BasicRegistrationInformation.getInstance().setValidatedArea(
                                        selectedLocation);
                                if(!locationValidated)    {
                                    locationValidated = true;
                                    trackRegistrationProgress();
                                }
                            }
                        }

                        // The next step starts only when a Continue tap is pending and every
                        // stored value equals the current form, selected area included; a field
                        // that is still being checked or was changed since keeps the tap from
                        // completing.
                        if (continueRequested && BasicRegistrationInformation.getInstance().getGender() != null &&
                                    BasicRegistrationInformation.getInstance().getGender().equals(ownGender) &&
                                    BasicRegistrationInformation.getInstance().getSearchGender() != null &&
                                    BasicRegistrationInformation.getInstance().getSearchGender().equals(searchGender) &&
                                    BasicRegistrationInformation.getInstance().getName() != null &&
                                    !BasicRegistrationInformation.getInstance().getName().isEmpty() &&
                                    BasicRegistrationInformation.getInstance().getName().equals(name) &&
                                    BasicRegistrationInformation.getInstance().getEmail() != null &&
                                    !BasicRegistrationInformation.getInstance().getEmail().isEmpty() &&
                                    BasicRegistrationInformation.getInstance().getEmail().equals(email) &&
                                    BasicRegistrationInformation.getInstance().getDateOfBirth() != null &&
                                    BasicRegistrationInformation.getInstance().getDateOfBirth().equals(
                                            dateOfBirthController.getBirthDate()) &&
                                    BasicRegistrationInformation.getInstance().getValidatedArea() != null &&
                                    BasicRegistrationInformation.getInstance().getValidatedArea().equals(
                                            selectedLocation)) {

                            continueRequested = false;
                            // For the two Facebook statuses with the provider image chosen, its
                            // URL is saved for later upload, with the height passed to
                            // setProgressRes and the width to setLoadingMessageRes.
                            if (facebookImageUrl != null && !facebookImageUrl.isEmpty() &&
                                    userAvatarSelected &&
                                    (BasicRegistrationInformation.loginStatus ==
                                            AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data ||
                                            BasicRegistrationInformation.loginStatus ==
                                                    AppCurrentLoginStatus.App_Facebook_Registration_Full_Data)) {
                                Logger2.debug(TAG, "facebookDebug:    _handleRegisterDataValidationFinished() - saving facebook image for later upload");
                                BasicRegistrationInformation.getInstance().setFacebookImgUrl2(facebookImageUrl);
                                BasicRegistrationInformation.getInstance().setProgressRes(facebookImageHeight);
                                BasicRegistrationInformation.getInstance().setLoadingMessageRes(facebookImageWidth);
                            }
                            Logger2.debug(TAG, "facebookDebug:    _handleRegisterDataValidationFinished() - has Parameter_Data");
                            // Unless the user avatar is the current layout, both the Google image
                            // URL and the saved image URL are cleared, so no provider photo is
                            // carried on.
                            if(currentLayoutState != LayoutStateIdentifier.USER_AVATAR_IS_SELECTED)    {
                                GoogleLoginManager.getInstance().setImageUrl(null);
                                BasicRegistrationInformation.getInstance().setFacebookImgUrl2(null);
                            }

                            BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                            return;
                        }
                        // Any other answer drops the tap, so the user has to press Continue again.
                        continueRequested = false;
                        scrollToBottomDelayed();
                    }
                }
            };

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // initDataPending is raised for Google, Instagram and Apple logins whose manager holds
        // credentials; Facebook data arrives by broadcast instead.
        if(((BasicRegistrationInformation.loginStatus ==
                AppCurrentLoginStatus.App_Google_Registration_Empty_Data ||
                BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Google_Registration_Full_Data) &&
                GoogleLoginManager.getInstance().getUserId() != null) ||

                ((BasicRegistrationInformation.loginStatus ==
                AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data ||
                BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Instagram_Registration_Full_Data) &&
                InstagramLoginManager.getInstance().getAuthCode() != null &&
                !InstagramLoginManager.getInstance().getAuthCode().isEmpty()) ||

                ((BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Apple_Registration_Empty_Data ||
                        BasicRegistrationInformation.loginStatus ==
                                AppCurrentLoginStatus.App_Apple_Registration_Full_Data) &&
                        AppleLoginManager.getInstance().getSubject() != null)) {
            initDataPending = true;
        }

        // The birthday helper is created before any view, so the Facebook receiver and onResume
        // can always store a date in it.
        dateOfBirthController = new BirthdayPickerHelper(this);
    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            final ViewGroup container,
            Bundle savedInstanceState) {

        Logger2.debug(TAG, "facebookDebug:    onCreateView()");

        // Builds the view, finds all widgets and binds or re-binds the four controllers. If
        // inflation returns nothing or there is no activity, the view is returned before any
        // widget is looked up.
        rootView = inflater.inflate(
                R.layout.fragment_reg_flow_facebook_overview_redesigned,
                container,
                false);

        if(rootView == null ||
                getActivity() == null || getActivity().getApplicationContext() == null)
            return rootView;

        scrollView = rootView.findViewById(
                R.id.registration_facebook_overview_scrollview);
        scrollView.setIndicatorsDelayed(
                R.id.registration_facebook_overview_scrollview_scroll_indicator_top,
                R.id.registration_facebook_overview_scrollview_scroll_indicator_bottom,
                0L);

        avatarMotionLayout = rootView.findViewById(R.id.registration_facebook_overview_avatar_iv_wrapper_ml);
        userAvatarView = rootView.findViewById(R.id.registration_facebook_overview_user_avatar_iv);
        defaultAvatarView = rootView.findViewById(R.id.registration_facebook_overview_default_avatar_iv);

        // Instagram logins hide the avatar block completely.
        if((BasicRegistrationInformation.loginStatus ==
                AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data ||
                BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Instagram_Registration_Full_Data) &&
                InstagramLoginManager.getInstance().getAuthCode() != null &&
                !InstagramLoginManager.getInstance().getAuthCode().isEmpty())   {
            avatarMotionLayout.setVisibility(View.GONE);
        }

        // The placeholder follows the current own gender before any provider data is applied.
        updateAvatarPlaceholder();
        defaultAvatarView.setImageResource(defaultAvatarResId);

        primaryGenderButton = rootView.findViewById(R.id.registration_facebook_overview_primary_gender_selection_btn);
        secondaryGenderButton = rootView.findViewById(R.id.registration_facebook_overview_secondary_gender_selection_btn);
        ownFemaleButton = rootView.findViewById(R.id.registration_facebook_overview_own_gender_btn_female);
        ownMaleButton = rootView.findViewById(R.id.registration_facebook_overview_own_gender_btn_male);
        usernameInput = rootView.findViewById(R.id.registration_facebook_overview_text_input_et_username);
        emailInput = rootView.findViewById(R.id.registration_facebook_overview_text_input_et_email);
        dobInput = rootView.findViewById(R.id.registration_facebook_overview_text_input_et_dob);
        locationInput = rootView.findViewById(R.id.registration_facebook_overview_text_input_et_location);
        emailSelectionLabel = rootView.findViewById(R.id.registration_facebook_overview_email_selection_label);
        dobSelectionLabel = rootView.findViewById(R.id.registration_facebook_overview_dob_selection_label);
        locationHelpLabel = rootView.findViewById(R.id.registration_facebook_overview_allow_location_switch_help_label_tv);
        locationSwitch = rootView.findViewById(R.id.registration_facebook_overview_allow_location_services_switch);
        locationProgressBar = rootView.findViewById(R.id.registration_facebook_overview_allow_location_progressbar);
        locationContainer = rootView.findViewById(R.id.registration_facebook_overview_allow_location_context_info_container);
        View secondaryGenderLabel = rootView.findViewById(R.id.registration_facebook_overview_secondary_gender_selection_label);
        continueButton = rootView.findViewById(R.id.registration_facebook_overview_continue_button);
        backButton = rootView.findViewById(R.id.registration_facebook_overview_btn_back);
        termsDisclaimerView = rootView.findViewById(R.id.registration_facebook_overview_tv_terms_and_privacy_disclaimer);
        usernameLayout = rootView.findViewById(R.id.registration_facebook_overview_text_input_layout_username);
        emailLayout = rootView.findViewById(R.id.registration_facebook_overview_text_input_layout_email);
        dobLayout = rootView.findViewById(R.id.registration_facebook_overview_text_input_layout_dob);

        LottieAnimationView usernameIndicator = rootView.findViewById(
                R.id.registration_facebook_overview_checked_indicator_lottie_username);
        LottieAnimationView emailIndicator = rootView.findViewById(
                R.id.registration_facebook_overview_checked_indicator_lottie_email);
        LottieAnimationView dobIndicator = rootView.findViewById(
                R.id.registration_facebook_overview_checked_indicator_lottie_dob);
        LottieAnimationView locationIndicator = rootView.findViewById(
                R.id.registration_facebook_overview_checked_indicator_lottie_location);

        // Controllers outlive the view, so a new view re-binds the existing ones with the same
        // field ids 2, 5, 6 and 7, which scrollToField and onValid compare against.
        if(usernameController == null) {
            usernameController = new UserInputHelper(
                    usernameInput,
                    usernameIndicator,
                    2,
                    usernameLayout,
                    this);
        } else  {
            usernameController.bind(
                    usernameInput,
                    usernameIndicator,
                    2,
                    usernameLayout,
                    this);
        }

        if(emailController == null) {
            emailController = new UserInputHelper(
                    emailInput,
                    emailIndicator,
                    5,
                    emailLayout,
                    this);
        } else  {
            emailController.bind(
                    emailInput,
                    emailIndicator,
                    5,
                    emailLayout,
                    this);
        }

        if(dobController == null) {
            dobController = new UserInputHelper(
                    dobInput,
                    dobIndicator,
                    6,
                    dobLayout,
                    this);
            // Date of birth and location have auto-validation turned off when created and are
            // checked through checkText and setFieldState instead; the bind branch does not repeat
            // the call.
            dobController.setAutoValidate(false);
        } else  {
            dobController.bind(
                    dobInput,
                    dobIndicator,
                    6,
                    dobLayout,
                    this);
        }

        if(locationController == null)  {
            locationController = new UserInputHelper(
                    locationInput,
                    locationIndicator,
                    7,
                    locationContainer,
                    this);
            locationController.setAutoValidate(false);
        }  else  {
            locationController.bind(
                    locationInput,
                    locationIndicator,
                    7,
                    locationContainer,
                    this);
        }

        // The disclaimer is hidden only when legal consent is required and the name is available,
        // the inverse of the condition used in onKeyboardHidden.
        if(BasicRegistrationInformation.getInstance().isLegalConsentRequired() && BasicRegistrationInformation.getInstance().isNameAvailable()) {
            setTermsDisclaimer(false);
        } else {
            setTermsDisclaimer(true);
        }

        // The search-gender button and its label are always hidden, so searchGender keeps its
        // default or the value initFromRegistrationData derives.
        secondaryGenderButton.setVisibility(View.GONE);
        secondaryGenderLabel.setVisibility(View.GONE);

        // A fresh view starts in the no-avatar layout, so the next startLayoutTransition moves it
        // to the static desiredLayoutState.
        currentLayoutState = LayoutStateIdentifier.NO_USER_AVATAR_FOUND;

        return rootView;
    }

    /**
     * Closes and releases the gender sheet along with the view, so the next tap creates a new one;
     * errors are reported, not thrown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if(genderPickerDialog != null) {
                genderPickerDialog.dismissIfType(-1);
                genderPickerDialog.release();
                genderPickerDialog = null;
            }
        } catch(Throwable t)  {
            ErrorReporter.logException(t);
        }
    }

    @Override
    public void onDetach() {
        try {
            // Navigation is reset on detach, and any exception is swallowed so that detaching
            // still completes.
            Utils.resetNavigation();
        } catch(Exception ignored)  {

        }
        super.onDetach();
    }

    /**
     * Clears the transition flag so that a transition interrupted by pausing cannot leave every
     * tap blocked.
     */
    @Override
    public void onPause() {
        super.onPause();
        transitionInProgress.set(false);
    }

    /**
     * Refreshes the form each time the page is shown. It restores stored data or requests the
     * Facebook profile, then restores the provider image and avatar. After that it auto-fills the
     * location or syncs the switch, re-checks the fields with validateUserData(true), and applies
     * a pending Google, Instagram or Apple prefill once.
     */
    @Override
    public void onResume() {
        super.onResume();

        if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
            return;

        Logger2.debug(TAG, "startDebug:    onResume()" + facebookImageUrl +
                BasicRegistrationInformation.loginStatus);
        Logger2.debug(TAG, "instagramDebug - onResume() - current login mode = " +
                BasicRegistrationInformation.loginStatus.name());
        
        Utils.initPlacesClient(true);
        Utils.resetNavigation();

        if(rootView == null) {
            rootView = getView();
        }

        // When all registration data is already stored, it is written back and every field is set
        // to state 3 directly, without a server round trip.
        if(BasicRegistrationInformation.getInstance().getGender() != null &&
                BasicRegistrationInformation.getInstance().getSearchGender() != null &&
                BasicRegistrationInformation.getInstance().getName() != null &&
                !BasicRegistrationInformation.getInstance().getName().isEmpty() &&
                BasicRegistrationInformation.getInstance().getEmail() != null &&
                !BasicRegistrationInformation.getInstance().getEmail().isEmpty() &&
                BasicRegistrationInformation.getInstance().getDateOfBirth() != null &&
                BasicRegistrationInformation.getInstance().getValidatedArea() != null) {

            initDataPending = false;
            fieldsPrefilled = true;

            ownGender = BasicRegistrationInformation.getInstance().getGender();
            searchGender = BasicRegistrationInformation.getInstance().getSearchGender();

            usernameInput.setText(
                    BasicRegistrationInformation.getInstance().getName());
            setFieldState(
                    RegistrationFieldIdentifier.USERNAME,
                    3);

            String email = BasicRegistrationInformation.getInstance().getEmail();
            emailInput.setText(email);

            // A validated address is locked; otherwise it is marked state 3 like the other fields.
            if(BasicRegistrationInformation.getInstance().isEmailValidated())   {
                setEmailEnabled(true);
            }   else   {
                setFieldState(
                        RegistrationFieldIdentifier.E_MAIL,
                        3);
            }

            dateOfBirthController.setBirthDate(
                    BasicRegistrationInformation.getInstance().getDateOfBirth());
            dobInput.setText(Utils.formatDate(
                    dateOfBirthController.getBirthDate(),
                    2));

            setFieldState(
                    RegistrationFieldIdentifier.DATE_OF_BIRTH,
                    3);

            selectedLocation = BasicRegistrationInformation.getInstance().getValidatedArea();

            locationInput.setText(selectedLocation.getCityName());
            setFieldState(
                    RegistrationFieldIdentifier.LOCATION,
                    3);
            if(facebookImageUrl != null)   {
                int displayWidth;
                if (scrollView == null || scrollView.isScrollable())
                    displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
                else
                    displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);

                ImageHelper.getInstance().displayImageWithoutCallback(
                        facebookImageUrl,
                        displayWidth,
                        true,
                        true,
                        false,
                        userAvatarView,
                        defaultAvatarResId);
            }
            startLayoutTransition(false);
        }  else if(!fieldsPrefilled && com.facebook.FacebookSdk.isInitialized() &&
                (BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data ||
                        BasicRegistrationInformation.loginStatus ==
                                AppCurrentLoginStatus.App_Facebook_Registration_Full_Data))  {

            FacebookManager.getInstance(
                    MainActivity.getInstance()).requestProfile(
                    AccessToken.getCurrentAccessToken());
        }

        // Whatever branch ran, a known provider image is shown again and the avatar layout moved
        // to the remembered state without animation.
        if(facebookImageUrl != null)   {
            int displayWidth;
            if (scrollView == null || scrollView.isScrollable())
                displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
            else
                displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);

            ImageHelper.getInstance().displayImageWithoutCallback(
                    facebookImageUrl,
                    displayWidth,
                    true,
                    true,
                    false,
                    userAvatarView,
                    defaultAvatarResId);
            startLayoutTransition(false);
        }

        // isBusy.getAndSet(false) both reads and clears MainActivity's flag, so autofill runs once
        // after the flag was raised; otherwise only the switch is synced.
        if(MainActivity.getInstance().getBillingManager().isLocationEnabled() && MainActivity.getInstance().isBusy.getAndSet(false)) {
            autoFillLocation3();
        } else  {
            updateLocationSwitch3();
        }

        // A local re-check of every field; it runs before any provider prefill below.
        validateUserData(true);

        if(GoogleLoginManager.getInstance().getUserId() != null &&
                (BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Google_Registration_Empty_Data ||
                        BasicRegistrationInformation.loginStatus ==
                                AppCurrentLoginStatus.App_Google_Registration_Full_Data))   {
            // Google prefill: male gender, account e-mail and display name, with no coordinates
            // and no city, so initFromRegistrationData calls validateUserData at once. A validated
            // non-empty e-mail locks the field. A Google image URL is stored in facebookImageUrl,
            // shown and selected without animation.
            if(initDataPending) {
                initDataPending = false;

                RegistrationRequestDto userData = new RegistrationRequestDto();
                userData.setType("google");
                userData.setGender(GenderIdentifier.MALE);
                userData.setEmail(GoogleLoginManager.getInstance().getEmail());
                userData.setUsername(GoogleLoginManager.getInstance().getDisplayName());

                initFromRegistrationData(userData, 0, 0);

                emailPrefilled =
                        BasicRegistrationInformation.getInstance().isEmailValidated() &&
                        GoogleLoginManager.getInstance().getEmail() != null &&
                        !GoogleLoginManager.getInstance().getEmail().isEmpty();
                if(emailPrefilled)
                    setEmailEnabled(emailPrefilled);

                if(GoogleLoginManager.getInstance().getImageUrl() != null) {
                    facebookImageUrl = GoogleLoginManager.getInstance().getImageUrl();

                    int displayWidth;
                    if (scrollView == null || scrollView.isScrollable())
                        displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.QUARTER_DISPLAY_WIDTH);
                    else
                        displayWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);

                    ImageHelper.getInstance().displayImageWithoutCallback(
                            facebookImageUrl,
                            displayWidth,
                            true,
                            true,
                            false,
                            userAvatarView,
                            defaultAvatarResId);
                    userAvatarSelected = true;
                    desiredLayoutState = LayoutStateIdentifier.USER_AVATAR_IS_SELECTED;
                    startLayoutTransition(false);
                }
            }
        } else if(InstagramLoginManager.getInstance().getAuthCode() != null &&
                !InstagramLoginManager.getInstance().getAuthCode().isEmpty() &&
                (BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data ||
                        BasicRegistrationInformation.loginStatus ==
                                AppCurrentLoginStatus.App_Instagram_Registration_Full_Data))    {
            Logger2.debug(TAG, "instagramDebug - onResume() - preparing reg-screen for instagram users");
            // Instagram prefill uses only the last submitted username, with male gender.
            if(initDataPending) {
                initDataPending = false;

                String submittedUserName = InstagramLoginManager.getInstance().getLastUsername();
                Logger2.debug(TAG, "instagramDebug - onResume() - preparing reg-screen for instagram, initData == true, submittedUserName = " + submittedUserName);

                RegistrationRequestDto userData = new RegistrationRequestDto();
                userData.setType("instagram");
                userData.setGender(GenderIdentifier.MALE);
                userData.setUsername(submittedUserName);

                initFromRegistrationData(userData, 0, 0);
            } else {
                Logger2.debug(TAG, "instagramDebug - onResume() - preparing reg-screen for instagram  but initData == false");
            }
        } else if(AppleLoginManager.getInstance().getSubject() != null &&
                (BasicRegistrationInformation.loginStatus ==
                        AppCurrentLoginStatus.App_Apple_Registration_Empty_Data ||
                        BasicRegistrationInformation.loginStatus ==
                                AppCurrentLoginStatus.App_Apple_Registration_Full_Data))   {
            // Apple prefill sets the e-mail and male gender, and locks the e-mail field when the
            // address is already validated and non-empty.
            if(initDataPending)   {
                initDataPending = false;

                RegistrationRequestDto userData = new RegistrationRequestDto();
                userData.setType("apple");
                userData.setGender(GenderIdentifier.MALE);
                userData.setEmail(AppleLoginManager.getInstance().getEmail());

                initFromRegistrationData(userData, 0, 0);

                emailPrefilled =
                        BasicRegistrationInformation.getInstance().isEmailValidated() &&
                                AppleLoginManager.getInstance().getEmail() != null &&
                                !AppleLoginManager.getInstance().getEmail().isEmpty();
                if(emailPrefilled)
                    setEmailEnabled(emailPrefilled);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Receivers and listeners live from onStart to onStop, so broadcasts arriving while the
        // page is stopped are not handled.
        registerReceivers();
    }

    @Override
    public void onStop() {
        // A location left in state 4 is emptied before stopping, and then every receiver and view
        // listener is removed.
        if(locationController.getState() == 4)   {
            locationInput.setText(null);
        }

        unregisterListeners();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Ends MainActivity's logo animation with the transition that has no progress bar, when
        // that layout exists.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            MainActivity.getInstance().initialAppLogoLayout.setTransition(R.id.activity_main_scene_transition_to_end_without_progbar);
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
        }

        // emailPrefilled is false on a first visit, which leaves the e-mail field editable and
        // bound to its controller.
        setEmailEnabled(emailPrefilled);
    }

    private static final String TAG = FacebookRegistrationOverviewFragmentRedesigned.class
            .getSimpleName();

    /**
     * Receives the date picked in BirthdayPickerHelper, clears the field and writes the formatted
     * date, then refreshes the form; without a date field nothing happens.
     */
    @Override
    public void onBirthDateSelected(@NonNull Date date) {
        if (dobInput != null) {
            String formattedDate = Utils.formatDate(date, 2);
            dobInput.setText(null);
            dobInput.setText(formattedDate);
            validateUserData(false);
        }
    }
}
