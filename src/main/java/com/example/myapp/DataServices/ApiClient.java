/*
 * Wraps each server call in a method that names an ApiEndpoints entry, an optional request body
 * and the values for its URL, and every such call goes through callWithKey. callWithKey builds the
 * URL from getBaseUrl, the path placeholders and the query names, puts the session's api key into
 * the headers, runs exchange and records the status code that isConnected reads. Login-style calls
 * go through the private login helper, which keeps their type in runningLogins while the request
 * runs, so the is...RequestRunning checks can see it. refreshData fetches the config JSON and then
 * the product list on the RequestExecutor, and until they arrive the config getters return false,
 * null or their fallback. The server time is stored together with the elapsedRealtime at which it
 * was valid, so it can be advanced without relying on the device clock.
 */
package com.example.myapp.DataServices;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.adjust.sdk.AdjustAttribution;
import com.example.myapp.DataServices.ApiEndpoints.Endpoint;
import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.CatlopProductList;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.PreferenceIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.RequestExecutor;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import app.util.Logger2;
import app.util.Utils;
import dating.tindoo.app.R;

import net.dorredex.lib.NetworkIdentity;

/**
 * The app's server API: one method per call the requests make, each one HTTP request to the
 * endpoint ApiEndpoints names, answered as an ApiResponse (HTTP errors are returned, not thrown).
 * It also holds what the server tells the app at start: the app config (api/config), the server
 * time and the product list.
 */
public class ApiClient extends net.dorredex.lib.ApiClient {

    private static final String TAG = "ApiClient";

    /**
     * Created lazily by getInstance and shared by all callers.
     */
    private static ApiClient instance;
    /**
     * Set only through setBaseUrl; null lets getBaseUrl fall through to the string resource.
     */
    private static String baseUrl;

    /**
     * Starts as an empty object, so before refreshData succeeds every config flag reads false,
     * every text null and every number its fallback; it is replaced as a whole, never edited.
     */
    private JsonNode config = MAPPER.createObjectNode();
    /**
     * Volatile because loadProductList publishes it from a RequestExecutor thread while the
     * getters read it elsewhere; it stays null until the first successful load.
     */
    private volatile CatlopProductList productList;
    /**
     * Login types whose request is in flight; every access synchronizes on the set itself.
     */
    private final Set<String> runningLogins = new HashSet<>();
    /**
     * Status of the most recent response from callWithKey; isConnected compares it with
     * NO_CONNECTION.
     */
    private int lastStatusCode;

    /**
     * Server time in ms as last reported; 0 means unknown.
     */
    private long serverTime;
    /**
     * The elapsedRealtime at which serverTime was valid, used to advance it.
     */
    private long serverTimeElapsed;
    private String persistId;

    /**
     * Synchronized so that two threads racing on the first call still share one instance.
     */
    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /** Points the layer at another server (tests); null returns to the setting. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * The server's base URL: the system property server_base_url, else the one set by
     * setBaseUrl, else the string resource server_base_url. Always ends with "/".
     */
    public static String getBaseUrl() {
        // The system property wins over setBaseUrl, which wins over the resource; an empty string
        // counts as unset at each step.
        String url = System.getProperty("server_base_url");
        if (url == null || url.isEmpty()) url = baseUrl;
        if (url == null || url.isEmpty()) url = MyApplication.getInstance().getString(R.string.server_base_url);
        // The slash is added only when missing, so endpoint paths can be appended directly:
        // "x/api" and "x/api/" both give "x/api/".
        return url.endsWith("/") ? url : url + "/";
    }

    // ---- the one place calls become HTTP requests

    private static String encode(Object value) {
        // URLEncoder uses form encoding, where a space becomes "+". A literal plus is already
        // "%2B" at that point, so replacing "+" with "%20" changes only spaces; for example, "a
        // b+c" becomes "a%20b%2Bc".
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return String.valueOf(value);
        }
    }

    /**
     * values fill the path's {params} in order, then the endpoint's query names in order (a null
     * query value is left out).
     */
    private <T> ApiResponse<T> callWithKey(Endpoint endpoint, String apiKey, Object body, Class<T> type, Object... values) {
        StringBuilder url = new StringBuilder(getBaseUrl());
        String path = endpoint.path;
        int next = 0;
        int open;
        // Each {name} placeholder is replaced, left to right, by the next value, whatever name is
        // inside the braces, so the caller must supply at least one value per placeholder.
        // Example: the path "users/{slug}/likes" with values "a b", 20 gives "users/a%20b/likes"
        // and leaves next at 1.
        while ((open = path.indexOf('{')) >= 0) {
            int close = path.indexOf('}', open);
            url.append(path, 0, open).append(encode(values[next++]));
            path = path.substring(close + 1);
        }
        url.append(path);
        char separator = '?';
        // Query names take the remaining values in order. A missing or null value skips its name
        // but still uses up its slot, so later names keep their positions. Continuing the example
        // with query names limit and offset: "?limit=20" is appended, and offset, which has no
        // value, is left out.
        for (String name : endpoint.query) {
            Object value = next < values.length ? values[next] : null;
            next++;
            if (value != null) {
                url.append(separator).append(name).append('=').append(encode(value));
                separator = '&';
            }
        }
        // An explicit apiKey wins; otherwise the current session's key is used, and with no
        // session the headers are built with null.
        if (apiKey == null && DataService.getInstance().getSession() != null) {
            apiKey = DataService.getInstance().getSession().getApiKey();
        }
        HttpHeaders headers = MyRestClient.getDefaultHeader(apiKey);
        // The endpoint's method string must be a valid HttpMethod name, or valueOf throws before
        // any request is sent.
        ApiResponse<T> response = exchange(url.toString(), HttpMethod.valueOf(endpoint.method), headers, body, type);
        // Recorded for every call, failures included, so isConnected reflects the latest attempt.
        lastStatusCode = response.statusCode;
        Logger2.debug(TAG, endpoint.method + " " + endpoint.path + " -> " + response.statusCode);
        return response;
    }

    /**
     * Same as callWithKey, using the session's key.
     */
    private <T> ApiResponse<T> call(Endpoint endpoint, Object body, Class<T> type, Object... values) {
        return callWithKey(endpoint, null, body, type, values);
    }

    /**
     * Builds a JSON object body from alternating key and value arguments, keeping their insertion
     * order and keeping null values in the map. Keys must be Strings and the argument count must
     * be even, otherwise a cast or index error is thrown.
     */
    private static Map<String, Object> json(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Marks type as running while the request is in flight, so isFacebookRequestRunning and the
     * other two checks can report it; the finally removes it even when the call throws.
     */
    private <T> ApiResponse<T> login(String type, Endpoint endpoint, Object body, Class<T> resultType, Object... values) {
        synchronized (runningLogins) {
            runningLogins.add(type);
        }
        try {
            return call(endpoint, body, resultType, values);
        } finally {
            synchronized (runningLogins) {
                runningLogins.remove(type);
            }
        }
    }

    // ---- login, registration

    public <T> ApiResponse<T> authenticateWithPassword(String usernameOrEmail, String password, Class<T> type) {
        return call(ApiEndpoints.AUTH_PASSWORD, json("usernameOrEmail", usernameOrEmail, "password", password), type);
    }

    /**
     * Only the name differs from authenticateWithPassword; it does not go through the private
     * login helper, so it is not tracked in runningLogins.
     */
    public <T> ApiResponse<T> login(String email, String password, Class<T> type) {
        return authenticateWithPassword(email, password, type);
    }

    /**
     * loginType is also the runningLogins entry, so passing "google" or "apple" makes the matching
     * is...RequestRunning check true while the request runs.
     */
    public <T> ApiResponse<T> authenticate(String loginType, String identifier, String auth, Class<T> type) {
        return login(loginType, ApiEndpoints.AUTH_LOGIN, json("type", loginType, "identifier", identifier, "auth", auth), type);
    }

    /**
     * Tracked under "facebook", as is registerWithFacebook.
     */
    public <T> ApiResponse<T> authenticateWithFacebook(String facebookId, String accessToken, Class<T> type) {
        return login("facebook", ApiEndpoints.AUTH_FACEBOOK, json("facebookId", facebookId, "accessToken", accessToken), type);
    }

    public <T> ApiResponse<T> registerWithFacebook(RegistrationRequestDto registration, Class<T> type) {
        return login("facebook", ApiEndpoints.REGISTER_FACEBOOK, registration, type);
    }

    /**
     * Sends no body and no URL values; the session's api key in the headers is the only input.
     */
    public <T> ApiResponse<T> autoLoginAndGetOwnProfileAsChain(Class<T> type) {
        return call(ApiEndpoints.AUTO_LOGIN, null, type);
    }

    public <T> ApiResponse<T> registerPost(RegistrationRequestDto registration, Class<T> type) {
        return call(ApiEndpoints.REGISTER, registration, type);
    }

    public <T> ApiResponse<T> registerConfirm(String token, Class<T> type) {
        return call(ApiEndpoints.REGISTER_CONFIRM, json("token", token), type);
    }

    public <T> ApiResponse<T> registerProfileEmail(String email, String password, Class<T> type) {
        return call(ApiEndpoints.REGISTER_EMAIL, json("email", email, "password", password), type);
    }

    public <T> ApiResponse<T> validateRegistration(ValidateRegistrationRequestDto data, Class<T> type) {
        return call(ApiEndpoints.VALIDATE, data, type);
    }

    public <T> ApiResponse<T> requestPasswordReset(String usernameOrEmail, Class<T> type) {
        return call(ApiEndpoints.PASSWORD_RESET, json("usernameOrEmail", usernameOrEmail), type);
    }

    // ---- profile and settings

    /** slug null: the own profile of apiKey (or of the session when apiKey is null). */
    public <T> ApiResponse<T> getUserProfile(String slug, String apiKey, boolean createVisit, Class<T> type) {
        // Without a slug the own-profile endpoint is used and createVisit is ignored; with a slug,
        // the slug fills the first URL slot and createVisit the next.
        if (slug == null) {
            return callWithKey(ApiEndpoints.PROFILE_OWN, apiKey, null, type);
        }
        return callWithKey(ApiEndpoints.PROFILE, apiKey, null, type, slug, createVisit);
    }

    public <T> ApiResponse<T> updateUserProfile(UserProfileUpdateRequestDto update, Class<T> type) {
        return call(ApiEndpoints.PROFILE_UPDATE, update, type);
    }

    public <T> ApiResponse<T> deactivateProfile(Class<T> type) {
        return call(ApiEndpoints.PROFILE_DEACTIVATE, null, type);
    }

    public <T> ApiResponse<T> updatePassword(String password, Class<T> type) {
        return call(ApiEndpoints.PASSWORD_UPDATE, json("password", password), type);
    }

    /**
     * The coordinates are sent as JSON numbers in the body, not in the URL.
     */
    public <T> ApiResponse<T> postLocation(double latitude, double longitude, Class<T> type) {
        return call(ApiEndpoints.LOCATION, json("latitude", latitude, "longitude", longitude), type);
    }

    public <T> ApiResponse<T> setProperty(String key, int value, Class<T> type) {
        return call(ApiEndpoints.PROPERTY, json("key", key, "value", value), type);
    }

    public <T> ApiResponse<T> setPropertiesAsChain(boolean consentedMarketing, boolean consentedAnalytics, boolean isUserInEEA, Class<T> type) {
        return call(ApiEndpoints.PROPERTIES_CHAIN, json("consentedMarketing", consentedMarketing, "consentedAnalytics", consentedAnalytics, "isUserInEEA", isUserInEEA), type);
    }

    /**
     * The identifier object is put into the body as it is, so its JSON form depends on how the
     * mapper serializes PreferenceIdentifier.
     */
    public <T> ApiResponse<T> assignPreference(String key, PreferenceIdentifier identifier, Class<T> type) {
        return call(ApiEndpoints.PREFERENCE_ASSIGN, json("key", key, "identifier", identifier), type);
    }

    public <T> ApiResponse<T> removeAllPreference(Class<T> type) {
        return call(ApiEndpoints.PREFERENCE_REMOVE_ALL, null, type);
    }

    public <T> ApiResponse<T> getSettingsProfile(Class<T> type) {
        return call(ApiEndpoints.SETTINGS, null, type);
    }

    /** Values nobody set (null, a search gender of -1) are left out, so the server keeps its own. */
    public <T> ApiResponse<T> updateSettings(Boolean autoUnlockImages, Boolean searchRadar, int searchGender, Integer searchIntention, Integer searchAgeFrom, Integer searchAgeTo,
                                             Boolean notificationEmailDaily, Boolean notificationEmailMessage, Boolean notificationEmailBookmark, Boolean notificationEmailVisit, Class<T> type) {
        // searchGender is a primitive, so any negative value is mapped to null here.
        Map<String, Object> body = json("autoUnlockImages", autoUnlockImages, "searchRadar", searchRadar, "searchGender", searchGender < 0 ? null : searchGender,
                "searchIntention", searchIntention, "searchAgeFrom", searchAgeFrom, "searchAgeTo", searchAgeTo, "notificationEmailDaily", notificationEmailDaily,
                "notificationEmailMessage", notificationEmailMessage, "notificationEmailBookmark", notificationEmailBookmark, "notificationEmailVisit", notificationEmailVisit);
        // Drops every null entry, so only the fields that were set reach the server. Example:
        // searchGender -1, searchRadar true and everything else null sends {"searchRadar":true}.
        body.values().removeIf(java.util.Objects::isNull);
        return call(ApiEndpoints.SETTINGS_UPDATE, body, type);
    }

    public <T> ApiResponse<T> getProfileLogin(String loginType, Class<T> type) {
        // loginType fills the endpoint's first URL slot, whether that is a path placeholder or a
        // query name.
        return call(ApiEndpoints.PROFILE_LOGINS, null, type, loginType);
    }

    public <T> ApiResponse<T> createProfileLogin(String loginType, String identifier, String auth, Class<T> type) {
        // Tracked in runningLogins under loginType, as in authenticate; connectProfileLogin does
        // the same.
        return login(loginType, ApiEndpoints.PROFILE_LOGIN_CREATE, json("type", loginType, "identifier", identifier, "auth", auth), type);
    }

    public <T> ApiResponse<T> connectProfileLogin(String loginType, String identifier, String auth, Class<T> type) {
        return login(loginType, ApiEndpoints.PROFILE_LOGIN_CONNECT, json("type", loginType, "identifier", identifier, "auth", auth), type);
    }

    public <T> ApiResponse<T> deleteProfileLogin(String loginType, String identifier, Class<T> type) {
        // loginType and identifier fill the URL slots in that order; no body is sent.
        return call(ApiEndpoints.PROFILE_LOGIN_DELETE, null, type, loginType, identifier);
    }

    /**
     * Typed to JsonNode, so the caller gets the raw response tree.
     */
    public ApiResponse<JsonNode> createProfileDebug(ObjectNode debugData) {
        return call(ApiEndpoints.PROFILE_DEBUG, debugData, JsonNode.class);
    }

    public <T> ApiResponse<T> createDeviceNotification(String token, Class<T> type) {
        return call(ApiEndpoints.DEVICE_NOTIFICATION_CREATE, json("token", token), type);
    }

    public <T> ApiResponse<T> deleteDeviceNotification(String token, Class<T> type) {
        // Unlike createDeviceNotification, the token goes into the URL, encoded, rather than into
        // a body.
        return call(ApiEndpoints.DEVICE_NOTIFICATION_DELETE, null, type, token);
    }

    public <T> ApiResponse<T> setDeviceAdId(String adId, Class<T> type) {
        return call(ApiEndpoints.DEVICE_AD_ID, json("adId", adId), type);
    }

    public <T> ApiResponse<T> setAdjustToken(String token, Class<T> type) {
        return call(ApiEndpoints.ADJUST_TOKEN, json("token", token), type);
    }

    // ---- images and media

    public <T> ApiResponse<T> setImageAvatar(int imageId, Class<T> type) {
        // imageId fills the URL; the image calls below pass their id the same way.
        return call(ApiEndpoints.IMAGE_AVATAR_SET, null, type, imageId);
    }

    public <T> ApiResponse<T> removeImageAvatar(Class<T> type) {
        return call(ApiEndpoints.IMAGE_AVATAR_REMOVE, null, type);
    }

    public <T> ApiResponse<T> setImageHidden(int imageId, Class<T> type) {
        return call(ApiEndpoints.IMAGE_HIDDEN_SET, null, type, imageId);
    }

    public <T> ApiResponse<T> removeImageHidden(int imageId, Class<T> type) {
        return call(ApiEndpoints.IMAGE_HIDDEN_REMOVE, null, type, imageId);
    }

    public <T> ApiResponse<T> deleteImage(int imageId, Class<T> type) {
        return call(ApiEndpoints.IMAGE_DELETE, null, type, imageId);
    }

    public <T> ApiResponse<T> prepareMediaUpload(String mediaType, int count, Class<T> type) {
        return call(ApiEndpoints.MEDIA_PREPARE, json("type", mediaType, "count", count), type);
    }

    // ---- people

    public <T> ApiResponse<T> getSearchDistanceUsersList(int limit, int offset, Class<T> type) {
        // limit and offset fill the URL slots in that order; the list calls below follow the same
        // pattern, with markAsRead third where they take it.
        return call(ApiEndpoints.SEARCH_DISTANCE, null, type, limit, offset);
    }

    public <T> ApiResponse<T> getSearchPreferencesUsersList(Object gender, Object searchedGender, Object limit, Object offset, Object minAge, Object maxAge,
                                                            Object latitude, Object longitude, Object radius, Object onlineOnly, Class<T> type) {
        // The ten filters fill the URL slots in this order; a null one is dropped wherever its
        // slot is a query name.
        return call(ApiEndpoints.SEARCH_PREFERENCES, null, type, gender, searchedGender, limit, offset, minAge, maxAge, latitude, longitude, radius, onlineOnly);
    }

    public <T> ApiResponse<T> getHotOrNotProfiles(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.HOT_OR_NOT, null, type, limit, offset);
    }

    public <T> ApiResponse<T> postHotOrNot(boolean hot, String slug, Class<T> type) {
        // The rating goes in the body, while slug fills the URL.
        return call(ApiEndpoints.HOT_OR_NOT_RATE, json("hot", hot), type, slug);
    }

    public <T> ApiResponse<T> getLikeList(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.LIKES, null, type, limit, offset);
    }

    public <T> ApiResponse<T> getLikeMeList(int limit, int offset, boolean markAsRead, Class<T> type) {
        return call(ApiEndpoints.LIKES_ME, null, type, limit, offset, markAsRead);
    }

    public <T> ApiResponse<T> getMatchList(int limit, int offset, boolean markAsRead, Class<T> type) {
        return call(ApiEndpoints.MATCHES, null, type, limit, offset, markAsRead);
    }

    public <T> ApiResponse<T> getVisitMeList(int limit, int offset, boolean markAsRead, Class<T> type) {
        return call(ApiEndpoints.VISITS_ME, null, type, limit, offset, markAsRead);
    }

    public <T> ApiResponse<T> getBookmarkList(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.BOOKMARKS, null, type, limit, offset);
    }

    public <T> ApiResponse<T> getBookmarkMeList(int limit, int offset, boolean markAsRead, Class<T> type) {
        return call(ApiEndpoints.BOOKMARKS_ME, null, type, limit, offset, markAsRead);
    }

    public <T> ApiResponse<T> createBookmark(String slug, Class<T> type) {
        return call(ApiEndpoints.BOOKMARK_CREATE, null, type, slug);
    }

    public <T> ApiResponse<T> deleteBookmark(String slug, Class<T> type) {
        return call(ApiEndpoints.BOOKMARK_DELETE, null, type, slug);
    }

    public <T> ApiResponse<T> getLikeAll(Class<T> type) {
        return call(ApiEndpoints.COUNT_LIKES_ALL, null, type);
    }

    public <T> ApiResponse<T> getLikeNew(Class<T> type) {
        return call(ApiEndpoints.COUNT_LIKES_NEW, null, type);
    }

    public <T> ApiResponse<T> getFavoriteAll(Class<T> type) {
        return call(ApiEndpoints.COUNT_FAVORITES_ALL, null, type);
    }

    public <T> ApiResponse<T> getFavoriteNew(Class<T> type) {
        return call(ApiEndpoints.COUNT_FAVORITES_NEW, null, type);
    }

    public <T> ApiResponse<T> getBlockedUsers(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.BLOCKS, null, type, limit, offset);
    }

    public <T> ApiResponse<T> blockUser(String slug, Class<T> type) {
        return call(ApiEndpoints.BLOCK, null, type, slug);
    }

    public <T> ApiResponse<T> unblockUser(String slug, Class<T> type) {
        return call(ApiEndpoints.UNBLOCK, null, type, slug);
    }

    public <T> ApiResponse<T> reportUser(String slug, int reasonId, String text, Class<T> type) {
        // reasonId and text go in the body, while slug fills the URL.
        return call(ApiEndpoints.REPORT, json("reasonId", reasonId, "text", text), type, slug);
    }

    public <T> ApiResponse<T> unlockProfile(String slug, Class<T> type) {
        return call(ApiEndpoints.UNLOCK, null, type, slug);
    }

    public <T> ApiResponse<T> getGalleryAccessUsersList(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.GALLERY_ACCESS, null, type, limit, offset);
    }

    public <T> ApiResponse<T> deleteGalleryAccess(String slug, Class<T> type) {
        return call(ApiEndpoints.GALLERY_ACCESS_DELETE, null, type, slug);
    }

    public <T> ApiResponse<T> getGalleryRequestUsersList(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.GALLERY_REQUESTS, null, type, limit, offset);
    }

    public <T> ApiResponse<T> createGalleryRequest(String slug, Class<T> type) {
        return call(ApiEndpoints.GALLERY_REQUEST_CREATE, null, type, slug);
    }

    public <T> ApiResponse<T> handleGalleryRequest(String slug, boolean accept, Class<T> type) {
        // accept goes in the body, while slug fills the URL.
        return call(ApiEndpoints.GALLERY_REQUEST_HANDLE, json("accept", accept), type, slug);
    }

    public <T> ApiResponse<T> getEyecatchers(Class<T> type) {
        return call(ApiEndpoints.EYECATCHERS, null, type);
    }

    public <T> ApiResponse<T> createEyecatcher(Class<T> type) {
        return call(ApiEndpoints.EYECATCHER_CREATE, null, type);
    }

    // ---- chat

    public <T> ApiResponse<T> getConversations(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.CONVERSATIONS, null, type, limit, offset);
    }

    public <T> ApiResponse<T> getConversationsAndMarketingMessagesAsChain(int limit, Class<T> type) {
        // Only limit is passed; there is no offset.
        return call(ApiEndpoints.CONVERSATIONS_WITH_MARKETING, null, type, limit);
    }

    public <T> ApiResponse<T> getConversationProposalUsersList(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.CONVERSATION_PROPOSALS, null, type, limit, offset);
    }

    public <T> ApiResponse<T> getConversationMessages(String slug, int limit, int offset, boolean markAsRead, Class<T> type) {
        // slug first, then limit, offset and markAsRead, filling the endpoint's URL slots in that
        // order.
        return call(ApiEndpoints.MESSAGES, null, type, slug, limit, offset, markAsRead);
    }

    public <T> ApiResponse<T> sendConversationMessage(String slug, String text, String sticker, String mediaUrl, Class<T> type) {
        // text, sticker and mediaUrl all go into the body map, which keeps null entries, so unused
        // ones are still present as keys.
        return call(ApiEndpoints.MESSAGE_SEND, json("text", text, "sticker", sticker, "mediaUrl", mediaUrl), type, slug);
    }

    public ApiResponse<JsonNode> markConversationMessagesAsRead(String slug) {
        return call(ApiEndpoints.MESSAGES_READ, null, JsonNode.class, slug);
    }

    public <T> ApiResponse<T> getMessageProposal(String slug, Class<T> type) {
        return call(ApiEndpoints.MESSAGE_PROPOSAL, null, type, slug);
    }

    public <T> ApiResponse<T> getMarketingMessages(Class<T> type) {
        return call(ApiEndpoints.MARKETING_MESSAGES, null, type);
    }

    public <T> ApiResponse<T> getStickers(Class<T> type) {
        return call(ApiEndpoints.STICKERS, null, type);
    }

    public <T> ApiResponse<T> buyStickerGroup(String name, Class<T> type) {
        return call(ApiEndpoints.STICKER_BUY, null, type, name);
    }

    public <T> ApiResponse<T> buyFreeStickerGroupsAsChain(String[] names, Class<T> type) {
        // The names array itself is the body, serialized as a JSON array.
        return call(ApiEndpoints.STICKERS_BUY_FREE, names, type);
    }

    // ---- credits, casino, coupons, payments

    public <T> ApiResponse<T> getCreditBalance(Class<T> type) {
        return call(ApiEndpoints.CREDIT_BALANCE, null, type);
    }

    public <T> ApiResponse<T> getProfileCredits(int limit, int offset, Class<T> type) {
        return call(ApiEndpoints.CREDIT_HISTORY, null, type, limit, offset);
    }

    public <T> ApiResponse<T> createDailyCredit(Class<T> type) {
        return call(ApiEndpoints.DAILY_CREDIT, null, type);
    }

    public <T> ApiResponse<T> getCasinoState(Class<T> type) {
        return call(ApiEndpoints.CASINO_STATE, null, type);
    }

    public <T> ApiResponse<T> postCasinoStartPlay(Class<T> type) {
        return call(ApiEndpoints.CASINO_START, null, type);
    }

    public <T> ApiResponse<T> postCasinoConfirmGame(int gameId, Class<T> type) {
        return call(ApiEndpoints.CASINO_CONFIRM, null, type, gameId);
    }

    public <T> ApiResponse<T> postCasinoPlayConfirmationAndCreateDailyCredit(int gameId, Class<T> type) {
        return call(ApiEndpoints.CASINO_CONFIRM_DAILY, null, type, gameId);
    }

    public <T> ApiResponse<T> validateCouponCode(String code, Class<T> type) {
        // The code is encoded before it goes into the URL, so spaces or slashes in it become %20
        // and %2F and cannot change the path.
        return call(ApiEndpoints.COUPON_VALIDATE, null, type, code);
    }

    public <T> ApiResponse<T> redeemCouponCode(String code, Class<T> type) {
        return call(ApiEndpoints.COUPON_REDEEM, null, type, code);
    }

    public <T> ApiResponse<T> openPaymentProcess(CatlopPaymentProcess paymentProcess, Class<T> type) {
        return call(ApiEndpoints.PAYMENT_PROCESS, paymentProcess, type);
    }

    /** A purchase is consumed once the server answered 200 for its payment process. */
    public boolean shouldConsumeOnStatusOk() {
        return true;
    }

    public <T> ApiResponse<T> reportAppPayment(CatlopPaymentProcess paymentProcess, String paymentDetails, Class<T> type) {
        // The payment process object and the details text are combined into one body.
        return call(ApiEndpoints.PAYMENT_REPORT, json("process", paymentProcess, "details", paymentDetails), type);
    }

    public <T> ApiResponse<T> getOtherPaymentMethods(String paymentType, int product, String client, Class<T> type) {
        // Three URL values, filled in this order.
        return call(ApiEndpoints.PAYMENT_METHODS, null, type, paymentType, product, client);
    }

    public <T> ApiResponse<T> validateInAppPurchase(int productId, String purchaseToken, Class<T> type) {
        return call(ApiEndpoints.PURCHASE_VALIDATE, json("productId", productId, "purchaseToken", purchaseToken), type);
    }

    public <T> ApiResponse<T> getProduct(String productType, String group, Class<T> type) {
        return call(ApiEndpoints.PRODUCT, null, type, productType, group);
    }

    public <T> ApiResponse<T> getCurrencyExchangeRateExternal(Class<T> type, String source, String target) {
        // Unlike the other methods, type comes first here; source and target fill the URL in that
        // order.
        return call(ApiEndpoints.CURRENCY_RATE, null, type, source, target);
    }

    // ---- app data

    public <T> ApiResponse<T> getInitialAppDataAsChain(boolean complete, Class<T> type) {
        return call(ApiEndpoints.INITIAL_APP_DATA, null, type, complete);
    }

    public <T> ApiResponse<T> getIpInfo(String ip, Class<T> type) {
        return call(ApiEndpoints.IP_INFO, null, type, ip);
    }

    public <T> ApiResponse<T> getIpInfoByCountry(String country, Class<T> type) {
        return call(ApiEndpoints.IP_INFO_BY_COUNTRY, null, type, country);
    }

    public void storeAttribution(final AdjustAttribution attribution) {
        // A null attribution sends nothing.
        if (attribution == null) return;
        // Runs on RequestExecutor and discards the response, so the caller neither waits nor
        // learns of a failure.
        RequestExecutor.getInstance().execute(() -> call(ApiEndpoints.ATTRIBUTION, json("trackerToken", attribution.trackerToken, "trackerName", attribution.trackerName,
                "network", attribution.network, "campaign", attribution.campaign, "adgroup", attribution.adgroup, "creative", attribution.creative),
                JsonNode.class));
    }

    public String getServerStatusUrl() {
        // Joins only the base URL and the raw path; placeholders and query names are not filled
        // here.
        return getBaseUrl() + ApiEndpoints.SERVER_STATUS.path;
    }

    // ---- server time

    public <T> ApiResponse<T> getServerTime(Class<T> type) {
        // Only asks the server; the result is not stored here, since setServerTime does that.
        return call(ApiEndpoints.SERVER_TIME, null, type);
    }

    /** serverTime was the server's time at elapsedRealtime afterTimeElapsed (device clock afterTimeClient). */
    public synchronized void setServerTime(long serverTime, long afterTimeElapsed, long afterTimeClient) {
        // Stores the pair, so getServerTime can advance the server time by elapsed time instead of
        // by the device clock.
        this.serverTime = serverTime;
        this.serverTimeElapsed = afterTimeElapsed;
    }

    public synchronized boolean isServerTimeAvailable() {
        // False both before the first setServerTime and after onServerStateError.
        return serverTime > 0;
    }

    /**
     * The server's current time in milliseconds; before the server told it, the device clock when
     * useDeviceTimeAsFallback, else 0.
     */
    public synchronized long getServerTime(boolean useDeviceTimeAsFallback) {
        if (serverTime > 0) {
            // elapsedRealtime keeps counting across device clock changes, so adding the time
            // passed since serverTimeElapsed keeps the result tied to the server. Example:
            // serverTime 1,000,000 stored at elapsed 5,000, with elapsed now 65,000, gives
            // 1,060,000.
            return serverTime + (SystemClock.elapsedRealtime() - serverTimeElapsed);
        }
        // With no server time, the device clock is the only source, and 0 tells the caller that no
        // time is known.
        return useDeviceTimeAsFallback ? System.currentTimeMillis() : 0;
    }

    /**
     * This method and the next two are other names for getServerTime(boolean).
     */
    public long getCurrentTimeMillis(boolean useDeviceTimeAsFallback) {
        return getServerTime(useDeviceTimeAsFallback);
    }

    public long getCurrentTime(boolean useDeviceTimeAsFallback) {
        return getServerTime(useDeviceTimeAsFallback);
    }

    public long getCurrentServerTime(boolean useDeviceTimeAsFallback) {
        return getServerTime(useDeviceTimeAsFallback);
    }

    /** The persistent id the server gave with the last authentication. */
    public void setPersistId(String persistId) {
        this.persistId = persistId;
    }

    public String getPersistId() {
        return persistId;
    }

    /** Told when the server status request failed: the server time is no longer trusted. */
    public synchronized void onServerStateError() {
        Logger2.log(TAG, "server state request failed");
        // Setting it to 0 makes isServerTimeAvailable false and sends getServerTime back to its
        // fallback until setServerTime runs again.
        serverTime = 0;
    }

    // ---- config and products from the server

    /** Loads the app config and the product list from the server (off the main thread). */
    public void initialize() {
        // Same as refreshData.
        refreshData();
    }

    public void refreshData() {
        // Both requests run in one task on RequestExecutor: config first, then products.
        RequestExecutor.getInstance().execute(() -> {
            ApiResponse<JsonNode> response = call(ApiEndpoints.CONFIG, null, JsonNode.class);
            // A failed or empty config answer keeps the previous config and sends no broadcast.
            if (response.statusCode == 200 && response.body != null) {
                config = response.body;
                // The local broadcast tells receivers of API_GET_CONFIG_FINISHED that the config
                // getters now read the new values.
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(new Intent("API_GET_CONFIG_FINISHED"));
            }
            // Runs whether or not the config request succeeded.
            loadProductList();
        });
    }

    private void loadProductList() {
        ApiResponse<CatlopProductList> response = call(ApiEndpoints.PRODUCTS, null, CatlopProductList.class);
        if (response.statusCode == 200 && response.body != null) {
            CatlopProductList list = response.body;
            // The filtered products are generated before the list is published through the
            // volatile field, so a reader never gets a list without them.
            list.generateFilteredProducts();
            // On failure the previous list stays.
            productList = list;
        }
    }

    /** Loads the product list when there is none yet (or always when forced), then runs done on the main thread. */
    public void loadProducts(final boolean force, final Runnable done) {
        RequestExecutor.getInstance().execute(() -> {
            // Without force, an existing list is kept and no request is made.
            if (force || productList == null) {
                loadProductList();
            }
            if (done != null) {
                // done is posted to the main thread even when the load failed, so getProductList
                // may still be null when it runs.
                new Handler(Looper.getMainLooper()).post(done);
            }
        });
    }

    /**
     * getProductList and the four getters after it all return this same list, which may be null.
     */
    public CatlopProductList getProductList() {
        return productList;
    }

    public CatlopProductList getProductConfig() {
        return productList;
    }

    public CatlopProductList getCatlopProductList() {
        return productList;
    }

    public CatlopProductList getCardsState() {
        return productList;
    }

    public CatlopProductList getProductHandler() {
        return productList;
    }

    /** The reader handleProductAvailabilities parses the availabilities text with. */
    public ObjectMapper getAvailableProducts() {
        // Returns the shared MAPPER itself.
        return MAPPER;
    }

    private boolean configFlag(String name) {
        // path gives a missing node for an absent key, and asBoolean(false) turns that into false.
        return config.path(name).asBoolean(false);
    }

    private String configText(String name) {
        JsonNode value = config.get(name);
        // An absent key and an explicit JSON null both give null; any other node gives its text,
        // so a number comes back as its digits.
        return value == null || value.isNull() ? null : value.asText();
    }

    private long configNumber(String name, long fallback) {
        // An absent key gives the fallback.
        return config.path(name).asLong(fallback);
    }

    public boolean isGoogleLoginDisabled() { return configFlag("googleLoginDisabled"); }

    public boolean isFacebookLoginDisabled() { return configFlag("facebookLoginDisabled"); }

    public boolean isAppleLoginDisabled() { return configFlag("appleLoginDisabled"); }

    public boolean isGoogleLoginHidden() { return configFlag("googleLoginHidden"); }

    public boolean isFacebookLoginHidden() { return configFlag("facebookLoginHidden"); }

    public boolean isAppleLoginHidden() { return configFlag("appleLoginHidden"); }

    public boolean isSamsungFirebaseEnabled() { return configFlag("samsungFirebaseEnabled"); }

    public boolean isSamsungAdjustEnabled() { return configFlag("samsungAdjustEnabled"); }

    public boolean isErrorReportingEnabled() { return configFlag("errorReportingEnabled"); }

    public String getRedirectUri() { return configText("appleRedirectUri"); }

    public String getClientId() { return configText("appleClientId"); }

    public String getTokenRedirectUrl() { return configText("tokenRedirectUrl"); }

    public String getInstagramRedirectUrl() { return configText("instagramRedirectUrl"); }

    public String getFacebookAppId() { return configText("facebookAppId"); }

    public String getFacebookClientToken() { return configText("facebookClientToken"); }

    /**
     * -1 is the fallback for both update values; the minute and timing numbers below fall back to
     * 0.
     */
    public long getUpdateInfoShowUntil() { return configNumber("updateInfoShowUntil", -1); }

    public long getUpdateForceFrom() { return configNumber("updateForceFrom", -1); }

    public long getBirthdayLockMinutes() { return configNumber("birthdayLockMinutes", 0); }

    public long getBonusCreditGameIntroductionMinutes() { return configNumber("bonusCreditGameIntroductionMinutes", 0); }

    public long getDobChangeCooldownMinutes() { return configNumber("dobChangeCooldownMinutes", 0); }

    public long getRegCooldownMinutes() { return configNumber("regCooldownMinutes", 0); }

    public String getBonusWelcomeCouponCode() { return configText("bonusWelcomeCouponCode"); }

    public String getCheckoutOnboardingCouponCode() { return configText("checkoutOnboardingCouponCode"); }

    public long getCheckoutScrollBehavior() { return configNumber("checkoutScrollBehavior", 0); }

    public boolean getEnableImageMessages() { return configFlag("enableImageMessages"); }

    public boolean getHideSmallestProductUntilFirstSale() { return configFlag("hideSmallestProductUntilFirstSale"); }

    /**
     * Returned as raw text; getAvailableProducts supplies the mapper that parses it.
     */
    public String getProductAvailabilities() { return configText("productAvailabilities"); }

    public long getPushNotificationPermissionSheetTimingType() { return configNumber("pushNotificationPermissionSheetTimingType", 0); }

    public boolean getShowFyberButton() { return configFlag("showFyberButton"); }

    public boolean getUsePaymentMethodSelector() { return configFlag("usePaymentMethodSelector"); }

    public boolean isEventWhitelisted(String eventToken) {
        // path yields nothing to iterate when eventWhitelist is missing, so the answer is then
        // false; each entry is compared by its text, case-sensitively.
        for (JsonNode token : config.path("eventWhitelist")) {
            if (token.asText().equals(eventToken)) return true;
        }
        return false;
    }

    /**
     * Minutes left before the birth date may be changed again: the birthday lock from the config
     * minus the time since the last change, never below 0.
     */
    public long getRemainingBlockTime() {
        // Uses the server time when known and the device clock otherwise, and integer division
        // cuts the ms difference down to whole minutes. Example: a lock of 1440 and a last change
        // 90.5 minutes ago give 90 passed minutes and 1350 remaining.
        long passedMinutes = (getServerTime(true) - SharedPreferencesManager.getInstance().getBirthDateChanged()) / 60000L;
        // Math.max holds the result at 0 once the lock has run out.
        return Math.max(0, getBirthdayLockMinutes() - passedMinutes);
    }

    // ---- connection state

    public boolean isFacebookRequestRunning() { return isLoginRunning("facebook"); }

    public boolean isGoogleRequestRunning() { return isLoginRunning("google"); }

    public boolean isAppleRequestRunning() { return isLoginRunning("apple"); }

    /**
     * Reads under the same lock that login uses to add and remove types.
     */
    private boolean isLoginRunning(String loginType) {
        synchronized (runningLogins) {
            return runningLogins.contains(loginType);
        }
    }

    public boolean isOnline() {
        return Utils.isNetworkAvailable();
    }

    /** The network is up and the last call reached the server. */
    public boolean isConnected() {
        // Until any call has run, lastStatusCode holds 0.
        return isOnline() && lastStatusCode != NO_CONNECTION;
    }

    public boolean isFastConnection() {
        ConnectivityManager manager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager and no active network both count as not fast.
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Needs the last call to have reached the server and the active network to pass the wifi
        // check.
        return isConnected() && info != null && NetworkIdentity.isWifiNetwork(info);
    }

    // ---- billing and advertising id

    private volatile boolean billingUnavailable;
    private volatile String googleAdId;

    /**
     * Rechecks (off the main thread) whether a failed billing setup means billing is missing here:
     * that holds when Play services are present and the network reaches the server, so the
     * failure is not a connection problem.
     */
    public void checkBillingAvailability() {
        // True only when Play services are available and isConnected holds; it is recomputed on
        // each call and is false until the first one.
        billingUnavailable = MyApplication.getInstance().isGmsAvailable() && isConnected();
    }

    public boolean isBillingUnavailable() {
        return billingUnavailable;
    }

    /** The Google advertising id as read on the device; null when there is none. */
    public void setGoogleAdId(String adId) {
        googleAdId = adId;
    }
}
