/*
 * Holds the in-progress sign-up state in a lazily created singleton and drives onboarding from
 * provider login to the registration request. handleProviderLoginResult checks the registration
 * cooldown and stores Facebook tokens. It then hands off to startRegistrationForProvider, which
 * resets the state, loads provider credentials, sets the static login status and opens the
 * overview page. Each onboarding page calls startNextRegistrationStep2, which advances only once
 * that page's value is set and finally calls submitRegistration. Which submitRegistration branch
 * runs depends on the login status set earlier. Most feature getters read a Firebase Remote Config
 * value when one exists and otherwise fall back to ApiClient.
 */
package com.example.myapp.Shared;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.SearchGenderIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.UserInterface.StartView.BasicSetup.Facebook.FacebookRegistrationOverviewFragmentRedesigned;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.facebook.AccessToken;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import app.auth.AppleLoginManager;
import app.auth.GoogleLoginManager;
import app.auth.InstagramLoginManager;
import dating.tindoo.app.R;
import app.notifications.MyNotificationManager;
import text.StringUtils;
import app.util.CacheRefresher;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Objects;
import java.util.Random;
import java.util.TimeZone;

public class BasicRegistrationInformation {

    /**
     * Static, so it survives resets of the instance fields. In this class it is written by
     * setCurrentLoginMode2 and read by getCurrentLoginStatus, whose value picks the
     * submitRegistration branch.
     */
    public static AppCurrentLoginStatus loginStatus = AppCurrentLoginStatus.App_Unknown_Login_Status;
    /**
     * Static picked avatar; cleared by cleanUp2 but not by resetAndSetMode.
     */
    public static Uri avatarUri = null;
    public static String PROVIDER_FACEBOOK = "Facebook";

    public static String PROVIDER_INSTAGRAM = "Instagram";
    public static String PROVIDER_GOOGLE = "Google";
    public static String PROVIDER_APPLE = "Apple";
    /**
     * Values stored in loginMode by resetAndSetMode; handleProviderLoginResult compares loginMode
     * against MODE_FACEBOOK.
     */
    public static int MODE_NORMAL = 0;
    public static int MODE_FACEBOOK = 1;
    public static int MODE_GOOGLE = 2;

    public static int MODE_APPLE = 3;
    public static int MODE_INSTAGRAM = 4;
    /**
     * Reset to false by cleanUp2.
     */
    public boolean loginInProgress = false;
    public static boolean regCooldownActive = false;
    // Basic Setup Information
    private GenderIdentifier gender = null;
    private SearchGenderIdentifier searchGender = null;
    /**
     * -1 means no age chosen; setAge also derives dateOfBirth from the value it stores here.
     */
    private int age = -1;
    /**
     * Raw picker position, kept apart from age; neither resetAndSetMode nor cleanUp2 resets it.
     */
    private int ageProgress = 0;
    /**
     * Nothing in this class clears it again once it is set to true.
     */
    private boolean locationRequestTimedOut = false;
    private Date dateOfBirth = null;
    private ValidatedRegistrationArea validatedArea = null;
    private String name = null, previousName = null;
    private String email = null, previousEmail = null, password= null, previousPassword = null, previousLoginId = null;
    private String facebookId = null;
    private String facebookAuthToken = null;
    private String facebookImgUrl = null;
    private int loginMode = MODE_NORMAL;
    /**
     * -1 marks no resource chosen for the loading message or progress text; resetAndSetMode and
     * cleanUp2 both put these back to -1.
     */
    private int loadingMessageRes = -1;
    private int progressRes = -1;
    /**
     * Kept across both resetAndSetMode and cleanUp2.
     */
    private boolean consentGiven = false;
    private boolean newsletterOptIn = false;
    /**
     * Has no initializer, so it is 0 until setMinimumAge is called.
     */
    private int minimumAge;
    /**
     * Cleared together with email by cleanUp2 and clearCredentials.
     */
    private boolean emailValidated = false;
    /**
     * Provider credentials. resetAndSetMode clears only the Google ones, and submitRegistration
     * checks the Google, Apple and Instagram ones before sending.
     */
    private String googleUserId, googleAuthToken, googleEmail, googleDisplayName, instagramUserId, instagramAuthToken, instagramEmail, appleUserId, appleAuthToken, appleEmail;
    /**
     * Latest known registration timestamp in ms, seeded from SharedPreferencesManager in
     * getInstance and only ever raised by updateRegistrationTime; the registration cooldown is
     * measured from it.
     */
    private long registrationTime;
    /**
     * volatile because getInstance reads it outside the lock in its double-checked locking.
     */
    private static volatile BasicRegistrationInformation instance;
    public ValidatedRegistrationArea primaryArea;

    public ValidatedRegistrationArea secondaryArea;

    public int pendingStep = -1;

    /**
     * Measures the cooldown from the current user's registration time. With no user or no
     * registration date the time is 0, which isInCooldown2 never treats as blocked.
     */
    public static boolean isBonusCreditGameIntroCooldownActive() {
        UserProfile userProfile = DataCachingManager.getInstance().getCurrentUser();
        final long time = (userProfile == null || userProfile.getRegistration_at() == null ? 0 : userProfile.getRegistration_at().getTime());
        return isInCooldown2(time, "minutes_bonus_credit_game_introduction", ApiClient.getInstance().getBonusCreditGameIntroductionMinutes(), 0);
    }

    /**
     * Returns true only while now lies strictly between time and time plus the cooldown. Minutes
     * come from the remote key when it has a non-static value, else from
     * remoteConfigDefaultMinutes. extraCooldownMinutes is added only when positive and
     * CacheRefresher is enabled. Example: time T with 30 minutes plus 1440 extra gives 1470 ×
     * 60000 = 88,200,000 ms, so the window runs from T to T+88,200,000. A time of 0, zero minutes,
     * or a clock earlier than time all yield false.
     */
    private static boolean isInCooldown2(long time, String key, long remoteConfigDefaultMinutes, long extraCooldownMinutes) {
        long now = ApiClient.getInstance().getCurrentTime(true);
        // VALUE_SOURCE_STATIC means Remote Config has neither a fetched value nor an in-app
        // default for the key. In that case, and when Remote Config is absent, the ApiClient
        // default is used.
        long cooldownMinutes = MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue(key).getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC ? MyApplication.getInstance().getRemoteConfig().getValue(key).asLong() : remoteConfigDefaultMinutes;
        if (extraCooldownMinutes > 0 && CacheRefresher.getInstance().isEnabled()) {
            cooldownMinutes += extraCooldownMinutes;
        }
        long cooldownDuration = cooldownMinutes * 60000L; // convert to milliseconds
        long cooldownTime = time + cooldownDuration;
        boolean isBlocked = false;
        Logger2.debug("BasicRegistrationInformation", "Firebase remote config isInCooldown() - mins: " + cooldownMinutes + " key: " + key + " now: " + new Date(now).toLocaleString() + " lastActionTime: " + new Date(time).toLocaleString() + " cooldownTime: " + new Date(cooldownTime).toLocaleString());
        // Both bounds are strict, so at exactly time or exactly cooldownTime the action is
        // allowed.
        if (time > 0 && cooldownMinutes > 0 && now > time && now < cooldownTime) {
            isBlocked = true;
        }
        return isBlocked;
    }

    /**
     * The cooldown starts at the last birth-date change stored in SharedPreferencesManager; no
     * extra minutes are added.
     */
    public static boolean isDobChangeCooldown() {
        return isInCooldown2(SharedPreferencesManager.getInstance().getBirthDateChanged(), "minutes_dob_change_cooldown", ApiClient.getInstance().getDobChangeCooldownMinutes(), 0);
    }

    /**
     * Uses the singleton's registrationTime and adds 1440 minutes (one day) when CacheRefresher is
     * enabled.
     */
    public static boolean isRegistrationCooldown() {
        return isInCooldown2(BasicRegistrationInformation.getInstance().getRegistrationTime(), "minutes_reg_cooldown", ApiClient.getInstance().getRegCooldownMinutes(), 1440L);
    }

    /**
     * Acts only when no user is cached; otherwise it does nothing beyond hiding the splash screen.
     * Each provider branch resets the state with its mode and loads its credentials, except
     * Facebook, whose id and token handleProviderLoginResult already stored. It then sets the
     * matching _Registration_Empty_Data status that submitRegistration requires and tracks the
     * sign-up event. Facebook, Instagram and Apple open the overview page directly; Google calls
     * ImageHelper instead.
     */
    private void startRegistrationForProvider(DataServiceGlobals.RequestIdentifier provider, String mail) {
        ViewManager.getInstance().hideSplashScreen(false);
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
            if (provider == DataServiceGlobals.RequestIdentifier.LoginWithFacebook) {
                // resetAndSetMode keeps facebookId and facebookAuthToken, so the values stored
                // just before in handleProviderLoginResult survive this reset.
                BasicRegistrationInformation.getInstance().resetAndSetMode(BasicRegistrationInformation.MODE_FACEBOOK);
                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data,
                        "BasicRegistrationInformation - startRegistration Facebook");
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW, null);
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_SIGNUP_WITH_FACEBOOK");

                // IP info is requested only while AnalyticsService has no EEA status; every
                // provider branch repeats this guard.
                if (!AnalyticsService.getInstance().hasEeaStatus()) {
                    DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                }

                // The mail check is posted to the main looper after 1000 ms, or 1300 ms on
                // low-memory devices.
                if (mail != null) {
                    new Handler(Looper.getMainLooper())
                            .postDelayed(new MailValidationTask(this, mail), MyApplication.getInstance().isLowMemoryDevice() ? 1300 : 1000);
                }
            } else if (provider == DataServiceGlobals.RequestIdentifier.LoginWithGoogle) {
                BasicRegistrationInformation.getInstance().resetAndSetMode(BasicRegistrationInformation.MODE_GOOGLE);
                BasicRegistrationInformation.getInstance().loadGoogleCredentials();

                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Google_Registration_Empty_Data,
                        "BasicRegistrationInformation - startRegistration Google");
                ImageHelper.getInstance().removeLastLargeGoogleImageUrlIfPlaceholderAndOpenRegPage();
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_SIGNUP_WITH_GOOGLE");

                if (!AnalyticsService.getInstance().hasEeaStatus()) {
                    DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                }
            } else if (provider == DataServiceGlobals.RequestIdentifier.LoginWithInstagram) {
                BasicRegistrationInformation.getInstance().resetAndSetMode(BasicRegistrationInformation.MODE_INSTAGRAM);
                BasicRegistrationInformation.getInstance().loadInstagramCredentials();

                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data,
                        "BasicRegistrationInformation - startRegistration Instagram");
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW, null);
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_SIGNUP_WITH_INSTAGRAM");

                if (!AnalyticsService.getInstance().hasEeaStatus()) {
                    DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                }
            } else if (provider == DataServiceGlobals.RequestIdentifier.LoginWithApple) {
                BasicRegistrationInformation.getInstance().resetAndSetMode(BasicRegistrationInformation.MODE_APPLE);
                BasicRegistrationInformation.getInstance().loadAppleCredentials();

                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Apple_Registration_Empty_Data,
                        "BasicRegistrationInformation - startRegistration Apple");
                // Steps back off the login page when it is on top, before the overview page is
                // opened.
                if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LOGIN) {
                    ViewManager.getInstance().goBackOnce();
                }
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW, null);
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_SIGNUP_WITH_APPLE");

                if (!AnalyticsService.getInstance().hasEeaStatus()) {
                    DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                }
            }
        }
    }

    /**
     * True when the registration time is unknown (no user or no date, giving 0) or later than a
     * fixed Berlin-time cutoff. If the cutoff string fails to parse, cutoffDate is null and every
     * user counts as recent. A registration at or before the cutoff instant returns false.
     */
    public static boolean isRecentOrUnknownRegistration() {
        UserProfile userProfile = DataCachingManager.getInstance().getCurrentUser();
        final long time = (userProfile == null || userProfile.getRegistration_at() == null ? 0 : userProfile.getRegistration_at().getTime());
        Date cutoffDate = Utils.parseBerlinDate("2021-05-27");
        boolean isNewRegistration = cutoffDate != null && time <= cutoffDate.getTime() ? false : true;
        boolean isRecentOrUnknown = time <= 0 || isNewRegistration;
        return isRecentOrUnknown;
    }

    /**
     * Counts back from the current moment in the default time zone, so the result keeps today's
     * month, day and time of day. For example, yearsBack 25 gives the same date 25 years earlier,
     * and Calendar turns 29 February into 28 February when the target year has none.
     */
    private Date getDateYearsAgo(int yearsBack) {
        Calendar cal = Calendar.getInstance(TimeZone.getDefault());
        cal.add(Calendar.YEAR, -yearsBack);
        return new Date(cal.getTimeInMillis());
    }

    /**
     * Returns false unconditionally. The consent page, the consent analytics events and the
     * consent branch in handleProviderLoginResult are all gated on this value.
     */
    public boolean isLegalConsentRequired() {
        return false;
    }


    /**
     * Builds a password from an 84-character pool (26 upper-case, 26 lower-case, 10 digits, 22
     * symbols) with SecureRandom. It then overwrites four positions with one upper-case letter,
     * one lower-case letter, one digit and one symbol.
     */
    public static String generateRandomPassword() {
        StringBuilder lowerCaseLetters = new StringBuilder("abcdefghijklmnopqrstuvwxyz");
        StringBuilder upperCaseLetters = new StringBuilder("ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        StringBuilder numbers = new StringBuilder("0123456789");
        StringBuilder symbols = new StringBuilder("!@#$%^&*()_-+=<>?/{}~|");
        StringBuilder allLetters = new StringBuilder();
        allLetters.append(upperCaseLetters).append(lowerCaseLetters).append(numbers).append(symbols);

        Random random = new SecureRandom();
        // nextInt(32) yields 0..31, so the length is 16..47.
        int extraLength = random.nextInt(32);
        int length = 16 + extraLength;

        StringBuilder randomPassword = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            randomPassword.append(
                    allLetters.charAt(random.nextInt(allLetters.length())));
        }

        // Positions come from nextInt(15 + extraLength), i.e. 0 to length-2, so the last character
        // is never overwritten. For example, extraLength 10 gives length 26 and positions 0..24.
        randomPassword.setCharAt(
                random.nextInt(15 + extraLength),
                upperCaseLetters.charAt(random.nextInt(25)));

        randomPassword.setCharAt(
                random.nextInt(15 + extraLength),
                lowerCaseLetters.charAt(random.nextInt(25)));

        randomPassword.setCharAt(
                random.nextInt(15 + extraLength),
                numbers.charAt(random.nextInt(9)));

        randomPassword.setCharAt(
                random.nextInt(15 + extraLength),
                symbols.charAt(random.nextInt(21)));

        return randomPassword.toString();
    }

    /**
     * Creates the instance once. registrationTime is read from SharedPreferencesManager only at
     * that moment; later changes go through updateRegistrationTime.
     */
    public static BasicRegistrationInformation getInstance() {
        if (instance == null) {
            synchronized (BasicRegistrationInformation.class) {
                if (instance == null) {
                    instance = new BasicRegistrationInformation();
                    instance.registrationTime = SharedPreferencesManager.getInstance().getLatestRegTime();
                }
            }
        }

        return instance;
    }

    /**
     * Sends the registration request unless the registration cooldown is active, in which case a
     * not-allowed notification is shown instead. A null validatedArea is reported and aborts. The
     * branch follows the current login status, and each social branch also needs that provider's
     * id and token plus an email. If no branch matches, only a debug line is logged. Social
     * registrations send 50 SecureRandom bytes decoded as UTF-8 in place of a password.
     */
    private void submitRegistration() {
        if (isRegistrationCooldown()) {
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().registrationNotAllowedArgs();
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
        } else {
            // Checked after the cooldown, so a blocked user sees the notification even when no
            // area is set.
            if (getValidatedArea() == null) {
                ErrorReporter.report("validatedRegistrationArea null in BasicRegistrationInformation.startRegistrationProgress()");
                return;
            }

            // The status must already have been set by startRegistrationForProvider or
            // handleProviderLoginResult. With any Facebook credential or the email missing, this
            // branch is skipped and the later ones are tried.
            if (getCurrentLoginStatus() == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data && getFacebookId() != null &&
                    getFacebookAuthToken() != null && getEmail() != null) {
                // Every branch shows the splash loader and splash screen before the request goes
                // out.
                ViewManager.getInstance().showSplashLoader(R.string.app_launcher_loader_facebook_success_text);
                ViewManager.getInstance().showSplashScreen();

                if (isLegalConsentRequired()) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED");
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED_VIA_FACEBOOK");
                }

                byte[] array = new byte[50]; // length is bounded by 50
                new SecureRandom().nextBytes(array);
                String generatedString = new String(array, StandardCharsets.UTF_8);

                RegistrationRequestDto requestDto = new RegistrationRequestDto(getName(), getEmail(), generatedString, getDateOfBirth(), getGender(),
                        getSearchGender(), getValidatedArea().getCountryCode(), getValidatedArea().getCityName());
                requestDto.setGooglePlaceId(getValidatedArea().getGooglePlaceId());
                requestDto.setZipCode(getValidatedArea().getZipCode());
                // The registration coordinate is sent only when the area has one, in its toString
                // form.
                if (getValidatedArea().getLatLon() != null) {
                    requestDto.setRegLatLon(getValidatedArea().getLatLon().toString());
                }
                // The last known device location, when present, is sent as latitude,longitude,
                // e.g. "52.5,13.4".
                if (MainActivity.getInstance().getBillingManager().getLastLocation2() != null) {
                    requestDto.setLastLatLon(MainActivity.getInstance().getBillingManager().getLastLocation2().getLatitude() + ","
                            + MainActivity.getInstance().getBillingManager().getLastLocation2().getLongitude());
                }
                // Every branch builds the same DTO; only type, identifier, auth and the request
                // identifier differ between providers.
                requestDto.setType("facebook");
                requestDto.setIdentifier(getFacebookId());
                requestDto.setAuth(getFacebookAuthToken());
                DataService.getInstance().requestRegistration(requestDto, DataServiceGlobals.RequestIdentifier.RegisterUserFacebook, true);
            } else if (getCurrentLoginStatus() == AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data &&
                    getInstagramAuthToken() != null
                    && getInstagramEmail() != null && getEmail() != null) {
                //Login with Instagram
                ViewManager.getInstance().showSplashLoader(R.string.app_launcher_loader_text);
                ViewManager.getInstance().showSplashScreen();

                if (isLegalConsentRequired()) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED");
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED_VIA_INSTAGRAM");
                }

                byte[] array = new byte[50]; // length is bounded by 50
                new SecureRandom().nextBytes(array);
                String generatedString = new String(array, StandardCharsets.UTF_8);
                RegistrationRequestDto requestDto = new RegistrationRequestDto(getName(), getEmail(), generatedString, getDateOfBirth(), getGender(),
                        getSearchGender(), getValidatedArea().getCountryCode(), getValidatedArea().getCityName());
                requestDto.setGooglePlaceId(getValidatedArea().getGooglePlaceId());
                requestDto.setZipCode(getValidatedArea().getZipCode());
                if (getValidatedArea().getLatLon() != null) {
                    requestDto.setRegLatLon(getValidatedArea().getLatLon().toString());
                }
                if (MainActivity.getInstance().getBillingManager().getLastLocation2() != null) {
                    requestDto.setLastLatLon(MainActivity.getInstance().getBillingManager().getLastLocation2().getLatitude() + ","
                            + MainActivity.getInstance().getBillingManager().getLastLocation2().getLongitude());
                }
                requestDto.setType("instagram");
                requestDto.setIdentifier(getInstagramUserId());
                requestDto.setAuth(getInstagramUserId());
                DataService.getInstance().requestRegistration(requestDto, DataServiceGlobals.RequestIdentifier.RegisterUserInstagram, true);
            } else if (getCurrentLoginStatus() == AppCurrentLoginStatus.App_Google_Registration_Empty_Data && getGoogleUserId() != null &&
                    getGoogleAuthToken() != null && getEmail() != null) {
                //Login with Google
                ViewManager.getInstance().showSplashLoader(R.string.app_launcher_loader_text);
                ViewManager.getInstance().showSplashScreen();

                if (isLegalConsentRequired()) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED");
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED_VIA_GOOGLE");
                }

                byte[] array = new byte[50]; // length is bounded by 50
                new SecureRandom().nextBytes(array);
                String generatedString = new String(array, StandardCharsets.UTF_8);
                RegistrationRequestDto requestDto = new RegistrationRequestDto(getName(), getEmail(), generatedString, getDateOfBirth(), getGender(),
                        getSearchGender(), getValidatedArea().getCountryCode(), getValidatedArea().getCityName());
                requestDto.setGooglePlaceId(getValidatedArea().getGooglePlaceId());
                requestDto.setZipCode(getValidatedArea().getZipCode());
                if (getValidatedArea().getLatLon() != null) {
                    requestDto.setRegLatLon(getValidatedArea().getLatLon().toString());
                }
                if (MainActivity.getInstance().getBillingManager().getLastLocation2() != null) {
                    requestDto.setLastLatLon(MainActivity.getInstance().getBillingManager().getLastLocation2().getLatitude() + ","
                            + MainActivity.getInstance().getBillingManager().getLastLocation2().getLongitude());
                }
                requestDto.setType("google");
                requestDto.setIdentifier(getGoogleUserId());
                requestDto.setAuth(getGoogleAuthToken());
                DataService.getInstance().requestRegistration(requestDto, DataServiceGlobals.RequestIdentifier.RegisterUserGoogle, true);
            } else if (getCurrentLoginStatus() == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data && getAppleUserId() != null &&
                    getAppleAuthToken() != null && getEmail() != null) {
                //Login with Apple
                ViewManager.getInstance().showSplashLoader(R.string.app_launcher_loader_text);
                ViewManager.getInstance().showSplashScreen();

                if (isLegalConsentRequired()) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED");
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED_VIA_APPLE");
                }

                byte[] array = new byte[50]; // length is bounded by 50
                new SecureRandom().nextBytes(array);
                String generatedString = new String(array, StandardCharsets.UTF_8);
                RegistrationRequestDto requestDto = new RegistrationRequestDto(getName(), getEmail(), generatedString, getDateOfBirth(), getGender(),
                        getSearchGender(), getValidatedArea().getCountryCode(), getValidatedArea().getCityName());
                requestDto.setGooglePlaceId(getValidatedArea().getGooglePlaceId());
                requestDto.setZipCode(getValidatedArea().getZipCode());
                if (getValidatedArea().getLatLon() != null) {
                    requestDto.setRegLatLon(getValidatedArea().getLatLon().toString());
                }
                if (MainActivity.getInstance().getBillingManager().getLastLocation2() != null) {
                    requestDto.setLastLatLon(MainActivity.getInstance().getBillingManager().getLastLocation2().getLatitude() + ","
                            + MainActivity.getInstance().getBillingManager().getLastLocation2().getLongitude());
                }
                requestDto.setType("apple");
                requestDto.setIdentifier(getAppleUserId());
                requestDto.setAuth(getAppleAuthToken());
                DataService.getInstance().requestRegistration(requestDto, DataServiceGlobals.RequestIdentifier.RegisterUserApple, true);
            } else if (getCurrentLoginStatus() == AppCurrentLoginStatus.App_Normal_Registration_Empty_Data) {
                ViewManager.getInstance().showSplashLoader(0);
                ViewManager.getInstance().showSplashScreen();

                if (isLegalConsentRequired()) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED");
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_LEGALS_CONSENTED_NORMAL");
                }
                RegistrationRequestDto requestDto = new RegistrationRequestDto(getName(), getEmail(), getPassword(), getDateOfBirth(), getGender(),
                        getSearchGender(), getValidatedArea().getCountryCode(), getValidatedArea().getCityName());
                requestDto.setGooglePlaceId(getValidatedArea().getGooglePlaceId());
                requestDto.setZipCode(getValidatedArea().getZipCode());
                if (getValidatedArea().getLatLon() != null) {
                    requestDto.setRegLatLon(getValidatedArea().getLatLon().toString());
                }
                if (MainActivity.getInstance().getBillingManager() != null && MainActivity.getInstance().getBillingManager().getLastLocation2() != null) {
                    requestDto.setLastLatLon(MainActivity.getInstance().getBillingManager().getLastLocation2().getLatitude() + ","
                            + MainActivity.getInstance().getBillingManager().getLastLocation2().getLongitude());
                }
                DataService.getInstance().requestRegistration(requestDto, DataServiceGlobals.RequestIdentifier.UserRegistrationWithBasicSetup, true);
            } else {
                // Reached when the status is not a registration status or a provider branch lacks
                // its id, token or email.
                Logger2.debug("BasicRegistrationInformation", "startRegistrationProgress getCurrentLoginMode: " + getCurrentLoginStatus());
            }
        }
    }

    public String getPreviousPassword() {
        return previousPassword;
    }

    /**
     * Remote Config wins whenever it holds a non-static value for the key; otherwise ApiClient
     * supplies the setting. The other feature getters below follow the same order.
     */
    public boolean isPaymentMethodSelectorEnabled() {
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("use_payment_method_selector").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return MyApplication.getInstance().getRemoteConfig().getBoolean("use_payment_method_selector");
        }
        return ApiClient.getInstance().getUsePaymentMethodSelector();
    }

    public String getPreviousLoginId() {
        return previousLoginId;
    }

    public String getPreviousName() {
        return previousName;
    }

    public long getRegistrationTime() {
        return registrationTime;
    }

    public boolean isConsentGiven() {
        return consentGiven;
    }

    public String getProductAvailabilities() {
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("product_availabilities").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return MyApplication.getInstance().getRemoteConfig().getString("product_availabilities");
        }
        return ApiClient.getInstance().getProductAvailabilities();
    }

    public long getPushPermissionTiming() {
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("push_notification_permission_sheet_timing_type").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return MyApplication.getInstance().getRemoteConfig().getLong("push_notification_permission_sheet_timing_type");
        }
        return ApiClient.getInstance().getPushNotificationPermissionSheetTimingType();
    }

    public Date getDateOfBirth() {
        return dateOfBirth;
    }

    public String getEmail() {
        return email;
    }

    public GenderIdentifier getGender() {
        return gender;
    }

    public String getPassword() {
        return password;
    }

    public ValidatedRegistrationArea getValidatedArea() {
        return validatedArea;
    }


    public SearchGenderIdentifier getSearchGender() {
        return searchGender;
    }

    public String getName() {
        return name;
    }

    public int getLoginMode() { return loginMode; }

    /**
     * Female current users never have the smallest product hidden; for everyone else the remote or
     * ApiClient flag decides.
     */
    public boolean isSmallestProductHidden() {
        if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getGenderIdentifier() == GenderIdentifier.FEMALE) {
            return false;
        }
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("hide_smallest_product_until_first_sale").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return MyApplication.getInstance().getRemoteConfig().getBoolean("hide_smallest_product_until_first_sale");
        }
        return ApiClient.getInstance().getHideSmallestProductUntilFirstSale();
    }

    public boolean isImageMessagesEnabled() {
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("enable_image_messages").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC) {
            return MyApplication.getInstance().getRemoteConfig().getBoolean("enable_image_messages");
        }
        return ApiClient.getInstance().getEnableImageMessages();
    }

    /**
     * Inverts SharedPreferencesManager.hasAcceptedTerms for the current name. Combined with
     * isLegalConsentRequired, it decides whether the consent page is shown.
     */
    public boolean isNameAvailable() {
        return !SharedPreferencesManager.getInstance().hasAcceptedTerms(getInstance().getName());
    }



    /**
     * Clears the collected profile fields and the Google credentials, then stores the new mode.
     * Facebook id and token, password, consent, the newsletter flag, the Instagram and Apple
     * fields and the static login status are kept, so callers set the status separately
     * afterwards. Also resets the overview fragment's static state.
     */
    public void resetAndSetMode(int mode) {
        gender = null;
        searchGender = null;
        dateOfBirth = null;
        age = -1;
        validatedArea = null;
        name = null;
        email = null;
        facebookImgUrl = null;
        progressRes = -1;
        loadingMessageRes = -1;
        googleDisplayName = null;
        googleUserId = null;
        googleAuthToken = null;
        googleEmail = null;

        loginMode = mode;
        FacebookRegistrationOverviewFragmentRedesigned.resetStaticState();
    }

    /**
     * Only moves registrationTime forward; an older or equal time is ignored. For example, with
     * 5000 stored, a new value of 4000 changes nothing. A newer value is persisted, and commit is
     * passed through to SharedPreferencesManager.
     */
    public    void updateRegistrationTime(long time, boolean commit) {
        if (time > registrationTime) {
            registrationTime = time;
            SharedPreferencesManager.getInstance().setLatestRegTime(registrationTime, commit);
        }
    }

    /**
     * Ignores a null profile or a missing registration date; otherwise it persists the time with
     * commit true.
     */
    public void updateRegistrationTimeFromProfile(UserProfile profile) {
        if (profile != null && profile.getRegistration_at() != null) {
            updateRegistrationTime(profile.getRegistration_at().getTime(), true);
        }
    }

        /**
         * Copies subject, id token and email from AppleLoginManager. Called after
         * resetAndSetMode(MODE_APPLE), which leaves these fields untouched.
         */
        public void loadAppleCredentials() {
        appleUserId = AppleLoginManager.getInstance().getSubject();
        appleAuthToken = AppleLoginManager.getInstance().getIdToken();
        appleEmail = AppleLoginManager.getInstance().getEmail();
    }

    /**
     * Writes the static loginStatus and logs the old and new names. Both newLoginMode and the
     * current status must be non-null because name() is called on each.
     */
    public void setCurrentLoginMode2(AppCurrentLoginStatus newLoginMode, String reason) {
        Logger2.debug("BasicRegistrationInformation", "registrationDebug:    setCurrentLoginMode() - newLoginMode = " + newLoginMode.name() + " - oldLoginMode = " + loginStatus.name());
        loginStatus = newLoginMode;
    }

    /**
     * Snapshot of the current values. previousLoginId takes the caller's email or phone rather
     * than the stored email.
     */
    public void rememberPreviousValues(String emailOrPhone) {
        previousName = name;
        previousEmail = email;
        previousPassword = password;
        previousLoginId = emailOrPhone;
    }

    public void setEmailValidated(boolean emailValidated) {
        this.emailValidated = emailValidated;
    }

    public void setFacebookId(String facebookId) {
        this.facebookId = facebookId;
    }

    /**
     * Clears profile data, password, Facebook and Instagram tokens, the static avatarUri and
     * loginInProgress. The login status goes back to unknown only when resetStatus is true. Google
     * and Apple credentials, instagramUserId, loginMode and consentGiven are left as they are.
     */
    public void cleanUp2(boolean resetStatus) {

        Logger2.debug("BasicRegistrationInformation", "facebookDebug:    BasicRegistrationInformation - cleanUp()");

        if (resetStatus) {
            setCurrentLoginMode2(AppCurrentLoginStatus.App_Unknown_Login_Status, "BasicRegistrationInformation - cleanUp");
        }
        loginInProgress = false;
        avatarUri = null;
        facebookImgUrl = null;
        progressRes = -1;
        loadingMessageRes = -1;

        gender = null;
        searchGender = null;
        age = -1;
        dateOfBirth = null;
        validatedArea = null;
        name = null;
        email = null;
        emailValidated = false;
        password = null;
        facebookId = null;
        facebookAuthToken = null;
        newsletterOptIn = false;
        instagramAuthToken = null;
        instagramEmail = null;
    }

    public void setProgressRes(int progressRes) {
        this.progressRes = progressRes;
    }

    /**
     * Clears only name, email, the validation flag, password and the Facebook and Instagram
     * tokens; profile choices, area and login status stay.
     */
    public void clearCredentials() {
        name = null;
        email = null;
        emailValidated = false;
        password = null;
        facebookId = null;
        facebookAuthToken = null;
        instagramAuthToken = null;
        instagramEmail = null;
    }

    public void setFacebookImgUrl2(String facebookImgUrl) {
        Logger2.debug("BasicRegistrationInformation", "facebookDebug:    setFacebookImgUrl(" + facebookImgUrl + ")");
        this.facebookImgUrl = facebookImgUrl;
    }

    public void setLoadingMessageRes(int loadingMessageRes) {
        this.loadingMessageRes = loadingMessageRes;
    }

    public String getAppleUserId() {
        return appleUserId;
    }

    public void setFacebookAuthToken(String facebookAuthToken) {
        this.facebookAuthToken = facebookAuthToken;
    }

    public String getAppleAuthToken() {
        return appleAuthToken;
    }

    /**
     * Pulls the current values from GoogleLoginManager. Called right after
     * resetAndSetMode(MODE_GOOGLE), which clears these four fields first.
     */
    public void loadGoogleCredentials() {
        googleUserId = GoogleLoginManager.getInstance().getUserId();
        googleAuthToken = GoogleLoginManager.getInstance().getIdToken();
        googleEmail = GoogleLoginManager.getInstance().getEmail();
        googleDisplayName = GoogleLoginManager.getInstance().getImageUrl();
    }

    public String getAppleEmail() {
        return appleEmail;
    }

    /**
     * Pulls the current values from InstagramLoginManager. The Instagram branch of
     * submitRegistration needs instagramAuthToken and instagramEmail to be non-null.
     */
    public void loadInstagramCredentials() {
        instagramUserId = InstagramLoginManager.getInstance().getAuthCode();
        instagramAuthToken = InstagramLoginManager.getInstance().getInstagramUserId();
        instagramEmail = InstagramLoginManager.getInstance().getAccessToken();
    }

    /**
     * An empty code or the literal string "null" becomes null, so callers only need a null check.
     */
    public String getBonusWelcomeCouponCode() {
        String code;
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("bonus_welcome_coupon_code").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC){
            code = MyApplication.getInstance().getRemoteConfig().getString("bonus_welcome_coupon_code");
        } else {
            code = ApiClient.getInstance().getBonusWelcomeCouponCode();
        }
        return StringUtils.isEmpty(code) || "null".equals(code) ? null : code;
    }

    public void setConsentGiven(boolean consentGiven) {
        this.consentGiven = consentGiven;
    }

    /**
     * Returns null when the code is empty or "null", or when isRecentOrUnknownRegistration is
     * false. Without a non-static remote value, the code comes from ApiClient.
     */
    public String getCheckoutOnboardingCouponCode() {
        String code;
        boolean hasRemoteConfig = MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("checkout_onboarding_coupon_code").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC;
        code = hasRemoteConfig ? MyApplication.getInstance().getRemoteConfig().getString("checkout_onboarding_coupon_code") : ApiClient.getInstance().getCheckoutOnboardingCouponCode();
        if (StringUtils.isEmpty(code) || "null".equals(code) || !isRecentOrUnknownRegistration()) {
            return null;
        }
        if (!hasRemoteConfig) {
            code = ApiClient.getInstance().getCheckoutOnboardingCouponCode();
        }
        return StringUtils.isEmpty(code) || "null".equals(code) ? null : code;
    }

    /**
     * Stores the age and sets dateOfBirth to the current moment minus that many years, so 30
     * yields today's date 30 years back. A later setDateOfBirth call overrides it.
     */
    public void setAge(int age) {
        this.age = age;
        setDateOfBirth(getDateYearsAgo(age));
    }

    /**
     * Starts from the ApiClient value and lets a non-static remote value override it. defaultCode
     * is upgraded to secondCode once add-to-cart views reach minViewsCount or DataService's
     * current page is 1 or more. Example: minViewsCount 3 with 3 recorded views returns
     * secondCode, while 2 views on page 0 keep defaultCode. Any other code is returned unchanged.
     */
    public long getCheckoutScrollBehavior(int minViewsCount) {
        long scrollBehavior = ApiClient.getInstance().getCheckoutScrollBehavior();
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("checkout_scroll_behavior").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC){
            scrollBehavior = MyApplication.getInstance().getRemoteConfig().getLong("checkout_scroll_behavior");
        }
        if (scrollBehavior == AnalyticsService.EventCodes.defaultCode) {
            int checkoutViews = AnalyticsService.getInstance().getCountForTrackingEvent("EVENT_ID_VIEW_ADD_TO_CART");
            Logger2.debug("BasicRegistrationInformation", "getCheckoutScrollBehavior checkout views: " + checkoutViews);
            if (checkoutViews >= minViewsCount || DataService.getInstance().getCurrentPage() >= 1) {
                scrollBehavior = AnalyticsService.EventCodes.secondCode;
            }
        }
        return scrollBehavior;
    }

    /** The position last picked on the age step's arc or slider. */
    public void setAgeProgress(int ageProgress) {
        this.ageProgress = ageProgress;
    }

    /** Set when the location step gave up waiting for a device location. */
    public void setLocationRequestTimedOut(boolean locationRequestTimedOut) {
        this.locationRequestTimedOut = locationRequestTimedOut;
    }

    public void setMinimumAge(int minimumAge) {
        this.minimumAge = minimumAge;
    }

    public AppCurrentLoginStatus getCurrentLoginStatus() {
        return loginStatus;
    }

    /**
     * Set directly or derived through setAge.
     */
    public void setDateOfBirth(Date dateOfBirth) {
        this.dateOfBirth = dateOfBirth;
    }

    public boolean isEmailValidated() {
        return emailValidated;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setGender(GenderIdentifier gender) {
        this.gender = gender;
    }

    public String getFacebookId() {
        return facebookId;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFacebookImgUrl() {
        Logger2.debug("BasicRegistrationInformation", "facebookDebug:    getFacebookImgUrl = " + facebookImgUrl);
        return facebookImgUrl;
    }

    public String getFacebookAuthToken() {
        return facebookAuthToken;
    }

    /**
     * A null area makes submitRegistration report and abort, and keeps the location step from
     * advancing.
     */
    public void setValidatedArea(ValidatedRegistrationArea validatedArea) {
        this.validatedArea = validatedArea;
    }

    public String getGoogleEmail() {
        return googleEmail;
    }

    /**
     * Replaces validatedArea with a new instance. countryCode and cityName must be non-null
     * because equals compares them with String.equals.
     */
    public void setValidatedAreaDetails(@NonNull String countryCode, @Nullable String regionCode, @Nullable String zipCode, @NonNull String cityName,
            @Nullable String googlePlaceId, @Nullable GeoPoint latLong) {
        validatedArea = new ValidatedRegistrationArea(countryCode, regionCode, zipCode, cityName, googlePlaceId, latLong);
    }

    public String getGoogleUserId() {
        return googleUserId;
    }

    public void setSearchGender(SearchGenderIdentifier searchGender) {
        this.searchGender = searchGender;
    }

    public String getGoogleAuthToken() {
        return googleAuthToken;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInstagramUserId() {
        return instagramUserId;
    }

    public boolean isFyberButtonEnabled() {
        if (MyApplication.getInstance().getRemoteConfig() != null && MyApplication.getInstance().getRemoteConfig().getValue("show_fyber_button").getSource() != FirebaseRemoteConfig.VALUE_SOURCE_STATIC){
            return MyApplication.getInstance().getRemoteConfig().getBoolean("show_fyber_button");
        }
        return ApiClient.getInstance().getShowFyberButton();
    }

    public String getInstagramAuthToken() {
        return instagramAuthToken;
    }

    /**
     * Advances the onboarding from the current page, moving on only once that page's value is set.
     * Pages not handled below, and a null current page, do nothing. On the gender, age and
     * location pages with no cached user, a stored email check that is invalid hands off to
     * DataService. A stored check that finds an existing account sends the user to login instead.
     */
    public void startNextRegistrationStep2() {
        Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();

        if (currentPage != null) {
            Logger2.debug("BasicRegistrationInformation", "registrationDebug:    startNextRegistrationStep() - getCurrentPage() == " + currentPage);
            // Validate what we already know
            if (DataService.getInstance().getLastEmailCheck() != null) {
                if (DataCachingManager.getInstance().getCurrentUser() == null && (currentPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_GENDER
                        || currentPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_AGE || currentPage == Identifiers.PageIdentifier.PAGE_REGISTRATION_LOCATION)
                ) {
                    // An invalid email result stops the flow here and leaves the handling to
                    // DataService.
                    if (!DataService.getInstance().getLastEmailCheck().isValid()) {
                        DataService.getInstance().handleInvalidRegistrationStatus();
                        return;
                    }
                    // An email that already has an account opens the login page instead of
                    // continuing sign-up.
                    if (DataService.getInstance().getLastEmailCheck().doesEmailExist()) {
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                        return;
                    }
                }
            }

            switch (currentPage) {
                case PAGE_REGISTRATION_GENDER:
                    // Resolve current gender
                    if (getGender() != null && getSearchGender() != null) {
                        // Both gender and search gender must be set; with only one, the user stays
                        // on this page.
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_AGE, null);
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REG_GENDER");
                    }
                    break;
                case PAGE_REGISTRATION_AGE:
                    // Resolve current age
                    if (getDateOfBirth() != null) {
                        // Only the date of birth is checked, so setAge or setDateOfBirth must run
                        // before this step can advance.
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LOCATION, null);
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REG_AGE");
                    }
                    break;
                case PAGE_REGISTRATION_LOCATION:
                    // Resolve current location
                    if (getValidatedArea() != null) {
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_USERNAME, null);
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REG_LOCATION");

                        // Same IP info request as at provider start, again only while no EEA
                        // status is known.
                        if (!AnalyticsService.getInstance().hasEeaStatus()) {
                            DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                        }
                    }
                    break;
                case PAGE_REGISTRATION_USERNAME:
                    // Validate Username and if correct submit
                    if (getName() != null && !getName().isEmpty()) {
                        // Consent required
                        if (isLegalConsentRequired() && isNameAvailable()) {
                            if (Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT == ViewManager.getInstance().getPreviousPage()) {
                                MainActivity.getInstance().onBackPressed();
                            } else {
                                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);
                            }
                        } else {
                            // Navigation is reset on this path only, right before submitting.
                            Utils.resetNavigation();
                            submitRegistration();
                        }
                    }
                    break;
                case PAGE_REGISTRATION_LEGAL_CONSENT:
                    // Submits without re-checking the fields; submitRegistration still requires
                    // validatedArea and a matching login status.
                    submitRegistration();
                    break;
                case PAGE_REGISTRATION_FACEBOOK_OVERVIEW:
                    // Validate the collected values and if complete submit
                    if (getGender() != null && getSearchGender() != null && getDateOfBirth() != null && getValidatedArea() != null
                            && getName() != null && !getName().isEmpty() && getEmail() != null && !getEmail().isEmpty()) {
                        if (isLegalConsentRequired() && isNameAvailable()) {
                            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);
                        } else {
                            submitRegistration();
                        }
                    } else {
                        Logger2.debug("BasicRegistrationInformation", "registrationDebug:    startNextRegistrationStep() - missing validated value");
                    }
                    break;
            }
        }
    }

    public String getInstagramEmail() {
        return instagramEmail;
    }

    /**
     * Entry point after a provider login. During the registration cooldown it only shows a
     * notification, when asked to and the activity is in the foreground, and hides a visible
     * splash screen. Otherwise it refreshes the Facebook tokens. A complete Facebook profile gets
     * the consent page opened directly; in every other case startRegistrationForProvider is posted
     * to the main looper.
     */
    public void handleProviderLoginResult(DataServiceGlobals.RequestIdentifier provider, boolean showNotification, String mail) {
        if (isRegistrationCooldown()) {
            if (showNotification && MainActivity.getInstance().isInForeground()) {
                HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().registrationNotAllowedArgs();
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
            }
            if (ViewManager.getInstance().isSplashScreenVisible()) {
                ViewManager.getInstance().hideSplashScreen(false);
            }
        } else {
            if (provider == DataServiceGlobals.RequestIdentifier.LoginWithFacebook) {
                String authToken = null;
                String id = null;
                // Id and token stay null when there is no current Facebook access token.
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    authToken = token.getToken();
                }

                if (token != null) {
                    id = token.getUserId();
                }

                // A different Facebook id discards the previous account's collected data;
                // cleanUp2(false) keeps the login status.
                if (!StringUtils.areEqual(id, BasicRegistrationInformation.getInstance().getFacebookId())) {
                    BasicRegistrationInformation.getInstance().cleanUp2(false);
                }
                // Token and id are written even when null, so a missing access token clears the
                // stored ones.
                BasicRegistrationInformation.getInstance().setFacebookAuthToken(authToken);
                BasicRegistrationInformation.getInstance().setFacebookId(id);
            }


            // Taken only when consent is required, the name is free, the profile is complete and
            // the mode is Facebook.
            if (BasicRegistrationInformation.getInstance().isLegalConsentRequired() && BasicRegistrationInformation.getInstance().isNameAvailable()
                    && BasicRegistrationInformation.getInstance().getGender() != null && BasicRegistrationInformation.getInstance().getDateOfBirth() != null
                    && BasicRegistrationInformation.getInstance().getValidatedArea() != null
                    && BasicRegistrationInformation.getInstance().getName() != null && BasicRegistrationInformation.getInstance().getEmail() != null
                    && MODE_FACEBOOK == BasicRegistrationInformation.getInstance().getLoginMode()) {

                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data,
                        "BasicRegistrationInformation - startRegistration Facebook");
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_FACEBOOK_OVERVIEW, null);
                // The overview page is opened first and the consent page last.
                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_LEGAL_CONSENT, null);

                if (!AnalyticsService.getInstance().hasEeaStatus()) {
                    DataService.getInstance().requestIpInfo("request_ip", true, false, false);
                }

                if (mail != null) {
                    // Same delayed mail check as MailValidationTask, written inline.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ValidateRegistrationRequestDto requestDto = new ValidateRegistrationRequestDto();
                            requestDto.setMail(mail);
                            DataService.getInstance().validateRegistration2(requestDto);
                        }
                    }, MyApplication.getInstance().isLowMemoryDevice() ? 1300 : 1000);
                }
                // Passes true here, while startRegistrationForProvider passes false.
                ViewManager.getInstance().hideSplashScreen(true);
            } else {
                // A 0 ms post still defers startRegistrationForProvider until the current
                // main-thread message finishes, and moves it onto the main thread when called from
                // elsewhere.
                new Handler(Looper.getMainLooper()).postDelayed(() -> startRegistrationForProvider(provider, mail), 0);
            }
        }
    }

    public String getPreviousEmail() {
        return previousEmail;
    }

    /**
     * Location chosen in the location step; submitRegistration copies its country, city, place id,
     * zip and coordinate into the request. Place id, zip and coordinate can still change after
     * construction.
     */
    public static class ValidatedRegistrationArea {

        private String googlePlaceId;
        private String countryCode, region, zipCode, cityName;

        private GeoPoint latLon;

        public ValidatedRegistrationArea(@NonNull String countryCode, @Nullable String region, @Nullable String zipCode, @NonNull String cityName,
                @Nullable String googlePlaceId, @Nullable GeoPoint latLon) {
            this.googlePlaceId = googlePlaceId;
            this.countryCode = countryCode;
            this.region = region;
            this.zipCode = zipCode;
            this.cityName = cityName;
            this.latLon = latLon;
        }

        public String getCityName() {
            return cityName;
        }

        public String getCountryCode() {
            return countryCode;
        }

        public String getGooglePlaceId() {
            return googlePlaceId;
        }


        public String getZipCode() {
            return zipCode;
        }

        public GeoPoint getLatLon() {
            return latLon;
        }

        /**
         * Equal only when all six fields match: countryCode and cityName are compared directly,
         * the nullable fields through Objects.equals. hashCode uses the same six fields.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            ValidatedRegistrationArea that = (ValidatedRegistrationArea) o;
            return !Objects.equals(googlePlaceId, that.googlePlaceId) || !countryCode.equals(that.countryCode) || !Objects.equals(region, that.region)
                    || !cityName.equals(that.cityName) || !Objects.equals(zipCode, that.zipCode) || !Objects.equals(latLon, that.latLon) ? false
                    : true;
        }

        /**
         * Changing a field changes equals and hashCode, so an area held in a hash-based collection
         * must not be changed in place.
         */
        public void setGooglePlaceId(String googlePlaceId) {
            this.googlePlaceId = googlePlaceId;
        }

        public void setZipCode(String zipCode) {
            this.zipCode = zipCode;
        }

        public void setLatLon(GeoPoint latLon) {
            this.latLon = latLon;
        }

        @Override
        public int hashCode() {
            return Objects.hash(googlePlaceId, countryCode, region, cityName, zipCode, latLon);
        }
    }

}
