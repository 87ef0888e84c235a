/*
 * Presenter behind the app settings screen: it loads current values from the cached user profile
 * and settings response, and it records each edit from the screen's sub-settings callbacks as a
 * dirty flag plus a value. On saveSettings2 it sends only the flagged groups as settings, profile,
 * password and date-of-birth requests through DataService. It also drives logout, which sends
 * anonymous users without a Facebook connection to a connect sheet instead, and account deletion
 * through an upsell sheet or a two-step prompt chain. The view is optional; each change callback
 * refreshes it only while one is attached.
 */
package app.settings;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NotificationSettings;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserPasswordChangeRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import java.util.Date;
import java.util.HashMap;

import app.util.Logger2;

import app.notifications.MyNotificationManager;

import settings.ui.DobSettings;
import settings.ui.PasswordSettings;
import settings.ui.ShowMeSettings;
import settings.ui.UnlockSettings;

/**
 * Implements the contract and all four sub-settings interfaces itself, so every getXxxSettings
 * getter returns this and every sub-settings callback writes into the same fields.
 */
public class AppSettingsPresenter implements AppSettingsContract, DobSettings, ShowMeSettings, PasswordSettings, UnlockSettings {

    public static String TAG = "AppSettingsFragmentActionHandler";
    private AppSettingsView view;

    /**
     * Dirty flags read by saveSettings2 to decide which requests to send; only dobChanged is reset
     * after a save, so once raised the others stay set for this presenter's lifetime.
     */
    private boolean searchAgeChanged = false;
    private boolean searchIntentionChanged = false;
    private boolean oldPasswordChanged = false;
    private boolean passwordChanged = false;
    private boolean profileChanged = false;
    private boolean showMeChanged = false;
    /**
     * Seeded from the settings response's radar flag and sent as the search-radar setting.
     */
    private boolean showMe = false;

    private boolean dobChanged = false;
    private boolean notificationSettingsChanged = false;
    private boolean unlockChanged = false;
    /**
     * Seeded from redeemCreditsAutomatically and sent as the auto-unlock-images setting.
     */
    private boolean unlockWithoutFeedback = false;

    /**
     * Search age bounds copied from the settings response; both are sent whenever any settings
     * group is saved.
     */
    private int searchAgeFrom;
    private int searchAgeTo;
    /**
     * Location fields for the profile update, which needs regLatLon and googlePlaceId non-empty;
     * loadSettings fills only zipCode, city and country.
     */
    private String zipCode;
    private String city;
    private String country;
    private String regLatLon;
    private String googlePlaceId;
    private String oldPassword;
    private String newPassword;
    /**
     * Null until loadSettings finds both a user and a settings response or the screen reports new
     * values; while null, saveSettings2 sends no settings request.
     */
    private NotificationSettings notificationSettings;
    private Date dob;

    /**
     * Loads immediately, so fields keep their defaults unless the cached user and settings
     * response already exist; refreshSettings repeats the load later.
     */
    public AppSettingsPresenter() {
        DataService.getInstance().validateCoupon(MyApplication.getInstance().getString(R.string.coupon_stay_with_us_offer));
        loadSettings();
    }

    /**
     * Shows the splash screen first, then broadcasts the logout request locally so a receiver
     * registered with LocalBroadcastManager performs the actual logout.
     */
    private static void logoutUser(){
        ViewManager.getInstance().showSplashScreen();

        // Only anonymous-email users get the logged-out session status stored here.
        if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
            SharedPreferencesManager.getInstance().setSessionStatus("SHARED_PREFS_VALUE_SESSION_STATUS_LOGGED_OUT");
        }

        Intent intent = new Intent("NOTIF_Logout_User_Requested");
        LocalBroadcastManager.getInstance(MainActivity.getInstance()).sendBroadcast(intent);
    }

    /**
     * Requires a pending count, a pending index above zero and a non-premium current user; the
     * null check comes before getIsPremium so the chain stops short of a null user.
     */
    public static boolean shouldShowUpsell(){
        boolean shouldShowUpsell = DataCachingManager.getInstance().hasPendingCount()
                                    && DataService.getInstance().getPendingIndex() > 0
                                    && DataCachingManager.getInstance().getCurrentUser() != null
                                    && !DataCachingManager.getInstance().getCurrentUser().getIsPremium();
        return shouldShowUpsell;
    }

    /**
     * First of two prompts: this prompt's action opens the confirmation prompt, and only that
     * one's action deletes the account.
     */
    public static void requestAccountDeletion(boolean showUpsell){
        Runnable requestAccountDeletion = () -> {
            confirmAccountDeletion(showUpsell);
        };

        HashMap<NotificationArgs, Object> requestAccountDeletionArgs = MyNotificationManager.getInstance().getArgsFactory().deleteAccountPromptArgs(requestAccountDeletion);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, requestAccountDeletionArgs);
    }

    /**
     * Runs from a delayed post, so sheet 21 opens only if the main activity is still alive by
     * then.
     */
    private static void showFacebookConnectPrompt(){
        if (MainActivity.getInstance().isActivityAlive()) {
            MainActivity.getInstance().getFragmentRouter().showSheetDismissable(21, true);
        }
    }

    /**
     * Resolves a slug from the current user and falls back to DeviceConstants.cachedName; with any
     * slug the server is asked to delete the profile, otherwise the splash screen is shown and
     * local data is cleared.
     */
    private static void deleteAccount(boolean showUpsell){
        String deleteSlug = null;

        // Anonymous users get the user-deleted session status before deletion starts.
        if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous()) {
            SharedPreferencesManager.getInstance().setSessionStatus("SHARED_PREFS_VALUE_SESSION_STATUS_USER_DELETED");
        }

        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            deleteSlug = DataCachingManager.getInstance().getCurrentUser().getSlug();
        }

        if (deleteSlug == null) {
            deleteSlug = DeviceConstants.cachedName;
        }

        if (deleteSlug != null) {
            // The slug only chooses this branch; it is not passed to deleteSelfProfile.
            DataService.getInstance().deleteSelfProfile(false);
        } else {
            ViewManager.getInstance().showSplashScreen();
            DataService.getInstance().clearAll(false);
        }
    }

    private static void confirmAccountDeletion(boolean showUpsell){
        Runnable confirmAccountDeletion = () -> {
            deleteAccount(showUpsell);
        };

        HashMap<NotificationArgs, Object> deleteUserArgs = MyNotificationManager.getInstance().getArgsFactory().deleteAccountConfirmArgs(confirmAccountDeletion);
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_DeleteDefinite_User_Profile, deleteUserArgs);
    }

    public void updatePassword(UserPasswordChangeRequestDto requestDto){
        DataService.getInstance().changePassword(requestDto);
    }

    /**
     * Copies values only when both the cached user and settings response exist; otherwise all
     * fields keep their previous values. Reloading overwrites edited values but leaves dirty flags
     * set, so a save after refreshSettings sends the reloaded values for those groups.
     */
    public void loadSettings() {
        DataService dataService = DataService.getInstance();
        UserProfile userProfile = DataCachingManager.getInstance().getCurrentUser();
        SettingsResponse settingsResponse = dataService.getSettingsResponse();

        if (userProfile != null && settingsResponse != null) {
            searchAgeFrom = settingsResponse.getSearch_age_from();
            searchAgeTo = settingsResponse.getSearch_age_to();

            country = userProfile.getCountry();
            city = userProfile.getCity();
            zipCode = userProfile.getZip();

            unlockWithoutFeedback  = settingsResponse.redeemCreditsAutomatically();

            showMe = settingsResponse.isSearch_radar();

            // Arguments are passed in the order daily, message, bookmark, visit.
            notificationSettings = new NotificationSettings(settingsResponse.isNotification_email_daily(),
                    settingsResponse.isNotification_email_message(),
                    settingsResponse.isNotification_email_bookmark(),
                    settingsResponse.isNotification_email_visit());

        }
    }

    public void sendSettingsUpdate(SettingsUpdateRequestDto settingsRequest) {
        Logger2.writeLog(TAG, "settingsDebug:    AppSettingsFragment - updateSettingsRequestRequired()");
        DataService.getInstance().applySettingsUpdate(settingsRequest, true, false);
    }

    public void sendProfileUpdate(UserProfileUpdateRequestDto userProfileUpdateRequest) {
        DataService.getInstance().updateUserProfile(userProfileUpdateRequest);
    }

    @Override
    public void onShowMeChanged(boolean newValue) {
        Logger2.writeLog(TAG, "settingsDebug:    showMeChanged(newValue = " + newValue + ")");
        showMeChanged = true;
        showMe = newValue;

        // Reads the field once into a local, so the null check and the call use the same view even
        // if setView runs in between.
        AppSettingsView localView = view;
        if (localView != null) {
            localView.refreshView();
        }
    }

    @Override
    public PasswordSettings getPasswordSettings() {
        return this;
    }

    /**
     * A null new password clears passwordChanged, while a null current password keeps any old
     * password recorded earlier. An empty but non-null new password still sets passwordChanged,
     * which saveSettings2 treats as a failure.
     */
    @Override
    public void onPasswordChanged(String currentPassword, String newPassword) {
        passwordChanged = newPassword != null;
        this.newPassword = newPassword;
        if (currentPassword != null) {
            oldPasswordChanged = true;
            this.oldPassword = currentPassword;
        }

        AppSettingsView localView = view;
        if (localView != null) {
            localView.refreshView();
        }
    }

    @Override
    public ShowMeSettings getShowMeSettings() {
        return this;
    }
    /**
     * Forwards the value straight to the view without recording it, so this setting never takes
     * part in saveSettings2.
     */
    @Override
    public void onAllowLocationChanged(boolean newValue) {
        Logger2.writeLog(TAG, "settingsDebug:    allowLocationServicesChanged(newValue = " + newValue + ")");
        AppSettingsView localView = view;
        if (localView != null) {
            localView.setAllowLocationServices(newValue);
        }
    }

    @Override
    public void onUnlockWithoutFeedbackChanged(boolean autoUnlockWithoutFeedback) {
        Logger2.writeLog(TAG, "settingsDebug:    unlockUserWithOutFeedbackChanged(newValue = " + autoUnlockWithoutFeedback + ")");
        unlockChanged = true;
        unlockWithoutFeedback = autoUnlockWithoutFeedback;

        AppSettingsView localView = view;
        if (localView != null) {
            localView.refreshView();
        }
    }

    /**
     * The date may be null; saveSettings2 still sends it once and then clears dobChanged.
     */
    @Override
    public void onDobChanged(Date dob) {
        dobChanged = true;
        this.dob = dob;

        AppSettingsView localView = view;
        if (localView != null) {
            localView.refreshView();
        }
    }

    @Override
    public void onNotificationSettingsChanged(NotificationSettings notificationSettings) {
        this.notificationSettings = notificationSettings;
        notificationSettingsChanged = true;

        AppSettingsView localView = view;
        if (localView != null) {
            localView.refreshView();
        }
    }

    @Override
    public DobSettings getDobSettings() {
        return this;
    }

    @Override
    public void openBlockedUsers() {
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BlockedUserList, null);
    }

    @Override
    public void setView(AppSettingsView appSettingsView) {
        this.view = appSettingsView;
    }

    @Override
    public UnlockSettings getUnlockSettings() {
        return this;
    }

    @Override
    public void openGalleryRequests() {
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_GALLERY_REQUESTS_LIST, null);
    }

    @Override
    public void onDeleteAccountClicked() {
        showDeleteAccountDialog(false);
    }

    /**
     * Does nothing without a current user. The connect sheet is posted to the main looper, delayed
     * 150 ms on low-memory devices and otherwise only queued behind pending work.
     */
    @Override
    public void onLogoutClicked() {
        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            if (DataCachingManager.getInstance().isCurrentUserEmailAnonymous() && !DataCachingManager.getInstance().getCurrentUser().isFacebookConnected()){
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    showFacebookConnectPrompt();
                }, MyApplication.getInstance().isLowMemoryDevice() ? 150L : 0L);
            } else {
                logoutUser();
            }
        }
    }

    @Override
    public void refreshSettings() {
        loadSettings();
    }

    public void updateDob(Date dob) {
        UserProfileUpdateRequestDto userProfileUpdateRequest = new UserProfileUpdateRequestDto();
        // Sends a profile update that carries only the date of birth.
        userProfileUpdateRequest.setDob(dob);
        DataService.getInstance().updateUserProfile(userProfileUpdateRequest);
    }

    /**
     * When the upsell applies, sheet 20 is shown with showUpsell as its flag instead of the
     * deletion prompts; onDeleteAccountClicked always passes false.
     */
    public void showDeleteAccountDialog(boolean showUpsell) {
        if (shouldShowUpsell()) {
            MainActivity.getInstance().getFragmentRouter().showSheetDismissable(20, showUpsell);
        } else {
            requestAccountDeletion(showUpsell);
        }
    }

    /**
     * Only Notification_Password_Failure has arguments built here; any other identifier leaves
     * args null and nothing is shown.
     */
    public void postNotification(Identifiers.NotificationIdentifier notificationIdentifier) {
        HashMap<NotificationArgs, Object> args = null;

        if (notificationIdentifier == Identifiers.NotificationIdentifier.Notification_Password_Failure) {
            args = MyNotificationManager.getInstance().getArgsFactory().passwordChangeFailArgs(null);
        }

        if (args != null) {
            MyNotificationManager.getInstance().showNotification(notificationIdentifier, args);
        }
    }

    /**
     * Does nothing without a current user. Order of sending: the profile update goes out as soon
     * as it is built, then settings, password and date of birth.
     */
    @Override
    public void saveSettings2() {
        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            // normal settings save
            Logger2.writeLog(TAG, "settingsDebug:    AppSettingsFragment - saveSettings()");
            boolean haveToSaveSettings = false;
            boolean haveToUpdatePassword = false;
            SettingsUpdateRequestDto settingsRequest = new SettingsUpdateRequestDto();

            // Any single dirty flag sends the whole settings group, including unchanged age, radar
            // and unlock values; notificationSettings must be non-null because the email flags are
            // read from it below.
            if (notificationSettings != null &&
                    (searchAgeChanged || searchIntentionChanged || showMeChanged || unlockChanged || notificationSettingsChanged)) {
                settingsRequest.setSearchAgeFrom(searchAgeFrom);
                settingsRequest.setSearchAgeTo(searchAgeTo);
                settingsRequest.setAutoUnlockImages(unlockWithoutFeedback);
                settingsRequest.setSearchRadar(showMe);

                // The user's own intention wins when it is zero or more; otherwise the ordinal of
                // the response's search_intention is used, and if neither exists the request
                // carries no intention.
                if (DataCachingManager.getInstance().getCurrentUser().getSettings().getIntention() >= 0) {
                    settingsRequest.setSearchIntention(DataCachingManager.getInstance().getCurrentUser().getSettings().getIntention());
                } else if (DataService.getInstance().getSettingsResponse() != null && DataService.getInstance().getSettingsResponse().getSearch_intention() != null) {
                    settingsRequest.setSearchIntention(DataService.getInstance().getSettingsResponse().getSearch_intention().ordinal());
                }

                boolean notifyOnBookmark = notificationSettings.isSettingBookmarkNotification();
                boolean notifyOnWhoVisitedMe = notificationSettings.isSettingVisitNotification();
                boolean emailIfNewMessageWaiting = notificationSettings.isSettingMessageNotification();
                boolean sendDailyEmails = notificationSettings.isSettingDailySummary();

                settingsRequest.setNotificationEmailVisit(notifyOnWhoVisitedMe);
                settingsRequest.setNotificationEmailDaily(sendDailyEmails);
                settingsRequest.setNotificationEmailMessage(emailIfNewMessageWaiting);
                settingsRequest.setNotificationEmailBookmark(notifyOnBookmark);

                Logger2.writeLog(TAG, "settingsDebug:    AppSettingsFragment - saveSettings() - haveToSaveSettings = true");
                haveToSaveSettings = true;
            }

            // Needs profileChanged and all four of city, country, regLatLon and googlePlaceId
            // non-empty. Example: city and country loaded but regLatLon null means no profile
            // request; a null zip is sent as an empty string.
            if (profileChanged && city != null && city.length() > 0
                    && country != null && country.length() > 0
                    && regLatLon != null && regLatLon.length() > 0
                    && googlePlaceId != null && googlePlaceId.length() > 0) {
                UserProfileUpdateRequestDto userProfileUpdateRequest = new UserProfileUpdateRequestDto();

                if (zipCode == null) {
                    userProfileUpdateRequest.setZipCode("");
                } else {
                    userProfileUpdateRequest.setZipCode(zipCode);
                }
                userProfileUpdateRequest.setCity(city);
                userProfileUpdateRequest.setCountry(country);
                userProfileUpdateRequest.setRegLatLon(regLatLon);
                userProfileUpdateRequest.setGooglePlaceID(googlePlaceId);

                sendProfileUpdate(userProfileUpdateRequest);
            }

            // Example: passwordChanged true with newPassword "" posts the password failure
            // notification and drops the settings request built above. The profile update has
            // already gone out, and the date-of-birth update below still runs.
            if (passwordChanged && newPassword != null && newPassword.length() > 0) {
                haveToUpdatePassword = true;
            } else if (passwordChanged) {
                // an empty new password cancels the whole save
                haveToUpdatePassword = false;
                haveToSaveSettings = false;
                postNotification(Identifiers.NotificationIdentifier.Notification_Password_Failure);
            }

            if (haveToSaveSettings) {
                sendSettingsUpdate(settingsRequest);
            }

            if (haveToUpdatePassword) {
                updatePassword(new UserPasswordChangeRequestDto(newPassword));
            }

            // dobChanged is the only flag cleared after sending, so a repeated save does not
            // resend the same date.
            if (dobChanged) {
                updateDob(dob);
                dobChanged = false;
            }
        }
    }
}
