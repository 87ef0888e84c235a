package com.example.myapp.DataServices;
import android.content.Intent;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostConfirmPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeAllResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.NavigationManager;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.networking.ResponseCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import session.SessionManager;

import app.notifications.MyNotificationManager;

/**
 * Entry point for API requests. Each request method checks canSendRequests and the paused flag,
 * starts only when tryStartRequest accepts the identifier and argument, and removes that same
 * identifier and argument pair in both the result and error callbacks before listeners are told.
 */
public class DataService implements IFlirtSocketEventHandler {
    private static volatile DataService instance;
    /**
     * This map is static, so it is shared by every DataService object rather than tied to one.
     * Each list holds the arguments recorded for its request identifier.
     */
    private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();

    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;
    private float progress = 0.0f;

    private final ScheduledExecutorService scheduler;
    private SessionManager session;

    private int pendingIndex = -1;
    private int analyticsScore = Integer.MAX_VALUE;
    private String countryIso3;
    private double[] coordinates;
    private CounterLikeNewResponse counterLikeNew;
    private CouponCodeResponse couponCode;

    private boolean initialized2 = false;

    private boolean busy;
    private int cachedCounterState = -1;
    private CounterLikeAllResponse cachedCounterAll;
    private CasinoGetStatusResponse casinoStatus = null;
    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;

    private boolean awaitingResponse = false;
    private long lastRequestTime;

    private boolean paused = false;

    /**
     * Confirms a registration code. The pending key is the identifier together with the code, and
     * both callbacks remove that same pair.
     */
    public void confirmRegistration(final String code) {
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.REGISTER_CONFIRM;
        if (canSendRequests() && !paused && tryStartRequest(identifier, code)) {
            apiClient.requestRegisterConfirm(code, new ResponseCallback<AuthenticationResponse>() {

                @Override
                protected void onServiceResult(AuthenticationResponse response) {
                    super.onServiceResult(response);
                    removePendingRequest(identifier, code);


                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        // Without a cached user, the outcome depends on whether this device has a
                        // login status stored for the returned slug.
                        final AppCurrentLoginStatus currentLoginMode = SharedPreferencesManager.getInstance().getLoginStatus(response.getSlug());
                        if (currentLoginMode != null) {
                            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(currentLoginMode,"SharedPreferencesManager - getCurrentLoginModeNameWhenSlugWasRegisteredOnThisDevice()");

                            DataServiceGlobals.RequestIdentifier requestIdentifier;
                            // A non-empty Facebook id selects Facebook registration. A null or
                            // empty id falls back to the basic setup request.
                            if (BasicRegistrationInformation.getInstance().getFacebookId() != null &&
                                    !BasicRegistrationInformation.getInstance().getFacebookId().isEmpty())
                                requestIdentifier = DataServiceGlobals.RequestIdentifier.RegisterUserFacebook;
                            else
                                requestIdentifier = DataServiceGlobals.RequestIdentifier.UserRegistrationWithBasicSetup;

                            // Führt die endgültige Registrierung mit den restlichen Benutzerdaten durch
                            sendRequest(response.getApiKey(), requestIdentifier , true);
                        } else {
                            // With no stored status, only a non-empty username leads to the login
                            // page. Otherwise the result is not acted on.
                            if (response.getUsername() != null && !response.getUsername().isEmpty())
                                NavigationManager.getInstance().goToLoginWithUsername(response.getUsername());
                        }
                    } else {

                        // The confirmation notice appears only when the cached user's slug equals
                        // the returned slug. A null slug on the cached user suppresses it.
                        if (DataCachingManager.getInstance().getCurrentUser() != null &&
                                DataCachingManager.getInstance().getCurrentUser().getSlug() != null &&
                                DataCachingManager.getInstance().getCurrentUser().getSlug().equals(response.getSlug())) {

                            final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().registrationConfirmedArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notificationArgs);
                        }
                    }

                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, code);

                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        // A 404 while no user is cached sends the app to the login page with an
                        // empty username. Every other error only notifies listeners.
                        if (ex instanceof HttpClientErrorException &&
                                ((HttpClientErrorException) ex).getStatusCode() == HttpStatus.NOT_FOUND) {

                            NavigationManager.getInstance().goToLoginWithUsername("");
                        }
                    }

                    notifyRequestError(identifier, ex);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }



    public synchronized void saveUserProfile(UserProfile newUserProfile, boolean isPatch) {
    }


    public CouponCodeResponse getCouponCode() {
        return couponCode;
    }

    /**
     * Requires an API key in the session as well as the general request checks. The play id is the
     * pending argument.
     */
    public void confirmCasinoPlay(final int playId) {
        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CasinoConfirm;
            if (tryStartRequest(identifier, playId)) {
                apiClient.postCasinoPlayConfirmation(playId, new ResponseCallback<CasinoPostConfirmPlayResponse>() {

                    @Override
                    protected void onServiceResult(CasinoPostConfirmPlayResponse casinoPostConfirmPlayResponse) {
                        removePendingRequest(identifier, playId);
                        super.onServiceResult(casinoPostConfirmPlayResponse);
                        // A null response clears the pending entry but neither broadcasts a result
                        // nor reports an error.
                        if (casinoPostConfirmPlayResponse != null) {
                            casinoStartPlayResponse = casinoPostConfirmPlayResponse;
                            // The confirm response replaces the cached start-play response, and
                            // the free-game flag is cleared before the balance refresh and the
                            // broadcast.
                            casinoStatus.setFree_game(false);
                            refreshCounterBalance();
                            broadcastRequestFinished(identifier, "NOTIF_API_POST_CASINO_PLAY_CONFIRMATION_REQUEST_FINISHED", casinoPostConfirmPlayResponse, null);
                        }
                    }


                    @Override
                    protected void onError(Exception ex) {
                        super.onError(ex);
                        removePendingRequest(identifier, playId);
                        notifyRequestError(identifier, ex);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        notifyRequestStarted(identifier);
                    }
                });
            }
        }
    }

    /**
     * Posts a registration for the given identifier. With retry set, a blocked, duplicate or
     * failed attempt is scheduled again after 5, 11 or 21 seconds respectively. Without it, the
     * attempt is simply dropped.
     */
    public void requestRegistration(final RegistrationRequestDto registrationDto, final DataServiceGlobals.RequestIdentifier identifier, final boolean retry) {

        // Erster Check: Anfrage möglich?
        if (!canSendRequests() || paused ||  registrationDto == null) {
            // When requests are blocked or the DTO is null, a retrying call tries again after 5
            // seconds. Without retry, the registration is dropped with no error notification.
            if (retry)
                scheduler.schedule(() -> sendRegistrationRequest(registrationDto, identifier, retry), 5, TimeUnit.SECONDS);
            return;
        }

        // Zweiter Check: läuft bereits eine gleiche Anfrage, später erneut versuchen
        if (tryStartRequest(identifier, registrationDto)) {
            apiClient.postRegistration(identifier, registrationDto, new ResponseCallback<AuthenticationResponse>() {

                private void retryRegistrationRequest(RegistrationRequestDto registrationDto, DataServiceGlobals.RequestIdentifier identifier, boolean retry) {
                    requestRegistration(registrationDto, identifier, retry);
                }

                @Override
                protected void onServiceResult(AuthenticationResponse authenticationResponse) {
                    super.onServiceResult(authenticationResponse);
                    removePendingRequest(identifier, registrationDto);

                    Logger2.debug("DataServices", "registrationDebug:    requestRegistration() - onServiceResult()");

                    // A null response clears the pending entry but neither navigates nor reports
                    // an error.
                    if (authenticationResponse != null) {
                        if (authenticationResponse.getApiKey() != null && !authenticationResponse.getApiKey().isEmpty()) {
                            // Google, Apple and Facebook map to their own full-data login mode.
                            // Any other identifier counts as a normal registration.
                            if (identifier.equals(DataServiceGlobals.RequestIdentifier.RegisterUserGoogle)) {
                                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Google_Registration_Full_Data, "DataServices - registerUserWithGoogle");
                            } else if (identifier.equals(DataServiceGlobals.RequestIdentifier.RegisterUserApple)) {
                                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Apple_Registration_Full_Data, "DataServices - registerUserWithApple");
                            } else if (identifier.equals(DataServiceGlobals.RequestIdentifier.RegisterUserFacebook)) {
                                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Facebook_Registration_Full_Data, "DataServices - registerUserWithFacebook");
                            } else {
                                BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registration_Full_Data, "DataServices - registerUserNormal");
                            }
                            sendRequest(authenticationResponse.getApiKey(), identifier, true);
                        } else {
                            // Ohne API-Key weiter zur E-Mail-Verifizierung
                            SharedPreferencesManager.getInstance().storeLoginStatus(authenticationResponse.getSlug(), BasicRegistrationInformation.getInstance().getCurrentLoginStatus());

                            // The login status stored just above under this slug is what
                            // confirmRegistration later reads back with getLoginStatus for the
                            // same slug to finish the registration.
                            BasicRegistrationInformation.getInstance().rememberPreviousValues(authenticationResponse.getSlug());
                            NavigationManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION, null);
                            NavigationManager.getInstance().hideSplashScreenDelayed(true, true);

                            Logger2.debug("DataServices", "registrationDebug:    requestRegistration() - onServiceResult() - goToPage PAGE_REGISTRATION_EMAIL_VERIFICATION");
                        }
                    }
                } // onServiceResult

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, registrationDto);
                    Logger2.debug("DataServices", "registrationDebug:    requestRegistration() - onError() - ex = " + ex.getMessage());

                    // Registrierung fehlgeschlagen, nochmal versuchen
                    if (retry && (!(ex instanceof HttpClientErrorException) ||
                            ((HttpClientErrorException) ex).getStatusCode().is5xxServerError())) {
                        // Failures are retried after 21 seconds unless they are an
                        // HttpClientErrorException with a non-5xx status. The same retry flag is
                        // passed on, so a request that keeps failing this way is retried with no
                        // upper limit.
                        scheduler.schedule(() -> retryRegistrationRequest(registrationDto, identifier, retry), 21, TimeUnit.SECONDS);
                    }

                    notifyRequestError(identifier, ex);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.debug("DataServices", "registrationDebug:    requestRegistration() - onStart()");
                    notifyRequestStarted(identifier);
                }

            });
        } else if (retry) {
            // A matching request is already pending, so a retrying call tries again after 11
            // seconds instead of sending a duplicate.
            scheduler.schedule(() -> retryRegistration(registrationDto, identifier, retry), 11, TimeUnit.SECONDS);
        }
    }


    public void validateEmail(ValidateEmailRequestDto emailRequest, boolean isValidateEmailOnlyRequest){

        Logger2.debug("DataServices", "startDebug:    validateRegistrationRequest()");

        // When no request can be sent, the splash screen is hidden. The duplicate case and the
        // error path below do the same.
        if (!canSendRequests() || paused) {
            NavigationManager.getInstance().hideSplashScreen(true);
            return;
        }
        Logger2.debug("DataServices", "startDebug:    validateRegistrationRequest() - requestsOrPostsArePossible");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ValidateEmail;
        if (tryStartRequest(identifier, emailRequest)) {
            apiClient.requestValidateEmailData(emailRequest, isValidateEmailOnlyRequest, new ResponseCallback<ValidateResponse>() {

                @Override
                protected void onServiceResult(ValidateResponse validateResponse) {
                    super.onServiceResult(validateResponse);
                    removePendingRequest(identifier, emailRequest);

                    Logger2.debug("DataServices", "startDebug:    validateRegistrationRequest() - onServiceResult");

                    // Listeners are notified before the form controller receives the result.
                    broadcastRequestFinished(identifier, "NOTIF_API_Validate_Email_Address_Request_Finished", validateResponse,emailRequest);
                    RegistrationFormController.getInstance().onValidationResult(validateResponse,0);
                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, emailRequest);

                    Logger2.debug("DataServices", "startDebug:    validateRegistrationRequest() - onError - exception = " + ex.toString());
                    NavigationManager.getInstance().hideSplashScreen(true);

                    RegistrationFormController.getInstance().onRequestCompleted();
                    notifyRequestError(identifier, ex);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.debug("DataServices", "startDebug:    validateRegistrationRequest() - onStart");
                    notifyRequestStarted(identifier);
                }
            });
        } else {
            NavigationManager.getInstance().hideSplashScreen(true);
        }

    }

    @Nullable
    public CounterLikeAllResponse getCounterLikeAll() {
        return cachedCounterAll;
    }



    /**
     * Confirms a casino play and creates the daily credit in one chained call. The response
     * carries a separate status code and body for each part, and each part is handled on its own.
     */
    public void confirmCasinoPlayAndCreateDailyCredit(final int playId) {

        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CASINO_PLAY_CONFIRMATION_AND_CREATE_DAILY_CREDIT_AS_CHAIN;
            if (tryStartRequest(identifier, playId)) {
                Logger2.debug("DataServices", "luckySpinBonusDebug:    postCasinoPlayConfirmationAndDailyLoginAsChainRequest()");
                apiClient.postCasinoPlayConfirmationAndCreateDailyCreditAsChain(playId, new ResponseCallback<PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse>() {

                    @Override
                    protected void onServiceResult(PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse response) {
                        super.onServiceResult(response);
                        Logger2.debug("DataServices", "luckySpinBonusDebug:    postCasinoPlayConfirmationAndDailyLoginAsChainRequest() - onServiceResult");

                        removePendingRequest(identifier, playId);
                        // The casino part is applied only when its own status is 200 and its body
                        // is present. A failed confirmation leaves the free-game flag, the cached
                        // play and the balance untouched.
                        if(response != null && response.getCasinoPlayConfirmationResponseStatusCode() == HttpStatus.OK.value() && response.getCasinoPlayConfirmationResponse() != null)
                        {
                            if (casinoStatus.isFree_game()) {
                                casinoStatus.setFree_game(false);

                                // Bonus auf den Gewinn, wenn die tägliche Gutschrift erstellt wurde
                                if (response.getCreateDailyCreditResponseStatusCode() == HttpStatus.OK.value() && response.getCreateDailyCreditResponse() != null) {
                                    // On a free spin whose daily credit was also created, the
                                    // profit is raised by 10 before it is stored and broadcast, so
                                    // every listener sees the raised value. For example, a profit
                                    // of 25 arrives as 35.
                                    response.getCasinoPlayConfirmationResponse().setProfit(response.getCasinoPlayConfirmationResponse().getProfit() + 10);
                                }
                            }


                            casinoStartPlayResponse = response.getCasinoPlayConfirmationResponse();
                            refreshCounterBalance();
                            broadcastRequestFinished(identifier, "NOTIF_API_POST_CASINO_PLAY_CONFIRMATION_REQUEST_FINISHED", response.getCasinoPlayConfirmationResponse(), null);
                        }



                        // The daily-bonus flag depends only on the daily-credit status, so it can
                        // be set even when the casino confirmation in the same chain failed. A
                        // flag that is already set is left as it is.
                        if(response != null && response.getCreateDailyCreditResponseStatusCode() == HttpStatus.OK.value()) {
                            if(!SharedPreferencesManager.getInstance().hasReceivedDailyLoginBonus())
                                SharedPreferencesManager.getInstance().setHasReceivedDailyLoginBonus(true);
                        }

                        // This broadcast runs for every result, including a null response or a
                        // failed casino part, so its listeners must check both status codes
                        // themselves.
                        broadcastRequestFinished(identifier,"NOTIF_API_POST_CASINO_PLAY_CONFIRMATION_AND_CREATE_DAILY_CREDIT_AS_CHAIN_REQUEST_FINISHED",response,null);

                    }


                    @Override
                    protected void onError(Exception ex) {
                        super.onError(ex);

                        Logger2.debug("DataServices", "luckySpinBonusDebug:    postCasinoPlayConfirmationAndDailyLoginAsChainRequest() - onError - exception = " + ex);
                        removePendingRequest(identifier, playId);
                        notifyRequestError(identifier, ex);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        Logger2.debug("DataServices", "luckySpinBonusDebug:    postCasinoPlayConfirmationAndDailyLoginAsChainRequest() - onStart");

                        notifyRequestStarted(identifier);
                    }

                });
            }
        }
    }

    /**
     * Completes registration for an existing profile by email. On success it updates the login
     * mode and cached user, refetches the profile, finishes the form, navigates and shows a
     * notification.
     */
    public void registerProfileWithEmail(RegisterProfileEmailRequestDto registrationDto) {

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.RegistrationProfileWithEmail;
        if (canSendRequests() && !paused && registrationDto != null && tryStartRequest(identifier, registrationDto)) {

            apiClient.requestRegisterProfileEmail(registrationDto, new ResponseCallback<UserProfile>() {

                @Override
                protected void onServiceResult(UserProfile userProfile) {
                    super.onServiceResult(userProfile);
                    removePendingRequest(identifier, registrationDto);

                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Registered_Full_Data, "DataServices - requestFullRegistrationForExistingAnonymousProfile");
                    // The anonymous-email flag is cleared only if a user is cached.
                    if (DataCachingManager.getInstance().getCurrentUser() != null) {
                        DataCachingManager.getInstance().getCurrentUser().setIsEmailAnonymous(false);
                    }

                    // The profile is refetched with the session's API key, because this response
                    // carries a profile rather than a key.
                    requestUserProfileWithApiKey(session.getApiKey(),identifier,false,null,true);

                    RegistrationFormController.getInstance().onRequestCompleted();

                    Intent intent = new Intent("NOTIF_Registration_For_Anonymous_Finished");
                    // The profile extra is added only when the response has one. The request
                    // identifier is always included.
                    if (userProfile != null)
                        intent.putExtra("FLIRTDS_NOTIF_Param_Data", userProfile);
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", identifier);
                    RegistrationFormController.getInstance().intentCallback.deliver(intent);

                    MainActivity.getInstance().getFragmentRouter().navigateTo(21);

                    final HashMap<NotificationArgs, Object> notificationArgs;

                    // Only on the settings page does the notification carry an action, which hides
                    // the splash view and broadcasts a logout request locally.
                    if (NavigationManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_Settings) {
                        Runnable logoutRunnable = () -> {
                            NavigationManager.getInstance().hideSplashScreenView2(false);
                            Intent intent2 = new Intent("NOTIF_Logout_User_Requested");
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.getInstance());
                            localBroadcastManager.sendBroadcast(intent2);
                        };
                        notificationArgs = MyNotificationManager.getInstance().getArgsFactory().messageArgsWithAction(20, logoutRunnable);
                    } else {
                        notificationArgs = MyNotificationManager.getInstance().getArgsFactory().messageArgs(20);
                    }

                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_FullRegistered, notificationArgs);

                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, registrationDto);
                    RegistrationFormController.getInstance().onRequestCompleted();

                    if (ex instanceof HttpClientErrorException) {
                        if (((HttpClientErrorException) ex).getStatusCode() == HttpStatus.BAD_REQUEST &&
                                ((HttpClientErrorException) ex).getMessage().contains("resse wird bereits verwendet")) {
                            // The email-in-use notice is shown only for a 400 whose message
                            // contains this exact text, compared case-sensitively. Other 400s and
                            // other errors only notify listeners.
                            HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().emailAlreadyInUseArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notificationArgs);
                        }
                    }
                    notifyRequestError(identifier, ex);

                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    public void validateRegistration2(final ValidateRegistrationRequestDto validateRegistrationRequest)
    {
        if(!canSendRequests() || paused)
            return;


        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.Validate;
        if (tryStartRequest(identifier, validateRegistrationRequest)) {

            apiClient.requestValidateData(validateRegistrationRequest, new ResponseCallback<ValidateResponse>() {

                @Override
                protected void onServiceResult(ValidateResponse validateResponse) {
                    super.onServiceResult(validateResponse);
                    removePendingRequest(identifier, validateRegistrationRequest);

                    Logger2.debug("DataServices", "GooglePlacesDebug:    validateRegistration() - onServiceResult");

                    // A null response clears the pending entry without broadcasting or reporting
                    // an error.
                    if (validateResponse != null) {
                        broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.Validate, "NOTIF_Validate_Request_Finished", validateResponse, validateRegistrationRequest);
                    }
                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, validateRegistrationRequest);

                    Logger2.debug("DataServices", "GooglePlacesDebug:    validateRegistration() - onError - error = " + ex.toString());
                    notifyRequestError(identifier, ex);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }




    @Nullable
    public CounterLikeNewResponse getCounterLikeNew() {
        return counterLikeNew;
    }

    public void startCasinoPlay() {
        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CasinoStart;
            // The pending key here is the identifier with a null argument, so the removal calls
            // below must also pass null to clear it.
            if (tryStartRequest(identifier, null)) {
                apiClient.postCasinoPlayStart(new ResponseCallback<CasinoPostStartPlayResponse>() {

                    @Override
                    protected void onServiceResult(CasinoPostStartPlayResponse casinoPostStartPlayResponse) {
                        removePendingRequest(identifier, null);

                        super.onServiceResult(casinoPostStartPlayResponse);
                        if (casinoPostStartPlayResponse != null) {
                            casinoStartPlayResponse = casinoPostStartPlayResponse;
                            // Each started play subtracts its cost from pendingIndex. For example,
                            // -1 with a cost of 3 becomes -4.
                            pendingIndex -= casinoPostStartPlayResponse.getCost();
                            broadcastRequestFinished(identifier, "NOTIF_API_POST_CASINO_START_PLAY_REQUEST_FINISHED", casinoPostStartPlayResponse, null);
                        }
                    }

                    @Override
                    protected void onError(Exception ex) {
                        removePendingRequest(identifier, null);
                        super.onError(ex);
                        notifyRequestError(identifier, ex);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        notifyRequestStarted(identifier);
                    }


                });
            }
        }
    }

    public void removeImageAvatar() {
        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ChangeImageState;
            if (tryStartRequest(identifier, null)) {
                apiClient.requestRemoveImageAvatar(new ResponseCallback<UserProfile>() {

                    @Override
                    protected void onServiceResult(UserProfile userProfile) {
                        super.onServiceResult(userProfile);
                        removePendingRequest(identifier, null);
                        // The cache is updated only when the returned profile belongs to the
                        // current user. The broadcast carries no data, so listeners must read the
                        // cached profile.
                        if (userProfile != null && DataCachingManager.getInstance().isCurrentUserSlug(userProfile.getSlug())) {
                            DataCachingManager.getInstance().updateCurrentUser(userProfile);
                            broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                        }
                    }

                    @Override
                    protected void onError(Exception ex) {
                        super.onError(ex);
                        removePendingRequest(identifier, null);
                        notifyRequestError(identifier, ex);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        notifyRequestStarted(identifier);
                    }
                });
            }
        }
    }
}
