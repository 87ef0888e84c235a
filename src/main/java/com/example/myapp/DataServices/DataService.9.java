package com.example.myapp.DataServices;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import androidx.annotation.Nullable;
import app.auth.AppleLoginManager;
import app.auth.GoogleLoginManager;
import app.data.characteristics.SessionManager;
import app.notifications.MyNotificationManager;
import app.requests.GalleryListRequest;
import app.requests.UserProfileOptions;
import app.util.ImageHelper;
import app.util.ImageLoadCallback;
import app.util.Logger2;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ProfileLoginListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendStickerRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers$ImageWidthIdentifier;
import com.example.myapp.constants.Identifiers$NotificationIdentifier;
import com.example.myapp.constants.Identifiers$UserListTypeIdentifier;
import com.example.myapp.networking.ResponseCallback;
import com.squareup.picasso.Picasso;

import dating.tindoo.app.R;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpStatusCodeException;

/**
 * Each request method has the same shape. It returns early when requests are blocked or paused,
 * claims its identifier with tryStartRequest, and releases it with removePendingRequest in both
 * the result and error callbacks before broadcasting. Skipping the release would make
 * tryStartRequest refuse later calls for that identifier.
 */
public class DataService implements IFlirtSocketEventHandler {
    /**
     * volatile makes a write to the shared instance from one thread visible to other threads
     * without locking.
     */
    private static volatile DataService instance;
    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;
    private SessionManager session;
    private boolean busy;
    private long lastRequestTime2;

    private final ScheduledExecutorService scheduler;
    private String apiKey;
    private String deviceId;
    private String pendingSlug;
    private int upperLimit = Integer.MAX_VALUE;
    private float ratio = 0.0F;
    private int activeUploadCount = 0;
    private int pendingIndex = -1;
    private String countryCode;
    private BigDecimal balance;
    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;
    private int cachedCounterState = -1;
    private boolean counterBalanceLoaded;
    private CounterLikeNewResponse counterLikeNew;
    private String noNearbyUsers;
    /**
     * Every request path and the socket writing event check this flag; while it is true, calls
     * return without doing anything, apart from the login retries scheduled above.
     */
    private boolean paused = false;

    public void createProfileLogin(final UserAuthenticationDto dto, final boolean retry) {
        Logger2.log("DataServices", "settingsDebug:    requestCreateProfileLogin()");
        // Without a session nothing is scheduled, even when retry is set. With a session but
        // requests blocked or the service paused, loginRetryB tries again after 5 seconds.
        if (this.session.getSession() == null || !canSendRequests() || paused)
        {
            if (retry && session.getSession() != null) {
                scheduler.schedule(() -> {
                    loginRetryB(dto, retry);
                }, 5, TimeUnit.SECONDS);
            }
            return;
        }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.CreateProfileLogin;
        // When tryStartRequest refuses to start, the call is not dropped if retry is set:
        // loginRetryA runs it again after 21 seconds.
        if (tryStartRequest(identifier, dto)) {
            apiClient.requestCreateProfileLogin(dto, new ResponseCallback<EmptyResponse>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices", "settingsDebug:    requestCreateProfileLogin() - onStart()");
                }

                @Override
                protected void onServiceResult(EmptyResponse response) {
                    super.onServiceResult(response);
                    // The identifier is released first so that a scheduled retry or a later call
                    // with the same identifier is not refused by tryStartRequest.
                    removePendingRequest(identifier, null);
                    Logger2.log("DataServices", "settingsDebug:    requestCreateProfileLogin() onServiceResult()");
                    UserProfile profile = DataCachingManager.getInstance().getCurrentUser();
                    if ("google".equals(dto.getType())) {
                        DataCachingManager.getInstance().setHasCachedConversations(true);
                        final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createLoginLinkedArgs(MyApplication.getInstance().getString(R.string.google));
                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, args);
                        // For an anonymous-email profile, the provider's email is registered with
                        // a generated random password, but only if the provider reported a
                        // non-empty email. The splash screen is then hidden with false, while a
                        // profile with a real email hides it with true.
                        if (profile.isEmailAnonymous()) {
                            if ((GoogleLoginManager.getInstance().getEmail() != null
                                    && !GoogleLoginManager.getInstance().getEmail().isEmpty())) {
                                final RegisterProfileEmailRequestDto requestDto = new RegisterProfileEmailRequestDto(
                                        GoogleLoginManager.getInstance().getEmail(), BasicRegistrationInformation.generateRandomPassword());
                                registerProfileWithEmail(requestDto);
                            }
                            ViewManager.getInstance().hideSplashScreen(false);
                        } else {
                            ViewManager.getInstance().hideSplashScreen(true);
                        }
                    } else if ("facebook".equals(dto.getType())) {
                        if (DataCachingManager.getInstance().getCurrentUser() != null) {
                            DataCachingManager.getInstance().getCurrentUser().setFb_connected(true);
                        }
                        DataCachingManager.getInstance().setFilterActive(true);
                        final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createLoginLinkedArgs(MyApplication.getInstance().getString(R.string.facebook));
                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_ChatMessage_Received, args);
                    } else if ("apple".equals(dto.getType())) {
                        DataCachingManager.getInstance().setPromoEnabled(true);
                        final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createLoginLinkedArgs(MyApplication.getInstance().getString(R.string.apple));
                        MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Unspecified, args);
                        if (profile.isEmailAnonymous()) {
                            if ((AppleLoginManager.getInstance().getEmail() != null
                                    && !AppleLoginManager.getInstance().getEmail().isEmpty())) {
                                final RegisterProfileEmailRequestDto requestDto = new RegisterProfileEmailRequestDto(
                                        AppleLoginManager.getInstance().getEmail(), BasicRegistrationInformation.generateRandomPassword());
                                registerProfileWithEmail(requestDto);
                            }
                            ViewManager.getInstance().hideSplashScreen(false);
                        } else {
                            ViewManager.getInstance().hideSplashScreen(true);
                        }
                    }
                    // This broadcast runs for every login type, including ones that match none of
                    // the branches above.
                    broadcastRequestFinished(identifier, "NOTIF_API_Update_Settings_Finished", response, null);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    removePendingRequest(identifier, null);
                    Logger2.log("DataServices", "settingsDebug:    requestCreateProfileLogin() - onError() exception: " + e);
                    // Retry unless the server rejected the request with a non-5xx client error
                    if (retry && (!(e instanceof HttpClientErrorException) || ((HttpClientErrorException) e).getStatusCode().is5xxServerError())) {
                        scheduler.schedule(() -> {
                            retryCreateProfileLogin(dto, retry);
                        }, 21, TimeUnit.SECONDS);
                    } else if ("facebook".equals(dto.getType())) {
                            final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createLoginLinkFailedArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers$NotificationIdentifier.Notification_ChatMessage_Received, args);
                        }

                    // The error is reported even when a retry has been scheduled, so listeners may
                    // see several errors for one logical login.
                    notifyRequestError(identifier, e);
                }

                // This goes back through createProfileLogin, so the session, paused and
                // duplicate-request checks apply again on every retry.
                private void retryCreateProfileLogin(UserAuthenticationDto dto, boolean retry) {
                    createProfileLogin(dto, retry);
                }
            });
        } else if (retry) {
            scheduler.schedule(() -> {
                loginRetryA(dto, retry);
            }, 21, TimeUnit.SECONDS);
        }
    }

    /**
     * Only needs a socket client and an unpaused service; unlike the requests, it does not check
     * the session or canSendRequests.
     */
    public void sendProfileWriting(String slug) {
        if (socketClient != null && !paused) {
            socketClient.sendProfileWritingEvent(slug);
        }
    }

    public void deleteGalleryAccess(final String userSlug) {
        Logger2.log("DataServices", "requestDeleteGalleryAccess");
        if (!canSendRequests() || paused) {
            return;
        }
        Logger2.log("DataServices", "requestDeleteGalleryAccess requestsOrPostsArePossible..");
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.DELETE_GALLERY_ACCESS;
        final UserProfileOptions options = new UserProfileOptions();
        options.setSlug(userSlug);
        // options holds only the slug and is the key passed to both tryStartRequest and
        // removePendingRequest, so the same object must be used for the release.
        if (tryStartRequest(identifier, options)) {
            Logger2.log("DataServices", "requestDeleteGalleryAccess checkPendingRequestsList..");
            apiClient.requestDeleteGalleryAccess(userSlug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }

                @Override
                protected void onServiceResult(UserProfile profile) {
                    super.onServiceResult(profile);
                    Logger2.log("DataServices", "requestDeleteGalleryAccess onServiceResult");
                    removePendingRequest(identifier, options);
                    // The local gallery access list changes only after the server confirms; an
                    // error leaves it untouched.
                    DataCachingManager.getInstance().removeFromGalleryAccessList(userSlug);
                    broadcastRequestFinished(identifier, "NOTIF_API_DELETE_GALLERY_ACCESS_REQUEST_FINISHED", profile, null);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    removePendingRequest(identifier, options);
                    Logger2.log("DataServices", "requestDeleteGalleryAccess onError");
                    notifyRequestError(identifier, e);
                }
            });
        }
    }

    public void sendChatSticker(final String slug, final String message, @Nullable final String localId, final String tempId) {
        // A null or empty slug or message ends the call silently, with no start, error or finish
        // notification.
        if (session.getSession() == null || canSendRequests() == false || paused || slug == null || slug.isEmpty() || message == null || message.isEmpty()) {
            return;
        }
        // The socket connection attempt happens before the HTTP post and does not depend on its
        // outcome.
        connectSocketIfReady();
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.CHAT_SEND_STICKER_MESSAGE;
        final ConversationSendStickerRequestDto requestDto = new ConversationSendStickerRequestDto();
        requestDto.setSlug(slug);
        requestDto.setSticker(message);
        // The optional localId is sent as the sticker's text and may be null. tempId is never
        // sent; it only goes back to listeners so they can match the result to the pending
        // message.
        requestDto.setText(localId);
        if (tryStartRequest(identifier, requestDto))
        {
            apiClient.postConversationSendSticker(requestDto, new ResponseCallback<MessageStructure>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }

                @Override
                protected void onServiceResult(MessageStructure result) {
                    super.onServiceResult(result);
                    removePendingRequest(identifier, requestDto);
                    // The send button's spam protection is cleared on success and again on error;
                    // without both, the button would stay locked after a failed send.
                    ChatviewRedesignedFragment.sendButtonSpamProtectionActive = false;
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_SEND_STICKER_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED", result, tempId);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    removePendingRequest(identifier, requestDto);
                    if (e instanceof HttpClientErrorException) {
                        HttpStatusCodeException httpError = (HttpClientErrorException) e;
                        // A 403 for a slug that is not already blocked adds that slug to the
                        // ignored list.
                        if (!DataCachingManager.getInstance().isBlockedSlug(slug) && httpError.getStatusCode() == HttpStatus.FORBIDDEN) {
                            DataCachingManager.getInstance().addIgnoredSlug(slug);
                        }
                    }
                    ChatviewRedesignedFragment.sendButtonSpamProtectionActive = false;
                    // The error is broadcast with tempId so the pending message that failed can be
                    // identified.
                    broadcastRequestError(identifier, e, tempId);
                }
            });
        }
    }

    public void setCurrentConversation(String slug) {
        apiKey = slug;
        SharedPreferencesManager.getInstance().setAppStoreCountryCode(slug);
    }

    /**
     * Loads the image at an eighth of the display width, then calls deleteProfileImage in both
     * cases. The boolean tells it whether the load succeeded.
     */
    public void loadProfileImage(final UserProfileImage image) {
        int width = ImageHelper.getInstance().getDisplayWidth(Identifiers$ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
        ImageHelper.getInstance().loadImageSimple(image.getUrl(), width, true, new ImageLoadCallback() {
            @Override
            public void onLoadSucceeded(Bitmap result, Picasso.LoadedFrom from) {
                deleteProfileImage(image, true);
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                deleteProfileImage(image, false);
            }
        });
    }

    public void requestProfileLogin(final String username, final boolean retry) {
        Logger2.log("DataServices", "settingsDebug:    requestGetProfileLogin()");
        if (session.getSession() == null || !canSendRequests() || paused)
        {
            // Same retry timing as createProfileLogin: 5 seconds when requests are blocked, and 21
            // seconds when tryStartRequest refuses or a retryable error occurs.
            if (retry && session.getSession() != null) {
                scheduler.schedule(() -> {
                    retryStringActionB(username, retry);
                }, 5, TimeUnit.SECONDS);
            }
            return;
        }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.GetProfileLogin;
        final UserAuthenticationDto authDto = new UserAuthenticationDto(username);
        if (tryStartRequest(identifier, authDto)) {
            apiClient.requestGetProfileLogin(authDto, new ResponseCallback<ProfileLoginListResponse[]>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices", "settingsDebug:    requestGetProfileLogin() - onStart()");
                }

                @Override
                protected void onServiceResult(ProfileLoginListResponse[] results) {
                    super.onServiceResult(results);
                    removePendingRequest(identifier, null);
                    // A null or empty result releases the identifier and returns without any
                    // broadcast. This method never broadcasts a finish, even when results are
                    // present.
                    if ((results == null) || (results.length <= 0))
                        return;
                    Logger2.log("DataServices", "settingsDebug:    requestGetProfileLogin() onServiceResult()");
                    // Null entries and unknown provider types are skipped. Each known type only
                    // sets its cached flag; nothing is cleared here, so a provider missing from
                    // the list keeps any flag set earlier.
                    for (int i = 0; i < results.length; i++) {
                        if (results[i] == null)
                            continue;
                        if ("google".equals(results[i].getType())) {
                            DataCachingManager.getInstance().setHasCachedConversations(true);
                        } else if ("facebook".equals(results[i].getType())) {
                            if (DataCachingManager.getInstance().getCurrentUser() != null) {
                                DataCachingManager.getInstance().getCurrentUser().setFb_connected(true);
                            }
                            DataCachingManager.getInstance().setFilterActive(true);
                        } else if ("apple".equals(results[i].getType())) {
                            DataCachingManager.getInstance().setPromoEnabled(true);
                        }
                    }
                }

                // This goes back through requestProfileLogin so every retry passes the same gating
                // and dedupe checks again.
                private void retryRequestProfileLogin(String arg, boolean retry) {
                    requestProfileLogin(arg, retry);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    // Released before the retry decision so that the scheduled retry can claim the
                    // identifier again.
                    removePendingRequest(identifier, null);
                    Logger2.log("DataServices", "settingsDebug:    requestGetProfileLogin() - onError() exception: " + e);
                    // Retry unless the server rejected the request with a non-5xx client error
                    if (retry && (!(e instanceof HttpClientErrorException) || ((HttpClientErrorException) e).getStatusCode().is5xxServerError())) {
                        scheduler.schedule(() -> {
                            retryRequestProfileLogin(username, retry);
                        }, 21, TimeUnit.SECONDS);
                    }

                    notifyRequestError(identifier, e);
                }
            });
        } else if (retry) {
            scheduler.schedule(() -> {
                retryStringActionA(username, retry);
            }, 21, TimeUnit.SECONDS);
        }
    }

    public void setPendingUrl(String url) {
        deviceId = url;
    }

    public void deleteSelfProfile(final boolean retried) {
        if (session.getSession() == null || !canSendRequests() || paused)
        { return; }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.DeleteSelfUserProfile;
        if (tryStartRequest(identifier, null)) {
            apiClient.requestDeactivateProfile(new ResponseCallback<EmptyResponse>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }

                @Override
                protected void onServiceResult(EmptyResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(identifier, null);
                    broadcastRequestFinished(identifier, "NOTIF_Delete_User_Finished", null, null);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    removePendingRequest(identifier, null);
                    if (e instanceof HttpClientErrorException) {
                        HttpStatus statusCode = ((HttpClientErrorException) e).getStatusCode();
                        // A 401 on the repeated attempt is broadcast as a finished deletion, not
                        // as an error.
                        if (retried && statusCode == HttpStatus.UNAUTHORIZED) {
                            broadcastRequestFinished(identifier, "NOTIF_Delete_User_Finished", null, null);
                            return;
                        }
                        // The repeat passes true, so this branch fires at most once for each
                        // initial call.
                        if (!retried && statusCode == HttpStatus.INTERNAL_SERVER_ERROR) {
                            deleteSelfProfile(true);
                            return;
                        }
                        // The splash screen is hidden for any other client error, and the error is
                        // then reported below.
                        ViewManager.getInstance().hideSplashScreenDelayed(false, true);
                    }
                    notifyRequestError(identifier, e);
                }
            });
        }
    }

    public void setPendingSlug(String slug) {
        pendingSlug = slug;
        SharedPreferencesManager.getInstance().storeCurrencyCode();
    }

    public void clearState() {

    }

    void setLastAmount(final BigDecimal amount) {
        balance = amount;
    }

    public void loadGalleryAccessUsers(final int limit, final int offset) {
        // There is no session check here, only the request gate and the paused flag.
        if (!canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.GALLERY_ACCESS_PROFILES_LIST;
        final GalleryListRequest request = new GalleryListRequest();
        request.setLimit(limit);
        request.setOffset(offset);
        if (tryStartRequest(identifier, request)) {
            apiClient.requestGetGalleryAccessUsersList(request, new ResponseCallback<UserProfileListResponse>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }

                @Override
                protected void onServiceResult(UserProfileListResponse response) {
                    super.onServiceResult(response);
                    removePendingRequest(identifier, request);
                    // A null response or list leaves the cache untouched and sends no broadcast,
                    // so listeners hear nothing for this page.
                    if ((response == null) || (response.getList() == null)) {
                        return;
                    }
                    // Offset 0 marks the first page, so the list is cleared before caching and
                    // marked fetched afterwards; later pages are added to what is already cached.
                    // For example, limit 20 at offsets 0 then 20 gives one list of up to 40
                    // profiles.
                    if (offset == 0) {
                        DataCachingManager.getInstance().clearGalleryAccessList(false);
                    }
                    DataCachingManager.getInstance().cacheProfilesByIdentifier(
                            response.getList(),
                            Identifiers$UserListTypeIdentifier.GALLERY_ACCESS);
                    if (offset == 0) {
                        DataCachingManager.getInstance().markListFetched(Identifiers$UserListTypeIdentifier.GALLERY_ACCESS);
                    }
                    // The offset is passed as the broadcast extra so listeners can tell a first
                    // page from a later one.
                    broadcastRequestFinished(identifier, "NOTIF_API_GET_GALLERY_ACCESS_PROFILES_LIST_REQUEST_FINISHED", response, offset);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    removePendingRequest(identifier, request);
                    notifyRequestError(identifier, e);
                }
            });
        }
    }

    void setPendingProfileId(String slug) {
        countryCode = slug;
    }

    /**
     * Follows the same paging and caching rules as loadGalleryAccessUsers, applied to the gallery
     * request list.
     */
    public void loadGalleryRequestUsers(final int limit, final int offset) {
        if (!canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals$RequestIdentifier identifier = DataServiceGlobals$RequestIdentifier.GALLERY_REQUEST_PROFILES_LIST;
        final GalleryListRequest request = new GalleryListRequest();
        request.setLimit(limit);
        request.setOffset(offset);
        if (tryStartRequest(identifier, request)) {
            apiClient.requestGetGalleryRequestUsersList(request, new ResponseCallback<UserProfileListResponse>() {
                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }

                @Override
                protected void onServiceResult(UserProfileListResponse response) {
                    super.onServiceResult(response);
                    removePendingRequest(identifier, request);
                    if ((response == null) || (response.getList() == null)) {
                        return;
                    }
                    // A first page replaces the cached request list; a later offset adds to it.
                    if (offset == 0) {
                        DataCachingManager.getInstance().clearGalleryRequestList(false);
                    }
                    DataCachingManager.getInstance().cacheProfilesByIdentifier(
                            response.getList(),
                            Identifiers$UserListTypeIdentifier.GALLERY_REQUEST);
                    if (offset == 0) {
                        DataCachingManager.getInstance().markListFetched(Identifiers$UserListTypeIdentifier.GALLERY_REQUEST);
                    }
                    broadcastRequestFinished(identifier, "NOTIF_API_GET_GALLERY_REQUEST_PROFILES_LIST_REQUEST_FINISHED", response, offset);
                }

                @Override
                protected void onError(Exception e) {
                    super.onError(e);
                    removePendingRequest(identifier, request);
                    notifyRequestError(identifier, e);
                }
            });
        }
    }

    public int getUpdatedPreBalance() {
        return updatePreBalance(activeUploadCount, pendingIndex);
    }
}
