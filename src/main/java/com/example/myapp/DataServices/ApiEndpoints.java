package com.example.myapp.DataServices;

/**
 * The one place that names every server endpoint the HTTP layer (ApiClient) calls.
 * Paths are relative to the base URL (string resource server_base_url, see ApiClient.getBaseUrl);
 * path parameters are written in {braces}. Query parameters are sent as ?name=value. The body is
 * either a class whose Jackson form is sent as JSON, or "{a,b}" for a JSON object with those
 * fields, or "[String]" for a JSON array of strings; null means no body.
 * Every call carries the headers of MyRestClient.getDefaultHeader, among them X-API-KEY with the
 * session api key (when there is one). Every answer is JSON; login and registration answers
 * carry apiKey (AuthenticationResponse).
 * The socket (FlirtSocketClient, socket.io) connects to the same base URL (default socket.io path);
 * it emits apikey, profile_wakeup, profile_writing and listens for profile_wakeup, profile_writing,
 * message_added, messages_read, bookmark, match, visit, credit, purchase.
 */
public final class ApiEndpoints {

    public static final class Endpoint {
        public final String method;
        public final String path;
        public final String[] query;
        public final String body;

        Endpoint(String method, String path, String[] query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }
    }

    private static Endpoint get(String path, String... query) { return new Endpoint("GET", path, query, null); }
    private static Endpoint post(String path, String body) { return new Endpoint("POST", path, new String[0], body); }
    private static Endpoint put(String path, String body) { return new Endpoint("PUT", path, new String[0], body); }
    private static Endpoint delete(String path, String... query) { return new Endpoint("DELETE", path, query, null); }

    // ---- app config, time, status
    /** answer: JSON object of the app config fields ApiClient reads (see ApiClient.Config) */
    public static final Endpoint CONFIG = get("api/config");
    /** answer: {"servertime": seconds since epoch} */
    public static final Endpoint SERVER_TIME = get("api/time");
    /** answer: ServerStatusResponse; called with OkHttp (ServerStatusGetAsyncRequest), no api key needed */
    public static final Endpoint SERVER_STATUS = get("api/status");
    /** answer: product list (ApiClient.getProductList) */
    public static final Endpoint PRODUCTS = get("api/products");
    /** answer: GetProductResponse */
    public static final Endpoint PRODUCT = get("api/products/item", "type", "group");
    /** answer: GetInitialAppDataAsChainResponse */
    public static final Endpoint INITIAL_APP_DATA = get("api/initial", "complete");
    /** answer: IpInfoResponse */
    public static final Endpoint IP_INFO = get("api/ipinfo", "ip");
    public static final Endpoint IP_INFO_BY_COUNTRY = get("api/ipinfo/country", "country");
    /** answer: CurrencyExchangeRateResponse */
    public static final Endpoint CURRENCY_RATE = get("api/currency/rate", "source", "target");
    /** body: the Adjust attribution fields; answer: GenericResponse */
    public static final Endpoint ATTRIBUTION = post("api/device/attribution", "{trackerToken,trackerName,network,campaign,adgroup,creative}");

    // ---- login, registration (answers carry apiKey)
    public static final Endpoint AUTH_PASSWORD = post("api/auth/password", "{usernameOrEmail,password}");
    public static final Endpoint AUTH_LOGIN = post("api/auth/login", "{type,identifier,auth}");
    public static final Endpoint AUTH_FACEBOOK = post("api/auth/facebook", "{facebookId,accessToken}");
    /** answer: AutoLoginAndGetOwnProfileAsChainResponse */
    public static final Endpoint AUTO_LOGIN = get("api/auth/autologin");
    public static final Endpoint REGISTER = post("api/register", "RegistrationRequestDto");
    public static final Endpoint REGISTER_FACEBOOK = post("api/register/facebook", "RegistrationRequestDto");
    public static final Endpoint REGISTER_CONFIRM = post("api/register/confirm", "{token}");
    /** answer: UserProfile */
    public static final Endpoint REGISTER_EMAIL = post("api/register/email", "{email,password}");
    /** answer: ValidateResponse */
    public static final Endpoint VALIDATE = post("api/register/validate", "ValidateRegistrationRequestDto");
    /** answer: EmptyResponse */
    public static final Endpoint PASSWORD_RESET = post("api/password/reset", "{usernameOrEmail}");

    // ---- own profile and settings (answers: UserProfile unless said)
    public static final Endpoint PROFILE_OWN = get("api/profile");
    public static final Endpoint PROFILE = get("api/profile/{slug}", "createVisit");
    public static final Endpoint PROFILE_UPDATE = put("api/profile", "UserProfileUpdateRequestDto");
    /** answer: empty */
    public static final Endpoint PROFILE_DEACTIVATE = delete("api/profile");
    public static final Endpoint PASSWORD_UPDATE = put("api/profile/password", "{password}");
    public static final Endpoint LOCATION = post("api/profile/location", "{latitude,longitude}");
    public static final Endpoint PROPERTY = post("api/profile/property", "{key,value}");
    /** answer: SetPropertiesAsChainResponse */
    public static final Endpoint PROPERTIES_CHAIN = post("api/profile/properties", "{consentedMarketing,consentedAnalytics,isUserInEEA}");
    /** answer: UserProfilePreferences */
    public static final Endpoint PREFERENCE_ASSIGN = post("api/profile/preference", "{key,identifier}");
    public static final Endpoint PREFERENCE_REMOVE_ALL = delete("api/profile/preference");
    /** answer: SettingsResponse */
    public static final Endpoint SETTINGS = get("api/settings");
    public static final Endpoint SETTINGS_UPDATE = put("api/settings", "{autoUnlockImages,searchRadar,searchGender,searchIntention,searchAgeFrom,searchAgeTo,notificationEmailDaily,notificationEmailMessage,notificationEmailBookmark,notificationEmailVisit}");
    /** answer: ProfileLoginListResponse[] */
    public static final Endpoint PROFILE_LOGINS = get("api/profile/logins", "type");
    public static final Endpoint PROFILE_LOGIN_CREATE = post("api/profile/logins", "{type,identifier,auth}");
    public static final Endpoint PROFILE_LOGIN_CONNECT = post("api/profile/logins/connect", "{type,identifier,auth}");
    public static final Endpoint PROFILE_LOGIN_DELETE = delete("api/profile/logins", "type", "identifier");
    /** body: the debug object as given; answer: empty */
    public static final Endpoint PROFILE_DEBUG = post("api/profile/debug", "ObjectNode");
    /** answer: CreateDeviceNotificationResponse */
    public static final Endpoint DEVICE_NOTIFICATION_CREATE = post("api/device/notification", "{token}");
    public static final Endpoint DEVICE_NOTIFICATION_DELETE = delete("api/device/notification/{token}");
    /** answer: GenericResponse */
    public static final Endpoint DEVICE_AD_ID = post("api/device/adid", "{adId}");
    public static final Endpoint ADJUST_TOKEN = post("api/device/adjust", "{token}");

    // ---- images and media
    public static final Endpoint IMAGE_AVATAR_SET = post("api/profile/images/{imageId}/avatar", null);
    public static final Endpoint IMAGE_AVATAR_REMOVE = delete("api/profile/avatar");
    /** answer: UserProfileImage */
    public static final Endpoint IMAGE_HIDDEN_SET = post("api/profile/images/{imageId}/hidden", null);
    public static final Endpoint IMAGE_HIDDEN_REMOVE = delete("api/profile/images/{imageId}/hidden");
    public static final Endpoint IMAGE_DELETE = delete("api/profile/images/{imageId}");
    /** answer: PrepareMediaUploadResponse; its mediaUploadUrl is a full URL the upload posts MediaUploadItem[] to,
     * answered with {"status":200,"data":[{"status":200,"data":MediaUploadResponse}, ...]} */
    public static final Endpoint MEDIA_PREPARE = post("api/media/prepare", "{type,count}");

    // ---- people (list answers: UserProfileListResponse)
    public static final Endpoint SEARCH_DISTANCE = get("api/search/distance", "limit", "offset");
    public static final Endpoint SEARCH_PREFERENCES = get("api/search", "gender", "searchedGender", "limit", "offset", "minAge", "maxAge", "latitude", "longitude", "radius", "onlineOnly");
    /** answer: MatchGameProfileListResponse */
    public static final Endpoint HOT_OR_NOT = get("api/hotornot", "limit", "offset");
    public static final Endpoint HOT_OR_NOT_RATE = post("api/hotornot/{slug}", "{hot}");
    public static final Endpoint LIKES = get("api/likes", "limit", "offset");
    public static final Endpoint LIKES_ME = get("api/likes/me", "limit", "offset", "markAsRead");
    public static final Endpoint MATCHES = get("api/matches", "limit", "offset", "markAsRead");
    public static final Endpoint VISITS_ME = get("api/visits/me", "limit", "offset", "markAsRead");
    public static final Endpoint BOOKMARKS = get("api/bookmarks", "limit", "offset");
    public static final Endpoint BOOKMARKS_ME = get("api/bookmarks/me", "limit", "offset", "markAsRead");
    public static final Endpoint BOOKMARK_CREATE = post("api/bookmarks/{slug}", null);
    public static final Endpoint BOOKMARK_DELETE = delete("api/bookmarks/{slug}");
    /** counters: CounterLikeAllResponse, CounterLikeNewResponse, CounterFavoriteAllResponse, CounterFavoriteNewResponse, CounterCreditBalanceResponse */
    public static final Endpoint COUNT_LIKES_ALL = get("api/counters/likes/all");
    public static final Endpoint COUNT_LIKES_NEW = get("api/counters/likes/new");
    public static final Endpoint COUNT_FAVORITES_ALL = get("api/counters/favorites/all");
    public static final Endpoint COUNT_FAVORITES_NEW = get("api/counters/favorites/new");
    public static final Endpoint BLOCKS = get("api/blocks", "limit", "offset");
    public static final Endpoint BLOCK = post("api/blocks/{slug}", null);
    public static final Endpoint UNBLOCK = delete("api/blocks/{slug}");
    public static final Endpoint REPORT = post("api/report/{slug}", "{reasonId,text}");
    public static final Endpoint UNLOCK = post("api/profile/{slug}/unlock", null);
    public static final Endpoint GALLERY_ACCESS = get("api/gallery/access", "limit", "offset");
    public static final Endpoint GALLERY_ACCESS_DELETE = delete("api/gallery/access/{slug}");
    public static final Endpoint GALLERY_REQUESTS = get("api/gallery/requests", "limit", "offset");
    /** answer: MessageStructure */
    public static final Endpoint GALLERY_REQUEST_CREATE = post("api/gallery/requests/{slug}", null);
    public static final Endpoint GALLERY_REQUEST_HANDLE = post("api/gallery/requests/{slug}/handle", "{accept}");
    /** answer: EyecatcherListResponse; create answers UserProfile */
    public static final Endpoint EYECATCHERS = get("api/eyecatchers");
    public static final Endpoint EYECATCHER_CREATE = post("api/eyecatchers", null);

    // ---- chat
    /** answer: ConversationsResponse */
    public static final Endpoint CONVERSATIONS = get("api/conversations", "limit", "offset");
    /** answer: GetConversationsAndMarketingMessagesAsChainResponse */
    public static final Endpoint CONVERSATIONS_WITH_MARKETING = get("api/conversations/with-marketing", "limit");
    public static final Endpoint CONVERSATION_PROPOSALS = get("api/conversations/proposals", "limit", "offset");
    /** answer: ConversationMessagesResponse */
    public static final Endpoint MESSAGES = get("api/conversations/{slug}/messages", "limit", "offset", "markAsRead");
    /** answer: MessageStructure */
    public static final Endpoint MESSAGE_SEND = post("api/conversations/{slug}/messages", "{text,sticker,mediaUrl}");
    /** answer: empty (204) */
    public static final Endpoint MESSAGES_READ = post("api/conversations/{slug}/read", null);
    /** answer: MessageProposalResponse */
    public static final Endpoint MESSAGE_PROPOSAL = get("api/conversations/{slug}/proposal");
    /** answer: MarketingMessageContent[] */
    public static final Endpoint MARKETING_MESSAGES = get("api/marketing/messages");
    /** answer: ConversationGetStickerResponse */
    public static final Endpoint STICKERS = get("api/stickers");
    /** answer: BuyStickerGroupResponse */
    public static final Endpoint STICKER_BUY = post("api/stickers/{name}/buy", null);
    /** answer: BuyFreeStickerGroupsAsChainResponse */
    public static final Endpoint STICKERS_BUY_FREE = post("api/stickers/buy-free", "[String]");

    // ---- credits, casino, coupons, payments
    public static final Endpoint CREDIT_BALANCE = get("api/credits/balance");
    /** answer: BalanceReportResponse */
    public static final Endpoint CREDIT_HISTORY = get("api/credits/history", "limit", "offset");
    /** answer: CreateDailyCreditResponse */
    public static final Endpoint DAILY_CREDIT = post("api/credits/daily", null);
    /** answer: CasinoGetStatusResponse */
    public static final Endpoint CASINO_STATE = get("api/casino");
    /** answer: CasinoPostStartPlayResponse */
    public static final Endpoint CASINO_START = post("api/casino/start", null);
    /** answer: CasinoPostConfirmPlayResponse */
    public static final Endpoint CASINO_CONFIRM = post("api/casino/{gameId}/confirm", null);
    /** answer: PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse */
    public static final Endpoint CASINO_CONFIRM_DAILY = post("api/casino/{gameId}/confirm-daily", null);
    /** answer: CouponCodeResponse */
    public static final Endpoint COUPON_VALIDATE = get("api/coupons/{code}");
    public static final Endpoint COUPON_REDEEM = post("api/coupons/{code}/redeem", null);
    /** answer: JSON object (the payment process as the server sees it) */
    public static final Endpoint PAYMENT_PROCESS = post("api/payments/process", "CatlopPaymentProcess");
    public static final Endpoint PAYMENT_REPORT = post("api/payments/report", "{process,details}");
    /** answer: OtherPaymentMethodsResponse */
    public static final Endpoint PAYMENT_METHODS = get("api/payments/methods", "type", "product", "client");
    /** answer: GenericResponse */
    public static final Endpoint PURCHASE_VALIDATE = post("api/payments/validate", "{productId,purchaseToken}");

    private ApiEndpoints() {
    }
}
