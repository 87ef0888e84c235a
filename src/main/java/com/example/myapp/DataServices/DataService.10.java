package com.example.myapp.DataServices;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyStickerGroupResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.InstagramUserProfile;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.StickerManager;
import com.example.myapp.networking.ResponseCallback;
import com.example.myapp.constants.Identifiers;
import app.auth.InstagramLoginManager;
import app.util.Logger2;
import app.util.Utils;
import session.SessionManager;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import requests.GalleryListRequest;

import app.notifications.MyNotificationManager;

/**
 * Issues API requests and reacts to socket events. Every request method follows the same pattern:
 * it checks canSendRequests() and the paused flag, registers the request through tryStartRequest,
 * announces it in onStart, and calls removePendingRequest first in both onServiceResult and
 * onError, so the pending entry is cleared whichever way the call ends.
 */
public class DataService implements IFlirtSocketEventHandler
{
    /**
     * volatile so that a write to this reference from one thread is seen by reads on other
     * threads.
     */
    private static volatile DataService instance;
    private MyApiClientInterface apiClient;
    /**
     * Allocated lazily by setCoordinates and then reused; index 0 holds latitude and index 1 holds
     * longitude.
     */
    private double[] coordinates;
    private long lastRequestTime;
    private long lastRequestTime2;
    public long lastDisconnectTime;
    private SessionManager session;
    private CounterLikeNewResponse counterLikeNew;
    /**
     * Starts at Integer.MAX_VALUE, not 0.
     */
    private int analyticsScore = Integer.MAX_VALUE;
    private CasinoGetStatusResponse casinoStatus = null;
    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;
    private boolean buyingSticker = false;
    private String deviceId;
    private boolean busy;
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private float progress = 0.0F;
    private final ScheduledExecutorService scheduler;
    /**
     * The request methods test only `paused`; this flag is not read by any of them.
     */
    private boolean isPaused = false;
    private int pendingIndex = -1;
    private boolean awaitingResponse = false;
    private boolean paused = false;
    /**
     * -1 means updatePreBalance has not yet seen a server balance of zero.
     */
    private int cachedCounterState = -1;

    /**
     * Sends a third-party login. Nothing is sent if identifier or auth is null or empty, if
     * requests are blocked or paused, or if loginMode is not one of the four handled strings.
     */
    public void authenticateUser2(@NonNull String loginMode, String identifier, String auth, boolean createAccount,
                                  boolean avatarVisible, String instagram_user_id)
    {
        if (canSendRequests() && !paused)
        {
            if (identifier == null || identifier.isEmpty() || auth == null || auth.isEmpty())
            {
                return;
            }

            // Stays null for an unrecognised loginMode, and the null check below then skips the
            // request. The DTO is still built in that case.
            RequestIdentifier requestId = null;
            switch (loginMode)
            {
                case "facebook":
                    requestId = RequestIdentifier.LoginWithFacebook;
                    break;
                case "apple":
                    requestId = RequestIdentifier.LoginWithApple;
                    break;
                case "google":
                    requestId = RequestIdentifier.LoginWithGoogle;
                    break;
                case "instagram":
                    requestId = RequestIdentifier.LoginWithInstagram;
                    break;
            }

            UserAuthenticationDto userAuth = (new UserAuthenticationDto(loginMode));
            userAuth.setIdentifier(identifier);
            userAuth.setAuth((auth));

            if (requestId != null && tryStartRequest(requestId, userAuth))
            {
                // The switch reassigns requestId, so it is not effectively final and cannot be
                // captured by the anonymous callback. This final copy can.
                final RequestIdentifier requestId2 = requestId;

                apiClient.requestUserLogin(userAuth, new ResponseCallback<AuthenticationResponse>()
                {
                    @Override
                    protected void onStart()
                    {
                        super.onStart();

                        Logger2.log("DataServices", "intentStartupDebug:    authenticateUser() - onStart");

                        notifyRequestStarted(requestId2);
                    }
                    @Override
                    protected void onServiceResult(AuthenticationResponse response)
                    {
                        super.onServiceResult(response);

                        removePendingRequest(requestId2, userAuth);

                        Logger2.log("DataServices", "intentStartupDebug:    authenticateUser() - onServiceResult");

                        if (response != null)
                        {
                            // An Instagram reply that carries both a user id and a token skips the
                            // persist-id, login-mode and api-key steps in the else branch. It only
                            // hands the token on, or hides the splash screen when creating an
                            // account.
                            if (requestId2 == RequestIdentifier.LoginWithInstagram && response.getInstagramUserId() != null &&
                                    !response.getInstagramUserId().isEmpty() && response.getInstagramToken() != null && !response.getInstagramToken().isEmpty())
                            {
                                if (!createAccount)
                                {
                                    InstagramLoginManager.getInstance().onAccessTokenReceived2(response.getInstagramUserId(), response.getInstagramToken());
                                }
                                else
                                {
                                    if (ViewManager.getInstance().isSplashScreenVisible())
                                    {
                                        ViewManager.getInstance().hideSplashScreen(false);
                                    }
                                }
                            }
                            else
                            {
                                AppSession.getInstance().setPersistId(response.getPersistID());
                                if (requestId2 == RequestIdentifier.LoginWithFacebook)
                                {
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Facebook_Login_Full_Data,
                                            "DataServices - authenticateFacebookUser - success");
                                }
                                else if (requestId2 == RequestIdentifier.LoginWithInstagram)
                                {
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Instagram_Login_Full_Data,
                                            "DataServices - authenticateInstagramUser - success");
                                }
                                else if (requestId2 == RequestIdentifier.LoginWithGoogle)
                                {
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Google_Login_Full_Data,
                                            "DataServices - authenticateGoogleUser - success");
                                }
                                else if (requestId2 == RequestIdentifier.LoginWithApple)
                                {
                                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Apple_Login_Full_Data,
                                            "DataServices - authenticateGoogleUser - success");
                                }

                                // The follow-up sendRequest runs only with a non-empty api key.
                                // Otherwise the failure is only reported, and no error is
                                // signalled to listeners.
                                if (response.getApiKey() != null && !response.getApiKey().isEmpty())
                                {
                                    sendRequest(response.getApiKey(), requestId2, true);
                                }
                                else
                                {
                                    ErrorReporter.reportMessage("api-key is null or empty in response of successful dating_authenticate call");
                                }
                            }
                        }
                    }
                    @Override
                    protected void onError(Exception result)
                    {
                        super.onError(result);

                        removePendingRequest(requestId2, userAuth);

                        // HTTP 410: the support-mail prompt appears only for a non-proxy account
                        // creation. The splash screen is hidden in either case.
                        if (result instanceof HttpClientErrorException && ((HttpClientErrorException) result).getStatusCode() == HttpStatus.GONE)
                        {
                            if (!userAuth.useProxyCall() && createAccount)
                            {
                                Logger2.log("DataServices", "registrationDebug:    authenticateUser() - onServiceResult() - profile is deactivated");

                                // This runs later, when the user acts on the notification, so the
                                // activity may be gone by then. The liveness check guards that.
                                Runnable issueCheckEmailLambda = () -> {
                                    if (MainActivity.getInstance().isActivityAlive())
                                    {
                                        Utils.sendSupportMail();
                                    }
                                };
                                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error,
                                        MyNotificationManager.getInstance().getArgsFactory().noMailPromptArgs(null, issueCheckEmailLambda, true));
                            }

                            if (ViewManager.getInstance().isSplashScreenVisible())
                            {
                                ViewManager.getInstance().hideSplashScreen(false);
                            }
                        }
                        else if (result instanceof HttpClientErrorException && ((HttpClientErrorException) result).getStatusCode() == HttpStatus.NOT_FOUND && !createAccount)
                        {
                            if (requestId2 == RequestIdentifier.LoginWithFacebook)
                            {
                                BasicRegistrationInformation.getInstance().handleProviderLoginResult(requestId2, avatarVisible, instagram_user_id);
                            }
                            else if (requestId2 != RequestIdentifier.LoginWithInstagram)
                            {
                                ValidateEmailRequestDto validateDto = new ValidateEmailRequestDto();
                                validateDto.setMail(instagram_user_id);
                                validateThirdPartyEmail2(validateDto, requestId2, avatarVisible, false);
                            }
                        }
                        else
                        {
                            if (ViewManager.getInstance().isSplashScreenVisible())
                            {
                                ViewManager.getInstance().hideSplashScreen(false);
                            }
                        }

                        Logger2.log("DataServices", "intentStartupDebug:    authenticateUser() - onError - exception = " + result.toString());

                        // Runs for every error branch above, after the branch-specific handling.
                        notifyRequestError(requestId2, result);
                    }
                });
            }
        }
    }

    /**
     * Asks for the Instagram profile. Success and failure both end in
     * onInstagramUserProfileReceived2, so the login flow continues either way.
     */
    public void requestInstagramUserProfile2()
    {
        Logger2.log("DataServices", "instagramDebug - requestInstagramUserProfile()");

        if (canSendRequests() && !paused)
        {
            RequestIdentifier requestId = RequestIdentifier.INSTAGRAM_API_REQUEST_USER_PROFILE;

            if (tryStartRequest(requestId, null))
            {
                apiClient.requestInstagramUserProfile(new ResponseCallback<InstagramUserProfile>()
                {
                    @Override
                    protected void onStart()
                    {
                        super.onStart();

                        Logger2.log("DataServices", "instagramDebug - requestInstagramUserProfile() - onStart()");

                        notifyRequestStarted(requestId);
                    }
                    @Override
                    protected void onServiceResult(InstagramUserProfile result)
                    {
                        super.onServiceResult(result);

                        Logger2.log("DataServices", "instagramDebug - requestInstagramUserProfile() - onServiceResult() - result.username = " + result.getInstagramUsername());

                        removePendingRequest(requestId, null);

                        // Passed on before the broadcast, so the login manager has the profile
                        // before listeners react.
                        InstagramLoginManager.getInstance().onInstagramUserProfileReceived2(result);

                        broadcastRequestFinished(requestId, "INSTAGRAM_API_REQUEST_USER_PROFILE_FINISHED", result, null);
                    }
                    @Override
                    protected void onError(Exception result)
                    {
                        super.onError(result);

                        Logger2.log("DataServices", "instagramDebug - requestInstagramUserProfile() - onError() - exception = " + result.getMessage());

                        removePendingRequest(requestId, null);

                        ErrorReporter.reportException(result, "getting instagram username from instagram-api failed! App will proceed without username.");

                        // we want to proceed anyways
                        InstagramLoginManager.getInstance().onInstagramUserProfileReceived2(null);

                        notifyRequestError(requestId, result);
                    }
                });
            }
        }
    }


    /**
     * Caches changeSign only when serverBalance is 0. Any other balance returns the previously
     * cached value, which is -1 if nothing has been cached. Example: (0, 1) returns 1, and a later
     * (50, -1) still returns 1.
     */
    public int updatePreBalance(int serverBalance, int changeSign) {
        if (serverBalance == 0) {
            cachedCounterState = changeSign;
        }
        Logger2.log("DataServices", "first_sale set pre_balance: " +cachedCounterState);
        return cachedCounterState;
    }


    /**
     * A fresh connect records the sync time and schedules a refresh. A reconnect only records the
     * time.
     */
    @Override
    public void onSocketConnect()
    {
        Logger2.log("DataServices", "socketDebug:    onSocketConnect()");
        lastRequestTime = AppSession.getInstance().readSyncTime(true);
        scheduleRefresh(true);
    }
    @Override
    public void onSocketDisconnect()
    {
        Logger2.log("DataServices", "socketDebug:    onSocketDisconnect()");
        // Stored in a separate field, so lastRequestTime still holds the time of the last connect.
        lastDisconnectTime = AppSession.getInstance().readSyncTime(true);
    }
    @Override
    public void onSocketReconnect()
    {
        Logger2.log("DataServices", "socketDebug:    onSocketReconnect()");
        lastRequestTime = AppSession.getInstance().readSyncTime(true);
    }
    /**
     * Returns true only when the login request was actually dispatched. It returns false if
     * requests are blocked or paused, which gets reported, and also if tryStartRequest refuses,
     * which does not.
     */
    public boolean authorizeUserNormally2(@NonNull String loginMode, String identifier, String auth, boolean createAccount, boolean avatarVisible)
    {
        Logger2.log("DataServices", "intentStartupDebug:    authorizeUserNormally() with callback");

        boolean canSendRequests = canSendRequests();
        if (canSendRequests && !paused)
        {
            RequestIdentifier requestId = RequestIdentifier.LoginUser;
            UserAuthenticationDto userAuthenticationDto = (new UserAuthenticationDto(loginMode));
            userAuthenticationDto.setIdentifier(identifier);
            userAuthenticationDto.setAuth((auth));

            if (tryStartRequest(requestId, userAuthenticationDto))
            {
                apiClient.requestUserLogin(userAuthenticationDto, new ResponseCallback<AuthenticationResponse>()
                {
                    @Override
                    protected void onStart()
                    {
                        super.onStart();

                        Logger2.log("DataServices", "intentStartupDebug:    authorizeUserNormally() - onStart");

                        notifyRequestStarted(requestId);
                    }
                    @Override
                    protected void onServiceResult(AuthenticationResponse response)
                    {
                        super.onServiceResult(response);

                        removePendingRequest(requestId, userAuthenticationDto);

                        Logger2.log("DataServices", "intentStartupDebug:    authorizeUserNormally() - onServiceResult");

                        // The session is set up only when no own profile is cached yet. A null
                        // response also falls to the else branch, where only the splash screen is
                        // hidden.
                        if (response != null && DataCachingManager.getInstance().getCurrentUser() == null)
                        {
                            AppSession.getInstance().setPersistId(response.getPersistID());

                            BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Normal_Login_Full_Data, "DataServices - authorizeUserNormally");

                            if (response.getApiKey() != null && !response.getApiKey().isEmpty())
                            {
                                // For account creation, listeners hear about the authentication
                                // before the follow-up request goes out.
                                if (createAccount)
                                {
                                    broadcastRequestFinished(requestId, "NOTIF_API_Login_Authenticated", null, null);
                                }

                                sendRequest(response.getApiKey(), requestId, true);
                            }
                            else
                            {
                                ErrorReporter.reportMessage("api-key is null or empty in response of successful dating_proxy_authenticate call");
                                // Without an api key the flow goes to email verification instead
                                // of stopping.
                                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION, null);
                                ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                            }
                        }
                        else
                        {
                            ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                            if (DataCachingManager.getInstance().getCurrentUser() != null)
                            {
                                ErrorReporter.reportException(new Throwable("own profile is already loaded in response of successful dating_proxy_authenticate call"),
                                        "own profile is already loaded in response of successful dating_proxy_authenticate call");
                                // A profile is already loaded. Unless auto-login is on, the login
                                // is completed only if the user is still on a pre-login or
                                // registration page. Every other page is left alone.
                                if (!MainActivity.autoLoginEnabled)
                                {
                                    Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();
                                    if (currentPage != null)
                                    {
                                        switch (currentPage)
                                        {
                                            case PAGE_INITIAL_APP_START:
                                            case PAGE_LOGIN:
                                            case PAGE_FORGOT_PASSWORD:
                                            case Page_PasswordReset:
                                            case PAGE_REGISTRATION_GENDER:
                                            case PAGE_REGISTRATION_AGE:
                                            case PAGE_REGISTRATION_LOCATION:
                                            case PAGE_REGISTRATION_USERNAME:
                                                MainActivity.getInstance().handleUserLogin();
                                                break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    @Override
                    protected void onError(Exception result)
                    {
                        super.onError(result);

                        removePendingRequest(requestId, userAuthenticationDto);

                        if (result instanceof HttpClientErrorException)
                        {
                            if (((HttpClientErrorException) result).getStatusCode() == HttpStatus.GONE)
                            {
                                // A 410 hides the splash screen with true as the first argument.
                                // Every other error uses false.
                                ViewManager.getInstance().hideSplashScreenDelayed(true, true);

                                if (!userAuthenticationDto.useProxyCall() && createAccount)
                                {
                                    Logger2.log("DataServices", "registrationDebug:    authorizeUserNormally() - onServiceResult() - profile is deactivated");

                                    Runnable issueCheckEmailLambda = () -> {
                                        if (MainActivity.getInstance().isActivityAlive())
                                        {
                                            Utils.sendSupportMail();
                                        }
                                    };
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error,
                                            MyNotificationManager.getInstance().getArgsFactory().noMailPromptArgs(null, issueCheckEmailLambda, true));
                                }
                            }
                            else
                            {
                                ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                            }
                        }
                        else
                        {
                            ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                        }

                        Logger2.log("DataServices", "intentStartupDebug:    authorizeUserNormally() - onError - exception = " + result.toString());

                        notifyRequestError(requestId, result);
                    }
                });

                return true;
            }
        }
        else
        {
            // Reached when requests cannot be sent or when the paused flag is set. The message
            // tells the two cases apart.
            String errorMessage = "";

            if (!canSendRequests)
            {
                errorMessage = "authorize normal request was not possible";
            }
            else
            {
                errorMessage = "authorize normal request failed because server considered to be down";
            }

            ErrorReporter.reportException(new Throwable(errorMessage), errorMessage);
        }

        return false;
    }
    /**
     * Fetches one page of profiles for the LIKE list. It requires a session token. A request with
     * limit <= 0 is still sent, but its result is neither cached nor broadcast.
     */
    public void requestLikeList2(int limit, int offset)
    {
        Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeList(offset = " + offset + ")");

        if (session.getSessionToken() != null && canSendRequests() && !paused)
        {
            RequestIdentifier requestId = RequestIdentifier.LIKE_PROFILES_LIST;

            GalleryListRequest galleryListRequest = new GalleryListRequest();
            galleryListRequest.setLimit(limit);
            galleryListRequest.setOffset(offset);

            if (tryStartRequest(requestId, null))
            {
                apiClient.requestLikeList(galleryListRequest, new ResponseCallback<UserProfileListResponse>()
                {
                    @Override
                    protected void onStart()
                    {
                        super.onStart();

                        notifyRequestStarted(requestId);
                    }
                    @Override
                    protected void onServiceResult(UserProfileListResponse response)
                    {
                        super.onServiceResult(response);

                        removePendingRequest(requestId, null);

                        Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeList(limit = " + limit + " ; offset = " + offset + ") - onServiceResult");

                        if (limit > 0)
                        {
                            // With a null response or null list there is no finish broadcast and
                            // no error notification, so listeners receive neither.
                            if (response != null && response.getList() != null)
                            {
                                Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeList() - onServiceResult - result seems valid");

                                // offset 0 is the first page. The cached list is cleared before
                                // the new page is added, because clearing afterwards would discard
                                // the page just fetched.
                                if (offset == 0)
                                {
                                    Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeList() - onServiceResult - clearCachedLikeList");

                                    DataCachingManager.getInstance().clearLikeList(false);
                                }

                                DataCachingManager.getInstance().cacheProfilesByIdentifier(response.getList(), Identifiers.UserListTypeIdentifier.LIKE);

                                // Marked as fetched only after the first page has been cached.
                                if (offset == 0)
                                {
                                    DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.LIKE);
                                }

                                // The offset goes out with the broadcast so receivers can tell a
                                // first page from a later one.
                                broadcastRequestFinished(requestId, "NOTIF_API_GET_LIKE_PROFILES_LIST_REQUEST_FINISHED", response, offset);
                            }
                        }
                    }
                    @Override
                    protected void onError(Exception result)
                    {
                        super.onError(result);

                        removePendingRequest(requestId, null);

                        notifyRequestError(requestId, result);
                    }
                });
            }
        }
    }
    /**
     * Latitude is clamped to [-90, 90]. Longitude is wrapped into [-180, 180). NaN passes through
     * unchanged, because Math.max/min return NaN and the range test is false.
     */
    public void setCoordinates(double lat, double lng)
    {
        if (coordinates == null)
        {
            coordinates = new double[2];
        }

        lat = Math.max(-90, Math.min(90, lat));
        if (lng < -180 || lng >= 180)
        {
            // Java's % keeps the sign of the dividend. Adding 360 and taking % again gives a value
            // in [0, 360). Examples: 190 gives 10 % 360 = 10, 370 % 360 = 10, 10 - 180 = -170.
            // -190 gives -370 % 360 = -10, 350, 350 - 180 = 170. 180 gives -180.
            lng = ((lng - 180) % 360 + 360) % 360 - 180;
        }

        coordinates[0] = lat;
        coordinates[1] = lng;
    }

    /**
     * Blocks a profile. The loading symbol is hidden on both success and error.
     */
    public void blockUser(String slugToBlock)
    {
        if (canSendRequests() && !paused)
        {
            RequestIdentifier requestId = RequestIdentifier.BlockingUser;

            if (tryStartRequest(requestId, slugToBlock))
            {
                apiClient.requestBlockUser(slugToBlock, true, new ResponseCallback<UserProfile>()
                {
                    @Override
                    protected void onStart()
                    {
                        super.onStart();

                        notifyRequestStarted(requestId);
                    }
                    @Override
                    protected void onServiceResult(UserProfile result)
                    {
                        super.onServiceResult(result);

                        removePendingRequest(requestId, slugToBlock);

                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().blockProfileSuccessArgs(result);
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);

                        // The like counter is refreshed after a block, before the cached lists are
                        // updated and the finish broadcast goes out.
                        requestCounterLikeNew();

                        // The cached lists are updated before the broadcast, so receivers already
                        // see the blocked profile removed or changed.
                        DataCachingManager.getInstance().handleUserBlockedInCachedLists2(result);

                        broadcastRequestFinished(requestId, "NOTIF_API_Block_Or_Unblock_User_Finished", slugToBlock, true);

                        ViewManager.getInstance().hideLoadingSymbol2();
                    }
                    @Override
                    protected void onError(Exception result)
                    {
                        super.onError(result);

                        removePendingRequest(requestId, slugToBlock);

                        notifyRequestError(requestId, result);

                        ViewManager.getInstance().hideLoadingSymbol2();
                    }
                });
            }
        }
    }
    /**
     * Fetches one page of the LIKE_ME list. highlight is passed to the server and also triggers a
     * counter refresh after a result.
     */
    public void requestLikeMeList2(int limit, int offset, boolean highlight, final Runnable callback)
    {
        Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeMeList(offset = " + offset + ")");

        if (session.getSessionToken() != null && canSendRequests() && !paused)
        {
            RequestIdentifier requestId = RequestIdentifier.LIKE_ME_PROFILES_LIST;

            GalleryListRequest galleryListRequest = new GalleryListRequest();
            galleryListRequest.setLimit(limit);
            galleryListRequest.setOffset(offset);
            galleryListRequest.setHighlight(highlight);

            if (tryStartRequest(requestId, null))
            {
                apiClient.requestLikeMeList(galleryListRequest, new ResponseCallback<UserProfileListResponse>()
                {
                    @Override
                    protected void onStart()
                    {
                        super.onStart();

                        notifyRequestStarted(requestId);
                    }
                    @Override
                    protected void onServiceResult(UserProfileListResponse response)
                    {
                        super.onServiceResult(response);

                        removePendingRequest(requestId, null);

                        Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeMeList(limit = " + limit + " ; offset = " + offset + ") - onServiceResult");

                        if (highlight)
                        {
                            requestCounterLikeNew();
                        }

                        // The callback runs on the main thread 4000 ms after any result, even a
                        // null one or one with limit <= 0. It does not run on error.
                        if (callback != null)
                        {
                            new Handler(Looper.getMainLooper()).postDelayed(callback, 4000);
                        }

                        if (limit > 0)
                        {
                            if (response != null && response.getList() != null)
                            {
                                Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeMeList() - onServiceResult - result seems valid");

                                // Same order as in requestLikeList2: clear before caching on the
                                // first page, and mark as fetched after it.
                                if (offset == 0)
                                {
                                    Logger2.log("DataServices", "matchGameVoteDebug:     requestLikeMeList() - onServiceResult - clearCachedLikeList");

                                    DataCachingManager.getInstance().clearLikeMeList(false);
                                }

                                DataCachingManager.getInstance().cacheProfilesByIdentifier(response.getList(), Identifiers.UserListTypeIdentifier.LIKE_ME);

                                if (offset == 0)
                                {
                                    DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.LIKE_ME);
                                }

                                broadcastRequestFinished(requestId, "NOTIF_API_GET_LIKE_ME_PROFILES_LIST_REQUEST_FINISHED", response, offset);
                            }
                        }
                    }
                    @Override
                    protected void onError(Exception result)
                    {
                        super.onError(result);

                        removePendingRequest(requestId, null);

                        notifyRequestError(requestId, result);
                    }
                });
            }
        }
    }
    /**
     * Writes lastRequestTime2, not the lastRequestTime set by the socket handlers.
     */
    public void setLastSyncTime(long answerCameFromSocket)
    {
        lastRequestTime2 = answerCameFromSocket;
    }
    /**
     * Buys a sticker group. The chat fragment's pending-purchase flag is cleared on both success
     * and error.
     */
    public void buyStickerGroup(final String stickerGroupId, final String context) {
        if (canSendRequests() && !paused) {
            RequestIdentifier requestId = RequestIdentifier.BuySticker;

            if (tryStartRequest(requestId, stickerGroupId)) {
                apiClient.buyStickerGroup(stickerGroupId, new ResponseCallback<BuyStickerGroupResponse>() {
                    @Override
                    protected void onStart() {
                        super.onStart();
                        notifyRequestStarted(requestId);
                    }

                    @Override
                    protected void onServiceResult(BuyStickerGroupResponse response) {
                        super.onServiceResult(response);
                        removePendingRequest(requestId, stickerGroupId);
                        // Set only on success. Nothing here resets it.
                        buyingSticker = true;
                        // The sticker list is requested again so the purchased group appears.
                        StickerManager.getInstance().requestStickers();
                        ChatviewRedesignedFragment.stickerPurchasePending = false;
                        broadcastRequestFinished(requestId, "NOTIF_API_Chat_Conversation_Get_Sticker_Finished", response, null);
                    }

                    @Override
                    protected void onError(Exception e) {
                        super.onError(e);
                        removePendingRequest(requestId, stickerGroupId);
                        ChatviewRedesignedFragment.stickerPurchasePending = false;
                        // Errors here go through broadcastRequestError with the caller's context,
                        // not through notifyRequestError.
                        broadcastRequestError(requestId, e, context);
                    }
                });
            }
        }
    }
}
