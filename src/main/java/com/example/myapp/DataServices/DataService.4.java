package com.example.myapp.DataServices;

import android.location.Location;
import android.location.LocationManager;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDeviceNotificationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GenericResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ReportUserReasonIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataTransferObjects.ReportUserRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.example.myapp.constants.Identifiers$PageIdentifier;
import com.example.myapp.constants.Identifiers$UserListTypeIdentifier;
import com.example.myapp.NavigationManager;
import com.example.myapp.networking.ResponseCallback;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.Logger2;
import app.util.Utils;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import auth.SessionManager;

import requests.GalleryListRequest;
import requests.ReportUserRequest;

import app.notifications.MyNotificationManager;

/**
 * This class is responsible for handling the communication to the network regarding simple requests of lists and users or simple
 * send of information about events triggered by the app.
 */
public class DataService implements IFlirtSocketEventHandler {

    private static volatile DataService instance;
    private boolean busy;
    private MyApiClientInterface apiClient;
    private SessionManager session;
    private SettingsResponse settingsResponse;
    private long lastRequestTime;
    private long lastRequestTime2;
    private String pendingSlug;
    private String countryCode;
    private String noNearbyUsers;
    private String deviceId;
    private BigDecimal amount;
    private int analyticsScore = Integer.MAX_VALUE;
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private float progress = 0f;
    private int activeUploadCount = 0;
    private int pendingIndex = -1;
    private int cachedCounterState = -1;
    private boolean buyingSticker = false;
    private boolean awaitingResponse = false;
    private boolean paused = false;
    private boolean isPaused = false;
    private final ScheduledExecutorService scheduler;

    public void validateThirdPartyEmail2(ValidateEmailRequestDto requestDto, final DataServiceGlobals$RequestIdentifier requestIdentifier, final boolean fullFirstName, boolean performLogIn) {
        Logger2.debug("DataServices", "startDebug:    validateThirdPartyEmail()");
        if (canSendRequests() && !paused) {
            Logger2.debug("DataServices", "startDebug:    validateThirdPartyEmail() - requestsOrPostsArePossible");
            final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.ValidateEmail;
            if (tryStartRequest(request, requestDto)) {
                apiClient.requestValidateEmailData(requestDto, performLogIn, new ResponseCallback<ValidateResponse>() {
                    @Override
                    protected void onServiceResult(final ValidateResponse response) {
                        super.onServiceResult(response);
                        // Each callback releases the pending entry with the same identifier and
                        // argument that were passed to tryStartRequest, so a later call with the
                        // same email can start again.
                        removePendingRequest(request, requestDto);
                        if (requestIdentifier != null && requestDto != null) {
                            // Only a response whose valid list contains "email" continues the
                            // provider login. Every other result ends on the splash screen below.
                            if (Utils.jsonArrayContains(response.valid, "email")) {
                                BasicRegistrationInformation.getInstance().handleProviderLoginResult(requestIdentifier,
                                                                                                     fullFirstName,
                                                                                                     requestDto.getMail());
                            } else {
                                if (Utils.jsonArrayContains(response.conflict, "email")) {
                                    // Both dialog options navigate the same way. From the initial
                                    // start page they open the login page, and from the
                                    // forgot-password page they go back one step. On any other
                                    // page they do not navigate. Cancel resets the pending
                                    // navigation state, while log-in sets deeplinkPending instead.
                                    Runnable cancelOptionRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            NavigationManager.getInstance().resetPendingState();
                                            final Identifiers$PageIdentifier currentPage2 = NavigationManager.getInstance().getCurrentPage2();
                                            if (currentPage2 == Identifiers$PageIdentifier.PAGE_INITIAL_APP_START) {
                                                NavigationManager.getInstance().goToPage2(Identifiers$PageIdentifier.PAGE_LOGIN, null);
                                            }
                                            else if (currentPage2 == Identifiers$PageIdentifier.PAGE_FORGOT_PASSWORD) {
                                                NavigationManager.getInstance().goBackOnce();
                                            }
                                        }
                                    };
                                    Runnable logInOptionRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            NavigationManager.deeplinkPending = true;
                                            final Identifiers$PageIdentifier currentPage2 = NavigationManager.getInstance().getCurrentPage2();
                                            if (currentPage2 == Identifiers$PageIdentifier.PAGE_INITIAL_APP_START) {
                                                NavigationManager.getInstance().goToPage2(Identifiers$PageIdentifier.PAGE_LOGIN, null);
                                            }
                                            else if (currentPage2 == Identifiers$PageIdentifier.PAGE_FORGOT_PASSWORD) {
                                                NavigationManager.getInstance().goBackOnce();
                                            }
                                        }
                                    };
                                    // A conflict dialog exists only for Instagram, Google and
                                    // Apple. Any other identifier, for example LoginWithFacebook,
                                    // gets no dialog, but the splash screen is still hidden below.
                                    if (requestIdentifier == DataServiceGlobals$RequestIdentifier.LoginWithInstagram) {
                                        final HashMap<NotificationArgs, Object> notifyConflict = MyNotificationManager.getInstance().getArgsFactory().createAccountConflictArgs(cancelOptionRunnable, logInOptionRunnable, BasicRegistrationInformation.PROVIDER_INSTAGRAM);
                                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, notifyConflict);
                                    }
                                    else if (requestIdentifier == DataServiceGlobals$RequestIdentifier.LoginWithGoogle) {
                                        final HashMap<NotificationArgs, Object> notifyConflict = MyNotificationManager.getInstance().getArgsFactory().createAccountConflictArgs(cancelOptionRunnable, logInOptionRunnable, BasicRegistrationInformation.PROVIDER_GOOGLE);
                                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, notifyConflict);
                                    }
                                    else if (requestIdentifier == DataServiceGlobals$RequestIdentifier.LoginWithApple) {
                                        final HashMap<NotificationArgs, Object> notifyConflict = MyNotificationManager.getInstance().getArgsFactory().createAccountConflictArgs(cancelOptionRunnable, logInOptionRunnable, BasicRegistrationInformation.PROVIDER_APPLE);
                                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, notifyConflict);
                                    }
                                }
                                // This runs for a conflict and for a result that is neither valid
                                // nor a conflict, so the splash screen is never left up after a
                                // failed validation.
                                NavigationManager.getInstance().hideSplashScreenDelayed(false, false);
                            }
                        }
                    }

                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);
                        removePendingRequest(request, requestDto);
                        Logger2.debug("DataServices", "startDebug:    validateThirdPartyEmail() - onError - exception = " + exception.toString());

                        // This uses the same null check as the success path, so calls made without
                        // an identifier or dto never touch the splash screen.
                        if (requestIdentifier != null && requestDto != null) {
                            NavigationManager.getInstance().hideSplashScreen(false);
                        }
                    }

                });
            }
            else {
                // When tryStartRequest declines, no callback will ever run, so the splash screen
                // must be hidden here or it would stay up.
                if (requestIdentifier != null && requestDto != null) {
                    NavigationManager.getInstance().hideSplashScreen(false);
                }
            }
        }
        else {
            // When requests are not possible or the service is paused, the splash screen is hidden
            // here for the same reason.
            if (requestIdentifier != null && requestDto != null) {
                NavigationManager.getInstance().hideSplashScreen(false);
            }
        }
    }

    public int getPendingIndex() {
        return pendingIndex;
    }

    public void sendCurrentLocation2(final Location currentLocation) {
        boolean requestsAllowed = this.canSendRequests() && (!this.paused);
        // currentLocation must not be null; it is dereferenced for logging before any other check.
        Logger2.debug("DataServices", "userLocationDebug:    sendCurrentLocation(location = " + currentLocation.toString() + ") requestsOrPostsArePossible? " + requestsAllowed);
        if (session.getAuthToken() == null || !requestsAllowed) {
            return;
        }
        Logger2.debug("DataServices", "userLocationDebug1:    sendCurrentLocation() - requestsOrPostsArePossible and Update is not in progress yet");

        final long time = getLastRequestTime();
        final long newTime = ApiClient.getInstance().getCurrentTime(true);
        final long delta = newTime - time;

        // skip if a location was already sent within the last two minutes
        if ((time != 0L) && (delta <= 2 * 60 * 1000)) {
            return;
        }
        Location lastSent = null;
        final double[] distances = getDistances();
        // Float.MAX_VALUE stands in when no previous coordinates are stored, so the first location
        // always passes the distance test below.
        float distanceInMetersBetweenLocations = Float.MAX_VALUE;
        if (distances != null) {
            lastSent = new Location(LocationManager.GPS_PROVIDER);
            lastSent.setLatitude(distances[0]);
            lastSent.setLongitude(distances[1]);
            distanceInMetersBetweenLocations = currentLocation.distanceTo(lastSent);
            Logger2.debug("DataServices", "userLocationDebug1:    sendCurrentLocation() - App has values of last submitted User-Location: lastSubmittedLocation: " + lastSent.toString() + " ;  currentUserLocation: " + currentLocation.toString() + " ;  distance between = " + distanceInMetersBetweenLocations + " m");
        }
        double distance = (double) distanceInMetersBetweenLocations;
        // The test is strictly greater than 1000 m. A move of exactly 1000 m is not sent, and
        // neither is one of 400 m, even after the two-minute window has passed.
        if (distance > 1000) { // over 1 km
            final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.UpdateLocation;
            // The location object itself is the pending key and is released in both callbacks.
            if (tryStartRequest(request, currentLocation)) {
                apiClient.postLocation(currentLocation, new ResponseCallback<UserProfile>() {
                    @Override
                    protected void onServiceResult(UserProfile profile) {
                        super.onServiceResult(profile);
                        removePendingRequest(request, currentLocation);
                        Logger2.debug("DataServices", "userLocationDebug1:    sendCurrentLocation() - postLocation() - onServiceResult()");
                        // The coordinates and the send time are updated only for a non-null
                        // profile. After a null result the old baseline stays, so the next call
                        // measures against it again. The finished broadcast goes out either way.
                        if (profile != null) {
                            setCoordinates(currentLocation.getLatitude(), currentLocation.getLongitude());
                            lastRequestTime2 = ApiClient.getInstance().getCurrentTime(true);
                            SharedPreferencesManager.getInstance().storeLastLocationUpdate();
                            // The radar list is ordered by distance, so a new position makes the
                            // cached list stale.
                            DataCachingManager.getInstance().markListDirtyAndNotify(Identifiers$UserListTypeIdentifier.RADAR);
                        }
                        broadcastRequestFinished(request, "NOTIF_Update_Location_Finished", profile, null);
                    }

                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);
                        removePendingRequest(request, currentLocation);
                        Logger2.debug("DataServices", "userLocationDebug1:    sendCurrentLocation() - postLocation() - onError()");
                        notifyRequestError(request, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        Logger2.debug("DataServices", "userLocationDebug1:    sendCurrentLocation() - postLocation() - onStart()");
                        notifyRequestStarted(request);
                    }
                });

            }
        }
    }

    public void removeHiddenImage(int imageId) {
        if (session.getAuthToken() == null || !canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.REMOVE_IMAGE_HIDDEN;
        if (tryStartRequest(request, imageId)) {
            apiClient.requestRemoveImageHidden(imageId, new ResponseCallback<UserProfileImage>() {
                @Override
                protected void onServiceResult(final UserProfileImage image) {
                    super.onServiceResult(image);
                    removePendingRequest(request, imageId);
                    // The image update and the finished broadcast happen only while a current user
                    // is cached. Otherwise the result is dropped without any notification.
                    if (DataCachingManager.getInstance().getCurrentUser() != null) {
                        DataCachingManager.getInstance().getCurrentUser().updateImage(image);
                        broadcastRequestFinished(request, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                    }
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    removePendingRequest(request, imageId);
                    notifyRequestError(request, exception);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(request);
                }
            });
        }
    }

    public boolean restoreSessionWithApiKey(boolean sendRequest) {
        String apiKey = SharedPreferencesManager.getInstance().restoreApiKeyAndLoginStatus();
        if (apiKey == null || apiKey.isEmpty()) {
            return false;
        }
        DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.LoginUser;
        // The stored login status decides which login identifier the request is tagged with. Any
        // status not listed keeps LoginUser.
        switch (BasicRegistrationInformation.getInstance().getCurrentLoginStatus()) {
            case App_Logged_In_Facebook:
                request = DataServiceGlobals$RequestIdentifier.LoginWithFacebook;
                break;
            case App_Logged_In_Instagram:
                request = DataServiceGlobals$RequestIdentifier.LoginWithInstagram;
                break;
            case App_Logged_In_Google:
                request = DataServiceGlobals$RequestIdentifier.LoginWithGoogle;
                break;
            case App_Logged_In_Apple:
                request = DataServiceGlobals$RequestIdentifier.LoginWithApple;
                break;
        }
        Logger2.debug("DataServices", "startDebug:    MainActivity - wasAbleToRestoreAndUseApiKey() - calling requestUserProfileUsingApiKey");
        if (sendRequest) {
            sendRequest(apiKey, request, false);
        }
        // The result reports only that a non-empty key was stored. It is true even when
        // sendRequest is false and nothing is sent.
        return true;
    }

    public SettingsResponse getSettingsResponse() {
        return settingsResponse;
    }

    public void sendAdjustTrackerToken(String adjustTrackerToken) {
        if (session.getAuthToken() == null || !canSendRequests() || paused) {
            return;
        }
        if (adjustTrackerToken == null || adjustTrackerToken.isEmpty()) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.AdjustTrackerToken;
        if (tryStartRequest(request, adjustTrackerToken)) {
            apiClient.postAdjustTrackerToken(adjustTrackerToken, new ResponseCallback<GenericResponse>() {
                @Override
                protected void onServiceResult(GenericResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, adjustTrackerToken);
                    // The pending flag is cleared only after the server accepts the token, so a
                    // failed post leaves it set.
                    session.setAdjustTrackerTokenPending(false);

                    broadcastRequestFinished(request, "NOTIF_Post_AdjustTrackerTokenFinished", null, null);
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    notifyRequestError(request, exception);
                    removePendingRequest(request, adjustTrackerToken);
                }

                // Unlike the other requests, this one sends no started notification.
                @Override
                protected void onStart() {
                    super.onStart();
                }

            });

        }
    }

    public void requestPasswordReset(final String email) {
        // No auth token is required here, because a password reset is requested while logged out.
        if (!canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.RequestResetPassword;
        if (tryStartRequest(request, email)) {
            apiClient.requestResetPassword(email, new ResponseCallback<EmptyResponse>() {
                @Override
                protected void onServiceResult(EmptyResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, email);
                    final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().createPasswordResetEmailSentArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_Email_Received, notificationArgs);
                    // The login page opens only when no user is cached, so a logged-in user stays
                    // on the current page.
                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        NavigationManager.getInstance().goToPage2(Identifiers$PageIdentifier.PAGE_LOGIN, null);
                    }
                    broadcastRequestFinished(request, "NOTIF_Request_Reset_Password_Token_Finished", result, null);
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    removePendingRequest(request, email);
                    // A 404 means the email is unknown. It gets its own notification and is not
                    // forwarded through notifyRequestError. All other errors show the general
                    // error and are forwarded.
                    if ((exception instanceof HttpClientErrorException) &&
                            (((HttpClientErrorException) exception).getStatusCode() == HttpStatus.NOT_FOUND)) {
                        final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().createEmailNotFoundArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, notificationArgs);
                        if (DataCachingManager.getInstance().getCurrentUser() == null) {
                            NavigationManager.getInstance().goToPage2(Identifiers$PageIdentifier.PAGE_LOGIN, null);
                        }
                    }
                    else {
                        final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().createGeneralErrorArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_General_Error, notificationArgs);
                        notifyRequestError(request, exception);
                    }
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(request);
                }
            });
        }
    }

    /**
     * Allows to restore credentials if present.
     * This function restores credentials and validates them by a request to the Backend.
     * @return True if it was possible to restore any and initiate the validation-request. False if no credentials are present.
     */
    public boolean restoreLoginCredentials() {
        String name = SharedPreferencesManager.getInstance().getUserName();
        final String pw = SharedPreferencesManager.getInstance().getPassword();

        // Stored username credentials take precedence over Facebook ones. The name must be 5 to 30
        // characters inclusive, so a 4-character name falls through to the Facebook check.
        if ((name != null) && (!name.isEmpty()) && (name.length() >= 5) && (name.length() <= 30) && (pw.length() >= 1)) {
            authorizeUserNormally2("username", name, pw, false, false);
            return true;
        }

        final String facebookId = SharedPreferencesManager.getInstance().getFacebookId();
        final String facebookToken = SharedPreferencesManager.getInstance().getFacebookToken();
        // Both the Facebook id and the token must be non-empty. If only one is stored, nothing is
        // restored and false is returned.
        if ((facebookId != null) && (!facebookId.isEmpty()) && (facebookToken != null) && (!facebookToken.isEmpty())) {
            authenticateUser2("facebook", facebookId, facebookToken, true, false, null);
            return true;
        }

        return false;
    }

    public int getCurrentPage() {
        return activeUploadCount;
    }

    public void registerFcmToken(final String token) {
        // The token is logged before it is checked, so a null or empty token still appears in the
        // log.
        Logger2.debug("DataServices", "FirebaseDebug:    registerFcmToken - DEVICE_FIREBASE_TOKEN BASE: " + token);
        if (session.getAuthToken() == null || !canSendRequests() || paused) {
            return;
        }
        if (token == null || token.isEmpty()) {
            return;
        }
        Logger2.debug("DataServices", "FirebaseDebug:    registerFcmToken - request is possible");
        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.RegisterFcmToken;
        if (tryStartRequest(request, token)) {
            apiClient.registerDeviceNotification(token, new ResponseCallback<CreateDeviceNotificationResponse>() {
                @Override
                protected void onServiceResult(CreateDeviceNotificationResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, token);
                    // The session keeps the token only after the server confirms registration, so
                    // after a failure the previously stored token remains.
                    session.setFcmToken(token);

                    broadcastRequestFinished(request, "NOTIF_Register_Device_Finished", null, null);
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    removePendingRequest(request, token);
                    Logger2.debug("DataServices", "FirebaseDebug:    registerFcmToken - server-request failed");
                    notifyRequestError(request, exception);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.debug("DataServices", "FirebaseDebug:    registerFcmToken - server-request started");
                    notifyRequestStarted(request);
                }
            });
        }
    }

    public void respondToGalleryRequest(final String userId, final boolean accept) {
        if (session.getAuthToken() == null || !canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.RESPOND_TO_GALLERY_REQUEST;
        // The pending key is the user id alone, not the accept flag, so an accept and a decline
        // for the same user share one key.
        if (tryStartRequest(request, userId)) {
            apiClient.requestHandleGalleryRequest(userId, accept, new ResponseCallback<MessageStructure>() {
                @Override
                protected void onServiceResult(final MessageStructure result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, userId);
                    DataCachingManager.getInstance().markGalleryAccessUpdated(true);
                    // Only an accepted request fetches the profile again. The request is marked as
                    // responded in both cases.
                    if (accept) {
                        requestProfile(userId, false);
                    }
                    DataCachingManager.getInstance().markGalleryRequestsResponded(userId);
                    broadcastRequestFinished(request, "NOTIF_API_RESPOND_TO_GALLERY_REQUEST_REQUEST_FINISHED", userId, null);
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    removePendingRequest(request, userId);
                    notifyRequestError(request, exception);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(request);
                }

            });
        }
    }

    public String getCachedKey() {
        return this.pendingSlug;
    }

    public void requestRadarProfiles(final int limit, final int offset) {
        Logger2.debug("DataServices", "RadarListDebug:    requestSearchByDistanceUsersList(limit = " + limit + ", offset = " + offset + ")");
        if (session.getAuthToken() == null || !canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.RADAR_PROFILES_LIST;
        final GalleryListRequest arg = new GalleryListRequest();
        arg.setLimit(limit);
        arg.setOffset(offset);
        if (tryStartRequest(request, arg)) {
            apiClient.requestGetSearchDistanceUsersList(limit, offset, new ResponseCallback<UserProfileListResponse>() {
                @Override
                protected void onServiceResult(final UserProfileListResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, arg);
                    Logger2.debug("DataServices", "RadarListDebug:    requestSearchByDistanceUsersList() - onServiceResult()");
                    // A null result or list returns without a broadcast. The pending entry has
                    // already been released above, so a retry can start.
                    if ((result == null) || (result.getList() == null)) {
                        return;
                    }
                    Logger2.debug("DataServices", "RadarListDebug:    requestSearchByDistanceUsersList() - onServiceResult() - result.getTotal() = " + result.getTotal());
                    // An offset of 0 is treated as a fresh first page. The cached radar list is
                    // cleared before the new profiles are stored and is marked fetched afterwards.
                    // For example, limit 20 with offset 0 replaces the list, while offset 20 adds
                    // the next 20 without clearing.
                    if (offset == 0) {
                        if (DataCachingManager.getInstance().getProfileList(Identifiers$UserListTypeIdentifier.RADAR) != null) {
                            Logger2.debug("DataServices", "RadarListDebug:     clearCachedRadarProfilesList requestRadarUsersList");
                            DataCachingManager.getInstance().clearRadarList(false);
                        }
                    }
                    DataCachingManager.getInstance().cacheProfilesByIdentifier(result.getList(), Identifiers$UserListTypeIdentifier.RADAR);
                    if (offset == 0) {
                        DataCachingManager.getInstance().markListFetched(Identifiers$UserListTypeIdentifier.RADAR);
                    }
                    broadcastRequestFinished(request, "NOTIF_API_GET_RADAR_PROFILES_LIST_REQUEST_FINISHED", result, offset);
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    removePendingRequest(request, arg);
                    Logger2.debug("DataServices", "RadarListDebug:    requestSearchByDistanceUsersList() - onError(exception = " + exception + ")");
                    // Only a 500 status clears the radar list, passing true. Other errors leave
                    // the cached list as it was.
                    if ((exception instanceof HttpClientErrorException)
                            && (((HttpClientErrorException) exception).getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR)) {
                        Logger2.debug("DataServices", "RadarListDebug:     requestSearchByDistanceUsersList() - clearCachedRadarProfilesList");
                        DataCachingManager.getInstance().clearRadarList(true);
                    }
                    notifyRequestError(request, exception);
                }

                @Override
                protected void onStart() {
                    Logger2.debug("DataServices", "RadarListDebug:    requestSearchByDistanceUsersList() - onStart()");
                    super.onStart();
                    notifyRequestStarted(request);
                }
            });
        }
    }

    public BigDecimal getAmount() {
        return this.amount;
    }

    /**
     * This function cares about issueing a new report. It sends the details to perform it.
     * @param userId The unique key of the user, that has to be reported
     * @param reason The reason, that is associated with the users attitude.
     * @param message The further details to describe the exact cause.
     */
    public void reportUserOrContent(String userId, ReportUserReasonIdentifier reason, String message) {
        if (session.getAuthToken() == null || !canSendRequests() || paused) {
            return;
        }

        final DataServiceGlobals$RequestIdentifier request = DataServiceGlobals$RequestIdentifier.ReportUserOrContent;
        final ReportUserRequestDto dto = new ReportUserRequestDto();
        // The reason is sent as its enum ordinal, so reordering, inserting or removing
        // ReportUserReasonIdentifier constants changes which id the server receives. A null reason
        // throws here, before any request is started.
        dto.setReasonId(reason.ordinal());
        dto.setTextMessage(message);
        final ReportUserRequest arg = new ReportUserRequest();
        arg.setUserId(userId);
        arg.setDto(dto);
        if (tryStartRequest(request, arg)) {
            apiClient.requestReportUserOrContent(userId, dto, new ResponseCallback<UserProfile>() {
                @Override
                protected void onServiceResult(final UserProfile result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, arg);
                    broadcastRequestFinished(request, "NOTIF_Report_User_Finished", result, userId);
                }

                @Override
                protected void onError(Exception exception) {
                    super.onError(exception);
                    removePendingRequest(request, arg);
                    notifyRequestError(request, exception);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(request);
                }

            });

        }
    }

}
