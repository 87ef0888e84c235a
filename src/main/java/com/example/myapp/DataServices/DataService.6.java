package com.example.myapp.DataServices;
import android.content.Context;
import android.content.Intent;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.ISocketClient;
import com.example.myapp.DataServices.DataAdapter.MyApiClientInterface;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationGetStickerResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationsResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GetConversationsAndMarketingMessagesAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileSettings;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.StickerManager;
import com.example.myapp.networking.ResponseCallback;

import app.chat.InternalNotificationManager;
import app.data.characteristics.SessionManager;
import app.registration.LegalConsentFragment;
import app.request.ChatMessagesRequest;
import app.request.GalleryListRequest;
import app.util.Logger2;
import app.util.Utils;
import dating.tindoo.app.R;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Issues API requests and caches their results. Every request is guarded by the session,
 * connection and paused checks, and is de-duplicated by identifier and request object. Outcomes
 * are reported as broadcasts and error notifications.
 */
public class DataService implements IFlirtSocketEventHandler {
    /**
     * This map is static, so it is shared by every DataService instance.
     */
    private static final HashMap<DataServiceGlobals.RequestIdentifier, ArrayList<Object>> pendingRequests = new HashMap<>();
    private final ScheduledExecutorService scheduler;
    protected Context context;
    private BigDecimal balance;
    private SettingsResponse settingsResponse;
    private MyApiClientInterface apiClient;
    private ISocketClient socketClient;
    private final AtomicBoolean requestInFlight = new AtomicBoolean(false);
    private final ArrayList<String> googleProductIds = new ArrayList<>();
    private String apiKey;
    private String countryIso3;
    private float progress = 0f;
    private CouponCodeResponse couponCode;
    private int pageNumber = 1;
    private boolean initialized2 = false;
    /**
     * Integer.MAX_VALUE stands until the first settings load replaces it with a real count.
     */
    private int analyticsScore = Integer.MAX_VALUE;
    private boolean connectionLost = false;
    private int pendingIndex = -1;
    private int cachedCounterState = -1;
    private boolean paused = false;
    private SessionManager session;
    private boolean buyingSticker = false;
    private boolean stateFlag = false;

    /**
     * Loads one page of messages for a conversation. The call does nothing unless a session
     * exists, requests can be sent, the service is not paused and the slug is non-empty. An offset
     * of 0 is the first page and is passed to the cache as true.
     */
    public void requestConversationMessages2(String slug_, final int limit, final long pagination_offset_unix_time) {
        Logger2.log("DataServices","lazyLoadingDebug3:    requestConversationMessages() - offsetFromUnixTime = " + pagination_offset_unix_time);
        if (session.getSessionData() != null && canSendRequests() && !paused && slug_ != null && !slug_.isEmpty()) {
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
                        DataCachingManager.getInstance().cacheConversationMessagesResponse2(slug_, result, pagination_offset_unix_time == 0);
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
        if (session.getSessionData() != null && canSendRequests() && !paused) {
            final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.Settings;
            if (!tryStartRequest(identifier, null)) {
                if (retry) {
                    // An identical settings request is already pending. Without retry the call is
                    // simply dropped.
                    scheduler.schedule(() -> {
                        syncSocketState(retry);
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
                    if (retry && (!(error instanceof HttpClientErrorException) || ((HttpClientErrorException) error).getStatusCode().is5xxServerError())) {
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
                syncSocketStateForced(retry);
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
        if (session.getSessionData() != null && canSendRequests() && !paused) {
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
                                DataCachingManager.getInstance().cacheConversationResponses2(result.getList(), true, true);
                                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                            } else {
                                DataCachingManager.getInstance().clearConversationResponses(true);
                                DataCachingManager.getInstance().cacheConversationResponses2(result.getList(), true, true);
                            }
                        } else {
                            DataCachingManager.getInstance().cacheConversationResponses2(result.getList(), false, true);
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
                                requestProfile("tindoo-help", false);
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

    /**
     * Loads conversations and marketing messages in one call. The conversation cache is only
     * replaced when both parts succeed.
     */
    public void requestConversationsAndMarketingMessagesAsChain(int conversationsListLimit) {
        if (session.getSessionData() != null && canSendRequests() && !paused) {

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
                            DataCachingManager.getInstance().cacheConversationResponses2(result.getConversationsResponse().getList(), true, false);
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
                                    requestProfile("tindoo-help", false);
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
                    saveSettingsForced(settings, retry);
                }, 5L, TimeUnit.SECONDS);
            }
            return;
        }

        final DataServiceGlobals.RequestIdentifier identifier = DataServiceGlobals.RequestIdentifier.SettingsUpdate;

        Logger2.log("DataServices","settingsDebug:    requestUpdateSettings() - requestsOrPostsArePossible");
        if (!tryStartRequest(identifier, settings)) {
            if (retry) {
                scheduler.schedule(() -> {
                    saveSettings(settings, retry);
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
                if (retry && (!(error instanceof HttpClientErrorException) || ((HttpClientErrorException) error).getStatusCode().is5xxServerError())) {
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
}
