package com.example.myapp.DataServices;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeAllResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.MatchGameProfileListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PurchaseResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataServiceGlobals.RequestIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.constants.Identifiers.UserListTypeIdentifier;
import com.example.myapp.NavigationManager;
import com.example.myapp.RegistrationFormController;
import com.example.myapp.networking.ResponseCallback;

import dating.tindoo.app.R;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.util.Logger2;

import org.springframework.web.client.HttpClientErrorException;

import session.SessionManager;

import options.UserProfileOptions;

import app.notifications.MyNotificationManager;

public class DataService implements IFlirtSocketEventHandler {
    protected Context context;
    private boolean noNearbyUsers = false;
    private ISocketClient socketClient;
    private int activeUploadCount = 0;
    private MyApiClientInterface apiClient;
    private String deviceId;
    private String apiKey;
    private boolean isPaused = false;
    private String countryIso3;
    private boolean paused = false;
    private SessionManager session;
    private int pageNumber = 1;
    private long ageGroup;
    private int cachedCounterState = -1;
    private boolean isSynced = false;
    private boolean isSyncing = false;
    private long mLastRequestTime;
    /**
     * Static, so the pending set is shared across instances. clearCache2 locks on this map while
     * clearing it.
     */
    private static final HashMap<RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();
    private float progress = 0.0F;
    private int analyticsScore = Integer.MAX_VALUE;
    private CounterLikeAllResponse cachedCounterAll;
    private CounterLikeNewResponse counterLikeNew;
    private final ScheduledExecutorService scheduler;
    private int pendingIndex = -1;
    private String pendingRequestToken;

    private final ArrayList<String> googleProductIds = new ArrayList<>();
    private boolean awaitingResponse = false;

    public void requestMarketingPush(final Intent intent) {
        Logger2.log("DataServices", "marketingPushNotifDebug:    requestMarketingMessages()");

        if (session != null && session.getToken() != null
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
        if (session.getToken() != null && canSendRequests() && !paused) {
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
            final String updatedConversationPreview = DataCachingManager.getInstance().markMessageAsRead(socketMessageReadReceivedResponse);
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
                ApiClient.getInstance().trackDailyPayingUser();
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
            final Identifiers.PageIdentifier currentPage = NavigationManager.getInstance().getCurrentPage2();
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

        if (session.getToken() != null
                && canSendRequests()
                && !paused)
        {
            final RequestIdentifier requestIdentifier = RequestIdentifier.MATCHES_PROFILES_LIST;
            final Object fetchObject = null;
            final UserProfileOptions galleryRequest = new UserProfileOptions();
            galleryRequest.setListSize(listSize);
            galleryRequest.setPageSize(pageSize);
            galleryRequest.setRefreshCounter(refreshCounter);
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
     * connectSocketIfReady connects only after this has set isPaused.
     */
    public void markSocketReady() {
        isPaused = true;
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

        if (com.facebook.w_2.G()) {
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
                                        if (app.billing.PayManager.getInstance(MainActivity.getInstance()).launchBillingFlow(payment2.getProduct().getProvider(), payment2.getPaymentID(), rejectedProductId, 0)) {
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
                                                }, MyApplication.getInstance().isSlowDevice() ? 40L : 10L);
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
                                                    if (app.billing.PayManager.getInstance(MainActivity.getInstance()).launchBillingFlow(payment2.getProduct().getProvider(), payment2.getPaymentID(), rejectedProductId, 0)) {
                                                        MainActivity.getInstance().setPendingRequestId(rejectedProductId);
                                                    } else {
                                                        MainActivity.getInstance().showPopup(rejectedProductId, 8);
                                                        HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().billingUnavailableArgs();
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
                                                                if (NavigationManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_BuyCredits) {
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
                                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().purchaseAbortedArgs());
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
                                || ((HttpClientErrorException)exception).getStatusCode().is5xxServerError())) {
                            // The retry waits 5 seconds when a rejected product is being handled
                            // and 21 seconds otherwise. The pending entry was removed just above,
                            // so the retried call is not refused as a duplicate of this one.
                            final long delay = rejectedProductId != null ? 5 : 21;
                            scheduler.schedule(() -> retryOpenPaymentProcess(payment, requestCredits, rejectedProductId), delay, TimeUnit.SECONDS);
                        } else if (rejectedProductId != null) {
                            MainActivity.getInstance().showPopup(payment.getProduct().getProduct(), 8);
                            HashMap<NotificationArgs, Object> arguments = MyNotificationManager.getInstance().getArgsFactory().generalErrorArgs();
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
        if (session != null && session.getToken() != null && isPaused && !paused) {
            socketClient.connect(session.getToken());
        }
    }
    public void refreshConnection() {
        refreshSession(this.session.getToken(), null, false, null, false);
    }

    /**
     * Returns the value that was passed in.
     */
    public int setPageNumber(int pageNumber) {
        this.pageNumber = pageNumber;
        return pageNumber;
    }

}
