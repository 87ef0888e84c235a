/*
 * Holds the app's in-memory caches of user-profile lists, conversations, chat messages, pending
 * outgoing messages, marketing messages, promo tiles, profile labels, last-action dates and
 * payment processes, all reached through one lazily created singleton. Most collections are static
 * and serve as their own locks. Writers keep lists ordered as they insert, then send a local
 * broadcast named after the changed cache so receivers can re-query. Each user list type has a
 * fetch time and a refresh flag in two sparse arrays keyed by the type's ordinal; clear and dirty
 * helpers reset them, and lookups expire a list ten minutes after markListFetched. The list,
 * search, match-game, conversation and full-details caching paths refuse profiles whose username
 * starts with '#' and purge that slug from the other caches through removeUserFromAllLists
 * instead.
 */
package com.example.myapp.DataServices;

import android.content.Intent;
import android.util.Pair;
import android.util.SparseBooleanArray;
import android.util.SparseLongArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.CatlopProduct;
import com.example.myapp.DataServices.DataModel.Chat.ConversationMessagesCacheWrapper;
import com.example.myapp.DataServices.DataModel.Chat.ConversationResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.LastActionCachingWrapper;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.ChatMessageTypeIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.VoteIdentifier;
import com.example.myapp.DataServices.DataModel.PromoTileEvent;
import com.example.myapp.DataServices.DataModel.PromoTileItem;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.FullDetailsUserProfilesCacheWrapper;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.PushNotificationHelper;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import helpers.MarketingContentHelper;
import text.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.dorredex.lib.NetworkIdentity;

import app.radar.RadarView;
import app.search.SearchPreferences;
import app.util.CacheRefresher;
import app.util.Logger2;
import app.util.Utils;

/**
 * The caches are static fields shared through the instance from getInstance, while flags, limits,
 * filters and the current user are instance fields. Each static collection is locked on itself,
 * and methods that touch several collections nest those locks.
 */
public class DataCachingManager {
    /**
     * Manager that caches data of the app.
     * Also it caches which data was already loaded and which was not yet loaded
     * this class tells which data was not yet loaded and need to be loaded
     */
    private static volatile DataCachingManager instance;

    private static final ArrayList<String> slugList = new ArrayList<>();

    /**
     * Full-detail profiles keyed by slug inside the wrapper; every access in this class
     * synchronizes on the wrapper.
     */
    private static final FullDetailsUserProfilesCacheWrapper fullDetailsProfilesCache = new FullDetailsUserProfilesCacheWrapper();

    /**
     * Each profile list is guarded by synchronizing on the list itself. The caching paths remove
     * an entry with the same slug before inserting the new one, so an updated profile replaces its
     * old copy rather than adding a second one.
     */
    private static final ArrayList<UserProfile> bookmarkList = new ArrayList<>();
    private static final ArrayList<UserProfile> bookmarkMeList = new ArrayList<>();
    private static final ArrayList<UserProfile> likeList = new ArrayList<>();
    private static final ArrayList<UserProfile> likeMeList = new ArrayList<>();
    /**
     * Entries placed by cacheProfileInList are ordered by last visit, newest first; the other
     * date-ordered lists use createdAt, as chosen in getProfileSortDate.
     */
    private static final ArrayList<UserProfile> visitorsList = new ArrayList<>();
    private static final ArrayList<UserProfile> matchesList = new ArrayList<>();
    private static final ArrayList<UserProfile> blockedList = new ArrayList<>();
    private static final ArrayList<UserProfile> eyecatcherList = new ArrayList<>();
    private static final ArrayList<UserProfile> searchList = new ArrayList<>();
    private static final ArrayList<UserProfile> matchGameList = new ArrayList<>();
    private static final ArrayList<UserProfile> radarList = new ArrayList<>();
    private static final ArrayList<UserProfile> galleryRequestList = new ArrayList<>();
    private static final ArrayList<UserProfile> galleryAccessList = new ArrayList<>();
    private static final ArrayList<UserProfile> conversationProposalList = new ArrayList<>();
    /**
     * Payment processes keyed by payment id. cachePaymentProcess writes each one through to
     * SharedPreferencesManager first, and loadPaymentProcessesIfEmpty restores the map from there
     * while it is empty.
     */
    private static final HashMap<Integer, CatlopPaymentProcess> paymentProcesses = new HashMap<>();

    /**
     * Slugs registered through addMatchGameSlug. cacheMatchGameProfiles skips any incoming profile
     * whose slug is in this set, so it is neither added nor replaced. The set is emptied only by
     * clearAllCaches(true).
     */
    private static final HashSet<String> matchGameSlugs = new HashSet<>();
    /**
     * Answers isBlockedSlug and filters the replace-only branch of cacheProfilesInList.
     * removeUserFromAllLists drops a slug from this set, which is why
     * handleUserBlockedInCachedLists adds the slug back after purging it.
     */
    private static final HashSet<String> blockedSlugs = new HashSet<>();
    /**
     * Filled by addIgnoredSlug, which also purges the slug from the cached lists; read only
     * through isIgnoredSlug.
     */
    private static final HashSet<String> ignoredSlugs = new HashSet<>();
    /**
     * Only membership is stored, through addPendingSlug and removePendingSlug; clearAllCaches
     * leaves this set untouched.
     */
    private static final HashSet<String> pendingSlugs = new HashSet<>();
    /**
     * Last status code per key, written by putRequestStatusCode. hasFailedCouponRedeem looks keys
     * up by the coupon code itself, so a coupon's status has to be stored under that code.
     */
    private static final Map<String, Integer> requestStatusCodes = new HashMap<>();

    /**
     * Outgoing chat messages per partner slug that are still waiting for
     * removePendingDispatchMessage. New messages are appended, so index 0 holds the oldest and the
     * last index the newest. A slug's key is removed once its list is empty.
     */
    private static final Map<String, List<MessageStructure>> pendingDispatchMessages = new HashMap<>();

    /**
     * Ordered by cacheConversationResponse: conversations on a marketing channel with an active
     * campaign go to the front, and the rest are kept newest timestamp first.
     */
    private static final ArrayList<ConversationResponse> conversationResponses = new ArrayList<>();
    /**
     * Ordered by campaign notification date, latest first, through addMarketingMessage, which also
     * replaces an entry that has the same message id.
     */
    private static final ArrayList<MarketingMessageContent> marketingMessages = new ArrayList<>();
    /**
     * Changed in place with setTime so the final reference can double as a lock object. The value
     * 0 marks a list that was cleared or never filled. getMarketingMessagesUpdatedAt hands out
     * this same Date object.
     */
    private static final Date marketingMessagesUpdatedAt = new Date(0L);
    /**
     * Per-conversation message lists, looked up by slug or by conversation id; every access here
     * holds the wrapper's monitor.
     */
    private static final ConversationMessagesCacheWrapper conversationMessagesCache = new ConversationMessagesCacheWrapper();

    /**
     * Two text labels per profile slug, set and removed together by setProfileLabels and
     * removeProfileLabels. A label that is absent reads as null.
     */
    private static final HashMap<String, String> primaryValues = new HashMap<>();
    private static final HashMap<String, String> secondaryValues = new HashMap<>();
    /**
     * Newest known activity date per slug, together with the source that reported it.
     * updateLastActionDate replaces an entry only with a later date.
     */
    private static final HashMap<String, LastActionCachingWrapper> lastActionCache = new HashMap<>();
    /**
     * Time of the last call to tryThrottle that it accepted, per slug.
     */
    private static final HashMap<String, Date> throttleTimes = new HashMap<>();
    /**
     * When each slug was last reported as writing; shouldShowWritingAnimation treats an entry as
     * live for 5000 ms.
     */
    private static final HashMap<String, Date> writingTimestamps = new HashMap<>();
    /**
     * Keyed by positive ids only; setUserDate and getUserDate ignore ids of zero or below.
     */
    private static final HashMap<Integer, Date> userDates = new HashMap<>();

    /**
     * Replaced as a whole by setFilteredProducts rather than edited; both accessors synchronize on
     * the singleton instance.
     */
    private static HashMap<String, ArrayList<CatlopProduct>> filteredProducts = new HashMap<>();

    /**
     * Public and returned as is by getPairStrings, so every caller shares this one mutable map.
     */
    public final Map<Pair<Integer, Integer>, String> pairStrings = new HashMap<>();

    /**
     * Both dirty flags start true, so the first isConversationsDirty check reports the cache as
     * stale. The clear methods set them back to true, and markConversationsUpToDate and
     * markMarketingMessagesUpToDate reset them.
     */
    private final AtomicBoolean conversationsDirty = new AtomicBoolean(true);
    private final AtomicBoolean marketingDirty = new AtomicBoolean(true);

    /**
     * Changed only to positive values, through setConversationCacheLimit; stays 120 until then.
     */
    private int conversationCacheLimit = 120;

    /**
     * Same rule as the limit above: setPageSize accepts only positive sizes.
     */
    private int pageSize = 25;

    private int minimumCount = 5;

    private int retryCount = 15;
    private int retryLimit = 15;

    /**
     * setProductFilter may set this to null; getProductFilter then replaces it with a fresh
     * SearchPreferences.
     */
    private SearchPreferences productFilter = new SearchPreferences();

    /**
     * searchRadius and searchArea are replaced together by setSearchArea; searchArea stays null
     * until then.
     */
    private float searchRadius = RadarView.circleCount;
    private float[] searchArea = null;

    /**
     * Null until initializePromoTileEvents succeeds. After that it holds the array merged from the
     * assets, whose items setPromoItemRedeemed edits in place.
     */
    private PromoTileEvent[] promoTileEvents = null;

    /**
     * Last fetch time per list type ordinal, in the clock of ApiClient.getCurrentTimeMillis(true);
     * -1 marks a list as never fetched or as expired. A missing key reads as 0, which the expiry
     * checks treat as a fetch long ago. For example, now minus 0 exceeds 600,000, so the key is
     * set to -1.
     */
    private final SparseLongArray lastFetchTimes = new SparseLongArray();

    /**
     * Refresh flag per list type ordinal. isListNeedsRefresh reads it with a default of true, so a
     * list that was never marked as fetched counts as needing a load.
     */
    private final SparseBooleanArray needsRefresh = new SparseBooleanArray();

    /**
     * Set by setHasCachedConversations and read back unchanged; nothing here derives it from
     * conversationResponses.
     */
    private boolean hasCachedConversations;
    private boolean filterActive;
    private boolean promoEnabled;
    /**
     * Set after the own profile was updated on the server: the cached own profile and the settings
     * derived from it are to be reloaded.
     */
    private boolean needsProfileRefresh;
    private boolean needsSettingsRefresh;

    /**
     * The own profile. getFullDetailsProfile returns it for the own slug instead of consulting the
     * cache. initializePromoTileEvents and setPromoItemRedeemed key the stored promo data by its
     * slug.
     */
    private UserProfile currentUser;
    private int pendingCount;
    private UserProfile selectedProfile;

    /**
     * Double-checked locking. The outer null test keeps later calls free of the lock. The second
     * test, inside the class lock, stops two threads that both saw null from each creating an
     * instance.
     */
    public static DataCachingManager getInstance() {
        if (instance == null) {
            synchronized (DataCachingManager.class) {
                if (instance == null) {
                    instance = new DataCachingManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the live list. The lock covers only the read of the reference, so callers that
     * iterate over the list or change it must synchronize on it themselves.
     */
    public ArrayList<ConversationResponse> getConversationResponses() {
        synchronized (conversationResponses) {
            return conversationResponses;
        }
    }

    public boolean isPendingSlug(String slug) {
        synchronized (pendingSlugs) {
            return pendingSlugs.contains(slug);
        }
    }

    public void setPendingCount(int count) {
        pendingCount = count;
    }

    /**
     * Needs a current user set through updateCurrentUser, because the stored promo state is read
     * under that user's slug. Without a user the lookup throws inside the try, the exception is
     * reported, and promoTileEvents keeps its earlier value.
     */
    public void initializePromoTileEvents()
    {
        /* Loads the promo tile events from the assets folder and compares them to the locally saved list.
          For every event and item that is equal in both lists, the redeemed-property is taken from the locally saved list.
          Afterwards every currently active promo-tile-item is reported to the server.
         */
        Logger2.debug("DataCachingManager", "promoTileDebug:    initializePromoTileEvent()");
        try {
            // Load the PromoTileEvents from assets
            InputStream is = MyApplication.getInstance().getAssets().open("promotilecontent/promo_tile_content.json");
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            // A JSON file that holds a single event object instead of an array still parses, as a
            // one-element array.
            mapper.configure(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY, true);
            PromoTileEvent[] promoTileEventsFromAssets = mapper.readValue(is, PromoTileEvent[].class);
            // Load the saved list of events from local store
            SharedPreferencesManager.getInstance();
            String content = SharedPreferencesManager.getInstance().getPromoTileEventsJson(currentUser.getSlug());
            if (content != null) {
                PromoTileEvent[] promoTileEventsFromLocalStore = mapper.readValue(content, PromoTileEvent[].class);
                // The merge needs events on both sides. With an empty stored array, the asset
                // items keep the redeemed values they were parsed with.
                if(promoTileEventsFromLocalStore != null && promoTileEventsFromAssets.length > 0 && promoTileEventsFromLocalStore.length > 0)
                {
                    // Redeemed flags are copied only where both the events and their items compare
                    // equal through equals. Everything else comes from the asset file, and events
                    // that are missing from the store keep their asset values.
                    for(PromoTileEvent promoTileEventTempA : promoTileEventsFromAssets)
                    {
                        for(PromoTileEvent promoTileEventTempB : promoTileEventsFromLocalStore)
                        {
                            // If the event from the local store equals the one from assets, the redeemed-property is read from the local store
                            if(promoTileEventTempA.equals(promoTileEventTempB) && promoTileEventTempA.getPromoTileItems() != null && promoTileEventTempA.getPromoTileItems().length > 0 && promoTileEventTempB.getPromoTileItems() != null && promoTileEventTempB.getPromoTileItems().length > 0)
                            {
                                for(PromoTileItem promoTileItemTempA : promoTileEventTempA.getPromoTileItems())
                                {
                                    for(PromoTileItem promoTileItemTempB : promoTileEventTempB.getPromoTileItems())
                                    {
                                        if(promoTileItemTempA.equals(promoTileItemTempB))
                                        {
                                            // When several stored items equal the same asset item,
                                            // the last one in stored order decides.
                                            promoTileItemTempA.setRedeemed(promoTileItemTempB.isRedeemed());
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            // Assigned only after the merge, so promoTileEvents never holds the asset array before
            // the stored redeemed flags are applied. On a parse error the previous array stays.
            promoTileEvents = promoTileEventsFromAssets;
        } catch (Exception e) {
            ErrorReporter.logException(e);
        }
        // Report the currently active promo-tile-items to the server
        Date currentDate = Calendar.getInstance().getTime();
        // Skipped when no events are loaded; a null first element also skips the whole report.
        if(promoTileEvents != null && promoTileEvents.length > 0 && promoTileEvents[0] != null)
        {
            for(PromoTileEvent pTE : promoTileEvents)
            {
                if(pTE == null || pTE.getPromoTileItems() == null)
                {
                    continue;
                }
                // Events flagged as device-timezone are parsed with parseIsoDateTime, the others
                // with parseIsoDate. An event and each of its items count as active only strictly
                // between their start and end.
                if(pTE.getTimestampsReferToDeviceTimezone() && Utils.parseIsoDateTime(pTE.getEventStartDateString()).before(currentDate) && Utils.parseIsoDateTime(pTE.getEventEndDateString()).after(currentDate))
                {
                    for(int posItem = 0; posItem < pTE.getPromoTileItems().length; posItem++)
                    {
                        PromoTileItem pTI = pTE.getPromoTileItems()[posItem];
                        // Check if the current promo-item is active
                        if(Utils.parseIsoDateTime(pTI.getStartDateString()).before(currentDate) && Utils.parseIsoDateTime(pTI.getEndDateString()).after(currentDate))
                        {
                            // posItem is the item's index inside its event. setPromoItemRedeemed
                            // later uses that index to find the same item again. Only the first
                            // active item of each event is reported.
                            DataService.getInstance().validateCouponCode(pTI.getVoucherCode(), pTE.getEventName(), posItem, pTI, true);
                            // only report the promo-item that is currently active
                            break;
                        }
                    }
                    // The two branches exclude each other through the timezone flag, so this
                    // continue only skips the second test, which would be false anyway.
                    continue;
                }
                if(!pTE.getTimestampsReferToDeviceTimezone() && Utils.parseIsoDate(pTE.getEventStartDateString()).before(currentDate) && Utils.parseIsoDate(pTE.getEventEndDateString()).after(currentDate))
                {
                    for(int posItem = 0; posItem < pTE.getPromoTileItems().length; posItem++)
                    {
                        PromoTileItem pTI = pTE.getPromoTileItems()[posItem];
                        // Check if the current promo-item is active
                        if(Utils.parseIsoDate(pTI.getStartDateString()).before(currentDate) && Utils.parseIsoDate(pTI.getEndDateString()).after(currentDate))
                        {
                            DataService.getInstance().validateCouponCode(pTI.getVoucherCode(), pTE.getEventName(), posItem, pTI, true);
                            // only report the promo-item that is currently active
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Empties conversations, per-conversation messages and pending outgoing messages; the first
     * two also broadcast their change intents.
     */
    public void clearConversationData()
    {
        clearConversationResponses(true);
        clearConversationMessages(true);
        clearPendingDispatchMessages();
    }
    void clearConversationResponses(boolean notify) {
        synchronized (conversationResponses) {
            // Sets the dirty flag so that isConversationsDirty reports true and the list gets
            // reloaded; with notify false the list is cleared without a broadcast.
            conversationsDirty.set(true);
            if(notify) {
                Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     clearCachedConversationResponsesList() - throwing intent");
            }
            conversationResponses.clear();
        }
    }
    /**
     * With notify false this clears silently. Unlike clearConversationResponses, it leaves the
     * conversations dirty flag unchanged.
     */
    void clearConversationMessages(boolean notify) {
        synchronized (conversationMessagesCache) {
            if (notify) {
                Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     - clearCachedConversationsMessagesList() - throwing intent");
                Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
            conversationMessagesCache.clear();
        }
    }
    /**
     * Records the slug first, so isIgnoredSlug already answers true while the slug is still being
     * purged from the lists.
     */
    void addIgnoredSlug(String slug) {
        synchronized (ignoredSlugs) {
            ignoredSlugs.add(slug);
        }
        removeUserFromAllLists(slug);
    }

    /**
     * Live list, with the same locking rule as getConversationResponses; ordered latest
     * notification date first.
     */
    public ArrayList<MarketingMessageContent> getMarketingMessages() {
        synchronized (marketingMessages) {
            return marketingMessages;
        }
    }

    /**
     * Returns the first active message, which given the list order has the latest campaign
     * notification date, or null when none is active. getActiveMarketingMessages re-enters the
     * same lock.
     */
    public MarketingMessageContent getNextMarketingMessage() {
        synchronized (marketingMessages) {
            ArrayList<MarketingMessageContent> marketingMessages = getActiveMarketingMessages();
            if (marketingMessages.size() > 0) return marketingMessages.get(0);
        }
        return null;
    }

    /**
     * Builds a new list, so callers may keep it and change it. A message counts as inactive while
     * its campaign push-notification time has not passed yet. For example, a message due to notify
     * tomorrow is left out until then.
     */
    public ArrayList<MarketingMessageContent> getActiveMarketingMessages(){
        synchronized (marketingMessages) {
            ArrayList<MarketingMessageContent> activeMarketingMessages =
                    new ArrayList<>();
            for (int i = 0; i < marketingMessages.size(); i++) {
                MarketingMessageContent marketingMessageContent = marketingMessages.get(i);
                if(marketingMessageContent.campaignPushNotificationTimeHasNotPassedYet())
                    continue;
                activeMarketingMessages.add(marketingMessageContent);
            }
            return activeMarketingMessages;
        }
    }

    public Date getMarketingMessagesUpdatedAt() {
        return marketingMessagesUpdatedAt;
    }

    public UserProfile getCurrentUser() {
        return currentUser;
    }

    public Map<Pair<Integer, Integer>, String> getPairStrings() {
        return pairStrings;
    }

    /**
     * userChanged is true unless the old and the new profile share the same non-empty slug.
     * Examples are the first call after start, when there is no previous user, or a login as
     * someone else. wasBlank is read before the field is overwritten, so the product regeneration
     * below runs only when going from no user to a user.
     */
    void updateCurrentUser(@NonNull UserProfile currentUser) {
        boolean userChanged = !(currentUser != null && StringUtils.hasText(currentUser.getSlug()) && this.currentUser != null && currentUser.getSlug().equals(this.currentUser.getSlug()));
        boolean wasBlank = this.currentUser == null;

        this.currentUser = currentUser;

        if (userChanged) {
            // The persisted slug, the error-report user and, for female users, a CacheRefresher
            // run change only when the identity changes, not when the same user's profile is
            // refreshed.
            SharedPreferencesManager.getInstance().setCurrentlyUsedSlug(currentUser.getSlug());
            ErrorReporter.setUser(this.currentUser);
            if (this.currentUser != null
                    && this.currentUser.getGenderIdentifier() == GenderIdentifier.FEMALE) {
                CacheRefresher.getInstance().refresh();
            }
        }

        // The first user set regenerates the filtered products
        if (wasBlank && ApiClient.getInstance().getProductList() != null) {
            ApiClient.getInstance().getProductList().generateFilteredProducts();
        }
    }

    void setSelectedProfile(UserProfile selectedProfile) {
        this.selectedProfile = selectedProfile;
    }

    /**
     * Covers only the like, like-me, matches and visitors lists; bookmark, blocked, radar and the
     * other lists keep their contents.
     */
    public void clearSocialLists() {
        clearLikeList(true);
        clearLikeMeList(true);
        clearMatchesList(true);
        clearVisitorsList(true);
    }

    /**
     * Clears before broadcasting; with notify false the cache is emptied without telling
     * receivers.
     */
    public void clearFullDetailsUserProfiles(boolean notify) {
        synchronized (fullDetailsProfilesCache) {
            fullDetailsProfilesCache.clear();
            if (notify) {
                Intent intent = new Intent("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Clearing a list also marks it for refresh and resets its fetch time to -1, so the next
     * isListNeedsRefresh or getProfileList call asks for a reload. The other clear*List methods
     * repeat this pattern; the intent is optional.
     */
    void clearBlockedList(boolean notify) {
        synchronized (blockedList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.BLOCKED.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.BLOCKED.ordinal(), -1L);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.BLOCKED);
            }
            blockedList.clear();
        }
    }

    void clearLikeMeList(boolean notify) {
        synchronized (likeMeList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.LIKE_ME.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.LIKE_ME.ordinal(), -1L);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE_ME);
            }
            likeMeList.clear();
        }
    }

    /**
     * Locks marketingMessages first, then marketingMessagesUpdatedAt. Resetting the timestamp to 0
     * makes getMarketingMessagesUpdatedAt report that no list has been loaded.
     */
    void clearMarketingMessages(boolean notify) {
        synchronized (marketingMessages) {
            marketingDirty.set(true);
            marketingMessages.clear();
            synchronized (marketingMessagesUpdatedAt) {
                marketingMessagesUpdatedAt.setTime(0);

                if (notify) {
                    Intent intent = new Intent("NOTIF_CACHED_CHAT_MARKETING_MESSAGES_LIST_CHANGED");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                    Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     clearCachedConversationResponsesList() - throwing intent");
                }
            }
        }
    }

    /**
     * Does nothing for null. Besides dropping the profile from the blocked list and the blocked
     * slug set, it marks conversations dirty and forces refetches of the visitors and radar lists.
     * It also refetches one social list chosen by the profile's vote: LIKE refetches the like
     * list, MATCH the matches list, LIKE_ME the like-me list.
     */
    void handleUserUnblocked(UserProfile unblockedUser) {
        if (unblockedUser != null) {
            synchronized (blockedList) {
                for (int i = 0; i < blockedList.size(); i++) {
                    if (blockedList.get(i).getSlug().equals(unblockedUser.getSlug())) {
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.BLOCKED);
                        // The break right after the removal means the index loop never continues
                        // over the shifted list.
                        blockedList.remove(i);
                        break;
                    }
                }
            }
            synchronized (blockedSlugs) {
                blockedSlugs.remove(unblockedUser.getSlug());
            }

            conversationsDirty.set(true);

            markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.VISITORS);
            markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.RADAR);
            switch (unblockedUser.getVoteIdentifier()) {
                case LIKE:
                    markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.LIKE);
                    break;
                case MATCH:
                    markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.MATCHES);
                    break;
                case LIKE_ME:
                    markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.LIKE_ME);
                    break;
                default:
                    break;
            }
        }
    }

    public int getMinimumCount() {
        return minimumCount;
    }

    void clearSearchList(boolean notify) {
        synchronized (searchList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.SEARCH.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.SEARCH.ordinal(), -1L);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.SEARCH);
            }
            searchList.clear();
        }
    }

    /**
     * Applies the same ten-minute expiry as isListNeedsRefresh, for radar only. For example,
     * fetched at 1,000,000 ms and read at 1,700,000 ms gives 700,000 > 600,000, so the list is
     * flagged for refresh. The list is still returned.
     */
    public List<UserProfile> getRadarProfiles() {
        synchronized (lastFetchTimes) {
            if (lastFetchTimes.get(Identifiers.UserListTypeIdentifier.RADAR.ordinal()) != -1L
                    && ApiClient.getInstance().getCurrentTimeMillis(true) - lastFetchTimes.get(Identifiers.UserListTypeIdentifier.RADAR.ordinal()) > 600000L)
            {
                needsRefresh.put(Identifiers.UserListTypeIdentifier.RADAR.ordinal(), true);
                lastFetchTimes.put(Identifiers.UserListTypeIdentifier.RADAR.ordinal(), -1L);
            }
        }
        synchronized (radarList) {
            if (radarList.size() <= 100) {
                return radarList;
            }
            // Longer lists come back as a subList view over the live list rather than a copy, and
            // the view is valid only while the list is not structurally changed.
            return radarList.subList(0, 99);
        }
    }

    void clearRadarList(boolean notify) {
        synchronized (radarList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.RADAR.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.RADAR.ordinal(), -1L);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.RADAR);
            }
            radarList.clear();
        }
    }

    /**
     * markGalleryRequestsUpdated sets the refresh flag and sends the optional intent under the
     * same list lock, which Java re-enters. The fetch time is reset here because that helper
     * leaves it alone.
     */
    void clearGalleryRequestList(boolean notify) {
        synchronized (galleryRequestList) {
            markGalleryRequestsUpdated(notify);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.GALLERY_REQUEST.ordinal(), -1L);
            galleryRequestList.clear();
        }
    }

    void clearGalleryAccessList(boolean notify) {
        synchronized (galleryAccessList) {
            markGalleryAccessUpdated(notify);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.GALLERY_ACCESS.ordinal(), -1L);
            galleryAccessList.clear();
        }
    }

    /**
     * Does nothing for null. Locks matchGameSlugs before matchGameList. A valid profile whose slug
     * is already listed is replaced in place and keeps its position; otherwise it is appended.
     * Slugs in matchGameSlugs are skipped but still count as a change. Profiles whose username
     * starts with '#' are purged from all lists instead.
     */
    void cacheMatchGameProfiles(ArrayList<UserProfile> newMatchGameList) {
        if (newMatchGameList != null) {
            synchronized (matchGameSlugs) {
                synchronized (matchGameList) {
                    boolean profileChanged = false;
                    for (UserProfile newUserProfile : newMatchGameList) {
                        if (newUserProfile != null) {
                            if (!newUserProfile.getUsername().startsWith("#")) {
                                boolean removed = matchGameSlugs.contains(newUserProfile.getSlug());
                                if (!removed) {
                                    for (int i = 0; i < matchGameList.size(); i++) {
                                        if (matchGameList.get(i).getSlug().equals(newUserProfile.getSlug())) {
                                            matchGameList.set(i, newUserProfile);
                                            removed = true;
                                            break;
                                        }
                                    }
                                    if (!removed) matchGameList.add(newUserProfile);
                                }
                                profileChanged = true;
                            } else {
                                removeUserFromAllLists(newUserProfile.getSlug());
                            }
                        }
                    }
                    // An empty input list also broadcasts MATCH_GAME even though nothing changed.
                    if (profileChanged || newMatchGameList.isEmpty())
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCH_GAME);
                }
            }
        }
    }

    /**
     * Removes the first entry with the slug and returns at once. Leaving the enhanced for loop
     * right after the removal avoids the ConcurrentModificationException that continuing the
     * iteration would raise.
     */
    private void removeFromMatchGameList(String slug) {
        synchronized (matchGameList) {
            for (UserProfile matchGameProfile : matchGameList) {
                if (slug.equals(matchGameProfile.getSlug())) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCH_GAME);
                    matchGameList.remove(matchGameProfile);
                    return;
                }
            }
        }
    }

    void clearMatchGameList(boolean notify) {
        synchronized (matchGameList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.MATCH_GAME.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.MATCH_GAME.ordinal(), -1L);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCH_GAME);
            }
            matchGameList.clear();
        }
    }

    void clearMatchesList(boolean notify) {
        synchronized (matchesList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.MATCHES.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.MATCHES.ordinal(), -1L);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCHES);
            }
            matchesList.clear();
        }
    }

    /**
     * Only raises the refresh flag; unlike the clear methods, it leaves the fetch time and the
     * contents as they are.
     */
    void markGalleryAccessUpdated(boolean notify) {
        synchronized (galleryAccessList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.GALLERY_ACCESS.ordinal(), true);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.GALLERY_ACCESS);
            }
        }
    }

    void markGalleryRequestsUpdated(boolean notify) {
        synchronized (galleryRequestList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.GALLERY_REQUEST.ordinal(), true);
            if (notify) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.GALLERY_REQUEST);
            }
        }
    }

    void removeFromGalleryAccessList(String slug) {
        synchronized (galleryAccessList) {
            for (UserProfile userProfile : galleryAccessList) {
                if (slug.equals(userProfile.getSlug())) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.GALLERY_ACCESS);
                    galleryAccessList.remove(userProfile);
                    return;
                }
            }
        }
    }

    /**
     * Visitors sort by last visit and every other list type by createdAt; a null profile yields
     * null.
     */
    public Date getProfileSortDate(Identifiers.UserListTypeIdentifier identifier, UserProfile profile) {
        if (profile != null) {
            switch (identifier) {
                default:
                    return profile.getCreatedAt();
                case VISITORS:
                    return profile.getLastVisit();
            }
        }
        return null;
    }

    /**
     * Does nothing for null. Updates the full-details entry, then sets the unlocked flag in place
     * on the first matching like-me entry and the first matching visitors entry. Each list that
     * changed is broadcast; other lists are not touched.
     */
    void handleUserUnlockedInCachedLists(UserProfile unlockedUser) {
        if (unlockedUser != null) {
            Logger2.debug("DataCachingManager", "unlockingDebug:     handleUserUnlockedInCachedLists(unlockedUser = " + unlockedUser.getUsername() + ")");
            synchronized (fullDetailsProfilesCache) {
                fullDetailsProfilesCache.updateEntry(unlockedUser);
            }
            synchronized (likeMeList) {
                for (int i = 0; i < likeMeList.size(); i++) {
                    if (likeMeList.get(i).getSlug().equals(unlockedUser.getSlug())) {
                        Logger2.debug("DataCachingManager", "unlockingDebug:     handleUserUnlockedInCachedLists(unlockedUser = " + unlockedUser.getUsername() + ") - found user in like-me-list - was unlockedBefore? " + likeMeList.get(i).isUnlocked());
                        likeMeList.get(i).setIs_unlocked(true);
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE_ME);
                        break;
                    }
                }
            }
            synchronized (visitorsList) {
                for (int i = 0; i < visitorsList.size(); i++) {
                    if (visitorsList.get(i).getSlug().equals(unlockedUser.getSlug())) {
                        Logger2.debug("DataCachingManager", "unlockingDebug:     handleUserUnlockedInCachedLists(unlockedUser = " + unlockedUser.getUsername() + ") - found user in visitors-list - was unlockedBefore? " + visitorsList.get(i).isUnlocked());
                        visitorsList.get(i).setIs_unlocked(true);
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.VISITORS);
                        break;
                    }
                }
            }
        }
    }

    /**
     * A list expires 600,000 ms after markListFetched; for example, a list fetched at 2,000,000
     * expires when checked at 2,700,001. Expiry resets the fetch time. MATCH_GAME and
     * CONVERSATION_PROPOSAL do not get the refresh flag set, so for them expiry alone does not
     * request a reload.
     */
    public boolean isListNeedsRefresh(Identifiers.UserListTypeIdentifier identifier) {
        synchronized (lastFetchTimes) {
            if (lastFetchTimes.get(identifier.ordinal()) != -1L
                    && ApiClient.getInstance().getCurrentTimeMillis(true) - lastFetchTimes.get(identifier.ordinal()) > 600000L)
            {
                lastFetchTimes.put(identifier.ordinal(), -1L);
                if (identifier != Identifiers.UserListTypeIdentifier.MATCH_GAME
                        && identifier != Identifiers.UserListTypeIdentifier.CONVERSATION_PROPOSAL) {
                    needsRefresh.put(identifier.ordinal(), true);
                }
            }
        }
        // Read outside the lock; a type that was never flagged defaults to true.
        return needsRefresh.get(identifier.ordinal(), true);
    }

    /**
     * Call after a list has been loaded: stamps the fetch time that the expiry checks use and
     * clears the refresh flag.
     */
    void markListFetched(Identifiers.UserListTypeIdentifier identifier) {
        synchronized (lastFetchTimes) {
            lastFetchTimes.put(identifier.ordinal(), ApiClient.getInstance().getCurrentTimeMillis(true));
            needsRefresh.put(identifier.ordinal(), false);
        }
    }

    /**
     * Forces a reload of the list type without touching its contents, and broadcasts so that
     * receivers holding the old data can re-query.
     */
    void markListDirtyAndNotify(Identifiers.UserListTypeIdentifier identifier) {
        synchronized (lastFetchTimes) {
            lastFetchTimes.put(identifier.ordinal(), -1L);
            needsRefresh.put(identifier.ordinal(), true);
            throwListChangedIntent(identifier);
        }
    }

    /**
     * Purges a slug from the match-game, like, like-me, matches, radar, conversation,
     * conversation-message, visitors and blocked caches, the blocked slug set and the last-action
     * cache. The bookmark, search, eyecatcher, gallery and conversation-proposal lists, the labels
     * and the full-details cache keep it. Each list stops at its first match.
     */
    private void removeUserFromAllLists(String slug) {
        removeFromMatchGameList(slug);
        synchronized (likeList) {
            for (int i = 0; i < likeList.size(); i++) {
                if (likeList.get(i).getSlug().equals(slug)) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE);
                    likeList.remove(i);
                    break;
                }
            }
        }
        synchronized (likeMeList) {
            for (int i = 0; i < likeMeList.size(); i++) {
                if (likeMeList.get(i).getSlug().equals(slug)) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE_ME);
                    likeMeList.remove(i);
                    break;
                }
            }
        }
        synchronized (matchesList) {
            for (int i = 0; i < matchesList.size(); i++) {
                if (matchesList.get(i).getSlug().equals(slug)) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCHES);
                    matchesList.remove(i);
                    break;
                }
            }
        }
        synchronized (radarList) {
            for (int i = 0; i < radarList.size(); i++) {
                if (radarList.get(i).getSlug().equals(slug)) {
                    // With 100 or fewer radar entries, the entry stays and the whole radar list is
                    // marked for refetch instead; only longer lists drop the single entry.
                    if (radarList.size() <= 100) {
                        markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.RADAR);
                    } else {
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.RADAR);
                        radarList.remove(i);
                    }
                    break;
                }
            }
        }
        synchronized (conversationResponses) {
            for (int i = 0; i < conversationResponses.size(); i++) {
                if (conversationResponses.get(i).getSlug().equals(slug)) {
                    Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                    conversationResponses.remove(i);
                    break;
                }
            }
        }
        synchronized (conversationMessagesCache) {
            // The wrapper reports whether it held that slug, so the messages intent, which carries
            // the slug, goes out only on an actual removal.
            if (conversationMessagesCache.removeFromCachedConversationMessagesResponses(slug)) {
                Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     removeUserFromAllCachedLists() - throwing intent with slug " + slug);
                Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                intent.putExtra("FLIRTDS_NOTIF_Param_Data", slug);
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
        }
        synchronized (visitorsList) {
            for (int i = 0; i < visitorsList.size(); i++) {
                if (visitorsList.get(i).getSlug().equals(slug)) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.VISITORS);
                    visitorsList.remove(i);
                    break;
                }
            }
        }
        // The slug also leaves the blocked set, so a caller that is blocking a user must add the
        // slug back afterwards, as handleUserBlockedInCachedLists does.
        synchronized (blockedSlugs) {
            blockedSlugs.remove(slug);
        }
        synchronized (blockedList) {
            for (int i = 0; i < blockedList.size(); i++) {
                if (blockedList.get(i).getSlug().equals(slug)) {
                    throwListChangedIntent(Identifiers.UserListTypeIdentifier.BLOCKED);
                    blockedList.remove(i);
                    break;
                }
            }
        }
        synchronized (lastActionCache) {
            lastActionCache.remove(slug);
        }
    }

    /**
     * Null or empty slugs give null; the own slug returns currentUser itself, not a cached copy.
     */
    public UserProfile getFullDetailsProfile(String slug) {
        if (slug == null || slug.isEmpty()) {
            return null;
        }
        if (currentUser != null && currentUser.getSlug() != null && currentUser.getSlug().equals(slug)) {
            return currentUser;
        }
        synchronized (fullDetailsProfilesCache) {
            return fullDetailsProfilesCache.getFullDetailsUserProfile(slug);
        }
    }

    /**
     * Accepts at most one call per slug within 5000 ms and records the time of each accepted call.
     * For example, after a call accepted at 10,000 ms, a call at 14,000 gets false because 15,000
     * is not below 14,000, while a call at 15,001 gets true. Rejected calls do not move the stored
     * time. Null or empty slugs always pass and are not recorded.
     */
    public boolean tryThrottle(String slug) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (throttleTimes) {
                Date lastTime = throttleTimes.get(slug);
                long now = ApiClient.getInstance().getCurrentTimeMillis(true);
                if (lastTime == null || lastTime.getTime() + 5000L < now) {
                    throttleTimes.put(slug, new Date(now));
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Falls back to defaultDate for null or empty slugs, for unknown slugs and for entries that
     * have no date.
     */
    public Date getLastActionDateOrDefault(String slug, Date defaultDate) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (lastActionCache) {
                LastActionCachingWrapper lastAction = lastActionCache.get(slug);
                if (lastAction != null && lastAction.getLastActionDate() != null) {
                    return lastAction.getLastActionDate();
                }
            }
        }
        return defaultDate;
    }

    /**
     * Ids of zero or less are ignored; a null date is stored as given.
     */
    public void setUserDate(int id, Date ifvDate) {
        if (id > 0) {
            synchronized (userDates) {
                userDates.put(id, ifvDate);
            }
        }
    }

    public Date getUserDate(int id) {
        if (id > 0) {
            synchronized (userDates) {
                return userDates.get(id);
            }
        }
        return null;
    }

    public void setWritingTimestamp(String slug, Date date) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (writingTimestamps) {
                writingTimestamps.put(slug, date);
            }
        }
    }

    public Date getWritingTimestamp(String slug) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (writingTimestamps) {
                return writingTimestamps.get(slug);
            }
        }
        return null;
    }

    /**
     * Returns false when system animations are off, that is, when the duration scale is at or
     * below 0. Otherwise it returns true while the last writing report is at most 5000 ms old. The
     * exception is when the message at index 0 of the cached conversation is non-master and was
     * created after that report. For example, a report at 12:00:00 followed by such a message at
     * 12:00:02 stops the animation.
     */
    public boolean shouldShowWritingAnimation(String slug) {
        if (slug != null && !slug.isEmpty()) {
            boolean reducedMotion = Utils.getAnimatorDurationScale(1.0F) <= 0.0F;
            if (reducedMotion) return false;
            synchronized (writingTimestamps) {
                long now = ApiClient.getInstance().getCurrentTimeMillis(true);
                Date date = writingTimestamps.get(slug);
                if (date != null && date.getTime() + 5000L >= now) {
                    if (getConversationMessagesResponse(slug) != null
                            && getConversationMessagesResponse(slug).getMessagesList() != null
                            && getConversationMessagesResponse(slug).getMessagesList().size() > 0) {
                        MessageStructure messageStructure = getConversationMessagesResponse(slug).getMessagesList().get(0);
                        if (messageStructure != null && !messageStructure.isMaster() && date.before(messageStructure.getDateCreatedAt())) {
                            return false;
                        }
                    }
                    Logger2.debug("DataCachingManager", "writingAnimationDebug:      - getShouldShowProfileWritingAnimation() - return true");
                    return true;
                }
            }
        }
        Logger2.debug("DataCachingManager", "writingAnimationDebug:      - getShouldShowProfileWritingAnimation() - return false");
        return false;
    }

    /**
     * Locks primaryValues before secondaryValues, the same order as removeProfileLabels. A null or
     * empty label removes that label, so the two maps can hold different slugs.
     */
    public void setProfileLabels(String primary, String profileSlug, String secondary) {
        if (profileSlug != null && !profileSlug.isEmpty()) {
            synchronized (primaryValues) {
                synchronized (secondaryValues) {
                    if (primary != null && !primary.isEmpty()) {
                        primaryValues.put(profileSlug, primary);
                    } else {
                        primaryValues.remove(profileSlug);
                    }
                    if (secondary != null && !secondary.isEmpty()) {
                        secondaryValues.put(profileSlug, secondary);
                    } else {
                        secondaryValues.remove(profileSlug);
                    }
                }
            }
        }
    }

    public void removeProfileLabels(String profileSlug) {
        if (profileSlug != null && !profileSlug.isEmpty()) {
            synchronized (primaryValues) {
                synchronized (secondaryValues) {
                    primaryValues.remove(profileSlug);
                    secondaryValues.remove(profileSlug);
                }
            }
        }
    }

    public String getPrimaryValue(String slug) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (primaryValues) {
                return primaryValues.get(slug);
            }
        }
        return null;
    }

    public String getSecondaryValue(String slug) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (secondaryValues) {
                return secondaryValues.get(slug);
            }
        }
        return null;
    }

    public void addMatchGameSlug(String slug) {
        if (slug != null && !slug.isEmpty()) {
            synchronized (matchGameSlugs) {
                matchGameSlugs.add(slug);
            }
        }
    }

    void removeIgnoredSlug(String slug) {
        synchronized (ignoredSlugs) {
            ignoredSlugs.remove(slug);
        }
    }

    public void addPendingSlug(String slug) {
        synchronized (pendingSlugs) {
            pendingSlugs.add(slug);
        }
    }

    public void removePendingSlug(String slug) {
        synchronized (pendingSlugs) {
            pendingSlugs.remove(slug);
        }
    }

    void clearPendingDispatchMessages() {
        synchronized (pendingDispatchMessages) {
            pendingDispatchMessages.clear();
        }
    }

    /**
     * Compares against one fixed slug; null input gives false because the comparison is called on
     * the constant.
     */
    public static boolean isHelpSlug(String slug) {
        return "tindoo-help".equals(slug);
    }

    /**
     * With PAGE_LIKE_ME_LIST or PAGE_VISITORS_LIST, only that list's cached entry counts.
     * Otherwise an unlocked like-me entry wins, and failing that the full-details cache decides,
     * while the visitors list is not consulted. For example, a profile unlocked only in visitors
     * with pageID null returns false unless the full-details cache holds it as unlocked.
     */
    public boolean isProfileUnlockedForPage(String _slug, @Nullable Identifiers.PageIdentifier pageID) {
        boolean isUnlockedInVisitorsList = false;
        boolean isUnlockedInLikeMeList = false;

        // If a slug occurs more than once, the last visitors entry sets the value, whereas in the
        // like-me loop any unlocked entry keeps it true.
        synchronized (visitorsList) { for (UserProfile listedProfile : visitorsList) { if (listedProfile != null && listedProfile.getSlug().equals(_slug)) { isUnlockedInVisitorsList = listedProfile.isUnlocked(); } } }
        synchronized (likeMeList) { for (UserProfile listedProfile : likeMeList) { if (listedProfile != null && listedProfile.getSlug().equals(_slug)) { if (listedProfile.isUnlocked()) isUnlockedInLikeMeList = listedProfile.isUnlocked(); } } }

        if (pageID != null) {
            if (pageID.equals(Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST)) {
                return isUnlockedInLikeMeList;
            } else if (pageID.equals(Identifiers.PageIdentifier.PAGE_VISITORS_LIST)) {
                return isUnlockedInVisitorsList;
            }
        }
        if (isUnlockedInLikeMeList) {
            return true;
        }

        synchronized (fullDetailsProfilesCache) {
            UserProfile clonedProfileFromCache = fullDetailsProfilesCache.getFullDetailsUserProfile(_slug);
            if (clonedProfileFromCache != null) {
                if (clonedProfileFromCache.isUnlocked()) {
                    final boolean isUnlockedInFullDetailsCache = clonedProfileFromCache.isUnlocked();
                    return isUnlockedInFullDetailsCache;
                } else {
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    /**
     * Batch entry point: picks the list, locks it and hands it to cacheProfilesInList. SEARCH and
     * MATCH_GAME have no case here and fall to the no-op default; cacheSearchProfiles and
     * cacheMatchGameProfiles handle them.
     */
    public void cacheProfilesByIdentifier(UserProfile[] userProfilesToCache, Identifiers.UserListTypeIdentifier listTypeIdentifier) {
        switch (listTypeIdentifier) {
            case RADAR:
                synchronized (radarList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, radarList); }
                break;
            case BOOKMARK:
                synchronized (bookmarkList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, bookmarkList); }
                break;
            case BOOKMARK_ME:
                synchronized (bookmarkMeList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, bookmarkMeList); }
                break;
            case LIKE:
                synchronized (likeList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, likeList); }
                break;
            case LIKE_ME:
                synchronized (likeMeList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, likeMeList); }
                break;
            case MATCHES:
                synchronized (matchesList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, matchesList); }
                break;
            case VISITORS:
                synchronized (visitorsList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, visitorsList); }
                break;
            case BLOCKED:
                // For BLOCKED, blockedSlugs is locked before blockedList, because
                // cacheProfilesInList adds each profile's slug to the set while the list is being
                // filled.
                synchronized (blockedSlugs) {
                    synchronized (blockedList) {
                        cacheProfilesInList(userProfilesToCache, listTypeIdentifier, blockedList);
                    }
                }
                break;
            case GALLERY_REQUEST:
                synchronized (galleryRequestList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, galleryRequestList); }
                break;
            case GALLERY_ACCESS:
                synchronized (galleryAccessList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, galleryAccessList); }
                break;
            case EYECATCHER:
                synchronized (eyecatcherList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, eyecatcherList); }
                break;
            case CONVERSATION_PROPOSAL:
                synchronized (conversationProposalList) { cacheProfilesInList(userProfilesToCache, listTypeIdentifier, conversationProposalList); }
                break;
            default:
                break;
        }
    }

    /**
     * Single-profile entry point. Unlike the batch variant it handles SEARCH and MATCH_GAME as
     * well. handleOwnLikeInCachedLists and handleUserMatched call it with newUserFromSocket set to
     * true.
     */
    void cacheProfileInListByIdentifier(UserProfile userToCache, Identifiers.UserListTypeIdentifier listTypeIdentifier, boolean newUserFromSocket) {
        switch (listTypeIdentifier) {
            case RADAR:
                synchronized (radarList) { cacheProfileInList(userToCache, listTypeIdentifier, radarList, newUserFromSocket); }
                break;
            case BOOKMARK:
                synchronized (bookmarkList) { cacheProfileInList(userToCache, listTypeIdentifier, bookmarkList, newUserFromSocket); }
                break;
            case BOOKMARK_ME:
                synchronized (bookmarkMeList) { cacheProfileInList(userToCache, listTypeIdentifier, bookmarkMeList, newUserFromSocket); }
                break;
            case LIKE:
                synchronized (likeList) { cacheProfileInList(userToCache, listTypeIdentifier, likeList, newUserFromSocket); }
                break;
            case LIKE_ME:
                synchronized (likeMeList) { cacheProfileInList(userToCache, listTypeIdentifier, likeMeList, newUserFromSocket); }
                break;
            case MATCHES:
                synchronized (matchesList) { cacheProfileInList(userToCache, listTypeIdentifier, matchesList, newUserFromSocket); }
                break;
            case VISITORS:
                synchronized (visitorsList) { cacheProfileInList(userToCache, listTypeIdentifier, visitorsList, newUserFromSocket); }
                break;
            case BLOCKED:
                synchronized (blockedList) { cacheProfileInList(userToCache, listTypeIdentifier, blockedList, newUserFromSocket); }
                break;
            case EYECATCHER:
                synchronized (eyecatcherList) { cacheProfileInList(userToCache, listTypeIdentifier, eyecatcherList, newUserFromSocket); }
                break;
            case SEARCH:
                synchronized (searchList) { cacheProfileInList(userToCache, listTypeIdentifier, searchList, newUserFromSocket); }
                break;
            case MATCH_GAME:
                synchronized (matchGameList) { cacheProfileInList(userToCache, listTypeIdentifier, matchGameList, newUserFromSocket); }
                break;
            case GALLERY_REQUEST:
                synchronized (galleryRequestList) { cacheProfileInList(userToCache, listTypeIdentifier, galleryRequestList, newUserFromSocket); }
                break;
            case GALLERY_ACCESS:
                synchronized (galleryAccessList) { cacheProfileInList(userToCache, listTypeIdentifier, galleryAccessList, newUserFromSocket); }
                break;
            case CONVERSATION_PROPOSAL:
                synchronized (conversationProposalList) { cacheProfileInList(userToCache, listTypeIdentifier, conversationProposalList, newUserFromSocket); }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the list sorted by ascending distance. An old entry with the same slug, or an entry
     * without a slug, is removed first. As a result, a profile that moved beyond 300 leaves the
     * list instead of staying at its old distance.
     */
    private void cacheRadarProfile(UserProfile newUser, ArrayList<UserProfile> userProfileList) {
        if (newUser != null) {
            if (!newUser.getUsername().startsWith("#") && newUser.getSlug() != null) { // Only profiles with a valid username are cached
                // Only the first match is removed, and the break right after the removal keeps the
                // enhanced for loop from throwing ConcurrentModificationException.
                for (UserProfile cachedItem : userProfileList) {
                    if (cachedItem.getSlug() == null || cachedItem.getSlug().equals(newUser.getSlug())) {
                        userProfileList.remove(cachedItem);
                        Logger2.debug("DataCachingManager", "RadarCacheDebug:     cacheProfileInListSortedByDistance() - deleted old entry for username = " + newUser.getUsername());
                        if (cachedItem.getSlug() == null) {
                            String crashMessage = "profile slug is null of username " + cachedItem.getUsername();
                            ErrorReporter.logNonFatal(new Throwable(crashMessage), crashMessage);
                        }
                        break;
                    }
                }
                if (newUser.getDistance() > 300) {
                    Logger2.debug("DataCachingManager", "RadarCacheDebug:     cacheProfileInListSortedByDistance() - profile too far away. km = " + newUser.getDistance());
                    return;
                }
                if (userProfileList.isEmpty()) {
                    Logger2.debug("DataCachingManager", "RadarCacheDebug:     cacheProfileInListSortedByDistance() - list was empty, added username = " + newUser.getUsername());
                    userProfileList.add(newUser);
                } else if (userProfileList.get(userProfileList.size() - 1).getDistance() <= newUser.getDistance()) {
                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInListSortedByDistance() - newUser was older than list, added username = " + newUser.getUsername());
                    userProfileList.add(newUser);
                } else if (userProfileList.size() != 1) {
                    for (int i = userProfileList.size() - 2; i >= 0; i--) {
                        if (userProfileList.get(i).getDistance() <= newUser.getDistance()) {
                            userProfileList.add(i + 1, newUser);
                            break;
                        }
                        // Reaching index 0 without a match means every entry is farther away, so
                        // the profile goes to the front; the loop then ends because i becomes -1.
                        if (i == 0) {
                            Logger2.debug("DataCachingManager", "RadarCacheDebug:     cacheProfileInListSortedByDistance() - newUser username = " + newUser.getUsername() + " added at position 0 at the very end of sorting");
                            userProfileList.add(i, newUser);
                        }
                    }
                } else {
                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInListSortedByDistance() - newUser was younger than list, added username = " + newUser.getUsername() + " at first position");
                    userProfileList.add(0, newUser);
                }
                // A profile dropped for its distance has already returned above, so only stored
                // profiles reach updateLastActionDate.
                if (newUser.getSlug() != null && !newUser.getSlug().isEmpty()) {
                    updateLastActionDate(newUser.getSlug(), newUser.getLastActionDate(), LastActionSourceIdentifier.RADAR_LIST_LAST_ACTION_DATE);
                }
                return;
            }
            // Reached for a '#' username or a null slug. A null slug is reported as non-fatal; a
            // '#' profile with a slug is purged from all lists.
            if (newUser.getSlug() == null) {
                String crashMessage = "profile slug is null of username " + newUser.getUsername();
                ErrorReporter.logNonFatal(new Throwable(crashMessage), crashMessage);
            } else {
                removeUserFromAllLists(newUser.getSlug());
            }
        }
    }

    /**
     * The caller must hold the list's lock. Keeps the list newest first by getProfileSortDate,
     * after removing an old entry with the same slug or an entry without a slug. Socket arrivals
     * are placed by scanning from the top and batch arrivals by scanning from the bottom. The
     * profile's last-action date is then updated, and socket arrivals broadcast.
     */
    private void cacheProfileInList(UserProfile newUser, Identifiers.UserListTypeIdentifier listTypeIdentifier, ArrayList<UserProfile> userProfileList, boolean newUserFromSocket) {
        if (newUser != null) {
            if (!newUser.getUsername().startsWith("#") && newUser.getSlug() != null) { // Only profiles with a valid username are cached
                for (UserProfile cachedItem : userProfileList) {
                    if (cachedItem.getSlug() == null || cachedItem.getSlug().equals(newUser.getSlug())) {
                        userProfileList.remove(cachedItem);
                        Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInList() - deleted old entry for username = " + newUser.getUsername());
                        if (cachedItem.getSlug() == null) {
                            String crashMessage = "profile slug is null of username " + cachedItem.getUsername();
                            ErrorReporter.logNonFatal(new Throwable(crashMessage), crashMessage);
                        }
                        break;
                    }
                }
                Date newUserSortDate = getProfileSortDate(listTypeIdentifier, newUser);
                if (userProfileList.isEmpty()) {
                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInList() - list was empty, added username = " + newUser.getUsername());
                    userProfileList.add(newUser);
                } else {
                    Date lastUserSortDate = getProfileSortDate(listTypeIdentifier, userProfileList.get(userProfileList.size() - 1));
                    // The new profile is older than the last entry, so it is appended.
                    if (lastUserSortDate != null && lastUserSortDate.after(newUserSortDate)) {
                        userProfileList.add(newUser);
                    } else if (userProfileList.size() != 1) {
                        // Scanning from the top, the profile is inserted before the first entry
                        // dated before it, and appended if there is none. For example, with dates
                        // [10, 8, 5] and a new 9: 10 is not before 9 but 8 is, so it lands at
                        // index 1.
                        if (newUserFromSocket) {
                            for (int i = 0; i < userProfileList.size(); i++) {
                                Date sortDate = getProfileSortDate(listTypeIdentifier, userProfileList.get(i));
                                if (sortDate != null && sortDate.before(newUserSortDate)) {
                                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInList() - newUser was from socket, added username = " + newUser.getUsername() + " at position" + i);
                                    userProfileList.add(i, newUser);
                                    break;
                                }
                                if (i == userProfileList.size() - 1) {
                                    userProfileList.add(newUser);
                                    break;
                                }
                            }
                        } else {
                            // Scanning from the bottom, starting at the second-to-last entry, the
                            // profile is inserted after the first entry dated after it, or at
                            // index 0 if there is none. For example, with dates [10, 8, 5] and a
                            // new 7: 8 is after 7, so it lands at index 2, giving [10, 8, 7, 5].
                            for (int i = userProfileList.size() - 2; i >= 0; i--) {
                                Date sortDate = getProfileSortDate(listTypeIdentifier, userProfileList.get(i));
                                if (sortDate != null && sortDate.after(newUserSortDate)) {
                                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInList() - newUser username = " + newUser.getUsername() + " added at position" + i);
                                    userProfileList.add(i + 1, newUser);
                                    break;
                                }
                                if (i == 0) {
                                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInList() - newUser username = " + newUser.getUsername() + " added at position 0 at the very end of sorting");
                                    userProfileList.add(i, newUser);
                                }
                            }
                        }
                    } else {
                        Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfileInList() - newUser was younger than list, added username = " + newUser.getUsername() + " at first position");
                        // The only entry is not newer than the new profile, so the new profile
                        // goes first.
                        userProfileList.add(0, newUser);
                    }
                }
                if (newUser.getSlug() != null && !newUser.getSlug().isEmpty()) {
                    Date lastActionDate = newUser.getLastActionDate();
                    // For LIKE_ME, VISITORS and BOOKMARK_ME, the list's event date counts as
                    // activity when it is later than the profile's last-action date or when that
                    // date is missing. For example, a visit at 12:05 with a last action at 12:00
                    // records 12:05 with the VISITORS event source. In all other cases the
                    // profile's own last-action date is recorded with the list's source, if the
                    // profile has one.
                    if (listTypeIdentifier != Identifiers.UserListTypeIdentifier.LIKE_ME
                            && listTypeIdentifier != Identifiers.UserListTypeIdentifier.VISITORS
                            && listTypeIdentifier != Identifiers.UserListTypeIdentifier.BOOKMARK_ME
                            || newUserSortDate == null
                            || lastActionDate != null && !newUserSortDate.after(lastActionDate)) {
                        if (lastActionDate != null) {
                            LastActionSourceIdentifier lastActionSource;
                            switch (listTypeIdentifier) {
                                case RADAR:
                                    lastActionSource = LastActionSourceIdentifier.RADAR_LIST_LAST_ACTION_DATE;
                                    break;
                                case BOOKMARK:
                                    lastActionSource = LastActionSourceIdentifier.BOOKMARK_LIST_LAST_ACTION_DATE;
                                    break;
                                case BOOKMARK_ME:
                                    lastActionSource = LastActionSourceIdentifier.BOOKMARK_ME_LIST_LAST_ACTION_DATE;
                                    break;
                                case LIKE:
                                    lastActionSource = LastActionSourceIdentifier.LIKE_LIST_LAST_ACTION_DATE;
                                    break;
                                case LIKE_ME:
                                    lastActionSource = LastActionSourceIdentifier.LIKE_ME_LIST_LAST_ACTION_DATE;
                                    break;
                                case MATCHES:
                                    lastActionSource = LastActionSourceIdentifier.MATCHES_LIST_LAST_ACTION_DATE;
                                    break;
                                case VISITORS:
                                    lastActionSource = LastActionSourceIdentifier.VISITORS_LIST_LAST_ACTION_DATE;
                                    break;
                                case BLOCKED:
                                    lastActionSource = LastActionSourceIdentifier.BLOCKED_LIST_LAST_ACTION_DATE;
                                    break;
                                case EYECATCHER:
                                    lastActionSource = LastActionSourceIdentifier.EYECATCHER_LIST_LAST_ACTION_DATE;
                                    break;
                                case SEARCH:
                                    lastActionSource = LastActionSourceIdentifier.SEARCH_LIST_LAST_ACTION_DATE;
                                    break;
                                case MATCH_GAME:
                                    lastActionSource = LastActionSourceIdentifier.MATCH_GAME_LIST_LAST_ACTION_DATE;
                                    break;
                                case GALLERY_REQUEST:
                                    lastActionSource = LastActionSourceIdentifier.GALLERY_REQUEST_LIST_LAST_ACTION_DATE;
                                    break;
                                case GALLERY_ACCESS:
                                    lastActionSource = LastActionSourceIdentifier.GALLERY_ACCESS_LIST_LAST_ACTION_DATE;
                                    break;
                                // CONVERSATION_PROPOSAL and any type not named above share this
                                // default source.
                                default:
                                    lastActionSource = LastActionSourceIdentifier.CONVERSATION_PROPOSAL_LIST_LAST_ACTION_DATE;
                                    break;
                            }
                            updateLastActionDate(newUser.getSlug(), lastActionDate, lastActionSource);
                        }
                    } else {
                        LastActionSourceIdentifier eventSource;
                        switch (listTypeIdentifier) {
                            case BOOKMARK_ME:
                                eventSource = LastActionSourceIdentifier.BOOKMARK_ME_LIST_EVENT_DATE;
                                break;
                            case LIKE_ME:
                                eventSource = LastActionSourceIdentifier.LIKE_ME_LIST_EVENT_DATE;
                                break;
                            default:
                                eventSource = LastActionSourceIdentifier.VISITORS_LIST_EVENT_DATE;
                                break;
                        }
                        updateLastActionDate(newUser.getSlug(), newUserSortDate, eventSource);
                    }
                }
                // Batch callers pass false, and cacheProfilesInList then broadcasts once after the
                // whole batch.
                if (newUserFromSocket)
                    throwListChangedIntent(listTypeIdentifier);
                return;
            }
            if (newUser.getSlug() == null) {
                String crashMessage = "profile slug is null of username " + newUser.getUsername();
                ErrorReporter.logNonFatal(new Throwable(crashMessage), crashMessage);
            } else {
                removeUserFromAllLists(newUser.getSlug());
            }
        }
    }

    /**
     * The caller must hold the list's lock, as cacheProfilesByIdentifier does. A null or empty
     * array changes nothing and sends no intent; otherwise one list-changed intent follows after
     * all profiles are processed.
     */
    private void cacheProfilesInList(UserProfile[] newUsers, Identifiers.UserListTypeIdentifier listTypeIdentifier, ArrayList<UserProfile> userProfileList) {
        Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfilesInList() - id: " + listTypeIdentifier.name());
        if (newUsers != null && newUsers.length > 0) { // Only adds the profiles to the list if we really have values
            // the list types are selected by their ordinal
            switch (listTypeIdentifier.ordinal()) {
                // These case labels are enum ordinals, so they follow the declaration order of
                // Identifiers.UserListTypeIdentifier. Reordering or inserting constants sends
                // lists into a different branch without any compile error.
                case 10:
                    // list sorted by distance
                    for (UserProfile newUser : newUsers) {
                        cacheRadarProfile(newUser, userProfileList);
                    }
                    break;
                case 7:
                case 8:
                case 11:
                case 12:
                case 13:
                    // lists that only replace existing entries and append new ones
                    for (UserProfile newUser : newUsers) {
                        // Blocked slugs are skipped in this branch. An updated profile is removed
                        // and then re-appended, so it moves to the end rather than keeping its
                        // place.
                        if (newUser != null && !isBlockedSlug(newUser.getSlug())) {
                            if (newUser.getSlug() == null) {
                                String crashMessage = "profile slug is null of username " + newUser.getUsername();
                                ErrorReporter.logNonFatal(new Throwable(crashMessage), crashMessage);
                            } else if (!newUser.getUsername().startsWith("#")) {
                                for (UserProfile cachedItem : userProfileList) {
                                    if (cachedItem.getSlug().equals(newUser.getSlug())) {
                                        userProfileList.remove(cachedItem);
                                        break;
                                    }
                                }
                                // Appended without sorting, so these lists keep the order in which
                                // profiles arrive.
                                userProfileList.add(newUser);
                            } else {
                                removeUserFromAllLists(newUser.getSlug());
                            }
                        }
                    }
                    break;
                default:
                    Logger2.debug("DataCachingManager", "VisitorsDebug:     cacheProfilesInList(userProfilesToCache.length = " + newUsers.length + " listTypeIdentifier = " + listTypeIdentifier.name());
                    for (UserProfile newUser : newUsers) {
                        if (newUser != null) {
                            cacheProfileInList(newUser, listTypeIdentifier, userProfileList, false);
                            // Re-enters the blockedSlugs lock, which cacheProfilesByIdentifier
                            // already holds for BLOCKED.
                            if (listTypeIdentifier == Identifiers.UserListTypeIdentifier.BLOCKED) {
                                synchronized (blockedSlugs) {
                                    blockedSlugs.add(newUser.getSlug());
                                }
                            }
                        }
                    }
                    break;
            }
            throwListChangedIntent(listTypeIdentifier);
        }
    }

    /**
     * Maps each list type to its cache-changed action and sends it locally; a type without an
     * action sends nothing.
     */
    public void throwListChangedIntent(Identifiers.UserListTypeIdentifier identifier) {
        Intent intent;
        switch (identifier) {
            case RADAR:
                intent = new Intent("NOTIF_CACHED_RADAR_PROFILES_LIST_CHANGED");
                Logger2.debug("DataCachingManager", "RadarListDebug:     throwIntentThatListChangedByListTypeIdentifier");
                break;
            case BOOKMARK:
                intent = new Intent("NOTIF_CACHED_BOOKMARK_PROFILES_LIST_CHANGED");
                break;
            case BOOKMARK_ME:
                intent = new Intent("NOTIF_CACHED_BOOKMARK_ME_PROFILES_LIST_CHANGED");
                break;
            case LIKE:
                intent = new Intent("NOTIF_CACHED_LIKE_PROFILES_LIST_CHANGED");
                break;
            case LIKE_ME:
                intent = new Intent("NOTIF_CACHED_LIKE_ME_PROFILES_LIST_CHANGED");
                break;
            case MATCHES:
                intent = new Intent("NOTIF_CACHED_MATCHES_PROFILES_LIST_CHANGED");
                break;
            case VISITORS:
                intent = new Intent("NOTIF_CACHED_VISITORS_PROFILES_LIST_CHANGED");
                break;
            case BLOCKED:
                intent = new Intent("NOTIF_CACHED_BLOCKED_PROFILES_LIST_CHANGED");
                break;
            case EYECATCHER:
                intent = new Intent("NOTIF_CACHED_EYECATCHER_PROFILES_LIST_CHANGED");
                break;
            case SEARCH:
                intent = new Intent("NOTIF_CACHED_SEARCH_PROFILES_LIST_CHANGED");
                break;
            case MATCH_GAME:
                intent = new Intent("NOTIF_CACHED_MATCH_GAME_PROFILES_LIST_CHANGED");
                break;
            case GALLERY_REQUEST:
                intent = new Intent("NOTIF_CACHED_GALLERY_REQUESTS_PROFILES_LIST_CHANGED");
                break;
            case GALLERY_ACCESS:
                intent = new Intent("NOTIF_CACHED_GALLERY_ACCESS_PROFILES_LIST_CHANGED");
                break;
            case CONVERSATION_PROPOSAL:
                intent = new Intent("NOTIF_CACHED_CONVERSATION_PROPOSAL_PROFILES_LIST_CHANGED");
                break;
            default:
                intent = null;
                break;
        }
        if (intent != null) {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
        }
    }

    /**
     * Applies the same ten-minute expiry and exceptions as isListNeedsRefresh, then returns the
     * live list. The lock only guards the read, so callers that iterate over the list must
     * synchronize on it. An unknown type gets a fresh empty list that nothing caches.
     */
    public ArrayList<UserProfile> getProfileList(Identifiers.UserListTypeIdentifier identifier) {
        synchronized (lastFetchTimes) {
            if (lastFetchTimes.get(identifier.ordinal()) != -1L
                    && ApiClient.getInstance().getCurrentTimeMillis(true) - lastFetchTimes.get(identifier.ordinal()) > 600000L)
            {
                lastFetchTimes.put(identifier.ordinal(), -1L);
                if (identifier != Identifiers.UserListTypeIdentifier.MATCH_GAME
                        && identifier != Identifiers.UserListTypeIdentifier.CONVERSATION_PROPOSAL) {
                    needsRefresh.put(identifier.ordinal(), true);
                }
            }
        }
        switch (identifier) {
            case RADAR: synchronized (radarList) { return radarList; }
            case BOOKMARK: synchronized (bookmarkList) { return bookmarkList; }
            case BOOKMARK_ME: synchronized (bookmarkMeList) { return bookmarkMeList; }
            case LIKE: synchronized (likeList) { return likeList; }
            case LIKE_ME: synchronized (likeMeList) { return likeMeList; }
            case MATCHES: synchronized (matchesList) { return matchesList; }
            case VISITORS: synchronized (visitorsList) { return visitorsList; }
            case BLOCKED: synchronized (blockedList) { return blockedList; }
            case EYECATCHER: synchronized (eyecatcherList) { return eyecatcherList; }
            case SEARCH: synchronized (searchList) { return searchList; }
            case MATCH_GAME: synchronized (matchGameList) { return matchGameList; }
            case GALLERY_REQUEST: synchronized (galleryRequestList) { return galleryRequestList; }
            case GALLERY_ACCESS: synchronized (galleryAccessList) { return galleryAccessList; }
            case CONVERSATION_PROPOSAL: synchronized (conversationProposalList) { return conversationProposalList; }
            default: return new ArrayList<>();
        }
    }

    public void setConversationCacheLimit(int conversationCacheLimit) {
        if (conversationCacheLimit > 0) this.conversationCacheLimit = conversationCacheLimit;
    }

    public int getConversationCacheLimit() {
        return conversationCacheLimit;
    }

    public void setPageSize(int pageSize) {
        if (pageSize > 0) {
            this.pageSize = pageSize;
        }
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setHasCachedConversations(boolean hasCachedConversations) {
        this.hasCachedConversations = hasCachedConversations;
    }

    /**
     * Holds the pending-dispatch lock while each conversation is cached. When the first page is
     * loaded (loadedWithoutOffset), the newest pending outgoing message of each slug is applied
     * again, so a server list that does not contain it yet still shows it. Individual
     * conversations are cached without their own intent, and one conversations intent follows the
     * batch.
     */
    public void cacheConversationResponses(ConversationResponse[] conversations, boolean loadedWithoutOffset, boolean shouldThrowIntent) {
        synchronized (pendingDispatchMessages) {
            Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     cacheConversationResponses() - loadedWithoutOffset = " + loadedWithoutOffset);
            if (conversations != null) {
                for (ConversationResponse conversation : conversations) {
                    cacheConversationResponse(conversation, loadedWithoutOffset, false);
                }
            }
            if (loadedWithoutOffset && pendingDispatchMessages.size() > 0) {
                Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     cacheConversationResponses() - started adding pendingIntentMessages - _cachedPendingDispatchMessages.size() = " + pendingDispatchMessages.size());
                pendingDispatchMessages.forEach((slug, messages) -> cachePendingMessage(slug, messages));
            }
        }
        Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }
    /**
     * Only the last, newest pending message is used. If no cached conversation matches it, a new
     * conversation is built from the message and a profile found by getUserProfileBySlug. Without
     * such a profile, only a debug line is written.
     */
    private void cachePendingMessage(String slug, List<MessageStructure> messages) {
        if (messages.size() > 0) {
            MessageStructure lastPending = messages.get(messages.size() - 1);
            if (!updateConversationWithMessage(lastPending, slug, true, lastPending.getType() == ChatMessageTypeIdentifier.MARKETING_MESSAGE.ordinal(), false)) {
                Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     cacheConversationResponses() - started adding pendingIntentMessages - updateMessageOfExistingConversationResponseAndReportSuccess failed, adding new ConversationResponse manually next");
                UserProfile chatPartnerProfile = getUserProfileBySlug(slug);
                if (chatPartnerProfile != null) {
                    Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     cacheConversationResponses() - started adding pendingIntentMessages - updateMessageOfExistingConversationResponseAndReportSuccess failed, adding new ConversationResponse manually next - chatPartnerProfile != null");
                    ConversationResponse cachedConversation = new ConversationResponse(lastPending, chatPartnerProfile);
                    cacheConversationResponse(cachedConversation, true, false);
                }
                else
                {
                    Logger2.debug("DataCachingManager", "pendingDispatchCachingBugAlert:     cacheConversationResponses() - getUserProfileBySlugFromAllCachedLists(slug = " + slug + ") did not deliver a profile");
                }
            }
        }
    }

    /**
     * Replaces any entry with the same slug and the same marketing flag, then inserts the
     * conversation. Active marketing tiles go first, and the rest are ordered by timestamp, newest
     * first. Afterwards, outside the lock, the slug's last-action date is updated unless the
     * conversation is on a marketing channel.
     */
    void cacheConversationResponse(ConversationResponse conversation, boolean loadedWithoutOffset, boolean shouldThrowIntent) {
        // Caches a single conversation, optionally publishing the intent
        synchronized (conversationResponses) {
            Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     _cacheConversationResponse");
            if (conversation != null) {
                // A '#' username is not stored; its slug is purged from all lists instead.
                if (conversation.getUsername().startsWith("#")) {
                    removeUserFromAllLists(conversation.getSlug());
                } else {
                    Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse(conversation-ID = " + conversation.getConversationId() + ")");
                    // A slug's marketing-channel conversation and its normal conversation differ
                    // in the marketing flag, so both may coexist in the list.
                    for (ConversationResponse cachedItem : conversationResponses) { if (cachedItem.getSlug().equals(conversation.getSlug()) && cachedItem.getIsMarketingChannel() == conversation.getIsMarketingChannel()) { conversationResponses.remove(cachedItem); Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - deleted old entry for conversation-ID = " + conversation.getConversationId()); break; } }
                    boolean shouldAddToFirstPosition = conversation.getIsMarketingChannel() && conversation.getLast_message() != null && conversation.getLast_message().getMarketingMessageContent() != null && conversation.getLast_message().getMarketingMessageContent().campaignIsCurrentlyActive();

                    if (conversationResponses.isEmpty()) {
                        Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - list was empty, added conversation with username = " + conversation.getUsername());
                        conversationResponses.add(conversation);
                    } else if (shouldAddToFirstPosition) {
                        conversationResponses.add(0, conversation);
                    } else if (conversationResponses.get(conversationResponses.size() - 1).getTimestamp() >= conversation.getTimestamp()) {
                        Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - newConversation was older than list, added conversation with username = " + conversation.getUsername());
                        // The new conversation is not newer than the last entry, so it is
                        // appended; for example, a last timestamp of 300 and a new timestamp of
                        // 300 appends.
                        conversationResponses.add(conversation);
                    } else if (conversationResponses.size() == 1) {
                        // With a single entry: an active marketing tile stays first and the new
                        // conversation follows it; otherwise the newer conversation goes first.
                        ConversationResponse cachedItem = conversationResponses.get(0);
                        if (cachedItem.getIsMarketingChannel() && cachedItem.getLast_message() != null && cachedItem.getLast_message().getMarketingMessageContent() != null && cachedItem.getLast_message().getMarketingMessageContent().campaignIsCurrentlyActive()) {
                            Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - newConversation was younger than list, list had only 1 object, but this was an active marketing-tile, added conversation with username = " + conversation.getUsername() + " at last position");
                            conversationResponses.add(conversation);
                        }
                        else
                        {
                            Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - newConversation was younger than list, list had only 1 object, but this was NOT an active marketing-tile, added conversation with username = " + conversation.getUsername() + " at first position");
                            conversationResponses.add(0, conversation);
                        }
                    } else
                        if (loadedWithoutOffset) {
                            if (conversation.getIsMarketingChannel())
                            Logger2.debug("DataCachingManager", "marketingChannelDebug:      - _cacheConversationResponse() - marketing-Conversation timestamp = " + conversation.getTimestamp());
                            // Sorting when we start from the top
                            for (int i = 0; i < conversationResponses.size(); i++) {
                                ConversationResponse cConv = conversationResponses.get(i);
                                if (cConv.getSlug().equals("tindoo-help"))
                                    Logger2.debug("DataCachingManager", "marketingChannelDebug:      - _cacheConversationResponse() - help-chat timestamp = " + cConv.getTimestamp());
                                // The top scan for first-page loads inserts before the first entry
                                // that is not an active marketing tile and whose timestamp is not
                                // newer. For example, [tile, 500, 300, 100] with a new 400 lands
                                // at index 2.
                                if (!(cConv.getIsMarketingChannel() && cConv.getLast_message() != null && cConv.getLast_message().getMarketingMessageContent() != null && cConv.getLast_message().getMarketingMessageContent().campaignIsCurrentlyActive()) && cConv.getTimestamp() <= conversation.getTimestamp()) {
                                    Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - newUser was loaded as potentially newly created conversation, added conversation with username = " + conversation.getUsername() + " at position" + i);
                                    conversationResponses.add(i, conversation);
                                    break;
                                }
                            }
                        } else {
                            // Sorting when we start from the bottom
                            for (int i = conversationResponses.size() - 2; i >= 0; i--) {
                                ConversationResponse cConv = conversationResponses.get(i);
                                // The bottom scan for later pages starts at the second-to-last
                                // entry and inserts after the first entry that is an active
                                // marketing tile or is newer. For example, [500, 300, 100] with a
                                // new 200 lands at index 2, giving [500, 300, 200, 100].
                                if ((cConv.getIsMarketingChannel() && cConv.getLast_message() != null && cConv.getLast_message().getMarketingMessageContent() != null && cConv.getLast_message().getMarketingMessageContent().campaignIsCurrentlyActive()) || cConv.getTimestamp() > conversation.getTimestamp()) {
                                    Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - newConversation with username = " + conversation.getUsername() + " added at position" + i);
                                    conversationResponses.add(i + 1, conversation);
                                    break;
                                } else if (i == 0) {
                                    Logger2.debug("DataCachingManager", "ConversationsDebug:      - _cacheConversationResponse() - newConversation with username = " + conversation.getUsername() + " added at position 0 at the very end of sorting");
                                    // Reached when no entry above is newer or a tile, so the
                                    // conversation becomes the first entry.
                                    conversationResponses.add(i, conversation);
                                }
                            }
                        }

                    if (shouldThrowIntent) {
                        Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                        Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     _cacheConversationResponse() - throwing intent CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                    }
                }
            }
        }

        // Runs outside the list lock. Marketing channels leave last-action dates alone. For a
        // non-master last message, the later of its time (the timestamp in seconds, converted by
        // Utils.fromSeconds) and lastActionAt is recorded with the matching source. Otherwise
        // lastActionAt is recorded.
        if (conversation != null && conversation.getSlug() != null && !conversation.getSlug().isEmpty() && conversation.getUsername() != null && !conversation.getUsername().startsWith("#")) {
            if (conversation.getIsMarketingChannel()) {
                return;
            } else if (conversation.getLast_message() != null && !conversation.getLast_message().isMaster()) {
                Date lastMessageSentDate = Utils.fromSeconds(conversation.getTimestamp());
                if (lastMessageSentDate.after(conversation.getLastActionAt())) {
                    updateLastActionDate(conversation.getSlug(), lastMessageSentDate, LastActionSourceIdentifier.CHAT_CONVERSATIONS_LIST_LAST_MESSAGE_DATE);
                } else {
                    updateLastActionDate(conversation.getSlug(), conversation.getLastActionAt(), LastActionSourceIdentifier.CHAT_CONVERSATIONS_LIST_LAST_ACTION_DATE);
                }
            } else {
                updateLastActionDate(conversation.getSlug(), conversation.getLastActionAt(), LastActionSourceIdentifier.CHAT_CONVERSATIONS_LIST_LAST_ACTION_DATE);
            }
        }
    }

    /**
     * Stores the messages. When the wrapper accepts them, it optionally folds in this slug's
     * pending outgoing messages and broadcasts with the slave profile's slug. A pending message
     * whose conversation the wrapper cannot find creates a new response from the message and a
     * profile found by getUserProfileBySlug.
     */
    void cacheConversationMessagesResponse(@NonNull String slug, @NonNull ConversationMessagesResponse messagesResponse, boolean addPendingDispatches) {
        synchronized (conversationMessagesCache) {
            synchronized (pendingDispatchMessages) {
                if (conversationMessagesCache.cacheConversationMessagesResponseAndReportSuccess(messagesResponse)) {
                    if (addPendingDispatches) {
                        List<MessageStructure> pendingDispatches = pendingDispatchMessages.get(slug);
                        if (pendingDispatches != null) {
                            for (MessageStructure message : pendingDispatches) {
                                if (!conversationMessagesCache.addPendingDispatchMessageToCacheIfConversationExistsAndReturnConversationId(slug, message)) {
                                    UserProfile chatPartnerProfile = getUserProfileBySlug(slug);
                                    if (chatPartnerProfile != null) {
                                        conversationMessagesCache.cacheConversationMessagesResponseAndReportSuccess(new ConversationMessagesResponse(message, chatPartnerProfile));
                                    } else {
                                        Logger2.debug("DataCachingManager", "pendingDispatchCachingBugAlert:     cacheConversationMessagesResponse() - getUserProfileBySlugFromAllCachedLists(slug = " + slug + ") did not deliver a profile");
                                    }
                                }
                            }
                        }
                    }
                    Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                    if (messagesResponse.getSlaveProfile() != null && messagesResponse.getSlaveProfile().getSlug() != null) {
                        intent.putExtra("FLIRTDS_NOTIF_Param_Data", messagesResponse.getSlaveProfile().getSlug());
                        Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     cacheConversationMessagesResponse() - throwing intent with slug " + messagesResponse.getSlaveProfile().getSlug());
                    }
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                }
            }
        }
        // Runs only when addPendingDispatches is set and the slug is not empty, whether or not the
        // wrapper accepted the response.
        if (addPendingDispatches && messagesResponse.getMessagesList() != null && !slug.isEmpty()) {
            // the first incoming message updates the last action date
            for (MessageStructure message : messagesResponse.getMessagesList()) {
                if (message != null && !message.isMaster()) {
                    updateLastActionDate(slug, message.getDateCreatedAt(), LastActionSourceIdentifier.CHAT_MESSAGES_LIST_LAST_MESSAGE_DATE);
                    break;
                }
            }
        }
    }

    /**
     * Stamps the update time, prepares the contents, and cancels the scheduled marketing
     * notifications. It then adds each message, which schedules again the ones whose notification
     * time is still ahead, and finally hands the array to MarketingMessageWorker. The list is not
     * cleared, so messages missing from the new array stay cached.
     */
    void cacheMarketingMessages(@NonNull MarketingMessageContent[] marketingMessageContents) {
        synchronized (marketingMessages) {
            // Uses System.currentTimeMillis, not the ApiClient clock that the list expiry uses.
            marketingMessagesUpdatedAt.setTime(System.currentTimeMillis());

            MarketingContentHelper.prepare(marketingMessageContents);
            PushNotificationHelper.cancelAllMarketingNotifications();

            for (MarketingMessageContent marketingMessageContent : marketingMessageContents) {
                addMarketingMessage(marketingMessageContent);
            }
            MarketingMessageWorker.schedule(marketingMessageContents);

            Intent intent = new Intent("NOTIF_CACHED_CHAT_MARKETING_MESSAGES_LIST_CHANGED");
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
        }
    }

    public void addMessageToExistingConversation(@NonNull MessageStructure message, @Nullable String messageId, @Nullable String senderSlug)
    {
        synchronized (conversationMessagesCache)
        {
            // The wrapper returns the conversation's slug only if that conversation is cached; for
            // a null or empty result nothing else happens here. A non-master message also advances
            // that slug's last-action date.
            String slugOfMessage = conversationMessagesCache.addNewMessageToCacheAndReturnSlugIfConversationExists(message, messageId, senderSlug);
            if (slugOfMessage != null && !slugOfMessage.isEmpty())
            {
                if (!message.isMaster()) updateLastActionDate(slugOfMessage, message.getDateCreatedAt(), LastActionSourceIdentifier.CHAT_MESSAGES_LIST_LAST_MESSAGE_DATE);
                Logger2.debug("DataCachingManager", "pendingDispatchMessageDebug:     addMessageToExistingCachedConversationMessagesResponseAndReportSuccess() - throwing intent with slug " + senderSlug);
                Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                intent.putExtra("FLIRTDS_NOTIF_Param_Data", slugOfMessage);
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
        }
    }
    public ConversationMessagesResponse getConversationMessagesResponse(String slug) {
        synchronized (conversationMessagesCache) {
            return conversationMessagesCache.getConversationMessagesResponseBySlug(slug);
        }
    }

    /**
     * Broadcasts only when the conversation is cached and the wrapper reports that an incoming
     * gallery request changed.
     */
    void markGalleryRequestsAsResponded(String slug) {
        synchronized (conversationMessagesCache) {
            ConversationMessagesResponse messagesResponse = conversationMessagesCache.getConversationMessagesResponseBySlug(slug);
            if (messagesResponse != null && messagesResponse.markAllIncomingGalleryRequestsAsResponded()) {
                Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     markCachedConversationAsReadByMe() - throwing intent with slug " + slug);
                Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                intent.putExtra("FLIRTDS_NOTIF_Param_Data", slug);
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
        }
    }

    /**
     * Negative conversation ids are ignored. Marks the matching conversation's last message as
     * read when it is master and unread, and lets the message cache mark its messages. Returns the
     * slug when either changed, otherwise null. The slug from the message cache's slave profile
     * overrides the one from the conversation list. No intent is sent here.
     */
    public String markConversationAsReadByChatPartner(@NonNull SocketMessageReadReceivedResponse readResponse) {
        int conversationId = readResponse.getConversationId();
        boolean conversationMarked = false;
        boolean messagesMarked = false;
        String slug = null;
        if (conversationId >= 0) {
            synchronized (conversationMessagesCache) {
                synchronized (conversationResponses) {
                    for (int i = 0; i < conversationResponses.size(); i++) {
                        ConversationResponse conversation = conversationResponses.get(i);
                        if (conversation == null || conversation.getConversationId() != conversationId) {
                            continue;
                        }
                        if (conversation.getLast_message() != null && conversation.getLast_message().isMaster()
                                && !conversation.getLast_message().isRead()) {
                            conversation.getLast_message().setIsRead(true);
                            conversationResponses.set(i, conversation);
                            conversationMarked = true;
                            slug = conversation.getSlug();
                        }
                        break;
                    }
                    ConversationMessagesResponse messagesResponse = conversationMessagesCache.getConversationMessagesResponseByConversationId(conversationId);
                    if (messagesResponse != null) {
                        messagesMarked = messagesResponse.markAllMessagesAsReadByChatPartner();
                        if (messagesResponse.getSlaveProfile() != null) {
                            slug = messagesResponse.getSlaveProfile().getSlug();
                            if (slug != null && !slug.isEmpty() && readResponse.getDate() != null) {
                                updateLastActionDate(slug, readResponse.getDate(), LastActionSourceIdentifier.CHAT_MESSAGE_MARKED_AS_READ);
                            }
                        }
                    }
                }
            }
        }
        if (!conversationMarked && !messagesMarked) {
            return null;
        }
        return slug;
    }

    /**
     * On the first conversation with the slug, resets the unread count and marks a non-master last
     * message as read; then it lets the message cache mark all messages. Each part broadcasts its
     * own intent when it changed something. Returns whether anything changed; null or empty slugs
     * return false.
     */
    public boolean markConversationAsReadByMe(String slug) {
        boolean conversationChanged = false;
        boolean messagesMarked = false;
        if (slug != null && !slug.isEmpty()) {
            synchronized (conversationMessagesCache) {
                synchronized (conversationResponses) {
                    for (int i = 0; i < conversationResponses.size(); i++) {
                        ConversationResponse conversation = conversationResponses.get(i);
                        if (conversation == null || !conversation.getSlug().equals(slug)) {
                            continue;
                        }
                        if (conversation.getUnread() > 0) {
                            conversation.setUnread(0);
                            conversationChanged = true;
                        }
                        if (conversation.getLast_message() != null && !conversation.getLast_message().isMaster()) {
                            conversation.getLast_message().setIsRead(true);
                            conversationChanged = true;
                        }
                        if (conversationChanged) {
                            conversationResponses.set(i, conversation);
                            Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                        }
                        break;
                    }
                    ConversationMessagesResponse messagesResponse = conversationMessagesCache.getConversationMessagesResponseBySlug(slug);
                    if (messagesResponse != null) {
                        messagesMarked = messagesResponse.markAllMessagesAsReadByMe();
                        if (messagesMarked) {
                            Logger2.debug("DataCachingManager", "chatMessagesCachingDebug:     markCachedConversationAsReadByMe() - throwing intent with slug " + slug);
                            Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                            intent.putExtra("FLIRTDS_NOTIF_Param_Data", slug);
                            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                        }
                    }
                }
            }
        }
        return conversationChanged || messagesMarked;
    }

    public boolean isConversationsDirty() {
        return conversationsDirty.get();
    }

    public boolean hasCachedConversations() {
        return hasCachedConversations;
    }

    public void markMarketingMessagesUpToDate() {
        marketingDirty.set(false);
    }

    public void markConversationsUpToDate() {
        conversationsDirty.set(false);
    }

    /**
     * Returns false only for '#' usernames, which are purged everywhere. A null profile or slug
     * returns true without caching anything. The last-action update runs after the cache lock is
     * released.
     */
    public boolean cacheFullDetailsUserProfile(UserProfile newUser) {
        if (newUser != null && newUser.getSlug() != null) {
            synchronized (fullDetailsProfilesCache) {
                if (newUser.getUsername() != null && newUser.getUsername().startsWith("#")) {
                    removeUserFromAllLists(newUser.getSlug());
                    return false;
                } else {
                    fullDetailsProfilesCache.put(newUser);
                    Logger2.debug("DataCachingManager", "profilesDebug:    cacheFullDetailsUserProfile() - throwing intent to username " + newUser.getUsername() + " / slug " + newUser.getSlug());
                    Intent intent = new Intent("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED");
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data", newUser.getSlug());
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                }
            }
            updateLastActionDate(newUser.getSlug(), newUser.getLastActionDate(), LastActionSourceIdentifier.FULL_USER_PROFILE_LAST_ACTION_DATE);
        }
        return true;
    }

    /**
     * Replaces any entry with the same slug and appends the new profile at the end, so the list
     * keeps arrival order. With distanceFilter, only profiles under 300 are kept. For example, 299
     * stays while 300 is dropped, and an older entry for that slug is removed as well.
     */
    public void cacheSearchProfiles(UserProfile[] searchedUsers, boolean distanceFilter) {
        if (searchedUsers != null && searchedUsers.length > 0) { // Only adds the profiles to the list if we really have values
            synchronized (searchList) {
                // getProfileList re-enters the searchList lock and may flag the list for refresh,
                // but it returns this same live list.
                ArrayList<UserProfile> userProfileList = getProfileList(Identifiers.UserListTypeIdentifier.SEARCH);
                for (UserProfile newUser : searchedUsers) {
                    if (newUser != null) {
                        if (!newUser.getUsername().startsWith("#")) { // Only profiles with a valid username are cached
                            UserProfile clonedUser = newUser;
                            for (UserProfile cachedItem : userProfileList) {
                                if (cachedItem.getSlug().equals(clonedUser.getSlug())) {
                                    userProfileList.remove(cachedItem);
                                    break;
                                }
                            }
                            if (!distanceFilter || clonedUser.getDistance() < 300) {
                                userProfileList.add(clonedUser);
                            }
                        } else removeUserFromAllLists(newUser.getSlug());
                    }
                }
            }
            throwListChangedIntent(Identifiers.UserListTypeIdentifier.SEARCH);
        }
    }
    public ConversationResponse getConversationResponseById(int conversationId) {
        synchronized (conversationResponses) {
            for (ConversationResponse cachedConversation : conversationResponses) { if (cachedConversation.getConversationId() == conversationId) return cachedConversation; }
        }
        return null;
    }

    /**
     * Checks currentUser and the full-details cache first, then the like, like-me, visitors,
     * matches, match-game, radar and blocked lists in that order, returning the first hit. The
     * bookmark, search and other lists are not searched.
     */
    public UserProfile getUserProfileBySlug(String slug) {
        // Search for profiles
        UserProfile fullDetailsProfile = getFullDetailsProfile(slug);
        if (fullDetailsProfile != null) {
            return fullDetailsProfile;
        } else {
            synchronized (likeList) { for (UserProfile profile : likeList) { if (slug.equals(profile.getSlug())) return profile; } }
            synchronized (likeMeList) { for (UserProfile profile : likeMeList) { if (slug.equals(profile.getSlug())) return profile; } }
            synchronized (visitorsList) { for (UserProfile profile : visitorsList) { if (slug.equals(profile.getSlug())) return profile; } }
            synchronized (matchesList) { for (UserProfile profile : matchesList) { if (slug.equals(profile.getSlug())) return profile; } }
            synchronized (matchGameList) { for (UserProfile profile : matchGameList) { if (slug.equals(profile.getSlug())) return profile; } }
            synchronized (radarList) { for (UserProfile profile : radarList) { if (slug.equals(profile.getSlug())) return profile; } }
            synchronized (blockedList) { for (UserProfile profile : blockedList) { if (slug.equals(profile.getSlug())) return profile; } }
            return null;
        }
    }

    /**
     * The date only moves forward. A cached 12:00 ignores 11:59 and an equal time, while 12:01
     * replaces it together with the new source and broadcasts the slug and the source. A null slug
     * or date does nothing.
     */
    public void updateLastActionDate(@Nullable String slug, @Nullable Date lastActionDate, @NonNull LastActionSourceIdentifier lastActionSourceIdentifier) {
        synchronized (lastActionCache) {
            if (slug != null && lastActionDate != null) {
                LastActionCachingWrapper cachedLastAction = lastActionCache.get(slug);
                if (cachedLastAction == null || cachedLastAction.getLastActionDate() == null || cachedLastAction.getLastActionDate().before(lastActionDate)) {
                    Logger2.debug("DataCachingManager", "socketWakeupDebug:     updateUsersLastActionDateIfNeeded() - slug = " + slug + " | lastActionSourceIdentifier = " + lastActionSourceIdentifier.name());
                    lastActionCache.put(slug, new LastActionCachingWrapper(lastActionDate, lastActionSourceIdentifier));
                    Intent intent = new Intent("NOTIF_CACHED_USERS_LAST_ACTION_AT_CHANGED");
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data", slug);
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", lastActionSourceIdentifier);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                }
            }
        }
    }

    /**
     * Serves as the computeIfAbsent mapping function, so it has to accept the key; each new slug
     * gets its own empty list.
     */
    private static List<MessageStructure> createMessageList(String profileSlug)
    {
        return new ArrayList<>();
    }

    /**
     * Locks pendingDispatchMessages, then conversationMessagesCache, then conversationResponses.
     * The message is appended to the slug's pending list and added to the message cache, or a new
     * conversation-messages response is created for it. It is then set on the matching
     * conversation entry; if no entry matches, a new conversation is cached and broadcast.
     */
    public void addPendingDispatchMessage(@NonNull UserProfile chatPartnerProfile, @NonNull MessageStructure message) {
        synchronized (pendingDispatchMessages) {
            synchronized (conversationMessagesCache) {
                synchronized (conversationResponses) {
                    Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     addPendingDispatchMessageToCachedLists()");
                    List<MessageStructure> pendingDispatches = pendingDispatchMessages.computeIfAbsent(chatPartnerProfile.getSlug(), DataCachingManager::createMessageList);
                    pendingDispatches.add(message);
                }
                boolean successCached;
                if (conversationMessagesCache.addPendingDispatchMessageToCacheIfConversationExistsAndReturnConversationId(chatPartnerProfile.getSlug(), message)) {
                    Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     addPendingDispatchMessageToCachedLists() - addPendingDispatchMessageToCacheIfConversationExistsAndReturnConversationId succeeded");
                    successCached = true;
                }
                else {
                    Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     addPendingDispatchMessageToCachedLists() - addPendingDispatchMessageToCacheIfConversationExistsAndReturnConversationId failed, adding new conversationMessagesResponse manually next");
                    ConversationMessagesResponse cachedMessageResponse = new ConversationMessagesResponse(message, chatPartnerProfile);
                    successCached = conversationMessagesCache.cacheConversationMessagesResponseAndReportSuccess(cachedMessageResponse);
                }
                if (successCached) {
                    Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data", chatPartnerProfile.getSlug());
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                }
                // markAsSeen true raises the conversation's message count, and throwIntent true
                // makes updateConversationWithMessage broadcast itself.
                if (!updateConversationWithMessage(message, chatPartnerProfile.getSlug(), true, message.getType() == ChatMessageTypeIdentifier.MARKETING_MESSAGE.ordinal(), true)) {
                    Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     addPendingDispatchMessageToCachedLists() - updateMessageOfExistingConversationResponseAndReportSuccess failed, adding new ConversationResponse manually next");
                    ConversationResponse cachedConversation = new ConversationResponse(message, chatPartnerProfile);
                    cacheConversationResponse(cachedConversation, true, true);
                }
            }
        }
    }
    /**
     * True when the slug's oldest pending message, at index 0, was created at most timespan ms
     * ago. For example, a timespan of 30,000 and a message created 20,000 ms ago gives true. The
     * Calendar's locale does not change getTimeInMillis, which is plain epoch milliseconds.
     */
    public boolean isPendingDispatchRecent(String profileSlug, long timespan)
    {
        synchronized (pendingDispatchMessages) {
            return pendingDispatchMessages.containsKey(profileSlug)
                    && pendingDispatchMessages.get(profileSlug) != null
                    && pendingDispatchMessages.get(profileSlug).size() > 0
                    && Calendar.getInstance(Locale.GERMANY).getTimeInMillis() - pendingDispatchMessages.get(profileSlug).get(0).getDateCreatedAt().getTime() <= timespan;
        }
    }

    /**
     * Removes the pending message with this id from the slug's list and from the message cache. If
     * the slug's conversation showed this message as its last pending one, it shows the newest
     * remaining pending message instead, or clears the field. Each cache that changed broadcasts
     * its intent.
     */
    public void removePendingDispatchMessage(@NonNull String eventSenderSlug, @NonNull String pendingDispatchMessageId, boolean success) {
        // Removes a pending dispatch message from all caches
        synchronized (pendingDispatchMessages) {
            synchronized (conversationMessagesCache) {
                synchronized (conversationResponses) {
                    List<MessageStructure> pendingDispatches = pendingDispatchMessages.get(eventSenderSlug);
                    if (pendingDispatches != null && pendingDispatches.size() > 0) {
                        for (int i = 0; i < pendingDispatches.size(); i++) {
                            if (pendingDispatches.get(i).getPendingDispatchMessageId().equals(pendingDispatchMessageId)) {
                                pendingDispatches.remove(i);
                                break;
                            }
                        }
                        // The put stores the same list object again. The key is removed once the
                        // list is empty, so containsKey checks such as the one in
                        // isPendingDispatchRecent stay accurate.
                        if (pendingDispatches.size() > 0) {
                            pendingDispatchMessages.put(eventSenderSlug, pendingDispatches);
                        } else {
                            pendingDispatchMessages.remove(eventSenderSlug);
                        }
                    }
                    if (conversationMessagesCache.removePendingDispatchMessageFromCacheIfConversationExistsAndReturnConversationId(eventSenderSlug, pendingDispatchMessageId)) {
                        Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_MESSAGES_LIST_CHANGED");
                        intent.putExtra("FLIRTDS_NOTIF_Param_Data", eventSenderSlug);
                        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                    }
                    for (int i = 0; i < conversationResponses.size(); i++) {
                        ConversationResponse conversationResponse = conversationResponses.get(i);
                        if (!eventSenderSlug.isEmpty() && eventSenderSlug.equals(conversationResponse.getSlug()) && conversationResponse.getLastPendingDispatchMessage() != null && conversationResponse.getLastPendingDispatchMessage().getPendingDispatchMessageId() != null && !conversationResponse.getLastPendingDispatchMessage().getPendingDispatchMessageId().isEmpty() && conversationResponse.getLastPendingDispatchMessage().getPendingDispatchMessageId().equals(pendingDispatchMessageId)) {
                            pendingDispatches = pendingDispatchMessages.get(eventSenderSlug);
                            if (pendingDispatches != null && pendingDispatches.size() > 0) {
                                // markAsSeen false leaves the message and unread counts unchanged.
                                updateConversationWithMessage(pendingDispatches.get(pendingDispatches.size() - 1), eventSenderSlug, false, conversationResponse.getIsMarketingChannel(), false);
                            } else {
                                conversationResponse.setLastPendingDispatchMessage(null);
                            }
                            Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                            LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Updates the first conversation that matches any of three rules: the same marketing flag and
     * conversation id; the same sender slug for a non-marketing message; or a marketing message
     * meeting a marketing-channel conversation. Returns false when nothing matches, leaving the
     * caller to create a new conversation.
     */
    public boolean updateConversationWithMessage(@NonNull MessageStructure message, String senderSlug, boolean markAsSeen, boolean isMarketingTile, boolean throwIntent) {
        synchronized (conversationResponses) {
            Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     updateMessageOfExistingConversationResponseAndReportSuccess");
            for (int i = 0; i < conversationResponses.size(); i++) {
                ConversationResponse currentConversation = conversationResponses.get(i);
                if ((currentConversation.getIsMarketingChannel() == isMarketingTile && currentConversation.getConversationId() == message.getConversationId()) || (senderSlug != null && !senderSlug.isEmpty() && senderSlug.equals(currentConversation.getSlug()) && !(ChatMessageTypeIdentifier.fromInt(message.getType()) == ChatMessageTypeIdentifier.MARKETING_MESSAGE)) || (ChatMessageTypeIdentifier.fromInt(message.getType()) == ChatMessageTypeIdentifier.MARKETING_MESSAGE && currentConversation.getIsMarketingChannel())) {
                    // A message with a pending-dispatch id becomes the conversation's last pending
                    // message. Any other message becomes its last message and clears a pending
                    // message created before it.
                    if (message.getPendingDispatchMessageId() != null && !message.getPendingDispatchMessageId().isEmpty()) {
                        currentConversation.setLastPendingDispatchMessage(message);
                    } else {
                        currentConversation.setLast_message(message);
                        if (currentConversation.getLast_message() != null && currentConversation.getLastPendingDispatchMessage() != null && currentConversation.getLast_message().getDateCreatedAt().after(currentConversation.getLastPendingDispatchMessage().getDateCreatedAt())) {
                            currentConversation.setLastPendingDispatchMessage(null);
                        }
                    }
                    // Counts one more message. Only non-master, non-marketing messages also count
                    // as unread and may advance lastActionAt and the slug's last-action date.
                    if (markAsSeen) {
                        currentConversation.setMessagesCount(currentConversation.getMessagesCount() + 1);
                        if (!message.isMaster() && ChatMessageTypeIdentifier.fromInt(message.getType()) != ChatMessageTypeIdentifier.MARKETING_MESSAGE) {
                            currentConversation.setUnread(currentConversation.getUnread() + 1);
                            if (message.getDateCreatedAt().after(currentConversation.getLastActionAt())) {
                                currentConversation.setLastActionAt(message.getDateCreatedAt());
                                updateLastActionDate(senderSlug, message.getDateCreatedAt(), LastActionSourceIdentifier.CHAT_CONVERSATIONS_LIST_LAST_MESSAGE_DATE);
                            }
                        }
                    }
                    // The conversation's timestamp becomes the newer of its last message and its
                    // last pending message, in Unix seconds. When it changes, the entry is cached
                    // again, which removes it and reinserts it at its new sorted position under
                    // the re-entered lock. The loop does not continue over the changed list
                    // because the method returns right after.
                    long newSeconds;
                    if (currentConversation.getLastPendingDispatchMessage() == null) {
                        newSeconds = Utils.toUnixSeconds(currentConversation.getLast_message().getDateCreatedAt());
                    } else if (currentConversation.getLast_message() == null) {
                        newSeconds = Utils.toUnixSeconds(currentConversation.getLastPendingDispatchMessage().getDateCreatedAt());
                    } else if (currentConversation.getLast_message().getDateCreatedAt().after(currentConversation.getLastPendingDispatchMessage().getDateCreatedAt())) {
                        newSeconds = Utils.toUnixSeconds(currentConversation.getLast_message().getDateCreatedAt());
                    } else {
                        newSeconds = Utils.toUnixSeconds(currentConversation.getLastPendingDispatchMessage().getDateCreatedAt());
                    }
                    if (newSeconds != currentConversation.getTimestamp()) {
                        currentConversation.setTimestamp(newSeconds);
                        cacheConversationResponse(currentConversation, true, true);
                    }

                    if (throwIntent) {
                        Intent intent = new Intent("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                        Logger2.debug("DataCachingManager", "pendingDispatchCachingDebug:     updateMessageOfExistingConversationResponseAndReportSuccess() - throwing intent CACHED_CHAT_CONVERSATIONS_LIST_CHANGED");
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public UserProfile getSelectedProfile() {
        return selectedProfile;
    }

    public void setNeedsProfileRefresh(boolean needsProfileRefresh) {
        this.needsProfileRefresh = needsProfileRefresh;
    }

    public void setNeedsSettingsRefresh(boolean needsSettingsRefresh) {
        this.needsSettingsRefresh = needsSettingsRefresh;
    }

    public void setSearchArea(float searchRadius, float[] searchArea) {
        this.searchRadius = searchRadius;
        this.searchArea = searchArea;
    }

    public float getSearchRadius() {
        return searchRadius;
    }

    public float[] getSearchArea() {
        return searchArea;
    }

    /**
     * Reports true when there is no current user.
     */
    public boolean isCurrentUserEmailAnonymous() {
        if (currentUser != null)
            return currentUser.isEmailAnonymous();
        return true;
    }


    /**
     * Schedules a push notification for a message whose campaign is either not active yet or
     * currently active, provided its notification time is still ahead; for such a message whose
     * time has passed, a scheduled notification is cancelled. Then it removes any entry with the
     * same id and inserts the message so the list stays ordered by campaign notification date,
     * latest first.
     */
    public void addMarketingMessage(@NonNull MarketingMessageContent marketingMessageContent) {
        synchronized (marketingMessages) {
            if(marketingMessageContent.campaignIsNotActiveYet() || marketingMessageContent.campaignIsCurrentlyActive(true)) {
                if (marketingMessageContent.campaignPushNotificationTimeHasNotPassedYet())
                    PushNotificationHelper.scheduleMarketingNotification(marketingMessageContent);
                else
                    PushNotificationHelper.cancelIfScheduled(marketingMessageContent.getMessageId());
            }

            for (int i = 0; i < marketingMessages.size(); i++) {
                MarketingMessageContent marketingMessageContentItem = marketingMessages.get(i);
                if (marketingMessageContentItem.getMessageId() ==
                        marketingMessageContent.getMessageId()) {
                    marketingMessages.remove(i);
                    break;
                }
            }
            // The scan below needs at least one entry, so an empty list receives the message
            // directly.
            if(marketingMessages.size() == 0)
            {
                marketingMessages.add(marketingMessageContent);
                return;
            }
            // Inserted before the first entry with an earlier notification date, otherwise
            // appended. For example, with dates [10, 7, 3] and a new 5: 10 and 7 are not earlier
            // but 3 is, so it lands at index 2, giving [10, 7, 5, 3]. Equal dates go after the
            // existing entries.
            for (int i = 0; i < marketingMessages.size(); i++)
            {
                MarketingMessageContent marketingMessageContentItem = marketingMessages.get(i);
                if(marketingMessageContentItem.getCampaignNotificationDate()
                    .before(marketingMessageContent.getCampaignNotificationDate()))
                {
                    marketingMessages.add(i, marketingMessageContent);
                    break;
                }
                else if(i == marketingMessages.size() -1  )
                {
                    marketingMessages.add(marketingMessageContent);
                    break;
                }

            }
        }


    }

    public void removeFromMatchGameListAt(int position) {
        synchronized (matchGameList) {
            // Positions at or beyond the end of the list are ignored.
            if (position < matchGameList.size()) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCH_GAME);
                matchGameList.remove(position);
            }
        }
    }

    /**
     * For a non-empty slug, removes the profile from the match-game, matches and like lists;
     * removing a match also marks LIKE_ME for refetch. The full-details cache is then adjusted
     * even for an empty slug: LIKE becomes NO_VOTE and MATCH becomes LIKE_ME, with a broadcast.
     * Other votes return unchanged, and a slug with no cached profile is removed from the wrapper.
     */
    public void handleVoteRemoved(String votedUserSlug) {
        if (votedUserSlug != null && !votedUserSlug.isEmpty()) {
            removeFromMatchGameList(votedUserSlug);
            synchronized (matchesList) {
                for (int i = 0; i < matchesList.size(); i++) {
                    if (matchesList.get(i).getSlug().equals(votedUserSlug)) {
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.MATCHES);
                        matchesList.remove(i);
                        markListDirtyAndNotify(Identifiers.UserListTypeIdentifier.LIKE_ME);
                        break;
                    }
                }
            }
            synchronized (likeList) {
                for (int i = 0; i < likeList.size(); i++) {
                    if (likeList.get(i).getSlug().equals(votedUserSlug)) {
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE);
                        likeList.remove(i);
                        break;
                    }
                }
            }
        }
        synchronized (fullDetailsProfilesCache) {
            UserProfile cachedFullDetailsProfile = fullDetailsProfilesCache.getFullDetailsUserProfile(votedUserSlug);
            if (cachedFullDetailsProfile != null) {
                switch (cachedFullDetailsProfile.getVoteIdentifier()) {
                    case LIKE:
                        cachedFullDetailsProfile.setVoteIdentifier(VoteIdentifier.NO_VOTE);
                        break;
                    case MATCH:
                        cachedFullDetailsProfile.setVoteIdentifier(VoteIdentifier.LIKE_ME);
                        break;
                    default:
                        return;
                }
                fullDetailsProfilesCache.updateEntry(cachedFullDetailsProfile);
                Intent intent = new Intent("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED");
                intent.putExtra("FLIRTDS_NOTIF_Param_Data", cachedFullDetailsProfile.getSlug());
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
            }
            else
            {
                fullDetailsProfilesCache.remove(votedUserSlug);
            }
        }
    }

    /**
     * Does nothing for null. A missing createdAt is set to now, so the profile sorts as the newest
     * entry. For a LIKE vote the profile goes into the like list through the socket path, which
     * broadcasts; MATCH only logs. The full-details entry moves from NO_VOTE to LIKE and from
     * LIKE_ME to MATCH; other votes return without changes.
     */
    public void handleOwnLikeInCachedLists(UserProfile likedUser) {
        if (likedUser != null) {
            if (likedUser.getCreatedAt() == null) likedUser.setCreatedAt(new Date(ApiClient.getInstance().getCurrentTimeMillis(true)));
            removeFromMatchGameList(likedUser.getSlug());

            switch (likedUser.getVoteIdentifier()) {
                case LIKE:
                    cacheProfileInListByIdentifier(likedUser, Identifiers.UserListTypeIdentifier.LIKE, true);
                    Logger2.debug("DataCachingManager", "matchGameVoteDebug     :handleOwnLikeInCachedLists( identifier = LIKE");
                    break;
                case MATCH:
                    Logger2.debug("DataCachingManager", "matchGameVoteDebug     :handleOwnLikeInCachedLists( identifier = MATCH");
                    break;
                default:
                    Logger2.debug("DataCachingManager", "matchGameVoteDebug     :handleOwnLikeInCachedLists( identifier = DEFAULT");
                    break;
            }
            synchronized (fullDetailsProfilesCache) {
                String votedUserSlug = likedUser.getSlug();
                UserProfile cachedFullDetailsProfile = fullDetailsProfilesCache.getFullDetailsUserProfile(votedUserSlug);
                if (cachedFullDetailsProfile != null) {
                    switch (cachedFullDetailsProfile.getVoteIdentifier()) {
                        case NO_VOTE:
                            cachedFullDetailsProfile.setVoteIdentifier(VoteIdentifier.LIKE);
                            break;
                        case LIKE_ME:
                            cachedFullDetailsProfile.setVoteIdentifier(VoteIdentifier.MATCH);
                            break;
                        default:
                            return;
                    }
                    fullDetailsProfilesCache.updateEntry(cachedFullDetailsProfile);
                    Intent intent = new Intent("NOTIF_CACHED_FULL_DETAILS_USER_PROFILE_CHANGED");
                    intent.putExtra("FLIRTDS_NOTIF_Param_Data", cachedFullDetailsProfile.getSlug());
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
                }
                else
                {
                    fullDetailsProfilesCache.remove(votedUserSlug);
                }
            }
        }
    }

    /**
     * Requires a non-empty slug. A profile that leaves the like list records its last-action date
     * from the later of its match sort date (createdAt) and its own last-action date. It is then
     * removed from the like-me list and inserted into the matches list through the socket path,
     * which broadcasts.
     */
    void handleUserMatched(UserProfile matchedUser) {
        if (matchedUser != null && matchedUser.getSlug() != null && !matchedUser.getSlug().isEmpty()) {
            removeFromMatchGameList(matchedUser.getSlug());
            synchronized (likeList) {
                for (int i = 0; i < likeList.size(); i++) {
                    if (likeList.get(i).getSlug().equals(matchedUser.getSlug())) {
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE);
                        likeList.remove(i);
                        Date matchSortDate = getProfileSortDate(Identifiers.UserListTypeIdentifier.MATCHES, matchedUser);
                        Date lastActionSortDate = matchedUser.getLastActionDate();
                        if (matchSortDate != null && (lastActionSortDate == null || matchSortDate.after(lastActionSortDate))) {
                            updateLastActionDate(matchedUser.getSlug(), matchSortDate, LastActionSourceIdentifier.MATCHES_LIST_EVENT_DATE);
                        } else if (lastActionSortDate != null) {
                            updateLastActionDate(matchedUser.getSlug(), lastActionSortDate, LastActionSourceIdentifier.MATCHES_LIST_LAST_ACTION_DATE);
                        }
                        break;
                    }
                }
            }
            synchronized (likeMeList) {
                for (int i = 0; i < likeMeList.size(); i++) {
                    if (likeMeList.get(i).getSlug().equals(matchedUser.getSlug())) {
                        throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE_ME);
                        likeMeList.remove(i);
                        break;
                    }
                }
            }
            cacheProfileInListByIdentifier(matchedUser, Identifiers.UserListTypeIdentifier.MATCHES, true);
        }
    }

    /**
     * Purges the profile everywhere, which also drops it from blockedSlugs, then adds it back to
     * the set unless its username starts with '#'. With 90 or more cached blocked entries, the
     * profile is inserted at the front with createdAt set to now. With fewer, the blocked list is
     * requested through DataService instead.
     */
    void handleUserBlockedInCachedLists(UserProfile blockedUser) {
        Logger2.debug("DataCachingManager", "blockDebug:    handleUserBlockedInCachedLists()");
        if (blockedUser != null) {
            Logger2.debug("DataCachingManager", "blockDebug:    handleUserBlockedInCachedLists() - blockedUser = " + blockedUser.getUsername());
            removeUserFromAllLists(blockedUser.getSlug());
            synchronized (blockedSlugs) { if (!blockedUser.getUsername().startsWith("#")) { blockedSlugs.add(blockedUser.getSlug()); } }
            synchronized (blockedList) {
                if (blockedList.size() >= 90) {
                    blockedUser.setCreatedAt(new Date(ApiClient.getInstance().getCurrentTimeMillis(true)));
                    blockedList.add(0, blockedUser);
                } else {
                    DataService.getInstance().requestBlockedUsersList(90, 0, false);
                }
            }
        }
    }

    public boolean isFilterActive() {
        return filterActive;
    }

    public void setFilterActive(boolean filterActive) {
        this.filterActive = filterActive;
    }

    /**
     * The status has to be stored under the coupon code itself; unknown codes read as 0. Only a
     * positive status other than 200, 204 and 500 counts as a failure, so 404 gives true and 500
     * gives false.
     */
    public boolean hasFailedCouponRedeem(String s) {
        String couponCode = extractCouponCode(s);
        if (couponCode == null) return false;
        Integer code = requestStatusCodes.getOrDefault(couponCode, 0);
        return code != null && code > 0 && code != 200 && code != 204 && code != 500;
    }

    public boolean hasBlockedProfiles() {
        synchronized (blockedList) {
            return blockedList.size() > 0;
        }
    }

    public boolean hasPendingGalleryProfiles() {
        synchronized (galleryAccessList) { if (galleryAccessList.size() > 0) return true; }
        synchronized (galleryRequestList) { if (galleryRequestList.size() > 0) return true; }
        return false;
    }

    /**
     * Null keys are ignored; a later call with the same key overwrites the status.
     */
    public void putRequestStatusCode(String endpoint, int statusCode) {
        if (endpoint != null) {
            requestStatusCodes.put(endpoint, statusCode);
        }
    }

    public boolean hasRequestStatusCode(String endpoint) {
        if (endpoint != null) {
            return requestStatusCodes.containsKey(endpoint);
        }
        return false;
    }

    /**
     * Only URLs that contain the coupon deep-link id resource qualify, and the code is the last
     * '/'-separated segment. String.split drops trailing empty parts, so 'x/CODE/' also yields
     * CODE, while a URL without any '/' returns null.
     */
    @Nullable
    public String extractCouponCode(String deepLinkUrl) {
        if (deepLinkUrl == null || !deepLinkUrl.contains(MyApplication.getInstance().getString(dating.tindoo.app.R.string.DEEPLINK_ID_COUPON_REDEEM))) {
            return null;
        }
        String[] parts = deepLinkUrl.split("/");
        if (parts.length >= 2 && parts[parts.length - 1] != null) {
            return parts[parts.length - 1];
        }
        return null;
    }

    public boolean isIgnoredSlug(String slug) {
        synchronized (ignoredSlugs) {
            return ignoredSlugs.contains(slug);
        }
    }

    public boolean isBlockedSlug(String slug) {
        synchronized (blockedSlugs) {
            return blockedSlugs.contains(slug);
        }
    }

    public void setPromoEnabled(boolean promoEnabled) {
        this.promoEnabled = promoEnabled;
    }

    public boolean isPromoEnabled() {
        return promoEnabled;
    }

    public int getPendingCount() {
        return pendingCount;
    }

    public boolean hasPendingCount() {
        return pendingCount > 0;
    }

    /**
     * Synchronizes on the singleton instance. Returns false for null or empty slugs and when there
     * is no current user with a slug.
     */
    public synchronized boolean isCurrentUserSlug(String slug) {
        return slug != null
                && !slug.isEmpty()
                && currentUser != null
                && currentUser.getSlug() != null
                && !currentUser.getSlug().isEmpty()
                && slug.equals(currentUser.getSlug());
    }

    /**
     * With shouldRemoveCurrentUserInfo, the current user, the stored slug, the error-report user
     * and the ignored, blocked and match-game slug sets are reset first. Both modes clear
     * conversations, marketing messages, labels, the like, like-me, matches, visitors, blocked,
     * match-game and radar lists, full details, last actions, throttle and writing times, and user
     * dates. The bookmark, search, eyecatcher, gallery and proposal lists, pending slugs, payment
     * processes and promo tiles are kept.
     */
    public void clearAllCaches(boolean shouldRemoveCurrentUserInfo) {
        if (shouldRemoveCurrentUserInfo) {
            currentUser = null;
            SharedPreferencesManager.getInstance().setCurrentlyUsedSlug(null);
            ErrorReporter.setUser(null);
            synchronized (ignoredSlugs) {
                ignoredSlugs.clear();
            }
            synchronized (blockedSlugs) {
                blockedSlugs.clear();
            }
            synchronized (matchGameSlugs) {
                matchGameSlugs.clear();
            }
        }

        clearConversationData();
        clearMarketingMessages(true);
        clearAllPrimaryValues();
        clearSocialLists();
        clearBlockedList(true);
        clearFullDetailsUserProfiles(true);
        clearMatchGameList(true);
        clearRadarList(true);
        clearLastActionCache();
        clearThrottleTimes();
        clearWritingTimestamps();
        clearUserDates();
    }

    private void clearUserDates() {
        synchronized (userDates) {
            userDates.clear();
        }
    }

    private void clearWritingTimestamps() {
        synchronized (writingTimestamps) {
            writingTimestamps.clear();
        }
    }

    private void clearThrottleTimes() {
        synchronized (throttleTimes) {
            throttleTimes.clear();
        }
    }

    public void setProductFilter(SearchPreferences productFilter) {
        this.productFilter = productFilter;
    }
    /**
     * Never returns null: a null filter is replaced by a new SearchPreferences, which is kept.
     */
    public SearchPreferences getProductFilter() {
        if (productFilter == null) {
            productFilter = new SearchPreferences();
        }
        return productFilter;
    }
    /**
     * The map reference is swapped rather than copied, so later changes to the caller's map show
     * through; receivers learn of the swap from the filtered-products intent.
     */
    public synchronized void setFilteredProducts(HashMap<String, ArrayList<CatlopProduct>> filteredProducts) {
        DataCachingManager.filteredProducts = filteredProducts;
        Intent intent = new Intent("NOTIF_CACHED_FILTERED_PRODUCTS_CHANGED");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    public synchronized HashMap<String, ArrayList<CatlopProduct>> getFilteredProducts() {
        return filteredProducts;
    }
    /**
     * Uses each event's visibility window rather than its event window, parsed the same way as in
     * initializePromoTileEvents. An event is returned only when now lies strictly inside that
     * window, and an event with a null parsed date is left out.
     */
    public ArrayList<PromoTileEvent> getCurrentlyVisiblePromoTileEvents()
    {
        ArrayList<PromoTileEvent> currentlyVisiblePromoTileEvents = new ArrayList<>();

        if(promoTileEvents != null && promoTileEvents.length > 0 && promoTileEvents[0] != null) {
            Date now = new Date();

            for (PromoTileEvent pTE : promoTileEvents) {
                Date dateFrom;
                Date dateTo;
                if (pTE.getTimestampsReferToDeviceTimezone()) {
                    dateFrom = Utils.parseIsoDateTime(pTE.getVisibilityStartDateString());
                } else {
                    dateFrom = Utils.parseIsoDate(pTE.getVisibilityStartDateString());
                }

                if (pTE.getTimestampsReferToDeviceTimezone()) {
                    dateTo = Utils.parseIsoDateTime(pTE.getVisibilityEndDateString());
                } else {
                    dateTo = Utils.parseIsoDate(pTE.getVisibilityEndDateString());
                }

                if (dateFrom != null && dateTo != null) {
                    Logger2.debug("DataCachingManager", "promoTileDebug:    promoTileEvent visibility starts at " + dateFrom.toLocaleString());
                    Logger2.debug("DataCachingManager", "promoTileDebug:    promoTileEvent visibility ends at " + dateTo.toLocaleString());
                    Logger2.debug("DataCachingManager", "promoTileDebug:    now it is " + now.toLocaleString());

                    if (now.after(dateFrom) && now.before(dateTo)) {
                        currentlyVisiblePromoTileEvents.add(pTE);
                    }
                }
            }
        }
        Logger2.debug("DataCachingManager", "promoTileDebug:    getCurrentlyVisiblePromoTileEvents() - currentlyVisiblePromoTileEvents.size() = " + currentlyVisiblePromoTileEvents.size());

        return currentlyVisiblePromoTileEvents;
    }

    /**
     *  Marks a promo-tile-item redeemed and saves it into the local file.
     */
    public void setPromoItemRedeemed(String promoTileEventName, int promoTileItemPosition, PromoTileItem promoTileItem, boolean redeemed)
    {
        PromoTileEvent[] events = promoTileEvents;
        if(events != null && events.length > 0 && events[0] != null)
        {
            for(PromoTileEvent pTE : events)
            {
                // Matches on the event name and on the voucher code of the item at
                // promoTileItemPosition, the index that initializePromoTileEvents reported; only
                // the first matching event is changed.
                if(pTE != null && pTE.getEventName().equals(promoTileEventName) && promoTileItemPosition >= 0 && pTE.getPromoTileItems().length > 0
                        && pTE.getPromoTileItems()[promoTileItemPosition].getVoucherCode().equals(promoTileItem.getVoucherCode()))
                {
                    pTE.getPromoTileItems()[promoTileItemPosition].setRedeemed(redeemed);

                    // Write the changes into the local file
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    // The whole event array is serialised and stored under the current user's
                    // slug, which is where initializePromoTileEvents reads the redeemed flags back
                    // from; this step needs a current user.
                    JsonNode treeOfPromoTileEventList = mapper.valueToTree(promoTileEvents);
                    SharedPreferencesManager.getInstance().storePromoTileEventsJson(currentUser.getSlug(), treeOfPromoTileEventList.toString());

                    // Notify the changed item
                    Intent promoTileChanged = new Intent("NOTIF_CACHED_PROMO_TILE_ITEM_CHANGED");
                    // The broadcast carries only the item's position, not the event name.
                    promoTileChanged.putExtra("PROMO_TILE_CHANGED_ITEMS_POSITION", promoTileItemPosition);
                    LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(promoTileChanged);
                    return;
                }
            }
        }
    }

    void clearLikeList(boolean shouldThrowIntent) {
        synchronized (likeList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.LIKE.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.LIKE.ordinal(), -1L);
            if (shouldThrowIntent) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.LIKE);
            }
            likeList.clear();
        }
    }

    void clearVisitorsList(boolean shouldThrowIntent) {
        synchronized (visitorsList) {
            needsRefresh.put(Identifiers.UserListTypeIdentifier.VISITORS.ordinal(), true);
            lastFetchTimes.put(Identifiers.UserListTypeIdentifier.VISITORS.ordinal(), -1L);
            if (shouldThrowIntent) {
                throwListChangedIntent(Identifiers.UserListTypeIdentifier.VISITORS);
            }
            visitorsList.clear();
        }
    }

    public HashMap<Integer, CatlopPaymentProcess> getPaymentProcesses() {
        return paymentProcesses;
    }

    /**
     * Persists first and keeps the in-memory entry only when SharedPreferencesManager reports that
     * the store succeeded. On failure, any older entry under that id is removed too. Errors of any
     * kind are reported and give false.
     */
    public boolean cachePaymentProcess(@NonNull CatlopPaymentProcess process) {
        try {
            JsonNode node = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                    .convertValue(process, JsonNode.class);
            if (SharedPreferencesManager.getInstance().storePaymentProcess(node.toString(), process)) {
                paymentProcesses.put(process.getPaymentID(), process);
                return true;
            }
            paymentProcesses.remove(Integer.valueOf(process.getPaymentID()));
            return false;
        } catch (Throwable e) {
            ErrorReporter.logException(e);
            return false;
        }
    }

    /**
     * Finds a process that is not reported, has a status below 200, has no Google order id and no
     * receipt id, and has a product and a provider set. The provider must match. sku and
     * blockingPaymentId narrow the search only when they are non-null or non-zero, and aborted
     * processes count only with allowAborted. The first hit in HashMap order is returned, and that
     * order is unspecified when several qualify.
     */
    public CatlopPaymentProcess getCachedEmptyPaymentProcess(@NonNull String provider, String sku, int blockingPaymentId, boolean allowAborted) {
        for (Map.Entry<Integer, CatlopPaymentProcess> entry : paymentProcesses.entrySet()) {
            CatlopPaymentProcess process = entry.getValue();
            if (process != null && !process.isReported()
                    && process.getStatus() < 200
                    && process.getProduct() != null
                    && process.getProduct().getProvider() != null
                    && process.getGoogleOrderId() == null
                    && process.getProduct().getProduct() != null
                    && process.getReceiptId() == null
                    && provider.equals(process.getProduct().getProvider())
                    && (sku == null || process.getProduct().getProduct().equals(sku))
                    && (blockingPaymentId == 0 || blockingPaymentId == process.getPaymentID())
                    && (allowAborted || !process.isAborted())) {
                Logger2.debug("DataCachingManager/PaymentDebug",
                        "getCachedEmptyGoogleCatlopPaymentProcess found. payID: " + process.getPaymentID()
                        + " blockingPaymentID: " + blockingPaymentId + " sku: " + process.getProduct().getProduct()
                        + " allowAborted? " + allowAborted + " isAborted? " + process.isAborted());
                return process;
            }
        }
        return null;
    }

    /**
     * Only reports problems. Runs only when purchase.c() contains the sku and both the server
     * product id and the orderId value are present. For each cached process with a Google order
     * id, it compares the process's product id and sku with those values and logs a non-fatal
     * error describing any mismatch. Nothing is changed.
     */
    public void verifyCachedPaymentProcesses(@NonNull Purchase purchase, String sku, @NonNull ProductListElementGetResponse productResponse) {
        if (purchase.c().contains(sku)) {
            String orderId = purchase.b();
            int serverProductId = productResponse.getServerProductId();
            if (serverProductId > 0 && StringUtils.isNotEmpty(orderId)) {
                for (Map.Entry<Integer, CatlopPaymentProcess> entry : paymentProcesses.entrySet()) {
                    CatlopPaymentProcess process = entry.getValue();
                    if (process != null && StringUtils.isNotEmpty(process.getGoogleOrderId())) {
                        String mismatch;
                        if (serverProductId == process.getProduct().getProductId()
                                && !sku.equals(process.getProduct().getProduct())) {
                            mismatch = "productID " + serverProductId + " matches but cached sku "
                                    + process.getProduct().getProduct() + " is not matching " + sku;
                        } else if (!sku.equals(process.getProduct().getProduct())
                                && orderId.equals(process.getGoogleOrderId())) {
                            mismatch = orderId + " matches but cached sku "
                                    + process.getProduct().getProduct() + " is not matching " + sku;
                        } else if (serverProductId != process.getProduct().getProductId()
                                && orderId.equals(process.getGoogleOrderId())) {
                            mismatch = orderId + " matches but cached productID "
                                    + process.getProduct().getProductId() + " is not matching " + serverProductId;
                        } else {
                            mismatch = null;
                        }
                        // Adds a second finding when a reported process still has a status below
                        // 200 and purchase.f() returns 1; both findings are joined into one
                        // message.
                        if (process.isReported() && process.getStatus() < 200 && purchase.f() == 1) {
                            mismatch = (mismatch != null ? mismatch + ". " : "")
                                    + "cached process marked as reported but cached status is " + process.getStatus();
                        }
                        if (mismatch != null) {
                            String message = "cached CATLOP payment process " + process.getPaymentID()
                                    + " has mismatching data. " + mismatch;
                            ErrorReporter.logNonFatal(new Throwable(message), message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Looks a process up by order id first, then by comparing each stored receipt id with the
     * string NetworkIdentity.sha1Hex derives from purchase.h(). Returns the first match in map
     * order, or null.
     */
    public CatlopPaymentProcess findPaymentProcessByPurchase(@NonNull Purchase purchase) {
        String purchaseId = purchase.b();
        if (StringUtils.isNotEmpty(purchaseId)) {
            for (Map.Entry<Integer, CatlopPaymentProcess> entry : paymentProcesses.entrySet()) {
                String orderId = entry.getValue().getGoogleOrderId();
                if (purchaseId.equals(orderId)) {
                    return entry.getValue();
                }
            }
        }
        String receiptHash = NetworkIdentity.sha1Hex(purchase.h());
        if (StringUtils.isNotEmpty(receiptHash)) {
            for (Map.Entry<Integer, CatlopPaymentProcess> entry : paymentProcesses.entrySet()) {
                String receipt = entry.getValue().getReceiptId();
                if (receiptHash.equals(receipt)) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    public void loadPaymentProcessesIfEmpty() {
        // Loads from SharedPreferencesManager only while the map is empty, so stored entries never
        // overwrite entries already in memory.
        if (paymentProcesses.size() <= 0) {
            HashMap<Integer, CatlopPaymentProcess> processes = SharedPreferencesManager.getInstance().loadPaymentProcesses();
            if (processes != null && processes.size() > 0)
                paymentProcesses.putAll(processes);
        }
    }

    /**
     * Returns an empty string rather than null when no user or slug is set.
     */
    public String getCurrentUserSlug() {
        if (getInstance().getCurrentUser() != null) {
            String slug = getInstance().getCurrentUser().getSlug();
            if (StringUtils.isNotEmpty(slug)) {
                return slug;
            }
        }
        return "";
    }

    public void clearAllPrimaryValues() {
        synchronized (primaryValues) {
            primaryValues.clear();
        }
        synchronized (secondaryValues) {
            secondaryValues.clear();
        }
    }

    private void clearLastActionCache() {
        synchronized (lastActionCache) {
            lastActionCache.clear();
        }
    }

    /**
     * The slug of the conversation the chat screen last showed.
     */
    private volatile String openConversationSlug;

    /**
     * The slug is only ever overwritten, never cleared, so isConversationOpen also checks the
     * current page.
     */
    public void markConversationOpened(String slug) {
        openConversationSlug = slug;
    }

    /**
     * True while the chat screen is the current page and shows the conversation with this slug.
     */
    public boolean isConversationOpen(String slug) {
        com.example.myapp.ViewManager viewManager = com.example.myapp.ViewManager.getInstance();
        return slug != null && slug.equals(openConversationSlug) && viewManager != null
                && viewManager.getCurrentPage2() == Identifiers.PageIdentifier.Page_Chat;
    }
}
