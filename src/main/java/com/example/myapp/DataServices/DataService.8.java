package com.example.myapp.DataServices;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import androidx.annotation.Nullable;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.PromoTileItem;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMediaRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMessageRequestDto;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.NavigationManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages.ChatviewRedesignedFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.networking.ResponseCallback;

import characteristics.SessionManager;
import app.notifications.MyNotificationManager;
import app.notifications.NotificationFactory;
import app.settings.AppSettingsPresenter;
import app.util.Logger2;
import app.util.Utils;
import dating.tindoo.app.R;
import text.TextChecks;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;
import requests.GalleryListRequest;
import requests.HotOrNotRatingRequest;

/**
 * Issues API requests for the app and reports each one's start, result and error through the
 * notify and broadcast helpers. Every request method follows the same order: guard checks,
 * tryStartRequest, then the client call. If a guard or tryStartRequest fails, the method returns
 * silently and no callback runs.
 */
public class DataService implements IFlirtSocketEventHandler {
    private int analyticsScore = Integer.MAX_VALUE;
    private double[] coordinates;
    private final AtomicBoolean isFetching = new AtomicBoolean(false);
    private float progress = 0;
    public long lastRequestTime;
    protected Context context;

    private String apiKey;
    private String deviceId;
    private long lastDisconnectTime;
    private boolean busy = false;
    private boolean counterBalanceLoaded;
    private int activeUploadCount = 0;
    private int pendingIndex = -1;
    private int cachedCounterState = -1;
    private SessionManager session;
    private CounterLikeNewResponse counterLikeNew;
    private CouponCodeResponse couponCode;
    private CasinoPostStartPlayResponse casinoStartPlayResponse = null;
    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;
    private boolean isSyncing = false;

    /**
     * Every request method here and sendProfileWakeup check this flag and send nothing while it is
     * set.
     */
    private boolean paused = false;
    private boolean isPaused;

    /**
     * Needs at least two entries with both first values non-zero, so a coordinate of exactly 0
     * counts as no location.
     */
    public boolean hasLocation(){
        return coordinates != null && coordinates.length >= 2 && coordinates[0] != 0 && coordinates[1] != 0;
    }

    public void requestCounterLikeNew() {
        if (session.getActiveSession() == null || !canSendRequests() || paused) return;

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
        if (session.getActiveSession() == null || !canSendRequests() || paused) return;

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

                if (couponCodeResponse != null && TextChecks.hasText(couponCodeResponse.getCode())) {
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
                if (tileItem != null && DeviceConstants.nullString.toLowerCase().contains("[1002]")) {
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
        if (session.getActiveSession() == null || !canSendRequests() || paused || candidateSlug == null || candidateSlug.isEmpty()) return;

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
                        DataCachingManager.getInstance().handleOwnLikeInCachedLists2(userProfileResponse);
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
        if(session.getActiveSession() == null || !canSendRequests() || paused || slug == null || slug.isEmpty() || mediaUrl == null || mediaUrl.isEmpty()) return;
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
                if (couponCodeResponse != null && TextChecks.isNotEmpty(couponCodeResponse.getCode())) {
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
                    if (Identifiers.PageIdentifier.Page_RedeemCoupon == NavigationManager.getInstance().getCurrentPage2()) {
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
        if (session.getActiveSession() == null || !canSendRequests() || paused || targetProfile == null || targetProfile.getSlug() == null || targetProfile.getSlug().isEmpty() || messageText == null || messageText.isEmpty())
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
        if (requestingProfile == null || session.getActiveSession() == null || !canSendRequests() || paused) return;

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
                requestProfile(requestingProfile.getSlug(), false);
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
}
