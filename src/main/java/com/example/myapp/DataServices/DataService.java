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
import com.example.myapp.DataServices.DataAdapter.Responses.CounterCreditBalanceResponse;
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
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.util.CacheRefresher;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import app.notifications.MyNotificationManager;


import net.dorredex.lib.NetworkIdentity;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import com.example.myapp.DataServices.DataAdapter.FlirtSocketClient;
import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CurrencyExchangeRateResponse;
import com.example.myapp.DataServices.DataModel.CatlopProduct;
import com.example.myapp.DataServices.DataModel.CatlopProductList;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.VoteIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.DeviceConstants;
import dating.tindoo.app.R;
import app.billing.PayManager;
import request.CurrencyExchangeRateRequest;
import text.StringUtils;
import app.util.Decryptor;
import java.io.Serializable;
import java.util.Currency;
import androidx.annotation.Nullable;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostConfirmPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.AppCurrentLoginStatus;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.RegistrationFormController;
import java.util.concurrent.TimeUnit;
import session.SessionManager;
import android.location.Location;
import android.location.LocationManager;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDeviceNotificationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GenericResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ReportUserReasonIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.ReportUserRequestDto;
import requests.ReportUserRequest;
import com.example.myapp.DataServices.DataAdapter.Responses.BalanceReportResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.IpInfoResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ServerStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SetPropertiesAsChainResponse;
import com.example.myapp.DataServices.DataTransferObjects.SetPropertyRequestDto;
import com.example.myapp.DataServices.RequestDataContainer.SearchPreferencesRequestContainer;
import app.search.SearchConfigViewHolder;
import app.search.SearchPreferences;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationGetStickerResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationsResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GetConversationsAndMarketingMessagesAsChainResponse;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileSettings;
import com.example.myapp.StickerManager;
import app.chat.InternalNotificationManager;
import app.registration.LegalConsentFragment;
import app.request.ChatMessagesRequest;
import android.app.Dialog;
import com.example.myapp.DataServices.DataModel.PromoTileItem;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMediaRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMessageRequestDto;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import app.notifications.NotificationFactory;
import app.settings.AppSettingsPresenter;
import java.util.List;
import requests.HotOrNotRatingRequest;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import app.auth.AppleLoginManager;
import app.auth.GoogleLoginManager;
import app.util.ImageLoadCallback;
import com.example.myapp.DataServices.DataAdapter.Responses.ProfileLoginListResponse;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendStickerRequestDto;
import com.example.myapp.ViewManager;
import com.squareup.picasso.Picasso;
import org.springframework.web.client.HttpStatusCodeException;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyStickerGroupResponse;
import com.example.myapp.DataServices.DataModel.userProfile.InstagramUserProfile;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import app.auth.InstagramLoginManager;
import android.os.Build;
import com.example.myapp.DataServices.DataAdapter.Responses.MatchGameProfileListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PurchaseResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.constants.Identifiers.UserListTypeIdentifier;
import options.UserProfileOptions;
import com.android.volley.Response;
import com.example.myapp.DataServices.DataTransferObjects.FacebookLoginRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserPasswordChangeRequestDto;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.facebook.AccessToken;
import app.auth.FacebookManager;
import options.GalleryListRequest;

/**
 * Entry point for API requests. Each request method checks canSendRequests and the paused flag,
 * starts only when tryStartRequest accepts the identifier and argument, and removes that same
 * identifier and argument pair in both the result and error callbacks before listeners are told.
 *
 * This class is responsible for handling the communication to the network regarding simple requests of lists and users or simple
 * send of information about events triggered by the app.
 *
 * Issues API requests and caches their results. Every request is guarded by the session,
 * connection and paused checks, and is de-duplicated by identifier and request object. Outcomes
 * are reported as broadcasts and error notifications.
 *
 * Runs the account's API requests and keeps their in-flight bookkeeping. It also handles socket
 * events through IFlirtSocketEventHandler.
 *
 * Issues API requests for the app and reports each one's start, result and error through the
 * notify and broadcast helpers. Every request method follows the same order: guard checks,
 * tryStartRequest, then the client call. If a guard or tryStartRequest fails, the method returns
 * silently and no callback runs.
 *
 * Each request method has the same shape. It returns early when requests are blocked or paused,
 * claims its identifier with tryStartRequest, and releases it with removePendingRequest in both
 * the result and error callbacks before broadcasting. Skipping the release would make
 * tryStartRequest refuse later calls for that identifier.
 *
 * Issues API requests and reacts to socket events. Every request method follows the same pattern:
 * it checks canSendRequests() and the paused flag, registers the request through tryStartRequest,
 * announces it in onStart, and calls removePendingRequest first in both onServiceResult and
 * onError, so the pending entry is cleared whichever way the call ends.
 *
 * Every request here follows the same cycle: guard checks, then tryStartRequest, then callbacks
 * where onStart reports the start, and onError or onServiceResult releases the pending entry
 * before reporting the outcome.
 */
public class DataService implements IFlirtSocketEventHandler {
    // ==================================================
    // Main Bundle
    protected Context context;

    /**
     * volatile makes a write to the shared instance from one thread visible to other threads
     * without locking.
     *
     * volatile so that a write to this reference from one thread is seen by reads on other
     * threads.
     */
    private static volatile DataService instance;

    /**
     * Must be greater than 0, together with lastRequestTime, before scheduleRefresh does anything.
     */
    public long lastDisconnectTime;
    private boolean initialized;

    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;

    /**
     * Stays at Integer.MAX_VALUE until the first successful profile update replaces it.
     *
     * Holds the missing bio-entry count from the last profile update. Integer.MAX_VALUE means no
     * count has been taken yet.
     *
     * Integer.MAX_VALUE stands until the first settings load replaces it with a real count.
     *
     * Integer.MAX_VALUE means no profile has been scored yet. After the first accepted profile, it
     * holds the score of the cached current user.
     *
     * Starts at Integer.MAX_VALUE, not 0.
     */
    private int analyticsScore = Integer.MAX_VALUE;
    /**
     * Retries run on this scheduler after 5, 11 or 21 seconds, not on the thread that started the
     * request.
     */
    private final ScheduledExecutorService scheduler;

    /**
     * Allocated lazily by setCoordinates and then reused; index 0 holds latitude and index 1 holds
     * longitude.
     */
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
    /**
     * Set by the guard in scheduleRefresh; while it is true, further scheduleRefresh calls return
     * at once.
     */
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private final AtomicBoolean isFetching = new AtomicBoolean(false);
    private boolean initialized2 = false;
    //# for the progress dialog
    private float progress = 0.0F;
    private int pageNumber = 1;
    private CounterLikeAllResponse cachedCounterAll;
    private CounterLikeNewResponse counterLikeNew;

    /**
     * Holds the sales count from the last counter balance response.
     */
    private int activeUploadCount = 0;
    /**
     * -1 means updatePreBalance has not yet seen a server balance of zero.
     */
    private int cachedCounterState = -1;
    private int lastCounterState = -1;
    private CasinoGetStatusResponse casinoStatus = null;
    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;
    private boolean buyingSticker = false;
    private boolean awaitingResponse = false;
    private boolean isSyncing = false;



    /**
     * pausiert die meisten ausgehenden Requests
     *
     * Every request method here and sendProfileWakeup check this flag and send nothing while it is
     * set.
     *
     * Every request path and the socket writing event check this flag; while it is true, calls
     * return without doing anything, apart from the login retries scheduled above.
     */
    private boolean paused = false;
    /**
     * The request methods test only `paused`; this flag is not read by any of them.
     */
    private boolean isPaused = false;
    /**
     * Set by markSocketReady (part 12's request methods read isPaused as a pause flag).
     */
    private boolean socketReady = false;

    /**
     * Static and shared by every caller. All reads and writes go through synchronized blocks on
     * this map itself.
     *
     * Static, so every DataService instance shares these pending entries. Each callback below
     * removes its entry on both success and error, passing the same parameter object it started
     * the request with.
     *
     * This map is static, so it is shared by every DataService object rather than tied to one.
     * Each list holds the arguments recorded for its request identifier.
     *
     * Static, so all DataService instances share this map. A plain HashMap has no internal
     * synchronization, so access from several threads needs outside locking.
     *
     * This map is static, so it is shared by every DataService instance.
     *
     * This map is static, so pending-request state is shared by every DataService instance, not
     * held per instance.
     *
     * Static, so the pending set is shared across instances. clearCache2 locks on this map while
     * clearing it.
     */
    private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();
	private CouponCodeResponse couponCodeResponse;
	private boolean enabled = false;

	private BigDecimal currencyExchangeRate;

	/**
	 * Holds the credits from the last counter balance response; -1 until the first response
	 * arrives.
	 */
	private int pendingIndex = -1;
	private int pendingOffset = -1;
	private CasinoPostStartPlayResponse casinoStartPlay = null;
    private BigDecimal amount;

    private String textValue;

    private String secondaryTextValue;
    private boolean connectionLost = false;
    private boolean stateFlag = false;
    private final ArrayList<String> pendingKeys = new ArrayList<>();
    private boolean active = false;
    // set while a currency exchange rate request is running
    private boolean busy = false;
    private int upperLimit = Integer.MAX_VALUE;
    private float ratio = 0.0F;
    private long ageGroup;
    private boolean isSynced = false;
    private long mLastRequestTime;
    private String pendingRequestToken;
    private String lastSlug;
    private int maxRequestCount = Integer.MAX_VALUE;
    private boolean suspended = false;
    private float lastProgress = 0.0F;
    private int chatMediaCount = 0;
    private int availableImagesCount = -1;
    private int selectedIndex = -1;
    private boolean canceled = false;



    private DataService() {

        setup();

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
            Date refDate = new Date(ApiClient.getInstance().getServerTime(true));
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
        HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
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
    public boolean canSendRequests() {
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
    public void resetSessionState(boolean delayed) {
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
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().deletePicConfirmArgs(sendNotification ? image.getUrl() : null);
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
        if (this.settingsResponse == null && DataCachingManager.getInstance().getCurrentUser() != null && DataCachingManager.getInstance().getCurrentUser().getProperties() != null && _settingsResponse != null && _settingsResponse.isNotification_email_daily() && DataCachingManager.getInstance().getCurrentUser().getProperties().hasMarketingPermission() == 0 && (!MainActivity.getInstance().getFragmentRouter().isSheetShowing() || MainActivity.getInstance().getFragmentRouter().getSheetType() != 25) && SharedPreferencesManager.getInstance().getConsentSheetShowCount() >= 1L) {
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
        this.requestRegistration(request, requestId, b);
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

	private void runSendRegistrationRequest(RegistrationRequestDto dto, DataServiceGlobals.RequestIdentifier requestIdentifier, boolean force) {
		requestRegistration(dto, requestIdentifier, force);
	}

	private void runRequestSettings(boolean force) {
		requestSettingsForCurrentUser2(force);
	}

	/**
	 * Identical to runRequestSettings; only the name differs.
	 */
	private void runRequestSettingsRetry(boolean force) {
		requestSettingsForCurrentUser2(force);
	}

	private void runUpdateSettings(SettingsUpdateRequestDto dto, boolean force) {
		requestUpdateSettings2(dto, force);
	}

	/**
	 * Identical to runUpdateSettings; only the name differs.
	 */
	private void runUpdateSettingsRetry(SettingsUpdateRequestDto dto, boolean force) {
		requestUpdateSettings2(dto, force);
	}

	public void requestGoogleProducts(boolean isExceptionFix, boolean isExternal) {
		// Returns silently when Play services are missing, the activity is gone or finishing, or
		// no user is loaded.
		if (!MyApplication.getInstance().isGmsAvailable())
			return;

		if (MainActivity.getInstance() == null || MainActivity.getInstance().isFinishing())
			return;

		if (DataCachingManager.getInstance().getCurrentUser() == null) {
			return;
		}

		// Ids are collected only while the list is empty. Later calls reuse the ids already
		// collected.
		if (googleProductIds.size() <= 0) {
			CatlopProductList productList = ApiClient.getInstance().getCatlopProductList();
			if (productList != null) {
				ArrayList<CatlopProduct> products = productList.getGoogleProducts();
				// Only the first product is validated. If it has no positive id or contingent, the
				// whole list is skipped, even when later items are usable.
				if (products == null || products.isEmpty() || products.get(0) == null || products.get(0).getProductId() <= 0 || products.get(0).getContingent() <= 0) {
					ErrorReporter.logMessage("CATLOP product list empty or invalid");
				} else {
					for (CatlopProduct googleProduct : products) {
						// Skips null products and empty product names. The contains check keeps
						// each product id in the list once.
						if (googleProduct == null || !StringUtils.isNotEmpty(googleProduct.getProduct()))
							continue;
						if (!googleProductIds.contains(googleProduct.getProduct()))
							googleProductIds.add(googleProduct.getProduct());
					}
				}
			} else {
				ErrorReporter.logMessage("CATLOP product list null");
			}
		}

		if (googleProductIds.size() > 0) {
			// Decrypted on first use and then reused for the life of this instance.
			if (cachedText == null)
				cachedText = Decryptor.decrypt("YrjErlNWvudLJkr8GktkNAUDb71bhaLrrPpYomcg2NFTWfzEomkAKX+NGYtwMbHyO5fLyGM0lYN2XpY8VXbODE6WZTFzqMiZ7cdh1dhpdZcJ9YNZHcgC92TzRwpCNUrhkFLZ3Qvo7WHzwHK/CyZwGbH6V48YcxUjvAlJKVLxMDxr6XzcAuESUQMGLlTgP7gOAFOGfsbkMhjForYF4TJga4PAaHRZOVEgupTeaMVQKFttSnyMvvxg7eVraq7dM1/ek9AVSOrHUI1MyywSHPUmvkiHGnHvzMgGi54M52ZIQsVdDX8bdsCCQVgbVZuwwBT+H+8xWI/ZeLOkn+xpvT/tFo5rJzjATKOMZS86M7bnqfgiTKUiuh/61tHjGEueeuSjaEVtYXjZCiw0PXLQOUiDcJa24b7Sqb6zTm9wlMszJgZgiv1pFp2WuhTgOfvMk8N98Kyik54jjS9HPKc3yJQuAwmyiqMTADZ4MgqtN4HfrIkWxWEupaT6JriVKTxv8/0+RihU6IWXDSkZh5kGoNVS9O6CI1xqajorpRHcAtujAfg5ciH0kyT7CIH7Xyf+AsFS");

			PayManager.getInstance(MainActivity.getInstance()).init("google", MainActivity.getInstance(), googleProductIds, DataCachingManager.getInstance().getCurrentUserSlug(), cachedText, isExceptionFix, isExternal, 0, false);
		}
	}

	/**
	 * Deletes the corresponding Firebase token on the server
	 *
	 * @param fcmToken - the token to unregister; falls back to the session's or the cached token
	 * @param logout - logs the user out once the request is done
	 * @param deleteProfile - continues the profile deletion once the request is done
	 */
	public void unregisterFcmToken(String fcmToken, final boolean logout, final boolean deleteProfile) {
		Logger2.log("DataServices",
				"FirebaseDebug:    unregisterFcmToken");

		// Runs before the guards below, so the splash screen shows even if no request is sent.
		if (deleteProfile)
			ViewManager.getInstance().showSplashScreen();

		// The token falls back in order: argument, then the session's token, then the cached name.
		if (fcmToken == null && session != null && session.getFcmToken() != null) {
			fcmToken = session.getFcmToken();
		}
		else if (fcmToken == null && DeviceConstants.cachedName != null) {
			fcmToken = DeviceConstants.cachedName;
		}

		// If any guard fails, neither logout nor profile deletion is continued from here.
		if (session != null && session.getApiKey() != null && canSendRequests() && !paused) {
			Logger2.log("DataServices",
					"FirebaseDebug:    unregisterFcmToken - requests are possible");

			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.UnregisterFcmToken;

			// With no token at all, deletion or logout continues straight away without a server
			// call.
			if (fcmToken == null) {
				if (deleteProfile)
					deleteSelfProfile(false);
				else if (logout)
					MainActivity.getInstance().logoutUser(false);
			}
			else if (tryStartRequest(requestIdentifier, fcmToken)) {
				// fcmToken is reassigned above and so is not effectively final. This final copy is
				// what the anonymous callback captures.
				final String postRequestFcmToken = fcmToken;
				apiClient.unregisterDeviceNotification(fcmToken, new ResponseCallback<EmptyResponse>() {
					@Override
					protected void onServiceResult(EmptyResponse result) {
						super.onServiceResult(result);

						removePendingRequest(requestIdentifier, postRequestFcmToken);

						Logger2.log("DataServices",
								"FirebaseDebug:    unregisterFcmToken - server-request finished");
						// Deletion takes precedence over logout. The same continuation runs on
						// error, so neither depends on the server's answer.
						if (deleteProfile)
							deleteSelfProfile(false);
						else if (logout)
							MainActivity.getInstance().logoutUser(false);
						broadcastRequestFinished(requestIdentifier, "NOTIF_Unregister_Device_Finished", null, null);
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);

						removePendingRequest(requestIdentifier, postRequestFcmToken);

						Logger2.log("DataServices",
								"FirebaseDebug:    unregisterFcmToken - server-request failed - ex = "
										+ ex.toString());
						if (deleteProfile)
							deleteSelfProfile(false);
						else if (logout)
							MainActivity.getInstance().logoutUser(false);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						Logger2.log("DataServices",
								"FirebaseDebug:    unregisterFcmToken - server-request started");
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	/**
	 * With skipRequest, only the locally cached token state is cleared, and no logout is triggered
	 * here. Otherwise the session's token, or the cached name, is unregistered with logout set.
	 */
	public void unregisterFcmTokenOnLogout(boolean skipRequest) {
		String fcmToken = null;
		if (!skipRequest) {
			SessionManager currentSession = session;
			if (currentSession != null) {
				fcmToken = currentSession.getFcmToken();
			}
			unregisterFcmToken(fcmToken == null ? DeviceConstants.cachedName : fcmToken, true, false);
		} else {
			DeviceConstants.cachedName = null;
			DeviceConstants.fcmTokenRegistered = false;
		}
	}

	public SessionManager getSession() {
		return session;
	}

	public String getApiKey() {
		return apiKey;
	}

	public CasinoGetStatusResponse getCasinoStatus() {
		return casinoStatus;
	}

	public CasinoPostStartPlayResponse getCasinoStartPlay() {
		return casinoStartPlayResponse;
	}

	public void markConversationMessagesAsRead(final String slug, int first, int last) {
		// Null or empty slugs are ignored.
		if (session.getApiKey() != null && canSendRequests() && !paused && slug != null && !slug.isEmpty()) {
			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.ChatMessageMarkAsRead;
			if (tryStartRequest(requestIdentifier, slug)) {
				apiClient.postConversationMessagesMarkAsRead(slug, first, last, new ResponseCallback<EmptyResponse>() {
					@Override
					protected void onServiceResult(EmptyResponse result) {
						super.onServiceResult(result);
						Logger2.log("DataServices",
								"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onServiceResult");
						removePendingRequest(requestIdentifier, slug);
						Logger2.log("DataServices",
								"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onServiceResult - result != null");
						// The like counter is refreshed after marking messages read. The broadcast
						// goes out only if the conversation is cached.
						requestCounterLikeNew();
						DataCachingManager.getInstance().markConversationAsReadByMe(slug);
						if (DataCachingManager.getInstance().getConversationMessagesResponse(slug) != null) {
							Logger2.log("DataServices",
									"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
											+ ") - onServiceResult - firing BroadCast");
							broadcastRequestFinished(requestIdentifier, "NOTIF_API_POST_MARK_AS_READ_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED", slug, null);
						}
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						Logger2.log("DataServices",
								"ChatErrorDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onError - exception = " + ex.getMessage() + " ; cause = " + ex.getCause());
						removePendingRequest(requestIdentifier, slug);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						Logger2.log("DataServices",
								"messagesMarkAsReadDebug:     markConversationMessagesAsRead(slug = " + slug
										+ ") - onStart");
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	/**
	 * Both methods are synchronized on this instance, so the nested call re-enters the lock.
	 */
	public synchronized void requestProfileDetails(String slug, boolean triggerVisitEvent) {
		requestProfileDetailsWithNotification(slug, triggerVisitEvent, null);
	}

	public synchronized void updateCurrencyExchangeRate() {
		// The update runs only while a currency code is cached but no symbol yet. It also needs no
		// rate request in flight and a current user with a country.
		if (this.session.getApiKey() != null && canSendRequests() && !paused && getCachedKey() != null
				&& getCountryCode() == null && !busy && DataCachingManager.getInstance().getCurrentUser() != null
				&& StringUtils.hasText(DataCachingManager.getInstance().getCurrentUser().getCountry())) {
			Locale locale = Utils.getUserLocale();
			try {
				Logger2.log("DataServices",
						"currencyDebug:    updateCurrencyExchangeRate() - userLocale: " + locale
								+ " cachedUserCurrencyCode: " + getCachedKey());
				try {
					// getISO3Country throws MissingResourceException when the locale's country has
					// no three-letter code. That exception leads to the profile-country fallback.
					countryIso3 = locale.getISO3Country().toUpperCase(Locale.US);
				} catch (Throwable ex) {
					// fall back to the profile's country; "UK" is not an ISO code
					locale = new Locale("", DataCachingManager.getInstance().getCurrentUser().getCountry().replace("UK", "GB"));
					countryIso3 = locale.getISO3Country().toUpperCase(Locale.US);
				}
				// Currency.getInstance throws IllegalArgumentException for a locale whose country
				// has no currency. The outer catch reports it together with the profile country.
				final Currency currency = Currency.getInstance(locale);
				final String baseCurrency = MainActivity.getInstance().getApplicationContext().getString(R.string.base_currency_code);
				final String targetCurrency = getCachedKey() == null ? currency.getCurrencyCode() : getCachedKey();
				// When the user's currency is the base currency, no request is sent. The code and
				// symbol are cached directly, and no exchange rate is stored.
				if (!targetCurrency.equals(MainActivity.getInstance().getString(R.string.base_currency_code))) {
					final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.CURRENCY_EXCHANGE_RATE;
					final CurrencyExchangeRateRequest request = new CurrencyExchangeRateRequest();
					request.setSourceCurrency(baseCurrency);
					request.setTargetCurrency(targetCurrency);
					if (tryStartRequest(requestIdentifier, request)) {
						// busy is set only once the request has actually started. It is cleared on
						// both result and error, but not in onStart.
						busy = true;
						apiClient.requestCurrencyExchangeRateForCurrencyExternal(baseCurrency, targetCurrency,
								new ResponseCallback<CurrencyExchangeRateResponse>() {
							@Override
							protected void onServiceResult(CurrencyExchangeRateResponse result) {
								super.onServiceResult(result);
								removePendingRequest(requestIdentifier, request);
								busy = false;
								if (result != null) {
									Logger2.log("DataServices",
											"currencyDebug:    updateCurrencyExchangeRate() - onServiceResult() - result: source = "
													+ result.getSourceCurrency() + " ; target = "
													+ result.getTargetCurrency() + " ; rate = " + result.getRate());
									// The result is used only if it echoes the requested source
									// and target currencies and carries a positive rate. Otherwise
									// it is dropped, but the request is still reported as finished
									// below.
									if (DataCachingManager.getInstance().getCurrentUser() != null && result.getSourceCurrency() != null
											&& result.getSourceCurrency().equals(baseCurrency)
											&& result.getTargetCurrency().equals(targetCurrency) && result.getRate() > 0.0) {
										setPendingSlug(targetCurrency);
										// Here the symbol comes from the default locale, while the
										// base-currency branch below uses the user's locale.
										setPendingProfileId(currency.getSymbol());
										// BigDecimal.valueOf goes through Double.toString, so a
										// rate of 1.1 is stored as 1.1 rather than its long binary
										// expansion.
										setLastAmount(BigDecimal.valueOf(result.getRate()));
										SharedPreferencesManager.getInstance().storeCurrencyData();
									}
								} else {
									Logger2.log("DataServices",
											"currencyDebug:    updateCurrencyExchangeRate() - onServiceResult() - result null!");
								}
								notifyRequestFinished(requestIdentifier);
							}

							@Override
							protected void onError(Exception ex) {
								super.onError(ex);
								removePendingRequest(requestIdentifier, request);
								busy = false;
								Logger2.log("DataServices",
										"currencyDebug:    updateCurrencyExchangeRate() - onError: "
												+ (ex != null ? ex.getMessage() : null));
								notifyRequestError(requestIdentifier, ex);
							}

							@Override
							protected void onStart() {
								super.onStart();
								Logger2.log("DataServices", "currencyDebug:    updateCurrencyExchangeRate() - onStart");
								notifyRequestStarted(requestIdentifier);
							}
						});
					}
				} else {
					setPendingSlug(MainActivity.getInstance().getString(R.string.base_currency_code));
					setPendingProfileId(currency.getSymbol(locale));
				}
			} catch (Throwable ex) {
				ErrorReporter.reportException(ex, "profile country: " + DataCachingManager.getInstance().getCurrentUser().getCountry());
			}
		}
	}

	public synchronized void requestProfileDetailsWithNotification(String slug, boolean triggerVisitEvent, final String sourceNotification) {
		Logger2.log("DataServices", "profilesDebug:    requestProfileDetails() - triggerVisitEvent = " + triggerVisitEvent + " - slug = " + slug);
		if (session.getApiKey() != null && canSendRequests() && !paused) {
			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.UserProfileDetails;
			final UserProfileOptions options = new UserProfileOptions();
			options.setSlug(slug);
			options.setTriggerVisitEvent(triggerVisitEvent);
			if (tryStartRequest(requestIdentifier, options)) {
				apiClient.requestUserProfile(session.getApiKey(), options, new ResponseCallback<UserProfile>() {
					@Override
					protected void onServiceResult(UserProfile profile) {
						super.onServiceResult(profile);
						removePendingRequest(requestIdentifier, options);
						Logger2.log("DataServices", "profilesDebug:    requestProfileDetails() - onServiceResult()");
						// A null profile ends the request without any finish broadcast.
						if (profile != null) {
							// The support bot's slogan is replaced with the local string before
							// caching.
							if ("tindoo-help".equals(profile.getSlug())) {
								profile.setSlogan(MyApplication.getInstance().getResources().getString(R.string.support_bot_bio));
							}
							boolean notify;
							// Other users are cached and broadcast only if caching reports a
							// change. The current user's own profile always broadcasts and is not
							// stored by this path.
							if (!DataCachingManager.getInstance().isCurrentUserSlug(profile.getSlug())) {
								notify = DataCachingManager.getInstance().cacheFullDetailsUserProfile(profile);
								if (sourceNotification != null && !sourceNotification.isEmpty()) {
									// Keeps the liked list consistent with the server's vote after
									// a like or unlike. LIKE or MATCH adds the profile, and
									// LIKE_ME or NO_VOTE removes it.
									if (sourceNotification.equals("NOTIF_API_POST_LIKE_REQUEST_FINISHED")
											&& (profile.getVoteIdentifier() == VoteIdentifier.LIKE
											|| profile.getVoteIdentifier() == VoteIdentifier.MATCH)) {
										DataCachingManager.getInstance().handleOwnLikeInCachedLists(profile);
									} else if (sourceNotification.equals("NOTIF_API_DELETE_LIKE_REQUEST_FINISHED")
											&& (profile.getVoteIdentifier() == VoteIdentifier.LIKE_ME
											|| profile.getVoteIdentifier() == VoteIdentifier.NO_VOTE)) {
										DataCachingManager.getInstance().handleVoteRemoved(profile.getSlug());
									}
								}
								// The support profile is set once, from the first matching profile
								// that arrives.
								if (DataCachingManager.getInstance().getSelectedProfile() == null && DataCachingManager.isHelpSlug(profile.getSlug())) {
									DataCachingManager.getInstance().setSelectedProfile(profile);
								}
							} else {
								notify = true;
							}
							if (notify) {
								broadcastRequestFinished(requestIdentifier, "NOTIF_API_GET_USER_PROFILE_DETAILS_REQUEST_FINISHED", profile.getSlug(), null);
							}
						}
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						removePendingRequest(requestIdentifier, options);
						Logger2.log("DataServices", "profilesDebug:    requestProfileDetails() - onError() Exception: " + ex);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						Logger2.log("DataServices", "profilesDebug:    requestProfileDetails() - onStart()");
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	public void updateUserProfile(final UserProfileUpdateRequestDto request) {
		if (session.getApiKey() != null && canSendRequests() && !paused) {
			final DataServiceGlobals.RequestIdentifier requestIdentifier = DataServiceGlobals.RequestIdentifier.UpdateUserProfile;
			if (tryStartRequest(requestIdentifier, request)) {
				apiClient.putChangedUserProfile(request, new ResponseCallback<UserProfile>() {
					@Override
					protected void onServiceResult(UserProfile profile) {
						super.onServiceResult(profile);
						removePendingRequest(requestIdentifier, request);
						// Only a response for the current user's own profile is applied. Any other
						// profile is ignored, and no finish broadcast is sent.
						if (profile != null && profile.getSlug() != null && !profile.getSlug().isEmpty()
								&& DataCachingManager.getInstance().getCurrentUser() != null
								&& DataCachingManager.getInstance().isCurrentUserSlug(profile.getSlug())) {
							// the birthday changed in either direction
							if (profile.getBirthday() != null
									&& !profile.getBirthday().equals(DataCachingManager.getInstance().getCurrentUser().getBirthday())
									|| DataCachingManager.getInstance().getCurrentUser().getBirthday() != null
									&& !DataCachingManager.getInstance().getCurrentUser().getBirthday().equals(profile.getBirthday())) {
								SharedPreferencesManager.getInstance().setBirthDateChanged(System.currentTimeMillis(), false);
							}
							DataCachingManager.getInstance().updateCurrentUser(profile);
							DataCachingManager.getInstance().setNeedsProfileRefresh(true);
							DataCachingManager.getInstance().setNeedsSettingsRefresh(true);
							// Tracking receives the score from before this update. On the first
							// update in a session that score is still Integer.MAX_VALUE.
							AnalyticsService.getInstance().onBioUpdated(profile, DataService.this.analyticsScore);
							// The score is recomputed from the profile just stored as the current
							// user, ready for the next update.
							DataService.this.analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
							broadcastRequestFinished(requestIdentifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
						}
					}

					@Override
					protected void onError(Exception ex) {
						super.onError(ex);
						removePendingRequest(requestIdentifier, request);
						notifyRequestError(requestIdentifier, ex);
					}

					@Override
					protected void onStart() {
						super.onStart();
						notifyRequestStarted(requestIdentifier);
					}
				});
			}
		}
	}

	protected void setup() {
		Logger2.log("DataServices",
				"FlirtSocketClient - DataServices _setup(), _socketClient == null ? " + (socketClient == null));
		// context is set before the SessionManager that receives it. The broadcast helpers also
		// use it.
		context = MyApplication.getInstance();
		apiClient = new MyRestClient();
		socketClient = new FlirtSocketClient(ApiClient.getBaseUrl(), this);
		markSocketReady();
		session = new SessionManager(SharedPreferencesManager.appSettingsPrefs(), context);
	}

	// =============================================================================================

	// Media Upload Helper
	private void prepareMediaUpload(MediaUploadTypeIdentifier mediaUploadTypeIdentifier, Uri[] mediaUriList, boolean isPrivate, boolean isExtra, UserProfile userProfile, String replacementKey, String mediaType) {
		ArrayList<MediaUploadItem> mediaUploadItems = new ArrayList<>();
		// Each Uri's MIME type is resolved before the temp directory is cleared below. An empty
		// array still reaches the request with an empty list.
		for (Uri uri : mediaUriList) {
			String mediaContentType = Utils.getMimeType(uri);
			mediaUploadItems.add(new MediaUploadItem(uri, mediaContentType, isPrivate, isExtra));
		}

		if (Utils.deleteRecursively(ImageHelper.getTempImageDir())) {						// directory cleanup first...
			Logger2.log("DataServices",
					"imageDebug:    temp image cleared");
		}
		requestPrepareMediaUpload(mediaUploadTypeIdentifier, mediaUriList, isPrivate, isExtra, userProfile, replacementKey, mediaType, mediaUploadItems);
	}

	public void uploadProfileImages(@NonNull Uri[] mediaUriList, boolean reserveForPrivate, boolean reserveForBoost) {
		// reserveForPrivate becomes isPrivate and reserveForBoost becomes isExtra. This path
		// passes no profile, replacement key or media type.
		prepareMediaUpload(MediaUploadTypeIdentifier.profile_image, mediaUriList, reserveForPrivate, reserveForBoost, null, null, null);
	}

	/*
	 * Notification-Caster
	 */
	private void notifyRequestError(DataServiceGlobals.RequestIdentifier requestIdentifier, Exception ex) {
		broadcastRequestError(requestIdentifier, ex, null);
	}

	private void broadcastRequestError(DataServiceGlobals.RequestIdentifier requestIdentifier, Exception ex, Serializable extra) {
		Logger2.log("DataServices",
				"_fireApiRequestErrorNotification# " + requestIdentifier.name());

		String resultData = ex.getMessage();
		// A placeholder status for failures that carry none. Only HttpClientErrorException (a 4xx
		// response) supplies a real status code. Spring's HttpServerErrorException is a separate
		// class and also gets 418.
		HttpStatus errorCode = HttpStatus.I_AM_A_TEAPOT;
		if (ex instanceof HttpClientErrorException) {
			HttpClientErrorException httpEx = (HttpClientErrorException) ex;
			resultData = httpEx.getLocalizedMessage();
			errorCode = httpEx.getStatusCode();
		}

		Intent intent;
		// Radar list errors use their own action, so general error receivers do not see them.
		if (requestIdentifier.equals(DataServiceGlobals.RequestIdentifier.RADAR_PROFILES_LIST)) {											//# radar exception
			intent = new Intent("NOTIF_API_Request_Error_Radar");
		}
		else {
			intent = new Intent("NOTIF_API_REQUEST_ERROR");
		}
		intent.putExtra("FLIRTDS_NOTIF_Param_Data", resultData);
		if (extra != null)
			intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", extra);
		intent.putExtra("FLIRTDS_NOTIF_Param_Error_Code", errorCode);
		intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestIdentifier);
		intent.putExtra("Exception", ex);

		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	/**
	 * This already calls notifyRequestFinished, so callbacks that broadcast do not call it again.
	 * Extras are added only when non-null, so receivers must handle their absence.
	 */
	public void broadcastRequestFinished(DataServiceGlobals.RequestIdentifier requestIdentifier, String notifName,
										 Serializable customData, Serializable extra) {
		Logger2.log("DataServices",
				"_fireApiRequestFinishedNotification# " + requestIdentifier.name());
		notifyRequestFinished(requestIdentifier);
		Intent intent = new Intent(notifName);
		if (customData != null) {
			intent.putExtra("FLIRTDS_NOTIF_Param_Data", customData);
		}
		intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", requestIdentifier);
		if (extra != null) {
			intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", extra);
		}
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}

	// App Global Values
	public void disconnectSocket() {
		socketClient.disconnect();
	}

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
                        } else if (ViewManager.passwordResetPending) {
                            // A password-reset ticket signs the user in as a login does.
                            sendRequest(response.getApiKey(), DataServiceGlobals.RequestIdentifier.LoginUser, true);
                        } else {
                            // With no stored status, only a non-empty username leads to the login
                            // page. Otherwise the result is not acted on.
                            if (response.getUsername() != null && !response.getUsername().isEmpty())
                                ViewManager.getInstance().goToLoginWithUsername(response.getUsername());
                        }
                    } else {

                        // The confirmation notice appears only when the cached user's slug equals
                        // the returned slug. A null slug on the cached user suppresses it.
                        if (DataCachingManager.getInstance().getCurrentUser() != null &&
                                DataCachingManager.getInstance().getCurrentUser().getSlug() != null &&
                                DataCachingManager.getInstance().getCurrentUser().getSlug().equals(response.getSlug())) {

                            final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().verificationSuccessArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notificationArgs);
                        }
                    }

                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, code);
                    ViewManager.passwordResetPending = false;

                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        // A 404 while no user is cached sends the app to the login page with an
                        // empty username. Every other error only notifies listeners.
                        if (ex instanceof HttpClientErrorException &&
                                ((HttpClientErrorException) ex).getStatusCode() == HttpStatus.NOT_FOUND) {

                            ViewManager.getInstance().goToLoginWithUsername("");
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
                scheduler.schedule(() -> requestRegistration(registrationDto, identifier, retry), 5, TimeUnit.SECONDS);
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
                            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_EMAIL_VERIFICATION, null);
                            ViewManager.getInstance().hideSplashScreenDelayed(true, true);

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
                            ((HttpClientErrorException) ex).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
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
            ViewManager.getInstance().hideSplashScreen(true);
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
                    if (validateResponse != null) {
                        lastEmailCheck = new EmailCheck(emailRequest.getMail(), validateResponse);
                    }

                    // Listeners are notified before the form controller receives the result.
                    broadcastRequestFinished(identifier, "NOTIF_API_Validate_Email_Address_Request_Finished", validateResponse,emailRequest);
                    RegistrationFormController.getInstance().onValidationResult(validateResponse,0);
                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, emailRequest);

                    Logger2.debug("DataServices", "startDebug:    validateRegistrationRequest() - onError - exception = " + ex.toString());
                    ViewManager.getInstance().hideSplashScreen(true);

                    RegistrationFormController.getInstance().resetRegistrationState();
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
            ViewManager.getInstance().hideSplashScreen(true);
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
        interactionCount++;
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

                    RegistrationFormController.getInstance().resetRegistrationState();

                    Intent intent = new Intent("NOTIF_Registration_For_Anonymous_Finished");
                    // The profile extra is added only when the response has one. The request
                    // identifier is always included.
                    if (userProfile != null)
                        intent.putExtra("FLIRTDS_NOTIF_Param_Data", userProfile);
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data_Request_Code", identifier);
                    RegistrationFormController.getInstance().intentCallback.onIntent(intent);

                    MainActivity.getInstance().getFragmentRouter().dismissIfType(21);

                    final HashMap<NotificationArgs, Object> notificationArgs;

                    // Only on the settings page does the notification carry an action, which hides
                    // the splash view and broadcasts a logout request locally.
                    if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_Settings) {
                        Runnable logoutRunnable = () -> {
                            ViewManager.getInstance().hideSplashScreen(false);
                            Intent intent2 = new Intent("NOTIF_Logout_User_Requested");
                            LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(MainActivity.getInstance());
                            localBroadcastManager.sendBroadcast(intent2);
                        };
                        notificationArgs = MyNotificationManager.getInstance().getArgsFactory().registrationLogoutBonusArgs(20, logoutRunnable);
                    } else {
                        notificationArgs = MyNotificationManager.getInstance().getArgsFactory().registrationBonusArgs(20);
                    }

                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_FullRegistered, notificationArgs);

                }

                @Override
                protected void onError(Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, registrationDto);
                    RegistrationFormController.getInstance().resetRegistrationState();

                    if (ex instanceof HttpClientErrorException) {
                        if (((HttpClientErrorException) ex).getStatusCode() == HttpStatus.BAD_REQUEST &&
                                ((HttpClientErrorException) ex).getMessage().contains("resse wird bereits verwendet")) {
                            // The email-in-use notice is shown only for a 400 whose message
                            // contains this exact text, compared case-sensitively. Other 400s and
                            // other errors only notify listeners.
                            HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().existingEmailArgs();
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

    public void validateThirdPartyEmail(ValidateEmailRequestDto requestDto, final DataServiceGlobals.RequestIdentifier requestIdentifier, final boolean fullFirstName, boolean performLogIn) {
        Logger2.debug("DataServices", "startDebug:    validateThirdPartyEmail()");
        if (canSendRequests() && !paused) {
            Logger2.debug("DataServices", "startDebug:    validateThirdPartyEmail() - requestsOrPostsArePossible");
            final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.ValidateEmail;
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
                                            ViewManager.getInstance().resetPendingState();
                                            final Identifiers.PageIdentifier currentPage2 = ViewManager.getInstance().getCurrentPage2();
                                            if (currentPage2 == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START) {
                                                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                                            }
                                            else if (currentPage2 == Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD) {
                                                ViewManager.getInstance().goBackOnce();
                                            }
                                        }
                                    };
                                    Runnable logInOptionRunnable = new Runnable() {
                                        @Override
                                        public void run() {
                                            ViewManager.deeplinkPending = true;
                                            final Identifiers.PageIdentifier currentPage2 = ViewManager.getInstance().getCurrentPage2();
                                            if (currentPage2 == Identifiers.PageIdentifier.PAGE_INITIAL_APP_START) {
                                                ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                                            }
                                            else if (currentPage2 == Identifiers.PageIdentifier.PAGE_FORGOT_PASSWORD) {
                                                ViewManager.getInstance().goBackOnce();
                                            }
                                        }
                                    };
                                    // A conflict dialog exists only for Instagram, Google and
                                    // Apple. Any other identifier, for example LoginWithFacebook,
                                    // gets no dialog, but the splash screen is still hidden below.
                                    if (requestIdentifier == DataServiceGlobals.RequestIdentifier.LoginWithInstagram) {
                                        final HashMap<NotificationArgs, Object> notifyConflict = MyNotificationManager.getInstance().getArgsFactory().existingUserFoundArgs(logInOptionRunnable, cancelOptionRunnable, BasicRegistrationInformation.PROVIDER_INSTAGRAM);
                                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyConflict);
                                    }
                                    else if (requestIdentifier == DataServiceGlobals.RequestIdentifier.LoginWithGoogle) {
                                        final HashMap<NotificationArgs, Object> notifyConflict = MyNotificationManager.getInstance().getArgsFactory().existingUserFoundArgs(logInOptionRunnable, cancelOptionRunnable, BasicRegistrationInformation.PROVIDER_GOOGLE);
                                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyConflict);
                                    }
                                    else if (requestIdentifier == DataServiceGlobals.RequestIdentifier.LoginWithApple) {
                                        final HashMap<NotificationArgs, Object> notifyConflict = MyNotificationManager.getInstance().getArgsFactory().existingUserFoundArgs(logInOptionRunnable, cancelOptionRunnable, BasicRegistrationInformation.PROVIDER_APPLE);
                                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, notifyConflict);
                                    }
                                }
                                // This runs for a conflict and for a result that is neither valid
                                // nor a conflict, so the splash screen is never left up after a
                                // failed validation.
                                ViewManager.getInstance().hideSplashScreenDelayed(false, false);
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
                            ViewManager.getInstance().hideSplashScreen(false);
                        }
                    }

                });
            }
            else {
                // When tryStartRequest declines, no callback will ever run, so the splash screen
                // must be hidden here or it would stay up.
                if (requestIdentifier != null && requestDto != null) {
                    ViewManager.getInstance().hideSplashScreen(false);
                }
            }
        }
        else {
            // When requests are not possible or the service is paused, the splash screen is hidden
            // here for the same reason.
            if (requestIdentifier != null && requestDto != null) {
                ViewManager.getInstance().hideSplashScreen(false);
            }
        }
    }

    public int getPendingIndex() {
        return pendingIndex;
    }

    public void sendCurrentLocation(final Location currentLocation) {
        boolean requestsAllowed = this.canSendRequests() && (!this.paused);
        // currentLocation must not be null; it is dereferenced for logging before any other check.
        Logger2.debug("DataServices", "userLocationDebug:    sendCurrentLocation(location = " + currentLocation.toString() + ") requestsOrPostsArePossible? " + requestsAllowed);
        if (session.getApiKey() == null || !requestsAllowed) {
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
            final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.UpdateLocation;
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
                            DataCachingManager.getInstance().markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.RADAR);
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
        if (session.getApiKey() == null || !canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.REMOVE_IMAGE_HIDDEN;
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
        DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.LoginUser;
        // The stored login status decides which login identifier the request is tagged with. Any
        // status not listed keeps LoginUser.
        switch (BasicRegistrationInformation.getInstance().getCurrentLoginStatus()) {
            case App_Logged_In_Facebook:
                request = DataServiceGlobals.RequestIdentifier.LoginWithFacebook;
                break;
            case App_Logged_In_Instagram:
                request = DataServiceGlobals.RequestIdentifier.LoginWithInstagram;
                break;
            case App_Logged_In_Google:
                request = DataServiceGlobals.RequestIdentifier.LoginWithGoogle;
                break;
            case App_Logged_In_Apple:
                request = DataServiceGlobals.RequestIdentifier.LoginWithApple;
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
        if (session.getApiKey() == null || !canSendRequests() || paused) {
            return;
        }
        if (adjustTrackerToken == null || adjustTrackerToken.isEmpty()) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.AdjustTrackerToken;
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
        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.RequestResetPassword;
        if (tryStartRequest(request, email)) {
            apiClient.requestResetPassword(email, new ResponseCallback<EmptyResponse>() {
                @Override
                protected void onServiceResult(EmptyResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(request, email);
                    final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().passwordResetSuccessArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_Email_Received, notificationArgs);
                    // The login page opens only when no user is cached, so a logged-in user stays
                    // on the current page.
                    if (DataCachingManager.getInstance().getCurrentUser() == null) {
                        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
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
                        final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().wrongEmailArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, notificationArgs);
                        if (DataCachingManager.getInstance().getCurrentUser() == null) {
                            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LOGIN, null);
                        }
                    }
                    else {
                        final HashMap<NotificationArgs, Object> notificationArgs = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, notificationArgs);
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
        if (session.getApiKey() == null || !canSendRequests() || paused) {
            return;
        }
        if (token == null || token.isEmpty()) {
            return;
        }
        Logger2.debug("DataServices", "FirebaseDebug:    registerFcmToken - request is possible");
        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.RegisterFcmToken;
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
        if (session.getApiKey() == null || !canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.RESPOND_TO_GALLERY_REQUEST;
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
                        requestProfileDetails(userId, false);
                    }
                    DataCachingManager.getInstance().markGalleryRequestsAsResponded(userId);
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
        if (session.getApiKey() == null || !canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.RADAR_PROFILES_LIST;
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
                        if (DataCachingManager.getInstance().getProfileList(Identifiers.UserListTypeIdentifier.RADAR) != null) {
                            Logger2.debug("DataServices", "RadarListDebug:     clearCachedRadarProfilesList requestRadarUsersList");
                            DataCachingManager.getInstance().clearRadarList(false);
                        }
                    }
                    DataCachingManager.getInstance().cacheProfilesByIdentifier(result.getList(), Identifiers.UserListTypeIdentifier.RADAR);
                    if (offset == 0) {
                        DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.RADAR);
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
        if (session.getApiKey() == null || !canSendRequests() || paused) {
            return;
        }

        final DataServiceGlobals.RequestIdentifier request = DataServiceGlobals.RequestIdentifier.ReportUserOrContent;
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

    /**
     * Each guard returns silently, so listeners get no start, error or finished notification. The
     * checks run in this order: auth token, send gate, pause flag, then tryStartRequest.
     */
    public void requestSetImageAvatar(int imageId) {
        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ChangeImageState;
        if (!tryStartRequest(identifier, imageId)) return;

        apiClient.requestSetImageAvatar(imageId, new ResponseCallback<UserProfile>() {
            @Override
            protected void onServiceResult(UserProfile result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, imageId);

                // A profile whose slug is not the current user's is dropped without a broadcast.
                if (result != null && DataCachingManager.getInstance().isCurrentUserSlug(result.getSlug())) {
                    DataCachingManager.getInstance().updateCurrentUser(result);
                    // onBioUpdated receives the missing-entry count from the previous update, and
                    // only then is the count recomputed. Swapping these two lines would pass the
                    // new count instead. On the first update the previous value is
                    // Integer.MAX_VALUE.
                    AnalyticsService.getInstance().onBioUpdated(DataCachingManager.getInstance().getCurrentUser(), analyticsScore);
                    analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
                    broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.ChangeImageState, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                }
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);
                removePendingRequest(identifier, imageId);

                notifyRequestError(DataServiceGlobals.RequestIdentifier.ChangeImageState, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(DataServiceGlobals.RequestIdentifier.ChangeImageState);
            }
        });
    }

    public void requestUpdateUserProfile(boolean marketingConsented, boolean parameter, boolean isUserInEEA) {

        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.UpdateUserProfile;
        if (!tryStartRequest(identifier, null)) return;

        apiClient.requestSetPropertiesAsChainAsyncRequest(marketingConsented, parameter, isUserInEEA, new ResponseCallback<SetPropertiesAsChainResponse>() {
            @Override
            protected void onServiceResult(SetPropertiesAsChainResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);
                // A null result still removes the pending entry, but nothing is broadcast.
                if (result != null)
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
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

    public void requestNearPeopleList2(int limit, int offset, SearchPreferences config, boolean byButtonPress) {

        Logger2.log("DataServices", "userSearchDebug:    requestNearPeopleList(limit = " + limit + ", offset = " + offset + ")");


        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SEARCH_PROFILES_LIST;

        SearchPreferencesRequestContainer container = new SearchPreferencesRequestContainer();
        container.setLimit(limit);
        container.setOffset(offset);
        container.setByButtonPress(byButtonPress);
        container.setSearchConfig(config);


        if (!tryStartRequest(identifier, container)) return;

        apiClient.requestGetSearchPreferencesUsersList(container, new ResponseCallback<UserProfileListResponse>() {
            @Override
            protected void onServiceResult(UserProfileListResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, container);

                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onServiceResult()");

                if (result == null || result.getList() == null) {
                    return;
                }

                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onServiceResult() - result.getTotal() = " + result.getTotal());

                // profiles within 300 distance units
                int closeProfileCount = 0;
                for (int i = 0; i < result.getList().length; i++) {
                    // A negative distance is not counted. Example: distances 120, 450 and -1 give
                    // a count of 1, so searchPending becomes false.
                    if (result.getList()[i].getDistance() >= 0 && result.getList()[i].getDistance() <= 300) {
                        closeProfileCount++;
                    }
                }

                // searchPending is true only when no profile on this page lies within 0 to 300.
                if (closeProfileCount < 1) SearchConfigViewHolder.searchPending = true;
                else SearchConfigViewHolder.searchPending = false;

                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onServiceResult() - SEARCH_LIST_END_REACHED - closeProfileCount: " + closeProfileCount);

                // Offset 0 is the first page, so the cached list is cleared before this page is
                // cached, and later pages append. A null result returns above, before this clear,
                // so the old list stays.
                if (offset == 0) {
                    DataCachingManager.getInstance().clearSearchList(true);
                }

                DataCachingManager.getInstance().cacheSearchProfiles(result.getList(), false);
                // The list is marked as fetched only after the first page is cached.
                if (offset == 0) DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.SEARCH);
                broadcastRequestFinished(identifier, "NOTIF_API_GET_SEARCH_PROFILES_LIST_REQUEST_FINISHED", result, container);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, container);

                Logger2.log("DataServices", "userSearchDebug:    requestNearPeopleList() - onError(exception = " + ex + ")");

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                Logger2.log("DataServices", "userSearchDebug:    requestSearchUsersList() - onStart()");
                super.onStart();
                notifyRequestStarted(identifier);
            }

        });
    }

    /**
     * Returns the field's array itself, not a copy, so changes made by a caller show up here.
     */
    public double[] getDistances() {
        return coordinates;
    }

    public void requestBlockedUsersList(int limit, int offset, boolean retry) {
        Logger2.log("DataServices", "requestBlockedUsersList");
        if (!canSendRequests() || paused) {
            if (retry) scheduler.schedule(() -> retryQuotaRequestAlt(limit, offset, retry), 5, TimeUnit.SECONDS);
            return;
        }

        Logger2.log("DataServices", "requestBlockedUsersList requesting..");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.RequestBlockedUsersList;
        GalleryListRequest galleryListRequest = new GalleryListRequest();
        galleryListRequest.setLimit(limit);
        galleryListRequest.setOffset(offset);
        if (!tryStartRequest(identifier, galleryListRequest)) {
            if (retry) scheduler.schedule(() -> retryQuotaRequest(limit, offset, retry), 21, TimeUnit.SECONDS);
            return;
        }

        apiClient.requestBlockedUsersForUser(galleryListRequest, new ResponseCallback<UserProfileListResponse>() {
            // Re-enters requestBlockedUsersList, so every retry passes the send, pause and
            // tryStartRequest gates again.
            private void retryBlockedListRequest(int pageLimit, int pageOffset, boolean retryAgain) {
                requestBlockedUsersList(pageLimit, pageOffset, retryAgain);
            }

            @Override
            protected void onServiceResult(UserProfileListResponse o) {
                super.onServiceResult(o);

                removePendingRequest(identifier, galleryListRequest);

                if (o == null || o.getList() == null) {
                    return;
                }

                if (offset == 0) DataCachingManager.getInstance().clearBlockedList(false);
                DataCachingManager.getInstance().cacheProfilesByIdentifier(o.getList(), Identifiers.UserListTypeIdentifier.BLOCKED);
                if (offset == 0) DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.BLOCKED);

                broadcastRequestFinished(identifier, "NOTIF_API_GET_BLOCKED_PROFILES_LIST_REQUEST_FINISHED", o, offset);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, galleryListRequest);

                // retry unless the server rejected the request with a client error
                if (retry) {
                    // Any exception other than HttpClientErrorException schedules a retry after 21
                    // seconds. The retry passes retry=true again, so there is no retry limit:
                    // repeated failures keep the chain going until a request succeeds or a client
                    // error arrives.
                    if (!(ex instanceof HttpClientErrorException) || ((HttpClientErrorException) ex).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR) {
                        scheduler.schedule(() -> retryBlockedListRequest(limit, offset, retry), 21, TimeUnit.SECONDS);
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

    public void requestIpInfo(@NonNull String ipAddress, boolean enforceConsentCheck, boolean persistConsentPreference, boolean forceTrackingInit) {
        // There is no auth-token or pause check here, so this runs without a session and while
        // paused. A blocked attempt is retried after 5 seconds only when enforceConsentCheck is
        // set.
        if (!canSendRequests()) {
            if (enforceConsentCheck)
                scheduler.schedule(() -> retryRequestWithFlagsAlt(ipAddress, enforceConsentCheck, persistConsentPreference, forceTrackingInit), 5, TimeUnit.SECONDS);
            return;
        }

        // Tracked and broadcast under the SERVER_TIME identifier, so tryStartRequest and listeners
        // see this IP lookup under that identifier.
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SERVER_TIME;
        if (!tryStartRequest(identifier, null)) {
            if (enforceConsentCheck)
                scheduler.schedule(() -> retryRequestWithFlags(ipAddress, enforceConsentCheck, persistConsentPreference, forceTrackingInit), 11, TimeUnit.SECONDS);
            return;
        }

        apiClient.requestGetIpInfo(ipAddress, new ResponseCallback<IpInfoResponse>() {
            @Override
            protected void onServiceResult(IpInfoResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "getIpInfo() - onServiceResult - result setIsUserInEEA = " + (result != null ? result.getPrivacyPolicy() : "null"));
                // The branches run in this order. A "gdpr" policy marks an EEA user. Any other
                // non-empty policy with a two-letter country code marks a non-EEA user. A
                // two-letter code without a policy sets the country. Otherwise the country comes
                // from the device locale.
                if (result != null && result.getPrivacyPolicy() != null && result.getPrivacyPolicy().equals("gdpr")) {
                    AnalyticsService.getInstance().setEeaFlag(true, false);
                } else if (result != null && result.getPrivacyPolicy() != null && !result.getPrivacyPolicy().isEmpty() && result.getCountryCode() != null && result.getCountryCode().length() == 2) {
                    AnalyticsService.getInstance().setEeaFlag(false, false);
                } else if (result != null && result.getCountryCode() != null && result.getCountryCode().length() == 2) {
                    // Locale.US makes the upper-casing independent of the device locale. Example:
                    // "uk" becomes "UK" and then "GB", and "de" becomes "DE". This branch runs
                    // only when the privacy policy is null or empty and the code has two letters.
                    String countryCode = result.getCountryCode().toUpperCase(Locale.US).replace("UK", "GB");
                    AnalyticsService.getInstance().setCountry(countryCode, false);
                } else {
                    AnalyticsService.getInstance().initCountryFromLocale();
                }
                // forceTrackingInit skips the consent sheet check and the EEA sync below.
                if (forceTrackingInit) {
                    AnalyticsService.getInstance().checkConsentState(true);
                } else if (!AnalyticsService.getInstance().checkConsentSheet(persistConsentPreference)) {
                    if (AnalyticsService.getInstance().hasDmaConsent() && AnalyticsService.getInstance().hasEeaStatus()) {
                        // When isUserInEEA on the cached profile differs from the locally known
                        // EEA status, the current consents are sent to the server.
                        if (DataCachingManager.getInstance().getCurrentUser() != null
                                && DataCachingManager.getInstance().getCurrentUser().getProperties() != null
                                && DataCachingManager.getInstance().getCurrentUser().getProperties().isUserInEEA() != AnalyticsService.getInstance().getEeaStatus()) {
                            boolean marketingConsented = AnalyticsService.getInstance().isMarketingConsented();
                            boolean anayticsConsented = AnalyticsService.getInstance().isAnalyticsConsented();

                            DataService.getInstance().requestUpdateUserProfile(marketingConsented, anayticsConsented, AnalyticsService.getInstance().isEeaUser());
                            // Marketing consent also turns on the daily notification email, but
                            // only when settings are loaded and that email is off.
                            if(marketingConsented && DataService.getInstance().getSettingsResponse() != null && !DataService.getInstance().getSettingsResponse().isNotification_email_daily()){
                                SettingsUpdateRequestDto settingsUpdateRequestDto = Utils.buildSettingsUpdateRequest();
                                settingsUpdateRequestDto.setNotificationEmailDaily(true);
                                DataService.getInstance().updateSettings(settingsUpdateRequestDto);
                            }
                        }
                    }
                    if (persistConsentPreference) {
                        AnalyticsService.getInstance().setFirebaseConsent(AnalyticsService.getInstance().isEeaUser(), AnalyticsService.getInstance().isAnalyticsConsented());
                        AnalyticsService.getInstance().scheduleInit(false);
                    }
                }
                // The broadcast goes out for every result, including null.
                broadcastRequestFinished(identifier, "NOTIF_API_GET_SERVERTIME_REQUEST_FINISHED", result, null);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "getIpInfo() - onError - error = " + ex.toString());

                // On failure the country comes from the device locale and the consent check still
                // runs, so the consent flow goes on without the lookup.
                AnalyticsService.getInstance().initCountryFromLocale();
                if (forceTrackingInit) {
                    AnalyticsService.getInstance().checkConsentState(true);
                } else {
                    AnalyticsService.getInstance().checkConsentSheet(persistConsentPreference);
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

    /**
     * Unlike the profile requests, this needs no auth token and ignores the pause flag.
     */
    public void requestServerState() {
        if (!canSendRequests()) return;
        Logger2.log("DataServices", "requestServerState");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ServerStatus;
        if (!tryStartRequest(identifier, null)) return;

        apiClient.requestServerState(new ResponseCallback<ServerStatusResponse>() {
            @Override
            protected void onServiceResult(ServerStatusResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);

                broadcastRequestFinished(identifier, "API_Server_Status_Finished", result, null);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "requestServerState onError");
                // ApiClient hears of a server-state failure before listeners get the error.
                ApiClient.getInstance().onServerStateError();

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public int getSearchOffset() {
        return cachedCounterState;
    }

    public void requestBalanceReport2(int limit, int offset) {
        // Delegates with a timestamp of 0.
        requestBalanceReportPage(limit, offset, 0L);
    }

    public void requestBalanceReportPage(int limit, int offset, long timestamp) {
        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.Credits;
        GalleryListRequest listRequest = new GalleryListRequest();
        listRequest.setLimit(limit);
        listRequest.setOffset(offset);
        if (!tryStartRequest(identifier, listRequest)) return;

        apiClient.requestBalanceReportForUserProfile(listRequest, new ResponseCallback<BalanceReportResponse>() {
            @Override
            protected void onServiceResult(BalanceReportResponse result) {
                super.onServiceResult(result);

                Logger2.log("DataServices", "requestBalanceReport() - onServiceResult - limit = " + limit + " | offset = " + offset);

                removePendingRequest(identifier, listRequest);

                // The broadcast goes out even for a null result. The offset travels along, so
                // listeners can tell pages apart.
                broadcastRequestFinished(identifier, "NOTIF_API_Credits_Finished", result, offset);
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                Logger2.log("DataServices", "requestBalanceReport() - onError - limit = " + limit + " | offset = " + offset);

                removePendingRequest(identifier, listRequest);

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "requestBalanceReport() - onStart - limit = " + limit + " | offset = " + offset);
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestSetImageHidden(int imageId) {
        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN;

        // Read before the request starts, so it reflects the avatar as it was before the image is
        // hidden. The current user and its avatar image must be non-null here, because this line
        // has no null check, unlike the result handler.
        final boolean avatar = DataCachingManager.getInstance().getCurrentUser().getAvatarImage().getImageId() == imageId;
        if (!tryStartRequest(identifier, imageId)) return;

        apiClient.requestSetImageHidden(imageId, new ResponseCallback<UserProfileImage>() {
            @Override
            protected void onServiceResult(UserProfileImage result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, imageId);

                if (DataCachingManager.getInstance().getCurrentUser() != null) {
                    DataCachingManager.getInstance().getCurrentUser().updateImage(result);
                    // When the hidden image was the avatar, a follow-up sendRequest runs under the
                    // same identifier instead of the finished broadcast.
                    if(avatar)
                        sendRequest(session.getApiKey(), identifier, false);
                    else
                        broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                }
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, imageId);

                notifyRequestError(DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(DataServiceGlobals.RequestIdentifier.SET_IMAGE_HIDDEN);
            }
        });
    }

    public void requestPaymentReport(CatlopPaymentProcess paymentProcess, boolean chainRequest) {
        if (!canSendRequests() || paused) {
            if (chainRequest && paymentProcess != null && paymentProcess.canReport()) {
                scheduler.schedule(() -> retryPaymentProcessAlt(paymentProcess, chainRequest), 5, TimeUnit.SECONDS);
            }
            return;
        }
        Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.AppPaymentReport;
        // Checked after the send gate. With no reportable process there is nothing to retry, so
        // this returns without scheduling anything.
        if (paymentProcess == null || !paymentProcess.canReport()) {
            return;
        }
        if (!tryStartRequest(identifier, paymentProcess)) {
            if (chainRequest && paymentProcess.canReport()) {
                scheduler.schedule(() -> retryPaymentProcess(paymentProcess, chainRequest), 21, TimeUnit.SECONDS);
            }
            return;
        }

        apiClient.requestAppPaymentReport(paymentProcess, new ResponseCallback<EmptyResponse>() {
            // Goes through requestPaymentReport again, so every retry passes the send, pause and
            // tryStartRequest gates anew.
            private void retryPaymentRequest(CatlopPaymentProcess process, boolean retry) {
                requestPaymentReport(process, retry);
            }

            @Override
            protected void onServiceResult(EmptyResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, paymentProcess);

                Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport - onServiceResult");
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, paymentProcess);

                Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport - onError(" + ex + ")");

                // retry unless the server rejected the report with a client error
                if (chainRequest) {
                    if (!(ex instanceof HttpClientErrorException) || ((HttpClientErrorException) ex).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR) {
                        // canReport is checked again before each retry, so a process that can no
                        // longer be reported ends the chain.
                        if (paymentProcess != null && paymentProcess.canReport()) {
                            scheduler.schedule(() -> retryPaymentRequest(paymentProcess, chainRequest), 21, TimeUnit.SECONDS);
                        }
                    }
                }
                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "PaymentDebug:    requestAppPaymentReport - onStart");
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestCasinoState2() {
        Logger2.log("DataServices", "ApiDebug:    requestCasinoState()");

        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CasinoStatus;

        if (!tryStartRequest(identifier, null)) return;

        apiClient.getCasinoState(new ResponseCallback<CasinoGetStatusResponse>() {
            @Override
            protected void onServiceResult(CasinoGetStatusResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "ApiDebug:    requestCasinoState() - onServiceResult");

                // A null result keeps the previously stored casino status and sends no broadcast.
                if (result == null) {
                    return;
                }

                casinoStatus = result;

                broadcastRequestFinished(identifier, "NOTIF_API_GET_CASINO_STATUS_REQUEST_FINISHED", result, null);

            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, null);

                Logger2.log("DataServices", "ApiDebug:    requestCasinoState() - onError - exception = " + ex.getMessage());

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "ApiDebug:    requestCasinoState() - onStart");
                notifyRequestStarted(identifier);
            }
        });
    }

    public void requestSetProperty(String propertyName, int isPause) {
        if (session.getApiKey() == null) {
            return;
        }
        if (!canSendRequests()) return;
        if (paused) return;

        // A null or empty name ends the call before tryStartRequest, so nothing is registered.
        if (propertyName == null || propertyName.isEmpty()) {
            return;
        }

        // Shares the UpdateUserProfile identifier with requestUpdateUserProfile, so listeners see
        // both requests under one identifier.
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.UpdateUserProfile;
        SetPropertyRequestDto requestDto = new SetPropertyRequestDto(propertyName, isPause);
        if (!tryStartRequest(identifier, requestDto)) {
            return;
        }

        apiClient.requestSetProperty(requestDto, new ResponseCallback<UserProfile>() {
            @Override
            protected void onServiceResult(UserProfile result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, requestDto);

                if (result != null && DataCachingManager.getInstance().isCurrentUserSlug(result.getSlug())) {
                    DataCachingManager.getInstance().updateCurrentUser(result);
                    // Same order as in requestSetImageAvatar: the previous count is passed first
                    // and recomputed after.
                    AnalyticsService.getInstance().onBioUpdated(result, analyticsScore);
                    analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                }
            }

            @Override
            protected void onError(Exception ex) {
                super.onError(ex);

                removePendingRequest(identifier, requestDto);

                notifyRequestError(identifier, ex);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public String getCountryCode() {
        return countryCode;
    }

    public long getLastRequestTime() {
        return lastRequestTime;
    }

    /**
     * Loads one page of messages for a conversation. The call does nothing unless a session
     * exists, requests can be sent, the service is not paused and the slug is non-empty. An offset
     * of 0 is the first page and is passed to the cache as true.
     */
    public void requestConversationMessages2(String slug_, final int limit, final long pagination_offset_unix_time) {
        Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - offsetFromUnixTime = " + pagination_offset_unix_time);
        if (session.getApiKey() != null && canSendRequests() && !paused && slug_ != null && !slug_.isEmpty()) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ChatMessages;
            final ChatMessagesRequest request = new ChatMessagesRequest();
            request.setConversationId(slug_);
            request.setLimit(limit);
            request.setOffset(pagination_offset_unix_time);

            // An identical request is already pending; it is dropped without a retry.
            if (!tryStartRequest(identifier, request)) {
                Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - request is already pending");
                return;
            }
            Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - request can start");
            apiClient.requestConversationMessages(slug_, limit, pagination_offset_unix_time, new ResponseCallback<ConversationMessagesResponse>() {
                @Override
                protected void onServiceResult(ConversationMessagesResponse result) {
                    super.onServiceResult(result);
                    Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - onServiceResult");
                    // The request is cleared before the null check, so the identifier is freed
                    // even when the result is null.
                    removePendingRequest(identifier, request);
                    // A null result ends the request with neither a finished broadcast nor an
                    // error notification.
                    if (result != null) {
                        DataCachingManager.getInstance().setConversationCacheLimit(result.getMessage_length());
                        DataCachingManager.getInstance().setPageSize(result.getMessage_price());
                        DataCachingManager.getInstance().removeIgnoredSlug(slug_);
                        DataCachingManager.getInstance().cacheConversationMessagesResponse(slug_, result, pagination_offset_unix_time == 0);
                        broadcastRequestFinished(identifier, "NOTIF_API_GET_CHAT_CONVERSATION_MESSAGES_LIST_REQUEST_FINISHED", result, pagination_offset_unix_time);
                    }
                }

                @Override
                protected void onError(Exception error) {
                    super.onError(error);
                    Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - onError");
                    removePendingRequest(identifier, request);
                    notifyRequestError(identifier, error);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - onStart");
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    /**
     * Loads the current user's settings and syncs them into the cache. With retry set, a busy
     * identifier defers to syncSocketState after 21 s, and unmet preconditions defer to
     * syncSocketStateForced after 5 s. Qualifying errors call this method again after 21 s.
     */
    public void requestSettingsForCurrentUser2(boolean retry) {
        Logger2.log("DataServices","settingsDebug:    requestSettingsForCurrentUser()");
        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.Settings;
            if (!tryStartRequest(identifier, null)) {
                if (retry) {
                    // An identical settings request is already pending. Without retry the call is
                    // simply dropped.
                    scheduler.schedule(() -> {
                        requestSettingsForCurrentUser2(retry);
                    }, 21L, TimeUnit.SECONDS);
                }
                return;
            }

            apiClient.requestGetSettingsProfile(new ResponseCallback<SettingsResponse>() {
                @Override
                protected void onServiceResult(SettingsResponse result) {
                    super.onServiceResult(result);

                    removePendingRequest(identifier, null);
                    boolean dailyEmailsAllowed;

                    if (result != null && !result.isNotification_email_daily() && LegalConsentFragment.notificationsOptIn) {
                        // The opt-in flag is consumed here, so later settings loads do not send it
                        // again. result is also set to true, so the rest of this handler sees the
                        // value being sent.
                        LegalConsentFragment.notificationsOptIn = false;
                        SettingsUpdateRequestDto settings = Utils.buildSettingsUpdate(result);
                        settings.setNotificationEmailDaily(true);
                        result.setNotification_email_daily(true);
                        requestUpdateSettings2(settings, true);

                    }

                    // The opt-in update above is sent before this check, so it goes out even when
                    // no current user is cached.
                    final boolean settingsAvailable = DataCachingManager.getInstance().getCurrentUser() != null && result != null;

                    if (!settingsAvailable) {
                        return;
                    }

                    Logger2.log("DataServices","settingsDebug:    requestSettingsForCurrentUser() - onServiceResult() - SettingsResponse.isAuto_unlock_images() = " + result.redeemCreditsAutomatically());

                    // A pendingStep of 1 means daily emails are wanted, and any other non-negative
                    // value means they are not. Negative values skip the sync. The server is
                    // updated only when it disagrees.
                    if (BasicRegistrationInformation.getInstance().pendingStep >= 0) {
                        dailyEmailsAllowed = BasicRegistrationInformation.getInstance().pendingStep == 1;

                        if (dailyEmailsAllowed != result.isNotification_email_daily()) {
                            result.setNotification_email_daily(dailyEmailsAllowed);
                            SettingsUpdateRequestDto settings = Utils.buildSettingsUpdate(result);
                            settings.setNotificationEmailDaily(dailyEmailsAllowed);
                            updateSettings(settings);
                        }
                    }



                    updateSettingsResponse(result);

                    // keep the cached user's search settings in sync with the server
                    if (result.getSearch_intention() != null) {
                        // The cache stores enum ordinals, so reordering the intention or gender
                        // constants changes what the stored ints mean. A null enum leaves the
                        // cached value as it was, while the ages are always copied.
                        DataCachingManager.getInstance().getCurrentUser().getSettings().setIntention(result.getSearch_intention().ordinal());
                    }
                    if (result.getSearch_gender() != null) {
                        DataCachingManager.getInstance().getCurrentUser().getSettings().setSearchGender(result.getSearch_gender().ordinal());
                    }
                    DataCachingManager.getInstance().getCurrentUser().getSettings().setAge_from(result.getSearch_age_from());
                    DataCachingManager.getInstance().getCurrentUser().getSettings().setAge_to(result.getSearch_age_to());
                    getSettingsResponse().setNotification_email_daily(result.isNotification_email_daily());

                    // This baseline is taken after the cached user is updated. The next settings
                    // update compares against it.
                    analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
                    // Profile-detail listeners get a payload-free broadcast, and settings
                    // listeners get the result.
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                    broadcastRequestFinished(identifier, "NOTIF_API_Settings_Finished", result, null);
                }

                @Override
                protected void onError(Exception error) {
                    super.onError(error);

                    removePendingRequest(identifier, null);
                    Logger2.log("DataServices", "settingsDebug:    requestSettingsForCurrentUser() - onError() exception: " + error);

                    // retry only on network or server errors, not on client errors
                    if (retry && (!(error instanceof HttpClientErrorException) || ((HttpClientErrorException) error).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
                        // retry stays true on every repeat, so network and server errors keep
                        // being retried every 21 s with no limit.
                        scheduler.schedule(() -> {
                            retry(retry);
                        }, 21L, TimeUnit.SECONDS);
                    }

                    notifyRequestError(identifier, error);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices","settingsDebug:    requestSettingsForCurrentUser() - onStart()");
                }

                private void retry(boolean retry) {
                    requestSettingsForCurrentUser2(retry);
                }
            });
            return;
        }

        // Reached only when the session, connection or paused check failed, since every started
        // path returns above.
        if (retry)
        {
            scheduler.schedule(() -> {
                requestSettingsForCurrentUser2(retry);
            }, 5L, TimeUnit.SECONDS);
        }
    }

    /**
     * Fetches the server time; randomize is passed through to the API client. With init set,
     * failures are retried once after 11 s. The retry runs with init false, so a failed retry is
     * not retried again. Without init, nothing is rescheduled.
     */
    public void requestServerTime(final boolean randomize, final boolean init) {
        if (canSendRequests()) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SERVER_TIME;

            if (tryStartRequest(identifier, null)) {
                apiClient.requestGetServerTime(new ResponseCallback<Long>()
                {
                    @Override
                    protected void onServiceResult(Long result) {
                        super.onServiceResult(result);

                        // The first successful server-time response after connectionLost clears
                        // the flag. It also dismisses the "server_error" notification and
                        // broadcasts NOTIF_Intent_ConnectionRecovered.
                        if (connectionLost) {
                            connectionLost = false;
                            InternalNotificationManager.getInstance().dismissForTag("server_error");
                            Intent realtimeIntent = new Intent("NOTIF_Intent_ConnectionRecovered");
                            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(realtimeIntent);
                        }

                        removePendingRequest(identifier, null);
                        Logger2.log("DataServices","getServerTime() - onServiceResult - result = " + result);
                        broadcastRequestFinished(identifier, "NOTIF_API_GET_SERVERTIME_REQUEST_FINISHED", result, null);
                    }
                    @Override
                    protected void onError(Exception error) {
                        super.onError(error);
                        removePendingRequest(identifier, null);
                        Logger2.log("DataServices","getServerTime() - onError - error = " + error.toString());
                        notifyRequestError(identifier, error);
                        if (init) {
                            scheduler.schedule(() -> {retry(randomize);
                            }, 11L, TimeUnit.SECONDS);
                        }
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        notifyRequestStarted(identifier);
                    }

                    private void retry(boolean randomize) {
                        requestServerTime(randomize, false);
                    }

                }, randomize);
            }
            else if (init) {
                // An identical server-time request is already pending; during init,
                // scheduleToggleA is scheduled after 11 s instead.
                scheduler.schedule(() -> {
                    scheduleToggleA(randomize, init);
                }, 11L, TimeUnit.SECONDS);
            }
            return;
        }

        if (init)
        {
            // Requests cannot be sent at all; during init, scheduleToggleB is scheduled after 5 s.
            scheduler.schedule(() -> {
                scheduleToggleB(randomize, init);
            }, 5L, TimeUnit.SECONDS);
        }
    }

    /**
     * Passing no intent means an offset of 0 clears the cached list before caching.
     */
    public void requestConversations(int limit, final int offset) {
        requestConversationsWithIntent(limit, offset, null);
    }

    /**
     * Unlike the other loaders, this one does not check for session data.
     */
    public void requestStickers(final boolean buying) {
        if (!canSendRequests() || paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.GetStickers;

        if (tryStartRequest(identifier, null)) {
            apiClient.requestStickerGroups(new ResponseCallback<ConversationGetStickerResponse>()
            {
                @Override
                protected void onServiceResult(ConversationGetStickerResponse result) {
                    super.onServiceResult(result);

                    removePendingRequest(identifier, null);
                    StickerManager.getInstance().setConversationStickers(result);

                    // The broadcast is chosen by the buyingSticker field, not by the buying
                    // argument. The field is reset so only one response reports a purchase, and
                    // that broadcast carries no payload.
                    if (buyingSticker) {
                        buyingSticker = false;
                        broadcastRequestFinished(identifier, "NOTIF_API_Chat_Conversation_Buy_Sticker_Finished", null, null);
                    } else {
                        broadcastRequestFinished(identifier, "NOTIF_API_Chat_Conversation_Get_Sticker_Finished", result, null);
                    }
                }

                @Override
                protected void onError(Exception error) {
                    super.onError(error);
                    removePendingRequest(identifier, null);
                    notifyRequestError(identifier, error);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            }, buying);
        }
    }

    public int getPageNumber() {
        return pageNumber;
    }

    /**
     * offset 0 replaces the cached list, and any other offset passes false to the cache. The same
     * rules apply whether or not intent is set.
     */
    public void requestConversationsWithIntent(int limit, final int offset, final Intent intent) {
        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ChatConversations;
            final GalleryListRequest request = new GalleryListRequest();
            request.setLimit(limit);
            request.setOffset(offset);

            if (!tryStartRequest(identifier, request)) {
                return;
            }

            apiClient.requestConversations(request, new ResponseCallback<ConversationsResponse>() {
                @Override
                protected void onServiceResult(ConversationsResponse result) {
                    super.onServiceResult(result);
                    removePendingRequest(identifier, request);
                    if (result != null && result.getList() != null) {
                        if (offset == 0) {
                            // With an intent, the list is cached without clearing first, and the
                            // caller's intent is broadcast only after the cache holds the new
                            // list.
                            if (intent != null) {
                                DataCachingManager.getInstance().cacheConversationResponses(result.getList(), true, true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                DataCachingManager.getInstance().clearConversationResponses(true);
                                DataCachingManager.getInstance().cacheConversationResponses(result.getList(), true, true);
                            }
                        } else {
                            DataCachingManager.getInstance().cacheConversationResponses(result.getList(), false, true);
                        }

                        // Marked up to date only when a non-null list arrived.
                        DataCachingManager.getInstance().markConversationsUpToDate();

                        // If no profile is selected, the first conversation with the help slug
                        // becomes the selected profile. It is built from that entry's username,
                        // slug and image.
                        if (DataCachingManager.getInstance().getSelectedProfile() == null) {
                            boolean helpChatFound = false;
                            for (int i = 0; i < result.getList().length; i++) {
                                if ("tindoo-help".equals(result.getList()[i].getSlug())) {
                                    UserProfile help = new UserProfile();
                                    help.setUsername(result.getList()[i].getUsername());
                                    help.setSlug(result.getList()[i].getSlug());
                                    help.setAvatarImage(result.getList()[i].getImage());
                                    DataCachingManager.getInstance().setSelectedProfile(help);
                                    helpChatFound = true;
                                    break;
                                }
                            }
                            // the help chat is not in the list yet, so load its profile
                            if (!helpChatFound) {
                                requestProfileDetails("tindoo-help", false);
                            }
                        }

                        broadcastRequestFinished(identifier, "NOTIF_API_GET_CHAT_CONVERSATIONS_LIST_REQUEST_FINISHED", result, offset);
                    }
                }

                @Override
                protected void onError(Exception error) {
                    super.onError(error);
                    removePendingRequest(identifier, request);
                    notifyRequestError(identifier, error);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    public void updateSettings(final SettingsUpdateRequestDto settings) {
        applySettingsUpdate(settings, false, false);
    }

    public boolean isSyncing() {
        return initialized2;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Loads conversations and marketing messages in one call. The conversation cache is only
     * replaced when both parts succeed.
     */
    public void requestConversationsAndMarketingMessagesAsChain(int conversationsListLimit) {
        if (session.getApiKey() != null && canSendRequests() && !paused) {

            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CONVERSATIONS_AND_MARKETING_MESSAGES_AS_CHAIN;

            if (!tryStartRequest(identifier, null)) {
                return;
            }

            Logger2.log("DataServices","marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - conversationsListLimit = " + conversationsListLimit);

            apiClient.requestConversationsAndMarketingMessagesAsChainRequest(conversationsListLimit, new ResponseCallback<GetConversationsAndMarketingMessagesAsChainResponse>() {
                @Override
                protected void onServiceResult(GetConversationsAndMarketingMessagesAsChainResponse result) {
                    super.onServiceResult(result);
                    Logger2.log("DataServices","marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onServiceResult");
                    removePendingRequest(identifier, null);
                    if (result != null) {
                        // Both status codes must be 200 and the conversations part must be
                        // present. Otherwise the whole result is dropped, the cached lists stay as
                        // they were, and no finished broadcast is sent.
                        if (result.getConversationsResponseStatusCode() == 200 && result.getMarketingMessagesListResponseStatusCode() == 200 && result.getConversationsResponse() != null) {
                            Logger2.log("DataServices","marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onServiceResult - call was completely successful");
                            DataCachingManager.getInstance().clearConversationResponses(true);
                            DataCachingManager.getInstance().cacheConversationResponses(result.getConversationsResponse().getList(), true, false);
                            Logger2.log("DataServices","marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onServiceResult - result.getMarketingMessagesArray() != null ? " + (result.getMarketingMessagesArray() != null));

                            if (result.getMarketingMessagesArray() != null && result.getMarketingMessagesArray().length > 0) {
                                Logger2.log("DataServices", "marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onServiceResult - result.getMarketingMessagesArray()is not null or empty");
                                DataCachingManager.getInstance().cacheMarketingMessages(result.getMarketingMessagesArray());
                                final MarketingMessageContent newestAlreadyNotifiedMarketingMessage = DataCachingManager.getInstance().getNextMarketingMessage();

                                if (newestAlreadyNotifiedMarketingMessage != null) {
                                    Logger2.log("DataServices", "marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onServiceResult - newestAlreadyNotifiedMarketingMessage != null");
                                    // The list is cleared and the server conversations are cached
                                    // before this point, so the marketing conversation added here
                                    // is not wiped by the clear. It is titled with the app name
                                    // string.
                                    ConversationResponse markCon = new ConversationResponse(MyApplication.getInstance().getString(R.string.my_app_name), new MessageStructure(newestAlreadyNotifiedMarketingMessage));
                                    DataCachingManager.getInstance().cacheConversationResponse(markCon, true, true);
                                }
                            }

                            DataCachingManager.getInstance().markConversationsUpToDate();
                            DataCachingManager.getInstance().markMarketingMessagesUpToDate();

                            if (DataCachingManager.getInstance().getSelectedProfile() == null) {
                                boolean helpChatFound = false;
                                for (int i = 0; i < result.getConversationsResponse().getList().length; i++) {
                                    if ("tindoo-help".equals(result.getConversationsResponse().getList()[i].getSlug())) {
                                        UserProfile help = new UserProfile();
                                        help.setUsername(result.getConversationsResponse().getList()[i].getUsername());
                                        help.setSlug(result.getConversationsResponse().getList()[i].getSlug());
                                        help.setAvatarImage(result.getConversationsResponse().getList()[i].getImage());
                                        DataCachingManager.getInstance().setSelectedProfile(help);
                                        helpChatFound = true;
                                        break;
                                    }
                                }
                                // the help chat is not in the list yet, so load its profile
                                if (!helpChatFound) {
                                    requestProfileDetails("tindoo-help", false);
                                }
                            }

                            broadcastRequestFinished(identifier, "NOTIF_API_GET_CONVERSATIONS_AND_MARKETING_MESSAGES_AS_CHAIN_REQUEST_FINISHED", result, null);
                        }
                    }
                }

                @Override
                protected void onError(Exception error) {
                    super.onError(error);
                    Logger2.log("DataServices","marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onError - exception = " + error);
                    removePendingRequest(identifier, null);
                    notifyRequestError(identifier, error);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices","marketingPushNotifDebug:    requestConversationsAndMarketingMessagesAsChainRequest() - onStart");
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    /**
     * Sends a settings update and mirrors the server's answer into the cached user. When requests
     * are blocked or no user is cached, it defers to saveSettingsForced after 5 s with retry set.
     * When an identical update is pending, it defers to saveSettings after 21 s.
     */
    public void requestUpdateSettings2(final SettingsUpdateRequestDto settings, final boolean retry) {
        Logger2.log("DataServices","settingsDebug:    requestUpdateSettings()");
        final boolean requestsOrPostsArePossible = canSendRequests() && !paused;

        if (!requestsOrPostsArePossible || DataCachingManager.getInstance().getCurrentUser() == null) {
            if (retry) {
                scheduler.schedule(() -> {
                    requestUpdateSettings2(settings, retry);
                }, 5L, TimeUnit.SECONDS);
            }
            return;
        }

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SettingsUpdate;

        Logger2.log("DataServices","settingsDebug:    requestUpdateSettings() - requestsOrPostsArePossible");
        if (!tryStartRequest(identifier, settings)) {
            if (retry) {
                scheduler.schedule(() -> {
                    requestUpdateSettings2(settings, retry);
                }, 21L, TimeUnit.SECONDS);
            }
            return;
        }

        apiClient.putSettings(settings, new ResponseCallback<SettingsResponse>() {
            @Override
            protected void onServiceResult(SettingsResponse result) {
                super.onServiceResult(result);

                removePendingRequest(identifier, settings);
                Logger2.log("DataServices", "settingsDebug:    requestUpdateSettings() - onServiceResult(isAuto_unlock_images = " + result.redeemCreditsAutomatically() + ")");

                    // Without a cached user the cache is left untouched, but the update-finished
                    // broadcast below is still sent.
                    if (DataCachingManager.getInstance().getCurrentUser() != null) {
                        Logger2.log("DataServices","settingsDebug:    requestUpdateSettings() - onServiceResult() requesting Profile Details");
                        final UserProfileSettings s = DataCachingManager.getInstance().getCurrentUser().getSettings();
                        if (s != null) {
                            // changed search filters make the cached radar and match game lists outdated
                            if (DataCachingManager.getInstance().getCurrentUser().getSettings().getAge_from() != result.getSearch_age_from() ||
                                    DataCachingManager.getInstance().getCurrentUser().getSettings().getAge_to() != result.getSearch_age_to() ||
                                    (settingsResponse != null && result.getSearch_gender() != settingsResponse.getSearch_gender())) {
                                DataCachingManager.getInstance().clearRadarList(true);
                                DataCachingManager.getInstance().clearMatchGameList(true);
                            }

                            // This comparison must stay before the setters below and before
                            // updateSettingsResponse. It reads the old ages from the cached user
                            // and the old gender from settingsResponse, so moving it later would
                            // never detect a change.
                            DataCachingManager.getInstance().getCurrentUser().getSettings().setAge_from(result.getSearch_age_from());
                            DataCachingManager.getInstance().getCurrentUser().getSettings().setAge_to(result.getSearch_age_to());
                            if (result.getSearch_intention() != null) {
                                DataCachingManager.getInstance().getCurrentUser().getSettings().setIntention(result.getSearch_intention().ordinal());
                            }
                            if (result.getSearch_gender() != null) {
                                DataCachingManager.getInstance().getCurrentUser().getSettings().setSearchGender(result.getSearch_gender().ordinal());
                            }
                        }
                        updateSettingsResponse(result);

                        // This block only logs and changes no state.
                        if (BasicRegistrationInformation.getInstance().pendingStep != -1) {
                            boolean dailyEmailsAllowed = BasicRegistrationInformation.getInstance().pendingStep == 1;

                            if (result.isNotification_email_daily() && dailyEmailsAllowed) {
                                Logger2.log("DataServices","settingsDebug:    updated profile settings (daily emails) for the first time");
                            }
                        }


                        // onBioUpdated receives the score from the previous settings load, or
                        // Integer.MAX_VALUE if none has run yet. The score is recomputed only
                        // afterwards, so it becomes the baseline for the next update.
                        AnalyticsService.getInstance().onBioUpdated(DataCachingManager.getInstance().getCurrentUser(), analyticsScore);
                        analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());

                        broadcastRequestFinished(identifier, "NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED", null, null);
                    }
                broadcastRequestFinished(identifier, "NOTIF_API_Update_Settings_Finished", result, null);
            }

            @Override
            protected void onError(Exception error) {
                super.onError(error);

                removePendingRequest(identifier, settings);
                Logger2.log("DataServices", "settingsDebug:    requestUpdateSettings() - onError() Exception: " + error);

                // retry only on network or server errors, not on client errors
                if (retry && (!(error instanceof HttpClientErrorException) || ((HttpClientErrorException) error).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
                    // The same settings object is resent with retry still true, so network and
                    // server errors repeat every 21 s with no limit.
                    scheduler.schedule(() -> {
                        retry(settings, retry);
                    }, 21L, TimeUnit.SECONDS);
                }

                notifyRequestError(identifier, error);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices","settingsDebug:    requestUpdateSettings() - onStart()");
                notifyRequestStarted(identifier);
            }

            private void retry(SettingsUpdateRequestDto settings, boolean retry) {
                requestUpdateSettings2(settings, retry);
            }
        });
    }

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
                        if (((HttpClientErrorException) exception).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR) {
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
                        analyticsScore = AnalyticsService.getInstance().countMissingBioEntries(DataCachingManager.getInstance().getCurrentUser());
                        updateCurrencyExchangeRate();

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

    /**
     * Needs at least two entries with both first values non-zero, so a coordinate of exactly 0
     * counts as no location.
     */
    public boolean hasLocation(){
        return coordinates != null && coordinates.length >= 2 && coordinates[0] != 0 && coordinates[1] != 0;
    }

    public void requestCounterLikeNew() {
        if (session.getApiKey() == null || !canSendRequests() || paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.COUNTER_LIKE_NEW;
        if (!tryStartRequest(identifier, null)) return;

        // Each callback releases the pending entry taken by tryStartRequest before doing anything
        // else, on both the result and the error path, using the same identifier and key.
        apiClient.requestCounterLikeNew(new ResponseCallback<CounterLikeNewResponse>() {

            @Override
            protected void onServiceResult(CounterLikeNewResponse counterLikeNewResponse) {
                super.onServiceResult(counterLikeNewResponse);

                removePendingRequest(identifier, null);
                Logger2.log("DataServices", "CounterDebug:     requestCounterGetLikeNew() - onServiceResult()");
                counterLikeNew = counterLikeNewResponse;
                broadcastRequestFinished(identifier, "NOTIF_API_GET_COUNTER_NEW_REQUEST_FINISHED", counterLikeNew, null);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                removePendingRequest(identifier, null);
                Logger2.log("DataServices", "CounterDebug:     requestCounterGetLikeNew() - onError()");
                notifyRequestError(identifier, e);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "CounterDebug:     requestCounterGetLikeNew() - onStart()");
                notifyRequestStarted(identifier);
            }
        });
    }

    public boolean isLoading() {
        return isSyncing;
    }

    public void requestVisitorsList2(final int limit, final int offset, final boolean markAsRead, final Runnable executeAfterResponse) {
        Logger2.log("DataServices", "VisitorsDebug:     requestVisitorsList(limit = " + limit + " ; offset = " + offset + " ; markAsRead = " + markAsRead + ")");
        if (session.getApiKey() == null || !canSendRequests() || paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.VISITORS_PROFILES_LIST;
        GalleryListRequest requestData = new GalleryListRequest();
        requestData.setLimit(limit);
        requestData.setOffset(offset);
        requestData.setMarkAsRead(markAsRead);

        if (!tryStartRequest(identifier, null)) return;
        apiClient.requestGetVisitMeList(requestData, new ResponseCallback<UserProfileListResponse>() {
            @Override
            protected void onServiceResult(UserProfileListResponse userProfileListResponse) {
                super.onServiceResult(userProfileListResponse);
                Logger2.log("DataServices", "VisitorsDebug:     requestVisitorsList() - onServiceResult");
                removePendingRequest(identifier, null);

                // Marking visitors as read changes the like/new counters, so they are fetched
                // again.
                if (markAsRead)
                    requestCounterLikeNew();
                // Runs on the main thread 4000 ms after any result, even a null one, and
                // regardless of whether the list below is cached.
                if (executeAfterResponse != null) new Handler(Looper.getMainLooper()).postDelayed(executeAfterResponse, 4000);

                // Requests with a limit of 0 or 1 never touch the cache or broadcast. On the first
                // page (offset 0) the cached visitors are cleared before the new page is stored,
                // and the list is marked fetched only after storing.
                if (limit > 1 && userProfileListResponse != null && userProfileListResponse.getList() != null) {
                    if (offset == 0) DataCachingManager.getInstance().clearVisitorsList(false);
                    DataCachingManager.getInstance().cacheProfilesByIdentifier(userProfileListResponse.getList(), Identifiers.UserListTypeIdentifier.VISITORS);
                    if (offset == 0) DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.VISITORS);
                    broadcastRequestFinished(identifier, "NOTIF_API_GET_VISITORS_PROFILES_LIST_REQUEST_FINISHED", userProfileListResponse, offset);
                }
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                Logger2.log("DataServices", "VisitorsDebug:     requestVisitorsList() - onError");
                removePendingRequest(identifier, null);
                notifyRequestError(identifier, e);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "VisitorsDebug:     requestVisitorsList() - onStart");
                notifyRequestStarted(identifier);
            }
        });
    }

    public boolean isStopped() {
        return paused;
    }

    public void redeemCoupon(String selectedCouponCode) {
        // Plain redemption with no promo tile: null slug, position -1 and no tile, so no tile is
        // marked redeemed.
        redeemCouponCode(selectedCouponCode, null, -1, null);
    }

    public void redeemCouponCode(final String redeemCouponCode, final String couponSlug, final int tilePosition, final PromoTileItem tileItem) {
        if (!canSendRequests() || paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CouponCodeRedeem;
        // The coupon text is the pending key, so a second redeem of the same code can be refused
        // while the first is in flight.
        if (!tryStartRequest(identifier, redeemCouponCode)) return;

        apiClient.postCouponCodeRedeeming(redeemCouponCode, new ResponseCallback<CouponCodeResponse>() {
            @Override
            protected void onServiceResult(CouponCodeResponse couponCodeResponse) {
                super.onServiceResult(couponCodeResponse);

                removePendingRequest(identifier, redeemCouponCode);

                // A successful redemption from a promo tile marks that tile redeemed before the
                // counters are refreshed.
                if (tileItem != null) DataCachingManager.getInstance().setPromoItemRedeemed(couponSlug, tilePosition, tileItem, true);

                refreshCounterBalance();

                if (couponCodeResponse != null && StringUtils.hasText(couponCodeResponse.getCode())) {
                    // `couponCode` here is the field, not a parameter. Redeeming the onboarding
                    // coupon drops the one kept by validateCouponCode.
                    if (couponCodeResponse.getCode().equals(BasicRegistrationInformation.getInstance().getCheckoutOnboardingCouponCode())) {
                        couponCode = null;
                    } else if (couponCodeResponse.getCode().equals(MyApplication.getInstance().getString(R.string.coupon_stay_with_us_offer))) {
                        DataCachingManager.getInstance().setPendingCount(0);
                    } else if (couponCodeResponse.getCode().equals(BasicRegistrationInformation.getInstance().getBonusWelcomeCouponCode())) {
                        // The bonus welcome coupon ends here, so no finished broadcast is sent for
                        // it.
                        return;
                    }
                }

                broadcastRequestFinished(identifier, "NOTIF_API_Coupon_Code_Redeem_Request_Finished", couponCodeResponse, tileItem);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                removePendingRequest(identifier, redeemCouponCode);

                // A 409 on the stay-with-us offer zeroes the pending count, the same as a
                // successful redemption of it.
                if (e instanceof HttpClientErrorException && ((HttpClientErrorException)e).getStatusCode() == HttpStatus.CONFLICT) {
                    if (redeemCouponCode != null && redeemCouponCode.equals(MyApplication.getInstance().getString(R.string.coupon_stay_with_us_offer))) {
                        DataCachingManager.getInstance().setPendingCount(0);
                    }
                }
                // error code [1002] on a promo tile: show the expired notification instead of the generic error
                if (tileItem != null && DeviceConstants.otherString.toLowerCase().contains("[1002]")) {
                    DataCachingManager.getInstance().setPromoItemRedeemed(couponSlug, tilePosition, tileItem, true);
                    Dialog dialog = NotificationFactory.createPromoTileItemDialog(null, context.getString(R.string.promo_tile_expired_notification), 0, false);
                    if (MainActivity.getInstance().isActivityAlive()) dialog.show();
                } else {
                    notifyRequestError(identifier, e);
                }
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public void postHotOrNotUserRating(final String candidateSlug, final boolean verdict) {
        if (session.getApiKey() == null || !canSendRequests() || paused || candidateSlug == null || candidateSlug.isEmpty()) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.HotOrNotUserRating;
        HotOrNotRatingRequest ratingRequest = new HotOrNotRatingRequest();
        ratingRequest.setSlug(candidateSlug);
        ratingRequest.setRating(verdict);

        // The request object is the pending key, and the same instance is released in both
        // callbacks.
        if (!tryStartRequest(identifier, ratingRequest)) return;

        apiClient.postHotOrNotUserRating(candidateSlug, verdict, new ResponseCallback<UserProfile>() {
            @Override
            protected void onServiceResult(UserProfile userProfileResponse) {
                super.onServiceResult(userProfileResponse);

                removePendingRequest(identifier, ratingRequest);

                if (userProfileResponse != null) {
                    // A positive verdict updates the cached lists with the returned profile. A
                    // negative one removes the vote by slug. The broadcast below is sent even when
                    // the response is null and carries the verdict.
                    if (verdict) {
                        DataCachingManager.getInstance().handleOwnLikeInCachedLists(userProfileResponse);
                    } else {
                        DataCachingManager.getInstance().handleVoteRemoved(userProfileResponse.getSlug());
                    }
                }
                broadcastRequestFinished(identifier, "NOTIF_API_POST_VOTE_MATCH_GAME_REQUEST_FINISHED", userProfileResponse, verdict);
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                removePendingRequest(identifier, ratingRequest);
                notifyRequestError(identifier, e);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public boolean isLocked() {
        return busy;
    }

    public void validateCoupon(String couponCode) {
        // Passes true for the last flag, so a validation without a tile broadcasts its result.
        validateCouponCode(couponCode, null, -1, null, true);
    }

    public void sendMedia(String slug, String mediaUrl, @Nullable String consent, String extra, @Nullable String pendingDispatchMessageId) {
        Logger2.log("DataServices", "imageDebug:    sendMedia - slug = " + slug + " | mediaUrl = " + mediaUrl + " | ");
        if(session.getApiKey() == null || !canSendRequests() || paused || slug == null || slug.isEmpty() || mediaUrl == null || mediaUrl.isEmpty()) return;
        // The socket is connected before the request is sent.
        connectSocketIfReady();
        Logger2.log("DataServices", "imageDebug:    sendMedia can start");

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CHAT_SEND_MEDIA_MESSAGE;
        ConversationSendMediaRequestDto sendMediaRequest = new ConversationSendMediaRequestDto();
        sendMediaRequest.setSlug(slug);
        sendMediaRequest.setMediaUrl(mediaUrl);
        sendMediaRequest.setText(consent);

        if(!tryStartRequest(identifier, sendMediaRequest)) return;

        apiClient.postConversationSendMedia(sendMediaRequest, new ResponseCallback<MessageStructure>() {
            @Override
            protected void onServiceResult(MessageStructure messageStructureResponse) {
                super.onServiceResult(messageStructureResponse);
                Logger2.log("DataServices", "imageDebug:    sendMedia - onServiceResult()");
                removePendingRequest(identifier, sendMediaRequest);
                // The send button lock is released on both the result and the error path.
                ChatviewRedesignedFragment.sendButtonSpamProtectionActive = false;

                if(messageStructureResponse != null) {
                    Logger2.log("DataServices", "pendingDispatchMessageDebug:     on Result calling addMessageToList");
                    // Only a message sent with a pending dispatch id replaces its placeholder in
                    // the conversation and removes the pending entry. When the response is null,
                    // that id gets the general error notification instead.
                    if(pendingDispatchMessageId != null && !pendingDispatchMessageId.isEmpty()) {
                        DataCachingManager.getInstance().addMessageToExistingConversation(messageStructureResponse, pendingDispatchMessageId, slug);
                        DataCachingManager.getInstance().removePendingDispatchMessage(slug, pendingDispatchMessageId, false);
                    }
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_SEND_MEDIA_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED", messageStructureResponse, extra);
                } else {
                    if(pendingDispatchMessageId != null && !pendingDispatchMessageId.isEmpty())
                        showGeneralErrorNotification(pendingDispatchMessageId, slug);
                }
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);
                Logger2.log("DataServices", "imageDebug:    sendMedia - onError() -  exception = " + e.getMessage());
                removePendingRequest(identifier, sendMediaRequest);
                if(pendingDispatchMessageId != null && !pendingDispatchMessageId.isEmpty())
                    showGeneralErrorNotification(pendingDispatchMessageId, slug);
                // A 403 for a slug that is not blocked marks it ignored. Blocked slugs are left as
                // they are.
                if(e instanceof HttpClientErrorException){
                    HttpClientErrorException ex = (HttpClientErrorException) e;
                    if(!DataCachingManager.getInstance().isBlockedSlug(slug)){
                        if(ex.getStatusCode() == HttpStatus.FORBIDDEN)
                            DataCachingManager.getInstance().addIgnoredSlug(slug);
                    }
                }
                ChatviewRedesignedFragment.sendButtonSpamProtectionActive = false;
                // Unlike the other requests, the error is broadcast with `extra` so listeners can
                // match it to the send.
                broadcastRequestError(identifier, e, extra);
            }

            @Override
            protected void onStart() {
                super.onStart();
                Logger2.log("DataServices", "imageDebug:    sendMedia - onStart()");
                notifyRequestStarted(identifier);
            }
        });
    }

    public void validateCouponCode(final String couponCode, final String couponSlug, final int timerPosition, final PromoTileItem tileItem, final boolean shouldAvoidSuccessNotification) {
        Logger2.log("DataServices", "couponDebug:     FlirtDataServices - request_CouponCodeValidating - couponCode: " + couponCode);
        if (!canSendRequests() || paused) return;

        Logger2.log("DataServices", "couponDebug:     FlirtDataServices - request_CouponCodeValidating - _requestsOrPostsArePossible");
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CouponCodeValidate;
        if (!tryStartRequest(identifier, couponCode)) return;

        apiClient.postCouponCodeValidating(couponCode, new ResponseCallback<CouponCodeResponse>() {
            @Override
            protected void onServiceResult(CouponCodeResponse couponCodeResponse) {
                super.onServiceResult(couponCodeResponse);

                removePendingRequest(identifier, couponCode);
                Logger2.log("DataServices", "couponDebug:     FlirtDataServices - request_CouponCodeValidating - onServiceResult()");
                if (couponCodeResponse != null && StringUtils.isNotEmpty(couponCodeResponse.getCode())) {
                    if (couponCodeResponse.getCode().equals(BasicRegistrationInformation.getInstance().getCheckoutOnboardingCouponCode())) {
                        // `DataService.this` is needed because the parameter `couponCode` hides
                        // the field. The onboarding coupon is kept here until it is redeemed.
                        DataService.this.couponCode = couponCodeResponse;
                    } else if (couponCodeResponse.getCode().equals(MyApplication.getInstance().getString(R.string.coupon_stay_with_us_offer))) {
                        // The stay-with-us offer sets the pending count from the response amount.
                        // When upsell applies and conversations are missing or dirty, up to 30
                        // conversations and marketing messages are fetched.
                        DataCachingManager.getInstance().setPendingCount(couponCodeResponse.getAmount());
                        if (AppSettingsPresenter.shouldShowUpsell()) {
                            if (DataCachingManager.getInstance().getConversationResponses() == null || DataCachingManager.getInstance().isConversationsDirty()) {
                                DataService.getInstance().requestConversationsAndMarketingMessagesAsChain(30);
                            }
                        }
                    }
                }
                // With a tile, the tile is marked as not redeemed and nothing is broadcast.
                // Without a tile, the finished broadcast is sent only when the last flag is true.
                if (tileItem != null) {
                    DataCachingManager.getInstance().setPromoItemRedeemed(couponSlug, timerPosition, tileItem, false);
                } else {
                    if (shouldAvoidSuccessNotification) broadcastRequestFinished(identifier, "NOTIF_API_Coupon_Code_Validate_Request_Finished", couponCodeResponse, couponCodeResponse);
                }
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                removePendingRequest(identifier, couponCode);
                Logger2.log("DataServices", "couponDebug:     FlirtDataServices - request_CouponCodeValidating - onError() - Exception = " + e);
                // On a 409, a tile is marked redeemed and a stay-with-us code zeroes the pending
                // count. Both end here without reporting an error. Any other 409 falls through.
                if (e instanceof HttpClientErrorException && ((HttpClientErrorException) e).getStatusCode() == HttpStatus.CONFLICT) {
                    if (tileItem != null) {
                        DataCachingManager.getInstance().setPromoItemRedeemed(couponSlug, timerPosition, tileItem, true);
                        return;
                    }
                    if (couponCode != null && couponCode.equals(MyApplication.getInstance().getString(R.string.coupon_stay_with_us_offer))) {
                        DataCachingManager.getInstance().setPendingCount(0);
                        return;
                    }
                }
                // Errors are reported only when the flag is true and the redeem coupon page is
                // showing.
                if (shouldAvoidSuccessNotification) {
                    if (Identifiers.PageIdentifier.Page_RedeemCoupon == ViewManager.getInstance().getCurrentPage2()) {
                        notifyRequestError(identifier, e);
                    }
                }
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public void sendTextMessage(UserProfile targetProfile, String messageText) {
        if (session.getApiKey() == null || !canSendRequests() || paused || targetProfile == null || targetProfile.getSlug() == null || targetProfile.getSlug().isEmpty() || messageText == null || messageText.isEmpty())
            return;

        // The socket is connected before the request is sent.
        connectSocketIfReady();

        if (activeUploadCount <= 0) {
            ConversationMessagesResponse messagesResponse = DataCachingManager.getInstance().getConversationMessagesResponse(targetProfile.getSlug());
            if (messagesResponse != null) {
                List<MessageStructure> messageList = messagesResponse.getMessagesList();
                if (messageList != null && messageList.size() > 0) {
                    if (messageList.get(0) != null) {
                        for (int i = 0; i < messageList.size(); i++) {
                            if (messageList.get(i) != null) {
                                if (!messageList.get(i).isMaster()) {
                                    Logger2.log("DataServices", "sendMessage not user initiated: " + messageList.get(i).getMessageContent().getText());
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // The send button is locked before the request starts, and both callbacks unlock it.
        ChatviewRedesignedFragment.sendButtonSpamProtectionActive = true;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CHAT_SEND_TEXT_MESSAGE;
        ConversationSendMessageRequestDto sendMessageRequest = new ConversationSendMessageRequestDto();
        sendMessageRequest.setSlug(targetProfile.getSlug());
        sendMessageRequest.setMessage(messageText);

        // The request object is the pending key, and the same instance is released in both
        // callbacks.
        if (!tryStartRequest(identifier, sendMessageRequest)) return;

        apiClient.postConversationSendMessage(sendMessageRequest, new ResponseCallback<MessageStructure>() {
            @Override
            protected void onServiceResult(MessageStructure messageStructureResponse) {
                super.onServiceResult(messageStructureResponse);
                removePendingRequest(identifier, sendMessageRequest);
                ChatviewRedesignedFragment.sendButtonSpamProtectionActive = false;

                broadcastRequestFinished(identifier, "NOTIF_API_POST_SEND_MESSAGE_CHAT_CONVERSATION_MESSAGES_REQUEST_FINISHED", messageStructureResponse, targetProfile.getUsername());
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                removePendingRequest(identifier, sendMessageRequest);
                // A 403 for a slug that is not blocked marks the slug ignored.
                if (e instanceof HttpClientErrorException) {
                    HttpClientErrorException ex = (HttpClientErrorException) e;
                    if (!DataCachingManager.getInstance().isBlockedSlug(targetProfile.getSlug())) {
                        if (ex.getStatusCode() == HttpStatus.FORBIDDEN) DataCachingManager.getInstance().addIgnoredSlug(targetProfile.getSlug());
                    }
                }
                ChatviewRedesignedFragment.sendButtonSpamProtectionActive = false;
                // The error is broadcast with the username so listeners can match it to the
                // conversation.
                broadcastRequestError(identifier, e, targetProfile.getUsername());
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public void createGalleryRequest(UserProfile requestingProfile, boolean openActivity) {
        if (requestingProfile == null || session.getApiKey() == null || !canSendRequests() || paused) return;

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CREATE_GALLERY_REQUEST;
        // The profile slug is the pending key, and both callbacks release it.
        if (!tryStartRequest(identifier, requestingProfile.getSlug())) return;
        apiClient.requestCreateGalleryRequest(requestingProfile.getSlug(), new ResponseCallback<MessageStructure>() {
            @Override
            protected void onServiceResult(MessageStructure messageStructureResponse) {
                super.onServiceResult(messageStructureResponse);

                removePendingRequest(identifier, requestingProfile.getSlug());
                // The profile is fetched again after the request, then a notification is shown
                // whose action opens the chat, and gallery requests are marked updated.
                requestProfileDetails(requestingProfile.getSlug(), false);
                HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().galleryRequestSentArgs(requestingProfile, () -> openChatOnSuccess(requestingProfile), openActivity);
                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);

                DataCachingManager.getInstance().markGalleryRequestsUpdated(true);
                broadcastRequestFinished(identifier, "NOTIFAPI_CREATE_GALLERY_REQUEST_REQUEST_FINISHED", requestingProfile.getSlug(), null);
            }

            // Static methods inside an anonymous class need Java 16 or later.
            private static void openChatOnSuccess(UserProfile requestingProfile) {
                Utils.openChatPage(requestingProfile.getSlug(), requestingProfile.getUsername());
            }

            private static void openChatOnConflict(UserProfile requestingProfile) {
                Utils.openChatPage(requestingProfile.getSlug(), requestingProfile.getUsername());
            }

            @Override
            protected void onError(Exception e) {
                super.onError(e);

                removePendingRequest(identifier, requestingProfile.getSlug());
                // A 409 still shows the same gallery-request-sent notification, and the error is
                // reported after it.
                if (e instanceof HttpClientErrorException && ((HttpClientErrorException)e).getStatusCode() == HttpStatus.CONFLICT) {
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().galleryRequestSentArgs(requestingProfile, () -> openChatOnConflict(requestingProfile), openActivity);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                }
                notifyRequestError(identifier, e);
            }

            @Override
            protected void onStart() {
                super.onStart();
                notifyRequestStarted(identifier);
            }
        });
    }

    public void sendProfileWakeup(String lastProfileSlug) {
        // Without a socket client, or while paused, the wakeup is dropped.
        if(socketClient != null && !paused)
            socketClient.sendProfileWakeupEvent(lastProfileSlug);
    }

    public void createProfileLogin(final UserAuthenticationDto dto, final boolean retry) {
        Logger2.log("DataServices", "settingsDebug:    requestCreateProfileLogin()");
        // Without a session nothing is scheduled, even when retry is set. With a session but
        // requests blocked or the service paused, loginRetryB tries again after 5 seconds.
        if (this.session.getApiKey() == null || !canSendRequests() || paused)
        {
            if (retry && session.getApiKey() != null) {
                scheduler.schedule(() -> {
                    loginRetryB(dto, retry);
                }, 5, TimeUnit.SECONDS);
            }
            return;
        }
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CreateProfileLogin;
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
                        final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().loginProvidersConnectArgs(MyApplication.getInstance().getString(R.string.google));
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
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
                        final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().loginProvidersConnectArgs(MyApplication.getInstance().getString(R.string.facebook));
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ChatMessage_Received, args);
                    } else if ("apple".equals(dto.getType())) {
                        DataCachingManager.getInstance().setPromoEnabled(true);
                        final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().loginProvidersConnectArgs(MyApplication.getInstance().getString(R.string.apple));
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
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
                    if (retry && (!(e instanceof HttpClientErrorException) || ((HttpClientErrorException) e).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
                        scheduler.schedule(() -> {
                            retryCreateProfileLogin(dto, retry);
                        }, 21, TimeUnit.SECONDS);
                    } else if ("facebook".equals(dto.getType())) {
                            final HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().facebookConnectErrorArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_ChatMessage_Received, args);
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
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.DELETE_GALLERY_ACCESS;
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
        if (session.getApiKey() == null || canSendRequests() == false || paused || slug == null || slug.isEmpty() || message == null || message.isEmpty()) {
            return;
        }
        // The socket connection attempt happens before the HTTP post and does not depend on its
        // outcome.
        connectSocketIfReady();
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.CHAT_SEND_STICKER_MESSAGE;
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
        int width = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.EIGHTH_DISPLAY_WIDTH);
        ImageHelper.getInstance().loadImageSimple(image.getUrl(), width, true, new ImageLoadCallback() {
            @Override
            public void onBitmapLoaded(Bitmap result, Picasso.LoadedFrom from) {
                deleteProfileImage(image, true);
            }

            @Override
            public void onError(Exception e, Drawable errorDrawable) {
                deleteProfileImage(image, false);
            }
        });
    }

    public void requestProfileLogin(final String username, final boolean retry) {
        Logger2.log("DataServices", "settingsDebug:    requestGetProfileLogin()");
        if (session.getApiKey() == null || !canSendRequests() || paused)
        {
            // Same retry timing as createProfileLogin: 5 seconds when requests are blocked, and 21
            // seconds when tryStartRequest refuses or a retryable error occurs.
            if (retry && session.getApiKey() != null) {
                scheduler.schedule(() -> {
                    retryStringActionB(username, retry);
                }, 5, TimeUnit.SECONDS);
            }
            return;
        }
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.GetProfileLogin;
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
                    if (retry && (!(e instanceof HttpClientErrorException) || ((HttpClientErrorException) e).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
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
        if (session.getApiKey() == null || !canSendRequests() || paused)
        { return; }
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.DeleteSelfUserProfile;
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
        this.amount = amount;
    }

    public void loadGalleryAccessUsers(final int limit, final int offset) {
        // There is no session check here, only the request gate and the paused flag.
        if (!canSendRequests() || paused) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.GALLERY_ACCESS_PROFILES_LIST;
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
                            Identifiers.UserListTypeIdentifier.GALLERY_ACCESS);
                    if (offset == 0) {
                        DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.GALLERY_ACCESS);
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
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.GALLERY_REQUEST_PROFILES_LIST;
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
                            Identifiers.UserListTypeIdentifier.GALLERY_REQUEST);
                    if (offset == 0) {
                        DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.GALLERY_REQUEST);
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
                                    InstagramLoginManager.getInstance().onAccessTokenReceived(response.getInstagramUserId(), response.getInstagramToken());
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
                                ApiClient.getInstance().setPersistId(response.getPersistID());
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
                                validateThirdPartyEmail(validateDto, requestId2, avatarVisible, false);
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
     * onInstagramUserProfileReceived, so the login flow continues either way.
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
                        InstagramLoginManager.getInstance().onInstagramUserProfileReceived(result);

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
                        InstagramLoginManager.getInstance().onInstagramUserProfileReceived(null);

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
        lastRequestTime = ApiClient.getInstance().getServerTime(true);
        scheduleRefresh(true);
    }

    @Override
    public void onSocketDisconnect()
    {
        Logger2.log("DataServices", "socketDebug:    onSocketDisconnect()");
        // Stored in a separate field, so lastRequestTime still holds the time of the last connect.
        lastDisconnectTime = ApiClient.getInstance().getServerTime(true);
    }

    @Override
    public void onSocketReconnect()
    {
        Logger2.log("DataServices", "socketDebug:    onSocketReconnect()");
        lastRequestTime = ApiClient.getInstance().getServerTime(true);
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
                            ApiClient.getInstance().setPersistId(response.getPersistID());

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

        if (session.getApiKey() != null && canSendRequests() && !paused)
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
                        DataCachingManager.getInstance().handleUserBlockedInCachedLists(result);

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

        if (session.getApiKey() != null && canSendRequests() && !paused)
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

    public void requestMarketingPush(final Intent intent) {
        Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages()");

        if (session != null && session.getApiKey() != null
                && canSendRequests() && !paused) {
            final RequestIdentifier requestIdentifier = RequestIdentifier.MARKETING_MESSAGES;
            final Object fetchObject = null;
            // When tryStartRequest refuses, nothing is sent and only a log line is written.
            if (tryStartRequest(requestIdentifier, fetchObject)) {
                Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages() - request can start");

                this.apiClient.requestMarketingMessages(new ResponseCallback<MarketingMessageContent[]>() {
                    @Override
                    protected void onServiceResult(final MarketingMessageContent[] marketingMessagesResponse) {
                        super.onServiceResult(marketingMessagesResponse);
                        Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages() - onServiceResult");
                        // The pending entry is removed with the same identifier and object given
                        // to tryStartRequest, so the pair matches. Removal happens before any
                        // caching or broadcast.
                        removePendingRequest(requestIdentifier, fetchObject);
                        // A null or empty response caches nothing, sends neither the intent nor
                        // the finished broadcast, and leaves the up-to-date mark unchanged.
                        if (marketingMessagesResponse != null
                                && marketingMessagesResponse.length > 0) {
                            DataCachingManager.getInstance().cacheMarketingMessages(marketingMessagesResponse);
                            // The first message is cached as a conversation shown under the app's
                            // own name.
                            MarketingMessageContent firstMarketingMessage = DataCachingManager.getInstance().getNextMarketingMessage();
                            if (firstMarketingMessage != null) {
                                DataCachingManager.getInstance().cacheConversationResponse(new ConversationResponse(
                                        MyApplication.getInstance().getString(R.string.my_app_name),
                                        new MessageStructure(firstMarketingMessage)),
                                        true,
                                        true);
                            }
                            DataCachingManager.getInstance().markMarketingMessagesUpToDate();
                            // The caller's intent goes out only after caching, so its receivers
                            // find the messages already stored.
                            if (intent != null) {
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            }
                            broadcastRequestFinished(requestIdentifier, "NOTIF_API_GET_CHAT_MARKETING_MESSAGES_LIST_REQUEST_FINISHED", marketingMessagesResponse, null);
                        }
                    }

                    @Override
                    protected void onError(final Exception exception) {
                        super.onError(exception);
                        Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages() - onError - exception = " + exception);
                        removePendingRequest(requestIdentifier, fetchObject);
                        notifyRequestError(requestIdentifier, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages() - onStart");
                        notifyRequestStarted(requestIdentifier);
                        // Recorded when the request starts, not when it succeeds, so failed
                        // attempts count as well.
                        MarketingMessageWorker.lastRequestTimestamp = System.currentTimeMillis();
                    }
                });
            } else {
                Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages() - request is already pending");
            }

        }
    }

    public void setPendingRequestToken(final String token) {
        this.pendingRequestToken = token;
    }

    public void handleConnectionRecovered() {
        // Runs only for a session that is not logged in, has no cached user, is locked and is not
        // stopped. In that case the registration email is validated again with a generated
        // address.
        if (DataService.getInstance().getSession() != null
                && !DataService.getInstance().getSession().isLoggedIn()
                && DataCachingManager.getInstance().getCurrentUser() == null
                && DataService.getInstance().isLocked()
                && !DataService.getInstance().isStopped()) {
            Logger2.log("DataServices", "_handleConnectionRecovered ValidateEmailRequestDto");
            ValidateEmailRequestDto validateEmailRequestDto = new ValidateEmailRequestDto();
            validateEmailRequestDto.setMail(RegistrationFormController.getInstance().generateEmail());
            validateEmail(validateEmailRequestDto, false);
        }
    }

    public void requestHotOrNotUserList(final int listSize, final int pageSize) {
        // Requires session to be set. Only the token, canSendRequests and the paused flag are
        // checked.
        if (session.getApiKey() != null && canSendRequests() && !paused) {
            final RequestIdentifier requestIdentifier = RequestIdentifier.HotOrNotUserList;
            // The options object is the pending-request key here, together with the identifier.
            final UserProfileOptions galleryRequest = new UserProfileOptions();
            galleryRequest.setListSize(listSize);
            galleryRequest.setPageSize(pageSize);
            if (tryStartRequest(requestIdentifier, galleryRequest)) {
                this.apiClient.requestHotOrNotUserList(listSize, pageSize, new ResponseCallback<MatchGameProfileListResponse>() {
                    @Override
                    protected void onServiceResult(final MatchGameProfileListResponse response) {
                        super.onServiceResult(response);
                        removePendingRequest(requestIdentifier, galleryRequest);
                        DataCachingManager.getInstance().cacheMatchGameProfiles(response);
                        DataCachingManager.getInstance().markListFetched(Identifiers.UserListTypeIdentifier.MATCH_GAME);
                        broadcastRequestFinished(requestIdentifier, "NOTIF_API_GET_MATCH_GAME_PROFILES_LIST_REQUEST_FINISHED", response, pageSize);
                    }

                    @Override
                    protected void onError(final Exception exception) {
                        super.onError(exception);
                        removePendingRequest(requestIdentifier, galleryRequest);
                        notifyRequestError(requestIdentifier, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        notifyRequestStarted(requestIdentifier);
                    }
                });
            }

        }
    }

    /**
     * This is the paused flag checked by every request method here and by connectSocketIfReady.
     */
    public void setRequestsPaused(final boolean paused) {
        this.paused = paused;
    }


    @Override
    public void socketOnChatMessageReadReceived(final SocketMessageReadReceivedResponse socketMessageReadReceivedResponse) {
        if (socketMessageReadReceivedResponse != null) {
            final String updatedConversationPreview = DataCachingManager.getInstance().markConversationAsReadByChatPartner(socketMessageReadReceivedResponse);
            // A broadcast is sent only when marking the message read returned a non-empty
            // conversation preview.
            if (updatedConversationPreview != null && !updatedConversationPreview.isEmpty()) {
                final Intent intent = new Intent("NOTIF_SOCKET_CHAT_CONVERSATION_MESSAGE_MARKED_AS_READ_RECEIVED");
                intent.putExtra("FLIRTDS_NOTIF_Param_Data", updatedConversationPreview);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void socketOnChatMessageReceived(final MessageStructure messageStructure) {
        if (messageStructure != null) {
            // A message type that fromInt maps to null is dropped without any broadcast.
            final ChatMessageTypeIdentifier messageType = ChatMessageTypeIdentifier.fromInt(messageStructure.getType());
            if (messageType != null) {
                // Media messages from the master are handled with a short delay
                final long receptionDelay = messageStructure.isMaster() && messageType == ChatMessageTypeIdentifier.CHAT_MESSAGE_WITH_MEDIA
                        ? 1000L
                        : 0L;
                // The message is always posted to the main looper, even with a zero delay.
                // handleChatMessage therefore runs on the main thread after the socket callback
                // has returned. A media message from the master waits 1000 ms; every other type
                // waits 0 ms.
                new Handler(Looper.getMainLooper()).postDelayed(
                        () -> handleChatMessage(messageStructure, messageType),
                        receptionDelay
                );
            }
        }
    }



    @Override
    public void socketOnCreditsBuyConfirmationEventReceived(final PurchaseResponse purchaseResponse) {
        Logger2.log("DataServices", "purchaseDebug:      onCreditsBuyConfirmationEventReceived");
        if (purchaseResponse != null) {
            // A sale count of exactly 1 marks the user's first sale.
            if (purchaseResponse.getSaleCount() == 1) {
                AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_FIRST_SALE", null);
            }
            // The daily paying user is tracked only when the sale count exceeds activeUploadCount.
            // While that field is 0, any positive count qualifies.
            if (purchaseResponse.getSaleCount() > activeUploadCount) {
                Logger2.log("DataServices", "DAILY_PAYING_USERS PurchaseResponse amount: " + purchaseResponse.getAmount()
                        + " getProduct: " + purchaseResponse.getProduct()
                        + " purchaseId: " + purchaseResponse.getPurchaseId()
                        + " source: " + purchaseResponse.getSource()
                );
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_DAILY_PAYING_USER");
            }
            // The balance is refreshed before listeners are notified of the purchase.
            refreshCounterBalance();
            final RequestIdentifier requestIdentifier = RequestIdentifier.SOCKET_CREDITS_RECEIVED;
            Logger2.log("DataServices", "purchaseDebug:      onCreditsBuyConfirmationEventReceived, response != null");
            broadcastRequestFinished(requestIdentifier, "NOTIF_SOCKET_CREDITS_BUY_CONFIRMATION_RECEIVED", purchaseResponse, null);
        }
    }

    @Override
    public void socketOnCreditsSpentEventReceived(final BalanceReportCreditEntry balanceReportCreditEntry) {
        Logger2.log("DataServices", "purchaseDebug:      onCreditsSpentEventReceived");
        final RequestIdentifier requestIdentifier = RequestIdentifier.Credits;
        if (balanceReportCreditEntry != null) {
            Logger2.log(
                    "DataServices",
                    "purchaseDebug:      onCreditsSpentEventReceived" +
                            ", reference: " + balanceReportCreditEntry.getReferenceName() +
                            " amount: " + balanceReportCreditEntry.getAmount()
            );
            broadcastRequestFinished(requestIdentifier, "NOTIF_SOCKET_CREDITS_SPENT_EVENT_RECEIVED", balanceReportCreditEntry, null);
            final Identifiers.PageIdentifier currentPage = ViewManager.getInstance().getCurrentPage2();
            // The balance refresh is skipped on the bonus credits and lucky spin pages. The
            // broadcast above is still sent.
            if (currentPage != Identifiers.PageIdentifier.Page_BonusCredits && currentPage != Identifiers.PageIdentifier.PAGE_LUCKY_SPIN) {
                refreshCounterBalance();
            }
        }
    }

    @Override
    public void socketOnLikeMeReceived(final UserProfile likeMeResponse) {
        if (likeMeResponse != null) {
            DataCachingManager.getInstance().cacheProfileInListByIdentifier(likeMeResponse, UserListTypeIdentifier.LIKE_ME, true);
            broadcastRequestFinished(RequestIdentifier.SOCKET_LIKE_ME, "NOTIF_SOCKET_LIKE_ME_RECEIVED", likeMeResponse, null);
        }
    }

    @Override
    public void socketOnMatchReceived(final UserProfile userProfile) {
        if (userProfile != null) {
            DataCachingManager.getInstance().handleUserMatched(userProfile);
            broadcastRequestFinished(RequestIdentifier.SOCKET_MATCH, "NOTIF_SOCKET_MATCH_RECEIVED", userProfile, null);
        }
    }

    @Override
    public void socketOnProfileWakeupReceived(final String[] profileSlugs) {
        // Only the first slug is checked for emptiness. Later slugs are passed through as they
        // are.
        if (profileSlugs != null && profileSlugs.length > 0
                && !profileSlugs[0].isEmpty()) {
            final long currentUtcTimestamp = ApiClient.getInstance().getServerTime(false);
            // With no usable server time (0 or less), last-action dates are left alone, but the
            // wakeup is still broadcast.
            if (currentUtcTimestamp > 0) {
                final Date eventDate = new Date(currentUtcTimestamp);
                for (final String slug : profileSlugs) {
                    DataCachingManager.getInstance().updateLastActionDate(slug, eventDate, LastActionSourceIdentifier.SOCKET_PROFILE_WAKEUP_EVENT);
                }
            }
            broadcastRequestFinished(RequestIdentifier.SOCKET_PROFILE_WAKEUP, "NOTIF_SOCKET_PROFILE_WAKEUP_RECEIVED", profileSlugs, null);
        }
    }

    @Override
    public void socketOnProfileWritingReceived(final String profileSlug) {
        Logger2.log("DataServices", "writingAnimationDebug:      - socketOnProfileWritingReceived(" + profileSlug + ")");
        if (profileSlug != null && !profileSlug.isEmpty()) {
            // Unlike the wakeup handler, this uses the server time without checking that it is
            // positive.
            final Date eventDate = new Date(ApiClient.getInstance().getServerTime(true));
            DataCachingManager.getInstance().setWritingTimestamp(profileSlug, eventDate);
            DataCachingManager.getInstance().updateLastActionDate(profileSlug, eventDate, LastActionSourceIdentifier.SOCKET_PROFILE_WRITING_EVENT);
            broadcastRequestFinished(RequestIdentifier.SOCKET_PROFILE_WRITING, "NOTIF_SOCKET_PROFILE_WRITING_RECEIVED", profileSlug, null);
        }
    }

    @Override
    public void socketOnVisitReceived(final UserProfile visitorsResponse) {
        if (visitorsResponse != null) {
            DataCachingManager.getInstance().cacheProfileInListByIdentifier(visitorsResponse, UserListTypeIdentifier.VISITORS, true);
            broadcastRequestFinished(RequestIdentifier.SOCKET_VISITOR, "NOTIF_SOCKET_PROFILE_VISIT_RECEIVED", visitorsResponse, null);
        }
    }

    /**
     * The pending key is the identifier with a null object, so a second call with other sizes is
     * refused while one is running.
     */
    public void requestMatchesForUserProfile2(final int listSize, final int pageSize, final boolean refreshCounter, final Runnable callback) {
        /*
         * Requests the list of matched profiles
         */
        Logger2.log("DataServices", "CounterDebug:     requestMatchesForUserProfile()");

        if (session.getApiKey() != null
                && canSendRequests()
                && !paused)
        {
            final RequestIdentifier requestIdentifier = RequestIdentifier.MATCHES_PROFILES_LIST;
            final Object fetchObject = null;
            final GalleryListRequest galleryRequest = new GalleryListRequest();
            galleryRequest.setLimit(listSize);
            galleryRequest.setOffset(pageSize);
            galleryRequest.setMarkAsRead(refreshCounter);
            if (tryStartRequest(requestIdentifier, fetchObject)) {
                this.apiClient.requestMatchList(galleryRequest, new ResponseCallback<UserProfileListResponse>() {
                    @Override
                    protected void onServiceResult(final UserProfileListResponse response) {
                        super.onServiceResult(response);
                        removePendingRequest(requestIdentifier, fetchObject);
                        Logger2.log("DataServices", "CounterDebug:     requestMatchesForUserProfile() - onServiceResult()");
                        // The new-likes counter is requested before the list is cached, and only
                        // when refreshCounter was set.
                        if (refreshCounter) {
                            Logger2.log("DataServices", "CounterDebug:     requestMatchesForUserProfile() - onServiceResult() - requesting counterNew");
                            requestCounterLikeNew();
                        }
                        if (callback != null) {
                            // The callback runs on the main thread 4 seconds after a successful
                            // response, whatever the list holds. It is never run on error.
                            new Handler(Looper.getMainLooper()).postDelayed(callback, 4000L);
                        }
                        // When listSize is 0 or the list is missing, nothing is cached or
                        // broadcast.
                        if (listSize > 0 && response != null && response.getList() != null) {
                            // A pageSize of 0 marks a fresh load. The matches list is cleared
                            // before caching and marked as fetched afterwards.
                            if (pageSize == 0) {
                                DataCachingManager.getInstance().clearMatchesList(false);
                            }
                            DataCachingManager.getInstance().cacheProfilesByIdentifier(response.getList(), UserListTypeIdentifier.MATCHES);
                            if (pageSize == 0) {
                                DataCachingManager.getInstance().markListFetched(UserListTypeIdentifier.MATCHES);
                            }
                            broadcastRequestFinished(requestIdentifier, "NOTIF_API_GET_MATCHES_PROFILES_LIST_REQUEST_FINISHED", response, pageSize);
                        }
                    }

                    @Override
                    protected void onError(final Exception exception) {
                        super.onError(exception);
                        removePendingRequest(requestIdentifier, fetchObject);
                        Logger2.log("DataServices", "CounterDebug:     requestMatchesForUserProfile() - onError(Exception = " + exception + ")");
                        notifyRequestError(requestIdentifier, exception);
                    }

                    @Override
                    protected void onStart() {
                        Logger2.log("DataServices", "CounterDebug:     requestMatchesForUserProfile() - onStart()");
                        super.onStart();
                        notifyRequestStarted(requestIdentifier);
                    }
                });
            }
        }
    }

    public void markLocked() {
        isSyncing = true;
    }

    /**
     * The socket is disconnected before the caches and session are cleared. The analytics score
     * goes back to its initial value.
     */
    public void clearAll(final boolean unlinkDevice) {
        DataService.getInstance().disconnectSocket();
        clearCache2(true);
        if (session != null) {
            session.clear();
        }
        analyticsScore = Integer.MAX_VALUE;
    }

    /**
     * Ends the session as the logout without one does: the stored api key and credentials go, the
     * caches and the session are cleared (clearAll), and the start screen shows again.
     */
    public void logout(final boolean unlinkDevice) {
        SharedPreferencesManager.getInstance().clearApiKey();
        SharedPreferencesManager.getInstance().clearUserCredentials();
        clearAll(unlinkDevice);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_INITIAL_APP_START, null);
        ViewManager.getInstance().hideSplashScreen(true);
    }

    /**
     * connectSocketIfReady connects only after this has set isPaused.
     */
    public void markSocketReady() {
        socketReady = true;
    }

    /**
     * Every call clears the caches, the pending slug, profile id and amount, and both counter
     * responses. A call from initialization also empties the pending requests, sets coordinates to
     * 0,0 and sets the last sync time to 0.
     */
    public void clearCache2(final boolean fromInitialization) {
        /*
         * Clears the cached data; a full reset also drops pending requests and stored coordinates
         */
        Logger2.log("DataServices", "appSuspensionDebug:    clearCache(), setting amongst others _lastSubmittedUserCoordinates to null");
        if (fromInitialization) {
            synchronized (pendingRequests) {
                pendingRequests.clear();
            }
            setCoordinates(0.0, 0.0);
            setLastSyncTime(0L);
        }
        DataCachingManager.getInstance().clearAllCaches(fromInitialization);

        if (com.facebook.FacebookSdk.isInitialized()) {
            app.auth.FacebookManager.getInstance(MainActivity.getInstance()).checkLoginState();
        }
        Logger2.log("DataServices", "createProfileDebugDebug:     clearCache()");

        this.setPendingSlug(null);
        this.setPendingProfileId(null);
        this.setLastAmount(null);

        cachedCounterAll = null;
        counterLikeNew = null;
    }

    public void requestOpenPaymentProcess(final CatlopPaymentProcess payment, final boolean requestCredits,
                                           final String rejectedProductId, final boolean recurring) {
        if (canSendRequests() && !paused) {
            Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess");
            final RequestIdentifier requestIdentifier = RequestIdentifier.OpenPaymentProcess;
            // Captured before the request is sent so the billing launch can be held to a 600 ms
            // floor. If the response arrives after 250 ms the launch waits 350 ms more; after 900
            // ms it runs with no wait.
            final long t0 = System.currentTimeMillis();
            if (tryStartRequest(requestIdentifier, payment)) {
                this.apiClient.requestOpenPaymentProcess(payment, requestCredits, new ResponseCallback<CatlopPaymentProcess>() {
                    // The retry passes false for recurring, so a retried request that fails again
                    // is not scheduled again. Each call gets at most one automatic retry. Its
                    // second argument lands in requestCredits.
                    private void retryOpenPaymentProcess(final CatlopPaymentProcess payment, final boolean recurring, final String rejectedProductId) {
                        requestOpenPaymentProcess(payment, recurring, rejectedProductId, false);
                    }

                    @Override
                    protected void onServiceResult(final CatlopPaymentProcess payment2) {
                        super.onServiceResult(payment2);
                        removePendingRequest(requestIdentifier, payment);
                        Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess - onServiceResult");
                        // The billing flow is launched only when a rejected product id was given
                        // and the server returned a process. Otherwise success just clears the
                        // pending entry.
                        if (rejectedProductId != null && payment2 != null) {
                            // The billing flow starts no earlier than 600 ms after the request began
                            final long elapsed = System.currentTimeMillis() - t0;
                            long delay = 0;
                            if (elapsed > 600) {
                                delay = 0;
                            } else {
                                delay = 600L - elapsed;
                            }
                            Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess - launch billing flow delay: " + delay);
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // The billing UI is launched only while the activity is alive,
                                    // in the foreground and focused. In any other state the
                                    // process is marked aborted with ERROR_QUERY, reported if
                                    // canReport allows, and the user gets a popup and a
                                    // notification.
                                    if (MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground()
                                            && MainActivity.getInstance().hasWindowFocus()) {
                                        if (app.billing.PayManager.getInstance(MainActivity.getInstance()).launchPurchase(payment2.getProduct().getProvider(), payment2.getPaymentID(), rejectedProductId, 0)) {
                                            MainActivity.getInstance().setPendingRequestId(rejectedProductId);
                                            final Handler handler = new Handler(Looper.getMainLooper());
                                            // On API 26 and above, focus is checked 10 ms after
                                            // launch, or 40 ms on a slow device. If the billing UI
                                            // has not taken focus by then, the popup is shown.
                                            if (Build.VERSION.SDK_INT >= 26) {
                                                handler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (!MainActivity.getInstance().hasWindowFocus()) {
                                                            MainActivity.getInstance().showPopup(rejectedProductId, 8);
                                                        }
                                                        Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess - MainActivity hasWindowFocus? " + MainActivity.getInstance().hasWindowFocus());
                                                    }
                                                }, MyApplication.getInstance().isLowMemoryDevice() ? 40L : 10L);
                                            }
                                            // A second check runs 220 ms after launch. The popup
                                            // is shown if the activity has gone to the background
                                            // by then.
                                            handler.postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess - MainActivity isStopped? " + MainActivity.getInstance().isBackgrounded());
                                                    if (MainActivity.getInstance().isBackgrounded()) {
                                                        MainActivity.getInstance().showPopup(rejectedProductId, 8);
                                                    }
                                                }
                                            }, 220L);
                                        } else {
                                            Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess not launching billing flow");
                                            // When the first launch fails, the Google product list
                                            // is requested again and the launch is retried once
                                            // after 2 seconds.
                                            DataService.getInstance().requestGoogleProducts(true, true);
                                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (app.billing.PayManager.getInstance(MainActivity.getInstance()).launchPurchase(payment2.getProduct().getProvider(), payment2.getPaymentID(), rejectedProductId, 0)) {
                                                        MainActivity.getInstance().setPendingRequestId(rejectedProductId);
                                                    } else {
                                                        MainActivity.getInstance().showPopup(rejectedProductId, 8);
                                                        HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().googlePaymentNotAvailableArgs();
                                                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, arguments);
                                                        // The static flag is set before the nested checks,
                                                        // so this block runs only once until something else
                                                        // resets the flag. The connection-recovered
                                                        // broadcast is sent only while activeUploadCount is
                                                        // 0, the payment page was shown and the current page
                                                        // is BuyCredits.
                                                        if (!app.hearts.HeartsCheckoutFragment.isHeartsPageShown) {
                                                            app.hearts.HeartsCheckoutFragment.isHeartsPageShown = true;
                                                            if (activeUploadCount == 0 && app.hearts.HeartsCheckoutFragment.isPaymentPageShown) {
                                                                if (ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_BuyCredits) {
                                                                    Intent intent = new Intent("NOTIF_Intent_ConnectionRecovered");
                                                                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }, 2000L);
                                        }
                                    } else {
                                        Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess activity not in forefront");
                                        MainActivity.getInstance().showPopup(rejectedProductId, 8);
                                        payment2.setAborted(app.billing.PayManager.ERROR_QUERY, app.billing.PayManager.ERROR_QUERY);
                                        if (payment2.canReport()) {
                                            DataService.getInstance().requestPaymentReport(payment2, true);
                                        }
                                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().purchaseCanceledArgs());
                                    }
                                }
                            }, delay);
                        }
                    }

                    @Override
                    protected void onError(final Exception exception) {
                        super.onError(exception);
                        removePendingRequest(requestIdentifier, payment);
                        Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess - onError(" + exception + ")");
                        // Retries once unless the server rejected the request with a client error
                        if (recurring && (!(exception instanceof HttpClientErrorException)
                                || ((HttpClientErrorException)exception).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
                            // The retry waits 5 seconds when a rejected product is being handled
                            // and 21 seconds otherwise. The pending entry was removed just above,
                            // so the retried call is not refused as a duplicate of this one.
                            final long delay = rejectedProductId != null ? 5 : 21;
                            scheduler.schedule(() -> retryOpenPaymentProcess(payment, requestCredits, rejectedProductId), delay, TimeUnit.SECONDS);
                        } else if (rejectedProductId != null) {
                            MainActivity.getInstance().showPopup(payment.getProduct().getProduct(), 8);
                            HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, arguments);
                        }
                        // Listeners are told of the error even when a retry has been scheduled, so
                        // one error broadcast can be followed by a later success.
                        notifyRequestError(requestIdentifier, exception);
                    }

                    @Override
                    protected void onStart() {
                        super.onStart();
                        Logger2.log("DataServices", "PaymentDebug:    requestOpenPaymentProcess - onStart");
                        notifyRequestStarted(requestIdentifier);
                    }
                });
            } else if (payment != null && payment.getProduct() != null && "google".equals(payment.getProduct().getProvider())) {
                MainActivity.getInstance().showPopup(payment.getProduct().getProduct(), 8);
            }
        } else if (rejectedProductId != null) {
            MainActivity.getInstance().showPopup(payment.getProduct().getProduct(), 8);
        } else if (!paused && recurring) {
            scheduler.schedule(() -> retryPaymentWithToken(payment, requestCredits, rejectedProductId), 5, TimeUnit.SECONDS);
        }
    }

    /**
     * Sets awaitingResponse, not the paused flag that gates requests.
     */
    public void setPaused(final boolean paused) {
        this.awaitingResponse = paused;
    }

    public void connectSocketIfReady() {
        // Needs a token, a prior markSocketReady and requests not paused. If any is missing, no
        // connection is attempted.
        if (session != null && session.getApiKey() != null && socketReady && !paused) {
            socketClient.connect(session.getApiKey());
        }
    }

    public void refreshConnection() {
        requestUserProfileWithApiKey(this.session.getApiKey(), null, false, null, false);
    }

    /**
     * Returns the value that was passed in.
     */
    public int setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return pageNumber;
    }

    // Logs and initiates the Facebook social profile connection API call
    public void connectFacebookAccount(String facebookId, String token) {
        if (!canSendRequests() || isPaused) {
            return;
        }
        // Missing session, id or token ends the call silently; no error is reported to listeners.
        if (session.getApiKey() == null || facebookId == null || facebookId.isEmpty() || token == null || token.isEmpty()) {
            return;
        }

        // The access token is masked in the log; only the Facebook id is written out.
        Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId(facebookId = " + facebookId + " ; accessToken = ***)");
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ConnectUserFacebook;
        final FacebookLoginRequestDto requestDto = new FacebookLoginRequestDto(token, facebookId);

        if (tryStartRequest(identifier, requestDto)) {
            apiClient.postFacebookConnection(requestDto, new ResponseCallback<EmptyResponse>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    // Every callback path releases the same identifier and payload pair that was
                    // passed to tryStartRequest, so this must run on both the error path and the
                    // success path.
                    removePendingRequest(identifier, requestDto);
                    Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId() - onError(exception = " + e2 + ")");
                    // On error, loading and splash are both dismissed before the general error
                    // notification, so that notification is not left behind them.
                    ViewManager.getInstance().hideLoadingSymbol2();
                    ViewManager.getInstance().hideSplashScreen(true);

                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs();
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);

                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(EmptyResponse emptyResponse) {
                    super.onServiceResult(emptyResponse);
                    removePendingRequest(identifier, requestDto);
                    Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId() - onServiceResult()");

                    if (DataCachingManager.getInstance().getCurrentUser() != null) {
                        DataCachingManager.getInstance().getCurrentUser().setFb_connected(true);
                    }
                    // The filter flag and login mode are set before the email lookup, so they hold
                    // even if that lookup never answers.
                    DataCachingManager.getInstance().setFilterActive(true);
                    BasicRegistrationInformation.getInstance().setCurrentLoginMode2(AppCurrentLoginStatus.App_Facebook_Registered_Full_Data, "DataServices - connectUserWithFacebookId");
                    ViewManager.getInstance().hideLoadingSymbol2();

                    if (DataCachingManager.getInstance().getCurrentUser().isEmailAnonymous()) {
                        // The email is requested from Facebook only when the cached email is
                        // anonymous; the splash screen is hidden with false once that answer
                        // arrives, whether or not a usable email came back.
                        FacebookManager.getInstance(MainActivity.getInstance()).requestEmail(AccessToken.getCurrentAccessToken(), new Response.Listener<String>() {
                            @Override
                            public void onResponse(String email) {
                                if (email != null && !email.isEmpty() && UserInputHelper.isValidEmail(email)) {
                                    // Registration with the Facebook email uses a generated random
                                    // password rather than one the user entered.
                                    RegisterProfileEmailRequestDto registerDto = new RegisterProfileEmailRequestDto(email, BasicRegistrationInformation.generateRandomPassword());
                                    registerProfileWithEmail(registerDto);
                                }
                                ViewManager.getInstance().hideSplashScreen(false);
                            }
                        });
                    } else {
                        ViewManager.getInstance().hideSplashScreen(true);
                    }

                    // This broadcast runs right away and does not wait for the Facebook email
                    // request above to answer.
                    broadcastRequestFinished(identifier, "NOTIF_Registration_With_Facebook_Basic_Setup_Finished", null, true);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices", "facebookDebug:    connectUserWithFacebookId() - onStart()");
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    // Executes the password change API request
    public void changePassword(UserPasswordChangeRequestDto requestDto) {
        if (!canSendRequests()) {
            return;
        }
        if (isPaused) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.ChangeUserPassword;

        if (tryStartRequest(identifier, requestDto)) {
            apiClient.postChangePasswordDirectly(requestDto, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, requestDto);
                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, requestDto);
                    // A null profile leaves the cached user unchanged, but the finished broadcast
                    // still goes out with null.
                    if (user != null) {
                        DataCachingManager.getInstance().updateCurrentUser(user);
                    }
                    broadcastRequestFinished(identifier, "NOTIF_API_Change_Password_Finished", user, null);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    /**
     * Sets only the suspended field; the request methods shown here check isPaused, which this
     * does not change.
     */
    public void setSuspended(boolean paused) {
        suspended = paused;
    }

    // Initiates an API request to add a vote/bookmark for a user slug
    public boolean addBookmark(String userSlug) {
        // Returns true only when the request was actually sent. Any failed guard, or a
        // tryStartRequest refusal, gives false.
        if (session.getApiKey() == null || !canSendRequests()
                || isPaused || userSlug == null || userSlug.isEmpty()) {
            return false;
        }

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.VoteAction;

        // Adding and removing a bookmark share the VoteAction identifier, so a pending request is
        // told apart only by the slug payload.
        if (tryStartRequest(identifier, userSlug)) {
            apiClient.requestCreateBookmark(userSlug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, userSlug);

                    Logger2.log("DataServices", "voteDebug:    addToLikes() - onError: " + e2.getMessage());
                    if (e2 instanceof HttpClientErrorException) {
                        HttpClientErrorException httpError = (HttpClientErrorException) e2;
                        if (httpError.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                            // On a server error the profile is fetched again and handed the
                            // like-finished notification name, so listeners still get that
                            // notification even though this request failed.
                            requestProfileDetailsWithNotification(userSlug, false, "NOTIF_API_POST_LIKE_REQUEST_FINISHED");
                        }
                    }

                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, userSlug);
                    DataCachingManager.getInstance().handleOwnLikeInCachedLists(user);
                    // The null notification name is deliberate here; the broadcast below already
                    // sends the like-finished notification for the success path.
                    requestProfileDetailsWithNotification(userSlug, false, null);
                    broadcastRequestFinished(identifier, "NOTIF_API_POST_LIKE_REQUEST_FINISHED", user, null);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
            return true;
        }

        return false;
    }

    // Starts a chat media upload
    public void uploadChatMedia(@NonNull Uri[] uris, @NonNull UserProfile user,
                                String text, String thumbnailUri) {
        prepareMediaUpload(MediaUploadTypeIdentifier.chat_media, uris, false, false, user, text, thumbnailUri);
    }

    // Executes the unblock user API request
    public void blockUser2(final String targetId) {
        if (!canSendRequests() || isPaused) {
            return;
        }
        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.UnblockingUser;

        if (tryStartRequest(identifier, targetId)) {
            // The false flag is sent together with the UnblockingUser identifier, and the same
            // false is passed on in the finished broadcast.
            apiClient.requestBlockUser(targetId, false, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, targetId);
                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, targetId);

                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().unblockProfileSuccessArgs(user);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);

                    // The like counter is requested again before the cache is told about the
                    // unblocked user.
                    requestCounterLikeNew();
                    DataCachingManager.getInstance().handleUserUnblocked(user);
                    broadcastRequestFinished(identifier, "NOTIF_API_Block_Or_Unblock_User_Finished", targetId, false);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    // Executes the API request to remove the bookmark for a user slug
    public boolean removeBookmark(final String targetSlug) {
        Logger2.log("DataServices", "voteDebug:    removeFromLikes()");
        if (session.getApiKey() == null || !canSendRequests()
                || isPaused || targetSlug == null || targetSlug.isEmpty()) {
            return false;
        }

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.VoteAction;

        // Uses the same VoteAction identifier as addBookmark, keyed by the target slug.
        if (tryStartRequest(identifier, targetSlug)) {
            apiClient.requestDeleteBookmark(targetSlug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(identifier, targetSlug);

                    Logger2.log("DataServices", "voteDebug:    removeFromLikes() - onError: " + e2.getMessage());
                    if (e2 instanceof HttpClientErrorException) {
                        HttpClientErrorException httpError = (HttpClientErrorException) e2;
                        if (httpError.getStatusCode() == HttpStatus.INTERNAL_SERVER_ERROR) {
                            // As in addBookmark, a server error refetches the profile with the
                            // delete-like notification name so that notification still goes out.
                            requestProfileDetailsWithNotification(targetSlug, false, "NOTIF_API_DELETE_LIKE_REQUEST_FINISHED");
                        }
                    }

                    notifyRequestError(identifier, e2);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(identifier, targetSlug);

                    Logger2.log("DataServices", "voteDebug:    removeFromLikes() - onServiceResult");
                    DataCachingManager.getInstance().handleVoteRemoved(targetSlug);
                    requestProfileDetailsWithNotification(targetSlug, false, null);
                    broadcastRequestFinished(identifier, "NOTIF_API_DELETE_LIKE_REQUEST_FINISHED", targetSlug, null);
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    Logger2.log("DataServices", "voteDebug:    removeFromLikes() - onStart");
                    notifyRequestStarted(identifier);
                }
            });
            return true;
        }

        return false;
    }

    // Executes the API request to unlock a user profile
    public void unlockUserProfile(String slug) {
        if (session.getApiKey() == null || !canSendRequests()
                || isPaused || slug == null || slug.isEmpty()) {
            return;
        }

        DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.UnlockUserProfile;

        if (tryStartRequest(identifier, slug)) {
            final DataServiceGlobals.RequestIdentifier reqId = identifier; // Captured for the anonymous class

            // The slug is marked pending in the cache only after tryStartRequest accepts the
            // request, so a refused duplicate call does not mark it again.
            DataCachingManager.getInstance().addPendingSlug(slug);
            apiClient.requestUnlockProfile(slug, new ResponseCallback<UserProfile>() {
                @Override
                protected void onError(Exception e2) {
                    super.onError(e2);
                    removePendingRequest(reqId, slug);

                    Logger2.log("DataServices", "Finished unlocking profile with error => " + e2);
                    // The error broadcast carries the slug so that listeners can match the failure
                    // to a profile.
                    DataService.this.broadcastRequestError(reqId, e2, slug);
                }

                @Override
                protected void onServiceResult(UserProfile user) {
                    super.onServiceResult(user);
                    removePendingRequest(reqId, slug);

                    // A null profile on success skips both the cache update and the finished
                    // broadcast, so listeners hear nothing for that outcome.
                    if (user != null) {
                        DataCachingManager.getInstance().handleUserUnlockedInCachedLists(user);
                        DataService.this.broadcastRequestFinished(reqId, "NOTIF_API_POST_UNLOCK_USER_PROFILE_REQUEST_FINISHED", user, null);
                    }
                }

                @Override
                protected void onStart() {
                    super.onStart();
                    DataService.this.notifyRequestStarted(reqId);
                }
            });
        }
    }

    // ==================================================
    // Members formerly in ChatService
    /*
     * Socket event handler that owns the counter-balance and like-all requests, the login consent flow
     * and reconnect refreshes.
     */

    private int lastCounterValue = -1;

    // ── Lifecycle flags ───────────────────────────────────────────────────────
    /**
     * Returns when either timestamp is still 0 or below, or when an undelayed call finds the last
     * request newer than the disconnect.
     */
    public void scheduleRefresh(final boolean delay) {
        // getAndSet stays last in this chain so the flag is only claimed once every other check
        // has passed.
        if (this.lastRequestTime <= 0 ||
                this.lastDisconnectTime <= 0 ||
                (!delay && this.lastRequestTime > this.lastDisconnectTime) ||
                requestInFlight.getAndSet(true)) {
            return;
        }
        // True only for a delayed refresh whose request came more than 30000 after the disconnect,
        // e.g. 100000 - 60000 = 40000 gives true.
        final boolean paymentPorccessCheck =
                delay
                        && ((this.lastRequestTime - this.lastDisconnectTime) > 30000);

        // Runs on the main looper 2000 ms later, whatever thread called this.
        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshAfterReconnect(paymentPorccessCheck), 2000);
    }
    /**
     * Runs after a socket reconnect (see scheduleRefresh): releases requestInFlight, reloads the
     * counters the socket would have updated meanwhile and, after a long disconnect, resumes the
     * cached payment processes that should continue.
     */
    public void refreshAfterReconnect(boolean paymentProcessCheck) {
        requestInFlight.set(false);
        requestCounterLikeNew();
        refreshCounterBalance();
        if (paymentProcessCheck) {
            for (CatlopPaymentProcess process : DataCachingManager.getInstance().getPaymentProcesses().values()) {
                if (process != null && process.getRedirectUrl() != null && process.shouldContinue()) {
                    requestOpenPaymentProcess(process, false, null, true);
                }
            }
        }
    }

    /**
     * Passes fillCache false, so a failure here is never retried.
     */
    public void refreshCounterBalance() { requestCounterBalance2(false, false); }


        /**
         * Keeps the GDPR marketing consent in line with the daily e-mail notification
         * setting of [dto] before the settings update is sent.
         */
    public void applySettingsUpdate(SettingsUpdateRequestDto dto, boolean updatePermission, boolean checkEEA) {
        // Acts only when a permission update is asked for, the user, its properties, the settings
        // response and dto all exist, and the daily e-mail setting actually changes.
        if(updatePermission && DataCachingManager.getInstance().getCurrentUser()!=null&&DataCachingManager.getInstance().getCurrentUser().getProperties()!=null&&getSettingsResponse()!=null&&dto!=null &&
                getSettingsResponse().isNotification_email_daily() != dto.getNotificationEmailDaily()) {
            // Turning daily e-mail off revokes marketing only when the user currently holds it
            // (1); -1 is the revoked value sent to the server.
            if (!dto.getNotificationEmailDaily() && DataCachingManager.getInstance().getCurrentUser().getProperties().hasMarketingPermission() == 1) {
                SharedPreferencesManager.getInstance().setTrackingMarketingRevoked(true);
                requestSetProperty("gdpr_marketing_permission", -1);
            } else if (dto.getNotificationEmailDaily()) {
                boolean hitGA = DataCachingManager
                    .getInstance().getCurrentUser()
                    .getProperties()
                    .hasGoogleAnalyticsPermission() != 1;
                boolean hitFB = DataCachingManager
                    .getInstance().getCurrentUser()
                    .getProperties()
                    .hasFacebookAnalyticsPermission() != 1;
                boolean hitMK = DataCachingManager
                    .getInstance().getCurrentUser()
                    .getProperties()
                    .hasMarketingPermission() != 1;
                // This path returns before requestUpdateSettings2, so no settings update is sent
                // from here when GA or FB permission is missing.
                if (hitFB || hitGA) {
                    AnalyticsService.getInstance().applyServerConsent(true, false);
                    return;
                } else if (hitMK) {
                    requestSetProperty("gdpr_marketing_permission", 1);
                }
            }
        }
        requestUpdateSettings2(dto, checkEEA);
    }
    /**
     * fillCache makes every failure path come back later: 5 s after a blocked start, 21 s after a
     * refused start or a retryable error.
     */
    public void requestCounterBalance2(boolean fillCache, boolean sourceFromHiCard) {
        if (this.session.getApiKey() == null || !canSendRequests() || this.paused) {
            if (fillCache) {
                scheduler.schedule(() -> resetFlagsB(fillCache, sourceFromHiCard), 5, TimeUnit.SECONDS);
            }
            return;
        }
        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance()");
        final RequestIdentifier identifier = RequestIdentifier.CounterCreditBalance;
        // When tryStartRequest refuses, no request is sent and only a fillCache call is retried.
        if (tryStartRequest(identifier, null)) {
            this.apiClient.requestCounterCreditBalance(
                new ResponseCallback<CounterCreditBalanceResponse>() {
                    @Override
                    protected void onServiceResult(CounterCreditBalanceResponse response) {
                        super.onServiceResult(response);
                        // Removed first so a null response still clears the pending entry; a null
                        // response then changes no counters and broadcasts nothing.
                        removePendingRequest(identifier, null);
                        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance() - onServiceResult");
                        if(response!=null){
                            int currentContacts =activeUploadCount;
                            int finalContacts = response.getSales();
                            int currentCredits =pendingIndex;
                            int finalCredits =response.getCredits();
                            boolean savePermission = BasicRegistrationInformation.getInstance().isSmallestProductHidden();
                                // Must run before activeUploadCount is overwritten: it compares
                                // the old count with the new sales, e.g. old 0 and new 3 flags the
                                // cards for refresh. The first response never triggers it.
                                if(counterBalanceLoaded && activeUploadCount ==0 && response.getSales()>0 && savePermission) {
                                    ApiClient.getInstance().getCardsState().setNeedsToRefreshCards(true);
                                }

                            activeUploadCount = response.getSales();
                            pendingIndex = response.getCredits();

                            counterBalanceLoaded=true;
                            broadcastRequestFinished(identifier, "API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED", response, null);
                        }
                    }
                    @Override protected void onError(Exception ex) {
                        super.onError(ex);
                        removePendingRequest(identifier, null);
                        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance() - onError - exception = " + ex.getMessage());
                        // A plain HttpClientErrorException is never retried; any other exception,
                        // or one whose status is 5xx, retries in 21 s.
                        if (fillCache && (!(ex instanceof HttpClientErrorException) || ((HttpClientErrorException) ex).getStatusCode().series() == HttpStatus.Series.SERVER_ERROR)) {
                            scheduler.schedule(() -> requestCounterBalance2(fillCache, sourceFromHiCard), 21, TimeUnit.SECONDS);
                        }
                        notifyRequestError(identifier, ex);
                    }
                    @Override protected void onStart() {
                        super.onStart();
                        Logger2.debug("DataServices", "ApiDebug:    requestCounterBalance() - onStart");
                        notifyRequestStarted(identifier);
                    }
                });
        } else if (fillCache) {
            scheduler.schedule(() -> requestCounterBalance2(fillCache, sourceFromHiCard), 21, TimeUnit.SECONDS);
        }
    }

    void sendRequest(String apiKey, @Nullable RequestIdentifier r, boolean trackingDebugCache) {
        this.requestUserProfileWithApiKey( apiKey, r, trackingDebugCache,null, false);
    }

    /**
         * Stores the [apiKey] after a login, resolves tracking consent and EEA status
         * for [user] and resumes cached payment processes that should continue.
         */
    public void handleUserLogin(final UserProfile user, final String apiKey, boolean delay) {
        if (apiKey == null) {
            return;
        }
        setApiKey(apiKey);
        DataCachingManager.getInstance().clearConversationData();

        ViewManager mainActivity = ViewManager.getInstance();
        if (mainActivity != null) {
            mainActivity.hideKeyboard();
        }
        if (!user.isEmailAnonymous()) {
            SharedPreferencesManager.getInstance().setSessionStatus(
                    "SHARED_PREFS_VALUE_SESSION_STATUS_FULL_REGISTERED");
        }

        boolean initAdjust = false;
        boolean getIpInfo=false;
        if(user.getProperties()!=null){
            // Any value but 0 counts as server-side marketing permission; 0 falls to the on-device
            // consent checks below.
            if(user.getProperties().hasMarketingPermission()!=0){

                // 1 and 0 give a definite EEA flag; any other value needs an IP lookup only if no
                // EEA status is stored yet.
                if(user.getProperties().isUserInEEA() == 1) {
                    AnalyticsService.getInstance().setEeaFlag(true, false);
                    initAdjust = true;
                }else if(user.getProperties().isUserInEEA() == 0){
                    AnalyticsService.getInstance().setEeaFlag(false, false);
                    initAdjust = true;
                }else if(!AnalyticsService.getInstance().hasEeaStatus()){
                    getIpInfo = true;
                }else{
                    initAdjust = true;
                }
                // Without a server DMA state, the fallbacks run in order: in-memory marketing
                // consent, stored tracking status, stored marketing consent, then false.
                if(user.getProperties().getClientDMAConsentState() == 1){
                    AnalyticsService.getInstance().updatePrivacyConsent(true,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }else if(user.getProperties().getClientDMAConsentState() == 0){
                    AnalyticsService.getInstance().updatePrivacyConsent(false,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }else if(AnalyticsService.getInstance().isMarketingConsented()){
                    AnalyticsService.getInstance().updateConsent(true, AnalyticsService.getInstance().isAnalyticsConsented(),false);
                }else if(SharedPreferencesManager.getInstance().getTrackingConsentedStatus()==1){
                    AnalyticsService.getInstance().applyServerConsent( true, false);
                }else if(SharedPreferencesManager.getInstance().getMarketingConsent()==1){
                    AnalyticsService.getInstance().updatePrivacyConsent(true,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }else{
                    AnalyticsService.getInstance().updatePrivacyConsent(false,user.getProperties().hasGoogleAnalyticsPermission(),false, false);
                }
            }else{
                Logger2.debug("DataServices", "handleUserLoginReceived. hasMarketingPermission SERVER_UNDETERMINED_OR_NOT_CONSENTED");
                if(AnalyticsService.getInstance().hasDmaConsent()){
                    if(AnalyticsService.getInstance().isMarketingConsented()){
                        AnalyticsService.getInstance().updateConsent(true, AnalyticsService.getInstance().isAnalyticsConsented(),false);
                        Logger2.debug("DataServices", "handleUserLoginReceived. determinedUserConsentedDMA. setPrivacyConsent true");
                    }else{
                        AnalyticsService.getInstance().updateConsent(false, AnalyticsService.getInstance().isAnalyticsConsented(),false);
                        Logger2.debug("DataServices", "handleUserLoginReceived. determinedUserConsentedDMA. setPrivacyConsent false");
                    }
                    initAdjust = AnalyticsService.getInstance().hasEeaStatus();
                    getIpInfo = !initAdjust;
                    Logger2.debug("DataServices", "handleUserLoginReceived. determinedUserConsentedDMA. initAdjust? "+initAdjust+" getIpInfo? "+getIpInfo);
                }else{
                    Logger2.debug("DataServices", "handleUserLoginReceived. NOT determinedUserConsentedDMA");
                    int userConsentedDMAonDeviceMarketing = SharedPreferencesManager.getInstance().getTrackingConsentedStatus();
                    int userConsentedDMAonDeviceAdsTracking = SharedPreferencesManager.getInstance().getMarketingConsent();
                    int userConsentedDMAonDeviceAnalytics = SharedPreferencesManager.getInstance().getAnalyticsConsent();
                    // -2 marks an undecided on-device value; this branch runs when at least one of
                    // the three is decided.
                    if(userConsentedDMAonDeviceAdsTracking!= -2 || userConsentedDMAonDeviceAnalytics!= -2 || userConsentedDMAonDeviceMarketing!= -2){

                        // Stored tracking consent of 1 wins over the other two values.
                        if(userConsentedDMAonDeviceMarketing == 1){
                            AnalyticsService.getInstance().applyServerConsent( true, false);
                            Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice. setPrivacyConsent true");
                        }else if(userConsentedDMAonDeviceAdsTracking == -2 && userConsentedDMAonDeviceAnalytics == -2){
                            if(userConsentedDMAonDeviceMarketing==0) {
                                AnalyticsService.getInstance().applyServerConsent( false, false);
                                Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice. setPrivacyConsent false");
                            }
                        }else{
                            // Any value but 1, including -2, counts as not granted.
                            boolean userConsentedDMAonDeviceAdsTrackingActual = userConsentedDMAonDeviceAdsTracking == 1 ? true : false;
                            boolean userConsentedDMAonDeviceAnalyticsActual =  userConsentedDMAonDeviceAnalytics == 1 ? true : false;
                            AnalyticsService.getInstance().updateConsent(userConsentedDMAonDeviceAdsTrackingActual, userConsentedDMAonDeviceAnalyticsActual,false);
                            Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice. setPrivacyConsent. userConsentedMarketing? "+userConsentedDMAonDeviceAdsTrackingActual+" userConsentedAnalytics? "+userConsentedDMAonDeviceAnalyticsActual);
                        }
                        initAdjust = AnalyticsService.getInstance().hasEeaStatus();
                        getIpInfo = !initAdjust;
                        Logger2.debug("DataServices", "handleUserLoginReceived. NOT userConsentedDMAonDevice. initAdjust? "+initAdjust+" getIpInfo? "+getIpInfo);
                    }else{
                        initAdjust = false;
                        getIpInfo= !AnalyticsService.getInstance().hasEeaStatus();
                        Logger2.debug("DataServices", "handleUserLoginReceived. userConsentedDMAonDevice CLIENT_UNDETERMINED. initAdjust? "+initAdjust+" getIpInfo? "+getIpInfo);
                    }
                }
            }
        }else if(!AnalyticsService.getInstance().hasEeaStatus()){
            initAdjust = false;
            getIpInfo = true;
        }

        if(getIpInfo){
            if(delay){
                // A delayed login also turns on the registration cooldown while the IP lookup
                // runs.
                BasicRegistrationInformation.regCooldownActive=true;
            }
            if(!AnalyticsService.getInstance().hasEeaStatus()) {
                // The network country gives a provisional EEA flag; a result other than 1 or 0
                // leaves the status unset for the IP lookup.
                final int eeaFlag = Utils.getEeaFlagForCountry(Utils.getNetworkCountryCode(true));
                if (eeaFlag ==1) {
                    AnalyticsService.getInstance().setEeaFlagAndSave(true, false, false);
                }else if(eeaFlag == 0){
                    AnalyticsService.getInstance().setEeaFlagAndSave(false, false, false);
                }
            }
            DataService.getInstance().requestIpInfo("request_ip", true, delay, false);
            // Kept false so scheduleInit is not called on the IP lookup path.
            initAdjust=false;
        }else if(!AnalyticsService.getInstance().isMarketingConsented()){
            AnalyticsService.getInstance().checkConsentSheet(true);
        }
        if(initAdjust){
            AnalyticsService.getInstance().scheduleInit(false);
        }

        // Skipped only when IP info is fetched with delay.
        if(!getIpInfo || !delay){
            AnalyticsService.getInstance().scheduleDefaultsFill();
        }

        DataCachingManager.getInstance().loadPaymentProcessesIfEmpty();

        if (DataCachingManager.getInstance().getPaymentProcesses().size() > 0) {
            for (Map.Entry entry : DataCachingManager.getInstance().getPaymentProcesses().entrySet()) {
                // Only entries with a redirect URL whose shouldContinue() is true are reopened;
                // others stay in the cache as they are.
                if (entry.getValue() != null && ((CatlopPaymentProcess) entry.getValue()).getRedirectUrl() != null) {
                    Logger2.debug("DataServices", "PaymentDebug:  a cached catlop payment process redirect url exists: " + ((CatlopPaymentProcess) entry.getValue()).getRedirectUrl());
                    int status = ((CatlopPaymentProcess) entry.getValue()).getStatus();
                    if (((CatlopPaymentProcess) entry.getValue()).shouldContinue()) {
                        Logger2.debug("DataServices", "PaymentDebug:  cached catlop payment process status: " + status);
                        requestOpenPaymentProcess((CatlopPaymentProcess) entry.getValue(), false, null, true);
                    }
                }
            }
        }
    }


    /**
     * Unlike the counter balance request, a blocked or refused start is dropped with no retry.
     */
    public void requestCounterLikeAll() {
        if (this.session.getApiKey() == null || !canSendRequests() || this.paused) return;
        final RequestIdentifier identifier = RequestIdentifier.COUNTER_LIKE_ALL;
        if (tryStartRequest(identifier, null)) {
            this.apiClient.requestCounterLikeAll(new ResponseCallback<CounterLikeAllResponse>() {
                @Override protected void onServiceResult(final CounterLikeAllResponse response) {
                    super.onServiceResult(response);
                    removePendingRequest(identifier, null);
                    // Overwritten even when the response is null, and the broadcast still goes
                    // out.
                    cachedCounterAll = response;
                    broadcastRequestFinished(identifier, "NOTIF_API_COUNTER_LIKE_ALL_REQUEST_FINISHED", response, null);
                }
                @Override protected void onError(final Exception ex) {
                    super.onError(ex);
                    removePendingRequest(identifier, null);
                    notifyRequestError(identifier, ex);
                }
                @Override protected void onStart() {
                    super.onStart();
                    notifyRequestStarted(identifier);
                }
            });
        }
    }

    /**
     * The answer to the last ValidateEmail request: the address sent, whether the server found it
     * invalid, and whether an account already holds it (a conflict on "email").
     */
    public static class EmailCheck {
        private final String email;
        private final boolean valid;
        private final boolean emailExists;

        EmailCheck(String email, ValidateResponse response) {
            this.email = email;
            this.valid = !Utils.jsonArrayContains(response.invalid, "email");
            this.emailExists = Utils.jsonArrayContains(response.conflict, "email");
        }

        public String getEmail() {
            return email;
        }

        public boolean isValid() {
            return valid;
        }

        public boolean doesEmailExist() {
            return emailExists;
        }
    }

    private EmailCheck lastEmailCheck;

    /** Null until a ValidateEmail request has been answered. */
    @Nullable
    public EmailCheck getLastEmailCheck() {
        return lastEmailCheck;
    }

    /**
     * The last e-mail check found the guest address invalid: it is checked again with the
     * address generated for this device.
     */
    public void handleInvalidRegistrationStatus() {
        ValidateEmailRequestDto validateEmailRequestDto = new ValidateEmailRequestDto();
        validateEmailRequestDto.setMail(RegistrationFormController.getInstance().generateEmail());
        validateEmail(validateEmailRequestDto, false);
    }

    /**
     * Posts a snapshot of the current profile for debugging on the server side, as a
     * create_profile_debug push asks (see ProfileDebugWorker). Nothing is retried.
     */
    public void sendProfileDebug(final com.fasterxml.jackson.databind.node.ObjectNode debugData) {
        if (session == null || session.getApiKey() == null || !canSendRequests() || paused || debugData == null) {
            return;
        }
        apiClient.requestCreateProfileDebug(debugData, new ResponseCallback<EmptyResponse>() {
            @Override
            protected void onError(Exception exception) {
                super.onError(exception);
                Logger2.debug("DataServices", "sendProfileDebug - server-request failed: " + exception);
            }
        });
    }

    /**
     * The anonymous (guest) account behind the device's generated e-mail address, as the last
     * ValidateEmail request found it.
     */
    public static class AnonUser {
        private String mail;
        private boolean checked;
        private boolean exists;
        private String username;

        public void setMail(String mail) {
            this.mail = mail;
        }

        public void setChecked(boolean checked) {
            this.checked = checked;
        }

        public void setExists(boolean exists) {
            this.exists = exists;
        }

        public void setUsername(String username) {
            this.username = username;
        }
    }

    private final AnonUser anonUser = new AnonUser();

    public AnonUser getAnonUser() {
        return anonUser;
    }

    /**
     * The paused (server down) state before the last server status check; resetStatusFlags keeps
     * it before ServerStatusGetAsyncRequest sets the new one.
     */
    private boolean serverWasDown = false;
    /**
     * Whether the last server status asks for the splash screen (option 1).
     */
    private boolean splashVisibleForStatus = false;

    public boolean wasServerDown() {
        return serverWasDown;
    }

    public void resetStatusFlags() {
        serverWasDown = paused;
        splashVisibleForStatus = false;
    }

    public void setSplashVisibleFlag(boolean visible) {
        splashVisibleForStatus = visible;
    }

    /**
     * The server is down: the splash screen stays up until a later status check clears the flag.
     */
    public void showServerDownState() {
        Logger2.log("DataServices", "serverStatusDebug:    showServerDownState()");
        ViewManager viewManager = ViewManager.getInstance();
        if (viewManager != null && MainActivity.getInstance() != null) {
            new Handler(Looper.getMainLooper()).post(() -> viewManager.setSplashProgressVisible(false));
        }
    }

    /**
     * After a login the service counts as synced (isSyncing).
     */
    public void initAfterLogin() {
        initialized2 = true;
    }

    /**
     * Stores the user's currency, its symbol and the exchange rate.
     */
    public void persistCache() {
        SharedPreferencesManager.getInstance().storeCurrencyData();
    }

    /**
     * Drops the started casino play after a failed confirm, so it is not confirmed again.
     */
    public void resetCasinoGame() {
        casinoStartPlayResponse = null;
    }

    /**
     * Drops the validated voucher once the casino has shown it.
     */
    public void resetVoucherState() {
        couponCode = null;
    }

    /**
     * Retry state of the "server_error" notification: whether its retry button may start a new
     * countdown, and whether a retry is already running.
     */
    private boolean retryAllowed = false;
    private boolean retryInProgress = false;

    public boolean isRetryAllowed() {
        return retryAllowed;
    }

    public boolean isRetryInProgress() {
        return retryInProgress;
    }

    public void setRetryState(boolean allowed, boolean inProgress) {
        retryAllowed = allowed;
        retryInProgress = inProgress;
    }

    /**
     * How often the user has sent the full registration form (registerProfileWithEmail) in this
     * session; a registration card that was used stays expanded.
     */
    private int interactionCount = 0;

    public int getInteractionCount() {
        return interactionCount;
    }

    /**
     * The checkout and "mine" page backgrounds from the bundled resource links; reset to null when
     * the asset has none.
     */
    public void setCheckoutBackgroundUrl(String url) {
        textValue = url;
    }

    public void setMineBackgroundUrl(String url) {
        secondaryTextValue = url;
    }

    /**
     * The tab a purchase was made from; -1 when none.
     */
    public int getCurrentTab() {
        return selectedIndex;
    }

    public int getCurrentTabId() {
        return selectedIndex;
    }

    public void resetCurrentTab() {
        selectedIndex = -1;
    }

    /**
     * True while a login request of any provider is running.
     */
    public boolean isLoginInProgress() {
        synchronized (pendingRequests) {
            return pendingRequests.containsKey(RequestIdentifier.LoginUser)
                    || pendingRequests.containsKey(RequestIdentifier.LoginWithFacebook)
                    || pendingRequests.containsKey(RequestIdentifier.LoginWithGoogle)
                    || pendingRequests.containsKey(RequestIdentifier.LoginWithApple)
                    || pendingRequests.containsKey(RequestIdentifier.LoginWithInstagram);
        }
    }

    /**
     * The app window has the focus again: the socket is told the own profile is awake.
     */
    public void onWindowFocusGained() {
        UserProfile user = DataCachingManager.getInstance().getCurrentUser();
        if (user != null && user.getSlug() != null) {
            sendProfileWakeup(user.getSlug());
        }
    }
}
