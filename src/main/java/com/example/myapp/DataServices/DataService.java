package com.example.myapp.DataServices;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeAllResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.MediaUploadResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PrepareMediaUploadResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.MediaUploadTypeIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.DataServices.RequestDataContainer.MediaUploadItem;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.networking.ResponseCallback;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.CacheRefresher;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import app.notifications.MyNotificationManager;

import settings.SessionManager;

import net.dorredex.lib.NetworkIdentity;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DataService implements IFlirtSocketEventHandler {

    protected Context context;
    private boolean busy;

    private static volatile DataService instance;

    public long lastDisconnectTime;
    private boolean initialized;

    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;

    private int analyticsScore = Integer.MAX_VALUE;
    private final ScheduledExecutorService scheduler;

    private double[] coordinates;
    private SessionManager session;
    private SettingsResponse settingsResponse;

    private long lastRequestTime = 0;
    private long lastRequestTime2 = 0;


    private String apiKey;
    private String pendingSlug;
    private String deviceId;
    private BigDecimal balance;
    private String countryIso3;
    private String countryCode;
    private String noNearbyUsers;
    private String cachedText;
    private CouponCodeResponse couponCode;
    private boolean counterBalanceLoaded;
    private final ArrayList<String> googleProductIds = new ArrayList<>();
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private final AtomicBoolean isFetching = new AtomicBoolean(false);
    private boolean initialized2 = false;
    private float progress = 0.0F;
    private int pageNumber = 1;
    private CounterLikeAllResponse cachedCounterAll;
    private CounterLikeNewResponse counterLikeNew;

    private int activeUploadCount = 0;
    private int cachedCounterState = -1;
    private int lastCounterState = -1;
    private CasinoGetStatusResponse casinoStatus = null;
    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;
    private boolean buyingSticker = false;
    private boolean awaitingResponse = false;
    private boolean isSyncing = false;



    private boolean paused = false;
    private boolean isPaused = false;

    /**
     * Static and shared by every caller. All reads and writes go through synchronized blocks on
     * this map itself.
     */
    private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();


    private DataService() {

        setupClients();

        initialized = true;

        int processors = Runtime.getRuntime().availableProcessors();
        // One scheduler thread per available processor, for example 8 threads on an 8-core device.
        this.scheduler = Executors.newScheduledThreadPool(processors);

    }


    /**
     * Sent through LocalBroadcastManager, so context must be set before any request finishes.
     */
    private void notifyRequestFinished(final DataServiceGlobals.RequestIdentifier requestIdentifier) {
        Intent result = new Intent("NOTIF_API_Request_Finshed");
        result.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestIdentifier);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    /**
     * Handles an incoming chat message. Marketing messages are reported and dropped. Any other
     * message is merged into the cached conversation, and the like counter is refreshed.
     */
    private void handleChatMessage(MessageStructure chatMessage, final ChatMessageTypeIdentifier messageTypeIdentifier) {
        // Only messages where isMaster() is false update the conversation's stored date, which
        // uses server time.
        if (!chatMessage.isMaster()) {
            Date refDate = new Date(AppSession.getInstance().getServerTimeMillis(true));
            DataCachingManager.getInstance().setUserDate(chatMessage.getConversationId(), refDate);
        }
        boolean isMarketingMessage = messageTypeIdentifier == ChatMessageTypeIdentifier.MARKETING_MESSAGE;
        Intent result = new Intent("NOTIF_SOCKET_CHAT_CONVERSATION_MESSAGE_RECEIVED");
        result.putExtra("FLIRTDS_NOTIF_Param_Data", chatMessage);
        Logger2.debug("DataServices", "pendingDispatchMessageDebug:     on Socket calling addMessageToList");
        Logger2.debug("DataServices", "marketingSocketDebug:     socketOnChatMessageReceived - isMarketingMessage = " + isMarketingMessage);
        if (isMarketingMessage) {
            ErrorReporter.reportWithMessage(new Exception(),
                    "new marketing-message on socket-event via old message-implementation. App will ignore this.");
        } else {
            Logger2.debug("DataServices", "marketingSocketDebug:     socketOnChatMessageReceived - isMarketingMessage = " + isMarketingMessage + " - calling addMessageToExistingCachedConversationMessagesResponse()");
            DataCachingManager.getInstance().addMessageToExistingConversation(chatMessage, null, null);
            requestCounterLikeNew();
            // When the cached conversation cannot be updated, the receive intent is handed to the
            // conversations request instead of being broadcast here. Listeners then get it through
            // that request, not immediately.
            if (!DataCachingManager.getInstance().updateConversationWithMessage(chatMessage, null, true, false, true)) {
                requestConversationsWithIntent(3, 0, result);
            } else {
                LocalBroadcastManager.getInstance(context).sendBroadcast(result);
            }
        }
    }

    private void requestPrepareMediaUpload(final MediaUploadTypeIdentifier mediaUploadTypeIdentifier, final Uri[] urisForFiles, boolean removeMetaData, boolean downScale, final UserProfile chatPartnerUserProfile, final String messageText, final String messageId, ArrayList<MediaUploadItem> mediaUploadItems2) {

        Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload");

        // images smaller than 400x400 are dropped from the upload
        int i = 0;
        // The index is not advanced after a removal, because remove shifts the next item into
        // position i.
        while (i < mediaUploadItems2.size()) {
            try {
                if (Utils.isImageMimeType(mediaUploadItems2.get(i).getMediaMimeType())) {
                    // An image is dropped only when both dimensions are known (greater than 0) and
                    // both are under 400. For example 300x300 is dropped, while 300x500 and 0x0
                    // are kept.
                    if (mediaUploadItems2.get(i).getMediaWidth() > 0 && mediaUploadItems2.get(i).getMediaHeight() > 0 && mediaUploadItems2.get(i).getMediaWidth() < 400 && mediaUploadItems2.get(i).getMediaHeight() < 400) {
                        // This mutates the caller's list, so the caller sees the filtered items
                        // afterwards.
                        mediaUploadItems2.remove(i);
                        continue;
                    }
                    Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - creating item #" + i + " - image successfully added to upload-array");
                }
            } catch (Throwable throwable) {
                // An item that throws while being checked is reported and kept, and the loop moves
                // on.
                ErrorReporter.report(throwable);
            }
            i++;
        }

        final MediaUploadItem[] mediaUploadItems = mediaUploadItems2.toArray(new MediaUploadItem[0]);

        if (mediaUploadItems.length <= 0) {
            Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - mediaUploadItems.length <= 0");
            // When every item was filtered out, the error is posted to the main looper after 100
            // ms. The copied files are deleted and the pending chat message is removed, so nothing
            // is left waiting for an upload that never happens.
            new Handler(Looper.getMainLooper()).postDelayed(this::reportUploadLimitError, 100L);
            if (urisForFiles.length > 0) {
                ImageHelper.getInstance().deleteFiles(urisForFiles);
            }
            if (messageId != null && !messageId.isEmpty() && chatPartnerUserProfile != null
                    && chatPartnerUserProfile.getSlug() != null && !chatPartnerUserProfile.getSlug().isEmpty()) {
                DataCachingManager.getInstance().removePendingDispatchMessage(chatPartnerUserProfile.getSlug(), messageId, true);
            }
            return;
        }
        // When there is no API key, no network, or the service is paused, the call only logs. No
        // error is broadcast and the pending message stays in place.
        if (session.getApiKey() != null && this.canSendRequests() && !this.paused) {
            Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - _flirtAppSettings.getApiKey() != null && requestsOrPostsArePossible() && !serverConsideredDown");
            final DataServiceGlobals.RequestIdentifier requestId = DataServiceGlobals.RequestIdentifier.PREPARE_MEDIA_UPLOAD;
            if (tryStartRequest(requestId, null)) {
                Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - upload not running yet, should start now");
                this.apiClient.requestPrepareMediaUpload(mediaUploadTypeIdentifier, urisForFiles.length, new ResponseCallback<PrepareMediaUploadResponse>() {
                    @Override
                    protected void onServiceResult(PrepareMediaUploadResponse result) {
                        super.onServiceResult(result);
                        removePendingRequest(requestId, null);
                        if (result != null) {
                            Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - onServiceResult() - result != null = true");
                            if (result.getMediaUploadUrl() != null && !result.getMediaUploadUrl().isEmpty()) {
                                Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - onServiceResult() - result.getMediaUploadUrl() = " + result.getMediaUploadUrl() + " - calling requestMediaUpload");
                                requestMediaUpload(mediaUploadTypeIdentifier, result.getMediaUploadUrl(), mediaUploadItems, urisForFiles, chatPartnerUserProfile, messageText, messageId);
                            } else {
                                showUploadError(messageId, chatPartnerUserProfile);
                            }
                        } else {
                            showUploadError(messageId, chatPartnerUserProfile);
                        }
                    }

                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);
                        removePendingRequest(requestId, null);
                        Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - onError() exception = " + exception);
                        showUploadError(messageId, chatPartnerUserProfile);
                        notifyRequestError(requestId, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload - onStart()");
                        notifyRequestStarted(requestId);
                    }
                });
            }
        } else {
            Logger2.debug("DataServices", "imageDebug:    requestPrepareMediaUpload not executing - serverConsideredDown? " + this.paused + " requestsOrPostsArePossible? " + this.canSendRequests());
        }
    }

    private void notifyRequestStarted(final DataServiceGlobals.RequestIdentifier requestIdentifier) {
        Logger2.debug("DataServices", "_fireApiRequestStartedNotification# " + requestIdentifier.name());
        Intent result = new Intent("NOTIF_API_Request_Started");
        result.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestIdentifier);
        LocalBroadcastManager.getInstance(context).sendBroadcast(result);
    }

    /**
     * Rejects a null or empty key with a RuntimeException. Nothing is stored in that case.
     */
    private void setApiKey(String apiKey) {
        if (apiKey != null && !apiKey.isEmpty()) {
            SharedPreferencesManager.getInstance().storeApiKey(apiKey);
            BasicRegistrationInformation.getInstance().clearCredentials();
            session.setApiKey(apiKey);
            ImageHelper.getInstance().uploadPendingImages();
            // Runs last, so the socket connect and the pending image uploads happen after both
            // preferences and session hold the new key.
            this.connectSocketIfReady();
        } else {
            throw new RuntimeException("setting invalid api key!");
        }
    }

    /**
     * With a null chat partner, no notification is shown and no pending message is removed.
     */
    private void showUploadError(String pendingMessageId, UserProfile chatPartnerUserProfile) {
        if (chatPartnerUserProfile != null) {
            showGeneralErrorNotification(pendingMessageId, chatPartnerUserProfile.getSlug());
        }
    }

    /**
     * The pending message is removed only when both the id and the slug are non-empty. The general
     * error notification is shown either way.
     */
    private void showGeneralErrorNotification(String pendingMessageId, String pendingSlug) {
        if (pendingMessageId != null && !pendingMessageId.isEmpty() && pendingSlug != null && !pendingSlug.isEmpty()) {
            DataCachingManager.getInstance().removePendingDispatchMessage(pendingSlug, pendingMessageId, true);
        }
        HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().createGeneralErrorArgs();
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, arguments);
    }

    /**
     * Releases one slot taken by tryStartRequest. The value must equal the one passed there,
     * including null.
     */
    private void removePendingRequest(@NonNull final DataServiceGlobals.RequestIdentifier requestIdentifier, Object value) {
        synchronized (pendingRequests) {
            try {
                if (pendingRequests.get(requestIdentifier) != null) {
                    Objects.requireNonNull(pendingRequests.get(requestIdentifier)).remove(value);
                    if (pendingRequests.get(requestIdentifier) != null && Objects.requireNonNull(pendingRequests.get(requestIdentifier)).isEmpty()) {
                        // Dropping the key once its list is empty is what lets the next
                        // tryStartRequest for this identifier take the first-request branch again.
                        pendingRequests.remove(requestIdentifier);
                    }
                }
            } catch (Throwable throwable) {
                // On any failure the whole identifier is removed, so a broken entry cannot block
                // that request type for good.
                ErrorReporter.report(throwable);
                try {
                    if (pendingRequests.get(requestIdentifier) != null) {
                        pendingRequests.remove(requestIdentifier);
                    }
                } catch (Throwable throwable2) {
                    ErrorReporter.report(throwable2);
                }
            }
        }
    }

    public static DataService getInstance() {
        // When an instance exists but is not initialized, the lock is taken again, but the inner
        // check looks only for null, so no second instance is created then.
        if (instance == null || !instance.initialized) {
            //thread safe cause in syncronized block.
            synchronized (DataService.class) {
                if (instance == null) {
                    instance = new DataService();
                }
            }

        }
        return instance;
    }

    /**
     * Resets welcome, login-bonus and first-run flags. This happens always when
     * customLoginScreenAppearance is false. Otherwise it happens only if the current user's email
     * was confirmed less than 43200000 ms (12 × 60 × 60 × 1000) before now.
     */
    private void updateEmailConfirmationSettings(boolean customLoginScreenAppearance) {
        boolean confirmedOnSpecifiedPHCLoginScreen;
        // getTimeInMillis gives the current instant whatever the locale, so the locale does not
        // change the age check.
        Calendar mCal = Calendar.getInstance(Locale.GERMANY);
        confirmedOnSpecifiedPHCLoginScreen = customLoginScreenAppearance &&
                DataCachingManager.getInstance().getCurrentUser() != null
                && DataCachingManager.getInstance().getCurrentUser().getProperties() != null &&
                DataCachingManager.getInstance().getCurrentUser().getProperties().getEmailConfirmed() != null &&
                !DataCachingManager.getInstance().getCurrentUser().getProperties().getEmailConfirmed().isEmpty()
                && mCal.getTimeInMillis() - Utils.parseIsoDate(DataCachingManager.getInstance().getCurrentUser().getProperties().getEmailConfirmed()).getTime() < 43200000L;
        // When the custom screen is used and the confirmation date is missing or empty, the flags
        // are left unchanged.
        if (confirmedOnSpecifiedPHCLoginScreen || !customLoginScreenAppearance) {
            SharedPreferencesManager.getInstance().setShouldShowWelcomeTile(true);
            SharedPreferencesManager.getInstance().setShouldShowDailyLoginBonusTile(true);
            SharedPreferencesManager.getInstance().setFirstHelpChatNotificationSuppressed(false);
            SharedPreferencesManager.getInstance().setFirstDailyLoginBonusSuppressed(false);
            SharedPreferencesManager.getInstance().setHasSeenRadarFirstRunAnimation(false);
            SharedPreferencesManager.getInstance().setHasSeenMatchGameFirstRunAnimation(false);
        }
    }

    /**
     * A null context counts as able to send, and the network is not checked.
     */
    private boolean canSendRequests() {
        return  this.context == null || Utils.isNetworkConnectedOrConnecting();
    }

    private void retryRequestWithFlags(String url, boolean extended, boolean lowerCase, boolean enable) {
        this.requestIpInfo(url, extended, lowerCase, enable);
    }

    private void retryRequestWithFlagsAlt(String url, boolean extended, boolean lowerCase, boolean enable) {
        this.requestIpInfo(url, extended, lowerCase, enable);
    }
    private void scheduleToggleA(boolean enable, boolean flag) {
        requestServerTime(enable, flag);
    }

    private void scheduleToggleB(boolean enable, boolean flag) {
        requestServerTime(enable, flag);
    }

    /**
     * Requests conversations and marketing messages and clears the cached messages and profiles.
     * Social lists are cleared only when delayed is true.
     */
    private void resetSessionState(boolean delayed) {
        requestConversationsAndMarketingMessagesAsChain(30);
        DataCachingManager.getInstance().clearConversationMessages(true);
        DataCachingManager.getInstance().clearFullDetailsUserProfiles(true);
        if (delayed) {
            DataCachingManager.getInstance().clearSocialLists();
        }
        // Cleared last, after the caches are reset.
        requestInFlight.set(false);
    }

    private void deleteProfileImage(final UserProfileImage image, final boolean sendNotification) {
        if (this.session.getApiKey() != null && this.canSendRequests() && !this.paused) {
            final DataServiceGlobals.RequestIdentifier requestId = DataServiceGlobals.RequestIdentifier.DeleteImage;
            // Computed before the request because the gallery entry is deleted on success. Needs a
            // cached current user with an avatar image at call time.
            final boolean isAvatarImage = DataCachingManager.getInstance().getCurrentUser().getAvatarImage().getImageId() == image.getImageId();
            // The pending slot is keyed by image id, so different images can be deleted in
            // parallel but the same image only once at a time.
            if (this.tryStartRequest(requestId, image.getImageId())) {
                this.apiClient.requestDeleteImage(image.getImageId(), new ResponseCallback<EmptyResponse>() {
                    @Override
                    protected void onServiceResult(EmptyResponse result) {
                        super.onServiceResult(result);
                        DataService.this.removePendingRequest(requestId, image.getImageId());
                        if (DataCachingManager.getInstance().getCurrentUser() != null) {
                            DataCachingManager.getInstance().getCurrentUser().deleteImageFromGallery(image.getImageId());
                            if (isAvatarImage) {
                                DataService.this.sendRequest(DataService.this.session.getApiKey(), requestId, false);
                            }
                            DataService.this.broadcastRequestFinished(requestId, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                            // The image URL is included only when sendNotification is true.
                            // Otherwise null is passed.
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().createImageDeletedArgs(sendNotification ? image.getUrl() : null);
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                        }

                    }

                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);
                        DataService.this.removePendingRequest(requestId, image.getImageId());
                        DataService.this.notifyRequestError(requestId, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        DataService.this.notifyRequestStarted(requestId);
                    }

                });
            }
        }
    }

    private void retryPaymentProcess(CatlopPaymentProcess process, boolean callback) {
        this.requestPaymentReport(process, callback);
    }

    private void updateSettingsResponse(SettingsResponse _settingsResponse) {
        // Grants the marketing permission only on the first settings response after startup, while
        // the stored response is still null. All of these must hold: daily email notifications are
        // on, the permission is 0, the active fragment is not 25, and the consent sheet has been
        // shown at least once.
        if (this.settingsResponse == null && DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getProperties() != null && _settingsResponse != null && _settingsResponse.isNotification_email_daily() && DataCachingManager.getInstance().getCurrentUser().getProperties().hasMarketingPermission() == 0 && (!MainActivity.getInstance().getFragmentRouter().hasActiveFragment() || MainActivity.getInstance().getFragmentRouter().getActiveFragmentId() != 25) && SharedPreferencesManager.getInstance().getConsentSheetShowCount() >= 1L) {
            Logger2.debug("DataServices", "setting marketing_permission to 1 because notification_email_daily is true");
            DataCachingManager.getInstance().getCurrentUser().getProperties().setMarketingPermission(1);
            // The local property is set first and then sent to the server, so the cache reflects
            // it before the request completes.
            DataService.getInstance().requestSetProperty("gdpr_marketing_permission", 1);
        }

        if (_settingsResponse != null && this.settingsResponse != null) {
            if (_settingsResponse.isNotification_email_daily() && !this.settingsResponse.isNotification_email_daily()) {
            } else if (!_settingsResponse.isNotification_email_daily() && this.settingsResponse.isNotification_email_daily()) {
            }
        }
        // A null argument clears the stored response, so the next non-null one counts as the first
        // again.
        this.settingsResponse = _settingsResponse;
    }

    private void retryPaymentProcessAlt(CatlopPaymentProcess process, boolean callback) {
        this.requestPaymentReport(process, callback);
    }

    private void retryQuotaRequest(int size, int offset, boolean parentFlag) {
        this.requestBlockedUsersList(size, offset, parentFlag);
    }

    private void retryQuotaRequestAlt(int size, int offset, boolean parentFlag) {
        this.requestBlockedUsersList(size, offset, parentFlag);
    }

    private void resetFlagsA(boolean reset, boolean parentFlag) {
        this.requestCounterBalance2(reset, parentFlag);
    }

    private void resetFlagsB(boolean reset, boolean parentFlag) {
        this.requestCounterBalance2(reset, parentFlag);
    }

    private void loginRetryA(UserAuthenticationDto authInfo, boolean silent) {
        this.createProfileLogin(authInfo, silent);
    }

    private void loginRetryB(UserAuthenticationDto authInfo, boolean silent) {
        this.createProfileLogin(authInfo, silent);
    }

    private void retryStringActionA(String param, boolean flag) {
        this.requestProfileLogin(param, flag);
    }

    private void retryStringActionB(String param, boolean flag) {
        this.requestProfileLogin(param, flag);

    }

    private void retryPaymentWithToken(CatlopPaymentProcess process, boolean callback, String token) {
        this.requestOpenPaymentProcess(process, callback, token, false);
    }

    /**
     * Decides whether a request may start. Requests are deduplicated per identifier and value, and
     * true means the caller now owns a slot. Every path that got true must later call
     * removePendingRequest with the same identifier and value, on success and on error, or that
     * slot blocks later requests.
     */
    private boolean tryStartRequest(final DataServiceGlobals.RequestIdentifier requestIdentifier, Object value) {
        boolean returnValue = false;
        synchronized (pendingRequests) {
            // The first request for an identifier always starts, even with a null value, and that
            // null is stored as the slot's value.
            if (!pendingRequests.containsKey(requestIdentifier)) {
                if (requestIdentifier == DataServiceGlobals.RequestIdentifier.Credits) {
                    Logger2.debug("DataServices", "lazyLoadingDebug2:     checkPendingRequestsList() - no running request");
                }
                ArrayList<Object> objects = new ArrayList<>();
                objects.add(value);
                pendingRequests.put(requestIdentifier, objects);
                returnValue = true;
            } else if (value != null && !Objects.requireNonNull(pendingRequests.get(requestIdentifier)).contains(value)) {
                if (requestIdentifier == DataServiceGlobals.RequestIdentifier.Credits) {
                    Logger2.debug("DataServices", "lazyLoadingDebug2:     checkPendingRequestsList() - not same request as running one");
                }
                Objects.requireNonNull(pendingRequests.get(requestIdentifier)).add(value);
                returnValue = true;
            }
        }
        if (requestIdentifier == DataServiceGlobals.RequestIdentifier.SERVER_TIME) {
            Logger2.debug("DataServices", "BlockingErrorDebug:    checkPendingRequestsList() - onServiceResult - returnValue = " + returnValue);
        }
        return returnValue;
    }

    /**
     * Reports the empty upload as a 403 HttpClientErrorException under MEDIA_UPLOAD, so listeners
     * handle it like a rejected upload.
     */
    private void reportUploadLimitError() {
        notifyRequestError(DataServiceGlobals.RequestIdentifier.MEDIA_UPLOAD, new HttpClientErrorException(HttpStatus.FORBIDDEN, "size or count invalid"));
    }

    private void retryRegistration(RegistrationRequestDto request, DataServiceGlobals.RequestIdentifier requestId, boolean b) {
        this.register(request, requestId, b);
    }

    private void requestMediaUpload(final MediaUploadTypeIdentifier mediaUploadTypeIdentifier, String result, final MediaUploadItem[] mediaUploadItems, final Uri[] urisForFiles, final UserProfile chatPartnerUserProfile, final String messageText, final String messageId) {
        Logger2.debug("DataServices", "imageDebug:    requestMediaUpload. isInMainThread? " + NetworkIdentity.isMainThread());
        if (this.session.getApiKey() != null && this.canSendRequests() && !this.paused) {
            final DataServiceGlobals.RequestIdentifier requestId = DataServiceGlobals.RequestIdentifier.MEDIA_UPLOAD;
            if (this.tryStartRequest(requestId, mediaUploadItems)) {
                this.apiClient.requestMediaUpload(mediaUploadItems, result, new ResponseCallback<MediaUploadResponse[]>() {
                    // The method that handles uploaded items
                    private void handleUploadedItems(MediaUploadItem[] items) {
                        // Track an event for each uploaded avatar
                        for (MediaUploadItem item : items) {
                            if (item.getIsAvatar()) {
                                Logger2.debug("NEWEVENTTEST", "profile pic uploaded.");
                                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_PROFILE_PIC_UPLOADED");
                            }
                        }
                        // Check if the current user is a female and if the active upload count is less than or equal to 0
                        if (DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getGenderIdentifier() == GenderIdentifier.FEMALE && activeUploadCount <= 0) {
                            CacheRefresher.getInstance().refresh();
                        }
                    }

                    @Override
                    protected void onServiceResult(MediaUploadResponse[] result) {
                        super.onServiceResult(result);
                        DataService.this.removePendingRequest(requestId, mediaUploadItems);
                        Logger2.debug("DataServices", "imageDebug:    requestMediaUpload - onServiceResult()");
                        if (result != null && result.length > 0) {
                            if (mediaUploadTypeIdentifier == MediaUploadTypeIdentifier.profile_image) {
                                Logger2.debug("DataServices", "imageDebug:    requestMediaUpload - onServiceResult() - mediaUploadTypeIdentifier = profile_image");
                                Logger2.debug("DataServices", "imageDebug:    requestMediaUpload - onServiceResult() - result[0].getName() = " + result[0].getName() + " | result[0].getImageID() = " + result[0].getImageID() + " | result[0].getMediaUrl() = " + result[0].getMediaUrl());
                                // Runs on the main looper, either right away or after the profile
                                // reload, depending on whether a current user is cached.
                                Runnable broadcastAfterUpload = () -> handleUploadedItems(mediaUploadItems);
                                if (DataCachingManager.getInstance().getCurrentUser() != null) {
                                    final Handler handler = new Handler(Looper.getMainLooper());
                                    handler.post(broadcastAfterUpload);
                                    // Cleared after posting so the same runnable is not handed on
                                    // to requestUserProfileWithApiKey as well. It is passed on
                                    // only when no current user is cached.
                                    broadcastAfterUpload = null;
                                }
                                DataService.this.requestUserProfileWithApiKey(DataService.this.session.getApiKey(), requestId, false, broadcastAfterUpload, false);
                                DataService.this.broadcastRequestFinished(requestId, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                                // Local files are deleted only for profile uploads. Chat media
                                // files are left in place here.
                                if (urisForFiles != null && urisForFiles.length > 0) {
                                    ImageHelper.getInstance().deleteFiles(urisForFiles);
                                }
                            } else if (mediaUploadTypeIdentifier == MediaUploadTypeIdentifier.chat_media) {
                                Logger2.debug("DataServices", "imageDebug:    requestMediaUpload - onServiceResult() - mediaUploadTypeIdentifier = chat_media");
                                // The chat branch dereferences chatPartnerUserProfile, so chat
                                // uploads need a non-null partner. Only the first response entry
                                // is sent as the message.
                                Logger2.debug("DataServices", "imageDebug:    requestMediaUpload - onServiceResult() - chatPartner.getSlug() = " + chatPartnerUserProfile.getSlug() + " | result[0].getMediaUrl() = " + result[0].getMediaUrl());
                                DataService.this.sendMedia(chatPartnerUserProfile.getSlug(), result[0].getMediaUrl(), messageText, chatPartnerUserProfile.getUsername(), messageId);
                            }
                        } else {
                            DataService.this.showUploadError(messageId, chatPartnerUserProfile);
                        }

                    }

                    @Override
                    protected void onError(Exception exception) {
                        super.onError(exception);
                        DataService.this.removePendingRequest(requestId, mediaUploadItems);
                        Logger2.debug("DataServices", "imageDebug:    requestMediaUpload - onError() exception = " + exception);
                        DataService.this.showUploadError(messageId, chatPartnerUserProfile);
                        DataService.this.notifyRequestError(requestId, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        DataService.this.notifyRequestStarted(requestId);
                    }

                });
            }
        }
    }
}
