package com.example.myapp.DataServices;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MyApplication;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.networking.ResponseCallback;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;
import app.util.Utils;

import org.springframework.web.client.HttpClientErrorException;

/**
 * Runs the account's API requests and keeps their in-flight bookkeeping. It also handles socket
 * events through IFlirtSocketEventHandler.
 */
public class DataService implements IFlirtSocketEventHandler {
    private MyApiClientInterface apiClient;
    private int pendingIndex = -1;
    private String apiKey;
    private BigDecimal balance;
    private boolean counterBalanceLoaded;
    private final ScheduledExecutorService scheduler;
    private boolean paused = false;
    /**
     * This map is static, so pending-request state is shared by every DataService instance, not
     * held per instance.
     */
    private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();
    private int cachedCounterState = -1;
    /**
     * Integer.MAX_VALUE means no profile has been scored yet. After the first accepted profile, it
     * holds the score of the cached current user.
     */
    private int analyticsScore = Integer.MAX_VALUE;
    private final ArrayList<String> pendingKeys = new ArrayList<>();
    private boolean active = false;

    /**
     * Fetches the user's own profile with the given API key. A non-null requestIdentifier picks
     * the login or registration follow-up to run after a successful response; null only refreshes
     * the cached profile. loginFlow gates updateEmailConfirmationSettings. When formController is
     * true, every exit path animates the registration form in, whether the call is skipped,
     * refused, fails or succeeds. The callback is posted to the main looper only after a server
     * result, including a null or rejected profile. It never runs on the skip, refusal or error
     * paths; a scheduled retry carries it forward instead.
     */
    void requestUserProfileWithApiKey(final String apiKeyToUse, @Nullable final DataServiceGlobals.RequestIdentifier requestIdentifier, final boolean loginFlow, final Runnable callback, boolean formController) {
        Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey(apiKeyToUse = " + apiKeyToUse);
        final DataServiceGlobals.RequestIdentifier requestType = DataServiceGlobals.RequestIdentifier.UserProfileUsingApiKey;

        // Nothing is sent while requests are blocked or the service is paused, and no retry is
        // scheduled from here.
        if (!canSendRequests() || paused) {
            if (formController) {
                RegistrationFormController.getInstance().animateFormIn();
            }
            return;
        }

        // tryStartRequest registers the request under this type and identifier. Both response
        // paths call removePendingRequest with the same pair, which lets a later retry pass this
        // check again.
        if (!tryStartRequest(requestType, requestIdentifier)) {
            if (formController) {
                RegistrationFormController.getInstance().animateFormIn();
            }
            return;
        }

        apiClient.requestUserProfile(apiKeyToUse, new ResponseCallback<UserProfile>() {
            @Override protected void onStart() {
                super.onStart();
                Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onStart");
                notifyRequestStarted(requestType);
            }

            @Override protected void onError(final Exception exception) {
                super.onError(exception);
                // The pending entry is cleared before the retry is scheduled, so the retried call
                // is not refused by tryStartRequest.
                removePendingRequest(requestType, requestIdentifier);

                Logger2.debug("DataServices", "sharedPrefsDebug:    requestUserProfileUsingApiKey() - onError - Exception = " + exception);

                // Retry later while no user is cached, unless the server answered with a non-5xx HTTP error
                if (DataCachingManager.getInstance().getCurrentUser() == null) {
                    // An HttpClientErrorException with a non-5xx status stops retrying. Any other
                    // exception type, including I/O failures, always retries.
                    if (exception instanceof HttpClientErrorException) {
                        if (((HttpClientErrorException) exception).getStatusCode().is5xxServerError()) {
                            // The retry goes through the full entry point, so it checks
                            // canSendRequests and paused again. It repeats every 21 seconds for as
                            // long as no user is cached and the errors qualify.
                            scheduler.schedule(() -> {
                                retryUserProfileRequest(apiKeyToUse, requestIdentifier, loginFlow, callback);
                            }, 21L, TimeUnit.SECONDS);
                        }
                    } else {
                        scheduler.schedule(() -> {
                            retryUserProfileRequest(apiKeyToUse, requestIdentifier, loginFlow, callback);
                        }, 21L, TimeUnit.SECONDS);
                    }
                }

                if (formController) {
                    RegistrationFormController.getInstance().animateFormIn();
                }

                // The error is reported after any retry is scheduled and after the form is
                // animated. Neither depends on listeners.
                notifyRequestError(requestType, exception);
            }

            // The retry passes formController as false, so the form animates once on the first
            // failure and not again on each retry.
            private void retryUserProfileRequest(String apiKey2, DataServiceGlobals.RequestIdentifier requestIdentifier2, boolean loginFlow2, Runnable callback2) {
                requestUserProfileWithApiKey(apiKey2, requestIdentifier2, loginFlow2, callback2, false);
            }

            @Override protected void onServiceResult(final UserProfile userProfile) {
                super.onServiceResult(userProfile);
                // The entry is cleared before the null check, so a null profile still frees the
                // request slot.
                removePendingRequest(requestType, requestIdentifier);

                // A null profile skips every cache, analytics and login step. The form and the
                // callback below still run.
                if (userProfile != null) {
                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult");

                    // A profile is only accepted when no user is cached or its slug matches the
                    // cached one. A response for a different account leaves the cache and login
                    // state untouched.
                    if (DataCachingManager.getInstance().getCurrentUser() == null || DataCachingManager.getInstance().isCurrentUserSlug(userProfile.getSlug())) {
                        // This must run before updateCurrentUser. onBioUpdated receives the score
                        // of the previous profile, which is Integer.MAX_VALUE on the first load.
                        // If the score were recomputed first, it would compare the new profile
                        // with itself.
                        AnalyticsService.getInstance().onBioUpdated(userProfile, analyticsScore);
                        DataCachingManager.getInstance().updateCurrentUser(userProfile);

                        // The score is taken from the cache after the update, so it reflects
                        // whatever updateCurrentUser stored.
                        analyticsScore = AnalyticsService.getInstance().calculateProfileScore(DataCachingManager.getInstance().getCurrentUser());
                        updateCurrencyExchangeRate2();

                        MyApplication.getInstance().fontCallback = null;

                        BasicRegistrationInformation.getInstance().updateRegistrationTimeFromProfile(userProfile);

                        // The own-profile-update broadcast goes out for every accepted profile,
                        // before any login-specific handling.
                        broadcastRequestFinished(requestType, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);

                        if (requestIdentifier != null) {
                            // The stored status is read once, before the switch. Each matching
                            // case removes it, so the registration analytics fire at most once per
                            // slug.
                            AppCurrentLoginStatus registrationStatus = SharedPreferencesManager.getInstance().getLoginStatus(userProfile.getSlug());

                            switch (requestIdentifier) {
                                case UserRegistrationWithBasicSetup:
                                    // The Register cases pass false to
                                    // updateEmailConfirmationSettings and handleUserLogin, and the
                                    // Login cases pass true. Only the Register cases call
                                    // resetAcceptTerms and saveLastLoginState.
                                    if (loginFlow) updateEmailConfirmationSettings(false);
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = LoginUser && registerUser");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Normally, "requestUserProfileUsingApiKey - LoginUser");
                                    handleUserLogin(userProfile, apiKeyToUse, false);
                                    broadcastRequestFinished(requestType, "NOTIF_API_LoginWithEMail_Request_Finsihed", userProfile, null);

                                    // Registration events are tracked only when the stored status
                                    // records a registration with the same provider as this case.
                                    // Logging in after a completed registration sends none of
                                    // them.
                                    if (registrationStatus == AppCurrentLoginStatus.App_Normal_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Normal_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_NORMAL", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        // The gender is compared against the enum's ordinal, so
                                        // reordering GenderIdentifier changes this result. Any
                                        // value other than FEMALE's ordinal counts as male.
                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    SharedPreferencesManager.getInstance().resetAcceptTerms(userProfile.getUsername());
                                    Utils.saveLastLoginState(true, false, false);

                                    break;

                                case LoginUser:
                                    if (loginFlow) updateEmailConfirmationSettings(true);
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = LoginUser");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Normally, "requestUserProfileUsingApiKey - LoginUser");
                                    handleUserLogin(userProfile, apiKeyToUse, true);
                                    broadcastRequestFinished(requestType, "NOTIF_API_LoginWithEMail_Request_Finsihed", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Normal_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Normal_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_NORMAL", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    break;

                                case RegisterUserFacebook:
                                    if (loginFlow) updateEmailConfirmationSettings(false);
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = RegisterUserFacebook");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Facebook, "requestUserProfileUsingApiKey - RegisterUserFacebook");
                                    // The basic-setup broadcast is posted 100 ms later on the main
                                    // looper under the RegisterUserFacebook identifier. It
                                    // therefore arrives after handleUserLogin and the
                                    // authentication-finished broadcast below.
                                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                                            broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.RegisterUserFacebook, "NOTIF_Registration_With_Facebook_Basic_Setup_Finished", userProfile, null), 100L);
                                    handleUserLogin(userProfile, apiKeyToUse, false);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Facebook_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_FB", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_FACEBOOK");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    SharedPreferencesManager.getInstance().resetAcceptTerms(userProfile.getUsername());
                                    Utils.saveLastLoginState(true, false, false);

                                    break;

                                case LoginWithFacebook:
                                    if (loginFlow) updateEmailConfirmationSettings(true);
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = LoginWithFacebook");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Facebook, "requestUserProfileUsingApiKey - LoginWithFacebook");
                                    handleUserLogin(userProfile, apiKeyToUse, true);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Facebook_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Facebook_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Facebook_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_FB", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_FACEBOOK");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    break;

                                case RegisterUserInstagram:
                                    if (loginFlow) updateEmailConfirmationSettings(false);
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = RegisterUserInstagram");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Instagram, "requestUserProfileUsingApiKey - RegisterUserInstagram");
                                    // Same delayed pattern as the Facebook registration: the
                                    // Instagram basic-setup broadcast follows the
                                    // authentication-finished broadcast by about 100 ms.
                                    new Handler(Looper.getMainLooper()).postDelayed(() ->
                                            broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.RegisterUserInstagram, "NOTIF_Registration_With_Instagram_Basic_Setup_Finished", userProfile, null), 100L);
                                    handleUserLogin(userProfile, apiKeyToUse, false);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Instagram_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Instagram_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_INSTAGRAM", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_INSTAGRAM");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    SharedPreferencesManager.getInstance().resetAcceptTerms(userProfile.getUsername());
                                    Utils.saveLastLoginState(true, false, false);

                                    break;

                                case LoginWithInstagram:
                                    if (loginFlow) updateEmailConfirmationSettings(true);
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = LoginWithInstagram");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Instagram, "requestUserProfileUsingApiKey - LoginWithInstagram");
                                    handleUserLogin(userProfile, apiKeyToUse, true);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Instagram_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Instagram_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Instagram_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_INSTAGRAM", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_INSTAGRAM");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    break;

                                // The Google and Apple registration cases post no delayed
                                // basic-setup broadcast. Only the Facebook and Instagram cases do.
                                case RegisterUserGoogle:
                                    if (loginFlow) updateEmailConfirmationSettings(false);
                                    Logger2.debug("DataServices", "startDebug:    Google Login/Register DataServices requestUserProfileUsingApiKey OK.");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Google, "requestUserProfileUsingApiKey - RegisterUserGoogle");
                                    handleUserLogin(userProfile, apiKeyToUse, false);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Google_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Google_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Google_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_GOOGLE", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_GOOGLE");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    SharedPreferencesManager.getInstance().resetAcceptTerms(userProfile.getUsername());
                                    Utils.saveLastLoginState(true, false, false);

                                    break;

                                case LoginWithGoogle:
                                    if (loginFlow) updateEmailConfirmationSettings(true);
                                    Logger2.debug("DataServices", "startDebug:    Google Login DataServices requestUserProfileUsingApiKey OK.");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Google, "requestUserProfileUsingApiKey - LoginWithGoogle");
                                    handleUserLogin(userProfile, apiKeyToUse, true);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Google_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Google_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Google_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_GOOGLE", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_GOOGLE");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    break;

                                case RegisterUserApple:
                                    if (loginFlow) updateEmailConfirmationSettings(false);
                                    Logger2.debug("DataServices", "startDebug:    Apple Login/Register DataServices requestUserProfileUsingApiKey OK.");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Apple, "requestUserProfileUsingApiKey - RegisterUserApple");
                                    handleUserLogin(userProfile, apiKeyToUse, false);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Apple_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Apple_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_APPLE", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_APPLE");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    SharedPreferencesManager.getInstance().resetAcceptTerms(userProfile.getUsername());
                                    Utils.saveLastLoginState(true, false, false);

                                    break;

                                case LoginWithApple:
                                    if (loginFlow) updateEmailConfirmationSettings(true);
                                    Logger2.debug("DataServices", "startDebug:    Apple Login DataServices requestUserProfileUsingApiKey OK.");
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Logged_In_Apple, "requestUserProfileUsingApiKey - LoginWithApple");
                                    handleUserLogin(userProfile, apiKeyToUse, true);
                                    broadcastRequestFinished(requestType, "NOTIF_API_Apple_Authentication_Finished", userProfile, null);

                                    if (registrationStatus == AppCurrentLoginStatus.App_Apple_Registration_Empty_Data || registrationStatus == AppCurrentLoginStatus.App_Apple_Registration_Full_Data) {
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_APPLE", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, userProfile.getSlug(), false);
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_ONBOARDING_REGISTERED_WITH_APPLE");
                                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REGISTRATION_VALIDATED");

                                        if (userProfile.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                                        } else {
                                            AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                                        }

                                        SharedPreferencesManager.getInstance().removeLoginStatus(userProfile.getSlug());
                                    }

                                    break;

                                // An identifier with no case only gets a log entry. The profile
                                // has already been cached and broadcast by this point, but no
                                // login mode is set.
                                default:
                                    Logger2.debug("DataServices", "startDebug:    requestUserProfileUsingApiKey() - onServiceResult - identifier = unknown");
                            }
                        }
                    }
                }

                // This runs for every server result, even when the profile was null or belonged to
                // another slug.
                if (formController) {
                    RegistrationFormController.getInstance().animateFormIn();
                }

                // The callback is posted rather than called directly, so it always runs on the
                // main thread after the current handler returns.
                if (callback != null) {
                    new Handler(Looper.getMainLooper()).post(callback);
                }
            }
        });
    }

}
