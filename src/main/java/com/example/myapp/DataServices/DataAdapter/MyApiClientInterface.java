/*
 * Declares the contract the app's data services use to send requests to a backend and get replies
 * back. It covers login and registration, profiles and images, conversations and stickers, user
 * lists, payments and coupons, casino play, counters and device notifications. Every method
 * returns void: the reply, or a failure, reaches the caller only through the callback argument.
 * All methods but requestGetProduct take a ResponseCallback typed to their response class. Callers
 * must therefore act on results inside the callback and not assume the reply exists when the
 * method returns. The interface holds no state, so any session or cache belongs to the
 * implementation.
 */
package com.example.myapp.DataServices.DataAdapter;

import android.location.Location;

import com.android.billingclient.api.Purchase;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.AutoLoginAndGetOwnProfileAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.BalanceReportResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyFreeStickerGroupsAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyStickerGroupResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostConfirmPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationGetStickerResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationsResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterCreditBalanceResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterFavoriteAllResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterFavoriteNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeAllResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDailyCreditResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDeviceNotificationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CurrencyExchangeRateResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.EyecatcherListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GenericResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GetConversationsAndMarketingMessagesAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.GetInitialAppDataAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.InAppPurchaseValidationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.IpInfoResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.MatchGameProfileListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.MediaUploadResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.MessageProposalResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.OtherPaymentMethodsResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PrepareMediaUploadResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ProfileLoginListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ServerStatusResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SetPropertiesAsChainResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.MediaUploadTypeIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.InstagramUserProfile;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfilePreferences;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataTransferObjects.AssignPreferenceRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMediaRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendMessageRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ConversationSendStickerRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.FacebookLoginRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.OtherPaymentMethodsRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ReportUserRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.SetPropertyRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.SettingsUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.DataServices.DataTransferObjects.UserPasswordChangeRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateEmailRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.RequestDataContainer.MediaUploadItem;
import com.example.myapp.DataServices.RequestDataContainer.SearchPreferencesRequestContainer;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.node.ObjectNode;

import options.GalleryListRequest;
import options.UserProfileOptions;

/**
 * Implementations decide the transport and threading. Callers depend only on these signatures, so
 * changing a parameter list or response type here forces a change in every implementation and call
 * site.
 */
public interface MyApiClientInterface
{
    /**
     * Login sends a UserAuthenticationDto and replies with an AuthenticationResponse.
     * Registration, registration confirmation and both Facebook authentication calls reply with
     * the same type, so a caller can handle all of these replies with one handler.
     */
    void requestUserLogin(UserAuthenticationDto data, ResponseCallback<AuthenticationResponse> callback);

    /**
     * The reply is a bare array of MarketingMessageContent rather than a wrapper response, so the
     * callback receives the elements directly.
     */
    void requestMarketingMessages(ResponseCallback<MarketingMessageContent[]> callback);

    /**
     * The two overloads differ only by the UserProfileOptions argument; this one passes no
     * options, and both deliver a UserProfile.
     */
    void requestUserProfile(String key, ResponseCallback<UserProfile> callback);

    void requestUserProfile(String key, UserProfileOptions options, ResponseCallback<UserProfile> callback);

    /**
     * Unlike most methods here, the callback comes before the flag; forceDownload is the last
     * argument.
     */
    void requestStickerGroups(ResponseCallback<ConversationGetStickerResponse> callback, boolean forceDownload);

    /**
     * The three booleans share one type, so the compiler cannot catch swapped arguments: callers
     * must keep the order skipAutoLogin, dataEncryption, receivingPush.
     */
    void requestSetPropertiesAsChainAsyncRequest(boolean skipAutoLogin, boolean dataEncryption, boolean receivingPush, ResponseCallback<SetPropertiesAsChainResponse> callback);

    /**
     * The reply is the resulting UserProfilePreferences, the same type requestAssignPreference
     * returns, so both calls can refresh one preferences view.
     */
    void requestRemoveAllPreference(ResponseCallback<UserProfilePreferences> callback);

    /**
     * Hiding and unhiding an image both answer with the single UserProfileImage, while the avatar
     * calls answer with the whole UserProfile.
     */
    void requestRemoveImageHidden(int imageId, ResponseCallback<UserProfileImage> callback);

    /**
     * The payment process object goes in and an updated CatlopPaymentProcess comes back through
     * the callback; the reload flag is passed alongside it.
     */
    void requestOpenPaymentProcess(CatlopPaymentProcess paymentProcess, boolean reload, ResponseCallback<CatlopPaymentProcess> callback);

    void requestMatchList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    void requestGetEyecatcher(ResponseCallback<EyecatcherListResponse> callback);

    void requestUnlockProfile(String user, ResponseCallback<UserProfile> callback);

    void requestCreateDailyCredit(ResponseCallback<CreateDailyCreditResponse> callback);

    void putChangedUserProfile(UserProfileUpdateRequestDto data, ResponseCallback<UserProfile> callback);

    void putSettings(SettingsUpdateRequestDto dto, ResponseCallback<SettingsResponse> callback);

    /**
     * The last message id comes before the first one; both are plain ints, so swapped arguments
     * compile without error.
     */
    void postConversationMessagesMarkAsRead(String userProfileKey, int lastMessageIdToMarkAsRead, int firstMessageIdToMarkAsRead, ResponseCallback<EmptyResponse> callback);

    /**
     * Sending media, text or a sticker each replies with the created MessageStructure, so one
     * handler can append any of them to a conversation.
     */
    void postConversationSendMedia(ConversationSendMediaRequestDto data, ResponseCallback<MessageStructure> callback);

    void postConversationSendMessage(ConversationSendMessageRequestDto data, ResponseCallback<MessageStructure> callback);

    void postConversationSendSticker(ConversationSendStickerRequestDto data, ResponseCallback<MessageStructure> callback);

    /**
     * Takes several sticker group ids in one call and replies with a single combined response.
     * buyStickerGroup below handles just one id.
     */
    void buyFreeStickerGroupsAsChain(String[] stickerGroupIds, ResponseCallback<BuyFreeStickerGroupsAsChainResponse> callback);

    void buyStickerGroup(String stickerGroupId, ResponseCallback<BuyStickerGroupResponse> callback);

    void requestConversations(GalleryListRequest options, ResponseCallback<ConversationsResponse> callback);

    /**
     * The int count is the only input; the reply bundles conversations and marketing messages into
     * one response type.
     */
    void requestConversationsAndMarketingMessagesAsChainRequest(int missingMessages, ResponseCallback<GetConversationsAndMarketingMessagesAsChainResponse> callback);

    void requestInstagramUserProfile(ResponseCallback<InstagramUserProfile> callback);

    void requestAutoLoginAndGetOwnProfileAsChain(ResponseCallback<AutoLoginAndGetOwnProfileAsChainResponse> callback);

    /**
     * Unregistering replies with EmptyResponse, while registering the same token replies with
     * CreateDeviceNotificationResponse.
     */
    void unregisterDeviceNotification(String deviceToken, ResponseCallback<EmptyResponse> callback);

    void registerDeviceNotification(String deviceToken, ResponseCallback<CreateDeviceNotificationResponse> callback);

    void requestDeleteImage(int imageId, ResponseCallback<EmptyResponse> callback);

    /**
     * Create, delete and get profile login all take the same UserAuthenticationDto; only the get
     * call returns data, as an array of ProfileLoginListResponse.
     */
    void requestCreateProfileLogin(UserAuthenticationDto data, ResponseCallback<EmptyResponse> callback);

    void requestDeleteProfileLogin(UserAuthenticationDto data, ResponseCallback<EmptyResponse> callback);

    void requestGetProfileLogin(UserAuthenticationDto data, ResponseCallback<ProfileLoginListResponse[]> callback);

    /**
     * Setting and removing the avatar both deliver the updated UserProfile; removal takes no image
     * id.
     */
    void requestSetImageAvatar(int imageId, ResponseCallback<UserProfile> callback);

    void requestRemoveImageAvatar(ResponseCallback<UserProfile> callback);

    void requestSetImageHidden(int imageId, ResponseCallback<UserProfileImage> callback);

    void requestAssignPreference(AssignPreferenceRequestDto data, ResponseCallback<UserProfilePreferences> callback);

    /**
     * This and the other list calls taking a GalleryListRequest reply with
     * UserProfileListResponse, so one list handler can serve them all. The blocked users, gallery
     * access and conversation proposal lists below work the same way.
     */
    void requestGetGalleryRequestUsersList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    void requestGetVisitMeList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    void requestLikeList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    void requestBookmarkList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    void requestLikeMeList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    void requestBookmarkMeList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    /**
     * Unlike the paged lists, search takes a SearchPreferencesRequestContainer instead of a
     * GalleryListRequest.
     */
    void requestGetSearchPreferencesUsersList(SearchPreferencesRequestContainer searchPreferences, ResponseCallback<UserProfileListResponse> callback);

    /**
     * Both arguments are ints in the order distance then result count; the distance is a whole
     * number in the unit named by the parameter.
     */
    void requestGetSearchDistanceUsersList(int maxDistanceKilometers, int numberResults, ResponseCallback<UserProfileListResponse> callback);

    void requestServerState(ResponseCallback<ServerStatusResponse> callback);

    void requestCreateGalleryRequest(String userKey, ResponseCallback<MessageStructure> callback);

    /**
     * The message count is an int and the start point a long timestamp, so the two cannot be
     * swapped silently.
     */
    void requestConversationMessages(String userProfileKey, int messagesCount, long startTimestamp, ResponseCallback<ConversationMessagesResponse> callback);

    /**
     * The boolean is passed next to the DTO; requestValidateData below uses a different DTO type
     * and has no flag.
     */
    void requestValidateEmailData(ValidateEmailRequestDto data, boolean requestType, ResponseCallback<ValidateResponse> callback);

    /**
     * The first argument is a DataServiceGlobals.RequestIdentifier, passed along with the
     * registration data. The Facebook variant below has no such argument.
     */
    void postRegistration(DataServiceGlobals.RequestIdentifier subscriptionUsed, RegistrationRequestDto data, ResponseCallback<AuthenticationResponse> callback);

    void postFacebookRegistration(RegistrationRequestDto data, ResponseCallback<AuthenticationResponse> callback);

    /**
     * Takes an android.location.Location and replies with the updated UserProfile.
     */
    void postLocation(Location location, ResponseCallback<UserProfile> callback);

    void requestValidateData(ValidateRegistrationRequestDto data, ResponseCallback<ValidateResponse> callback);

    /**
     * Both currencies are Strings, so the from and to order must be kept by the caller.
     */
    void requestCurrencyExchangeRateForCurrencyExternal(String fromCurrency, String toCurrency, ResponseCallback<CurrencyExchangeRateResponse> callback);

    void requestRegisterConfirm(String validationToken, ResponseCallback<AuthenticationResponse> callback);

    void requestRegisterProfileEmail(RegisterProfileEmailRequestDto dto, ResponseCallback<UserProfile> callback);

    void requestDeactivateProfile(ResponseCallback<EmptyResponse> callback);

    void requestReportUserOrContent(String user, ReportUserRequestDto data, ResponseCallback<UserProfile> callback);

    /**
     * A single boolean carries the wanted block state for the given user; the reply is that user's
     * UserProfile.
     */
    void requestBlockUser(String user, boolean blockUser, ResponseCallback<UserProfile> callback);

    void requestBlockedUsersForUser(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    /**
     * Passes the Google Play Billing Purchase object together with an int product code, and
     * replies with an InAppPurchaseValidationResponse.
     */
    void requestInAppPurchaseValidation(int productCode, Purchase purchase, ResponseCallback<InAppPurchaseValidationResponse> callback);

    /**
     * Takes the same paging options as the user lists but replies with a BalanceReportResponse.
     */
    void requestBalanceReportForUserProfile(GalleryListRequest options, ResponseCallback<BalanceReportResponse> callback);

    void requestDeleteGalleryAccess(String user, ResponseCallback<UserProfile> callback);

    void requestGetGalleryAccessUsersList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    /**
     * Uploads an array of MediaUploadItem to the given relative path and replies with one
     * MediaUploadResponse array.
     */
    void requestMediaUpload(MediaUploadItem[] mediaToUpload, String relativeUploadPath, ResponseCallback<MediaUploadResponse[]> callback);

    /**
     * Takes the media type and how many items are meant; the reply is one
     * PrepareMediaUploadResponse for the whole batch.
     */
    void requestPrepareMediaUpload(MediaUploadTypeIdentifier mediaType, int mediaCount, ResponseCallback<PrepareMediaUploadResponse> callback);

    /**
     * Connection replies with EmptyResponse, while authentication with the same DTO below replies
     * with an AuthenticationResponse.
     */
    void postFacebookConnection(FacebookLoginRequestDto data, ResponseCallback<EmptyResponse> callback);

    void postFacebookAuthentication(FacebookLoginRequestDto data, ResponseCallback<AuthenticationResponse> callback);

    void requestSetProperty(SetPropertyRequestDto data, ResponseCallback<UserProfile> callback);

    /**
     * This call and postAdjustTrackerToken each send a single String id and reply with a
     * GenericResponse.
     */
    void postDevAdID(String id, ResponseCallback<GenericResponse> callback);

    /**
     * Validating and redeeming take the same code String and reply with the same
     * CouponCodeResponse type.
     */
    void postCouponCodeValidating(String couponCode, ResponseCallback<CouponCodeResponse> callback);

    void postCouponCodeRedeeming(String couponCode, ResponseCallback<CouponCodeResponse> callback);

    /**
     * Deleting and creating a bookmark both reply with the affected UserProfile.
     */
    void requestDeleteBookmark(String userKey, ResponseCallback<UserProfile> callback);

    void requestCreateBookmark(String userKey, ResponseCallback<UserProfile> callback);

    void postAdjustTrackerToken(String id, ResponseCallback<GenericResponse> callback);

    /**
     * The rating is a boolean, so only two outcomes can be sent for the given user key.
     */
    void postHotOrNotUserRating(String userKey, boolean userRating, ResponseCallback<UserProfile> callback);

    void requestGetMessageProposal(String currentConversationUserKey, ResponseCallback<MessageProposalResponse> callback);

    void requestResetPassword(String email, ResponseCallback<EmptyResponse> callback);

    /**
     * Paging uses two ints, elements per page then page index, in that order.
     */
    void requestHotOrNotUserList(int elementsPerPage, int pageIndex, ResponseCallback<MatchGameProfileListResponse> callback);

    /**
     * Each counter call takes only a callback and has its own response type.
     */
    void requestCounterLikeAll(ResponseCallback<CounterLikeAllResponse> callback);

    void requestCounterFavoriteAll(ResponseCallback<CounterFavoriteAllResponse> callback);

    void requestCounterLikeNew(ResponseCallback<CounterLikeNewResponse> callback);

    void requestCounterFavoriteNew(ResponseCallback<CounterFavoriteNewResponse> callback);

    /**
     * Country lookup and IP lookup share IpInfoResponse, so one handler can serve either.
     */
    void requestGetCountryInfo(String country, ResponseCallback<IpInfoResponse> responseIpInfoCallback);

    void requestGetIpInfo(String ip, ResponseCallback<IpInfoResponse> responseIpInfoCallback);

    void requestGetSettingsProfile(ResponseCallback<SettingsResponse> callback);

    void requestCreateEyecatcher(ResponseCallback<UserProfile> callback);

    void requestConversationProposalUsersList(GalleryListRequest options, ResponseCallback<UserProfileListResponse> callback);

    /**
     * The request body is an untyped Jackson ObjectNode rather than a DTO, so the compiler checks
     * nothing about its fields.
     */
    void requestCreateProfileDebug(ObjectNode requestData, ResponseCallback<EmptyResponse> callback);

    void requestGetInitialAppDataAsChain(boolean memoryRefresh, ResponseCallback<GetInitialAppDataAsChainResponse> callback);

    /**
     * The only method without a ResponseCallback; its result goes to a GetProductResultHandler
     * instead.
     */
    void requestGetProduct(GetProductResultHandler getProductResultHandler);

    /**
     * The server time arrives as a boxed Long; the callback comes before the onlyFromCache flag.
     */
    void requestGetServerTime(ResponseCallback<Long> serverTimeCallback, boolean onlyFromCache);

    /**
     * Reuses the CatlopPaymentProcess type from requestOpenPaymentProcess but replies with
     * EmptyResponse.
     */
    void requestAppPaymentReport(CatlopPaymentProcess paymentProcess, ResponseCallback<EmptyResponse> callback);

    void requestMicroPayment(OtherPaymentMethodsRequestDto data, ResponseCallback<OtherPaymentMethodsResponse> responseCallback);

    /**
     * A boolean says whether the gallery request with the given id is accepted; the reply is a
     * MessageStructure.
     */
    void requestHandleGalleryRequest(String galleryRequestId, boolean requestAccepted, ResponseCallback<MessageStructure> callback);

    /**
     * Start replies with a CasinoPostStartPlayResponse; the confirmation calls below take an int
     * casinoPlayId.
     */
    void postCasinoPlayStart(ResponseCallback<CasinoPostStartPlayResponse> responseCallback);

    void postCasinoPlayConfirmation(int casinoPlayId, ResponseCallback<CasinoPostConfirmPlayResponse> responseCallback);

    /**
     * One call replies with a combined response type, next to the separate confirmation and
     * requestCreateDailyCredit calls.
     */
    void postCasinoPlayConfirmationAndCreateDailyCreditAsChain(int casinoPlayId, ResponseCallback<PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse> responseCallback);

    void getCasinoState(ResponseCallback<CasinoGetStatusResponse> responseCallback);

    void requestCounterCreditBalance(ResponseCallback<CounterCreditBalanceResponse> callback);

    /**
     * Takes a UserPasswordChangeRequestDto and replies with the updated UserProfile.
     */
    void postChangePasswordDirectly(UserPasswordChangeRequestDto data, ResponseCallback<UserProfile> callback);
}
