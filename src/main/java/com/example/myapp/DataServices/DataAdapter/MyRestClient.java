/*
 * Turns API calls into asynchronous request objects. The interface methods construct a request
 * class from the Requests package out of their arguments and the caller's ResponseCallback, then
 * start it with executeAsync(). Because every method returns void, results can only reach the
 * caller through that callback. The client keeps no state between calls beyond a constant log tag,
 * so calls may come in any order from one shared instance, and combined multi-step work is handed
 * to the *AsChain request classes. Two static helpers build Spring HttpHeaders, one for the app's
 * own service and one for external APIs.
 */
package com.example.myapp.DataServices.DataAdapter;

import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.Purchase;
import com.example.myapp.DataServices.DataAdapter.Requests.AppPaymentReportAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.AssignPreferenceAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.AuthenticationAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.AutoLoginAndGetOwnProfileAsChainAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.BuyFreeStickerGroupsAsChainAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.BuyStickerGroupAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ConversationMessagesGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ConversationMessagesMarkAsReadPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ConversationSendMediaPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ConversationSendMessageAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ConversationSendStickerPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ConversationsGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CouponCodeRedeemAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CouponCodeValidateAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateBookmarkAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateDailyCreditAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateDeviceNotificationAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateEyecatcherAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateGalleryRequestAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateProfileDebugPostRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CreateProfileLoginAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.CurrencyExchangeRateExternalGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.DeactivateProfileAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.DeleteBookmarkAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.DeleteDeviceNotificationAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.DeleteGalleryAccessAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.DeleteImageAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.DeleteProfileLoginAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.FacebookAuthenticateAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.FacebookConnectAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.FacebookRegisterAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetBookmarkListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetBookmarkMeListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetCasinoStateAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetConversationProposalUsersListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetConversationsAndMarketingMessagesAsChainAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetCreditBalanceAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetEyecatcherAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetFavoriteAllAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetFavoriteNewAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetGalleryAccessUsersListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetGalleryRequestUsersListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetInitialAppDataAsChainAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetIpInfoAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetLikeAllAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetLikeListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetLikeMeListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetLikeNewAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetMatchListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetMessageProposalAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetProductAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetProfileLoginAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetSearchDistanceUsersListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetSearchPreferencesUsersListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetServerTimeAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetSettingsProfileAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetStickerAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.GetVisitMeListAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.HandleGalleryRequestAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.HotOrNotGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.HotOrNotPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.InAppPurchaseValidationPostRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.InstagramUserProfileGetRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.LocationPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.MarketingMessagesGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.MediaUploadAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.OpenPaymentProcessAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.OtherPaymentMethodsAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.PostCasinoConfirmGameAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.PostCasinoStartPlayAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.PrepareMediaUploadAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RegisterConfirmAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RegisterProfileEmailAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RegistrationPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RemoveAllPreferenceAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RemoveImageAvatarAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RemoveImageHiddenAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ReportUserPostAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RequestBlockUserAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RequestBlockedUsersAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.RequestResetPasswordAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ServerStatusGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.SetAdjustTokenAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.SetDeviceAdIDAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.SetImageAvatarAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.SetImageHiddenAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.SetPropertiesAsChainAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.SetPropertyAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.UnlockProfileAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.UpdatePasswordProfileAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.UpdateSettingsAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.UserProfileCreditsGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.UserProfileGetAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.UserProfilePutAsyncRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ValidateEmailRequest;
import com.example.myapp.DataServices.DataAdapter.Requests.ValidatePostRequest;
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
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Locale;

import app.util.Logger2;
import app.util.Utils;

import net.dorredex.lib.NetworkIdentity;

import org.springframework.http.ContentCodingType;
import org.springframework.http.HttpHeaders;

import options.GalleryListRequest;
import options.UserProfileOptions;

public class MyRestClient implements MyApiClientInterface {

    /**
     * Log tag used only by the Logger2.debug lines in the three methods that log their entry. It
     * has no effect on any request.
     */
    private final String TAG = "MyRestClient";

    /**
     * Does no setup. An instance carries no connection, session or cache, so it makes no
     * difference which instance a call goes through or how many instances exist.
     */
    public MyRestClient() {
    }

    /**
     * Builds a new HttpHeaders object on every call, so a caller can add or change entries without
     * touching the headers of any other request. set() replaces values instead of appending them,
     * so each of these headers ends up with exactly one value.
     */
    public static HttpHeaders getDefaultExternalApiHeader(){
        HttpHeaders headers = new HttpHeaders();
        // The wildcard Accept leaves the response media type to the remote service, because this
        // builder is not tied to any one API's format.
        headers.set("Accept", "*/*");
        headers.setAcceptEncoding(ContentCodingType.GZIP);
        headers.set("Connection", "keep-alive");
        // Takes the current MainActivity when one exists and otherwise the MyApplication instance.
        // This lets the header be built while no activity is alive, for example during background
        // work. NetworkIdentity derives the agent string from whichever context it is given.
        headers.setUserAgent(NetworkIdentity.getUserAgent(MainActivity.getInstance() != null ? MainActivity.getInstance() : MyApplication.getInstance()));

        return headers;
    }

    // Returns the default headers for the app's own web service calls.
    public static HttpHeaders getDefaultHeader(@Nullable String apiKey) {
        // A new HttpHeaders object on every call. Unlike getDefaultExternalApiHeader, this sets no
        // Accept or Connection header and assembles User-Agent by hand instead of through
        // NetworkIdentity.
        HttpHeaders headers = new HttpHeaders();
        headers.setAcceptEncoding(ContentCodingType.GZIP);

        // A null apiKey leaves X-API-KEY out entirely; no placeholder is sent. Because the headers
        // object is fresh, add() produces a single value here.
        if (apiKey != null)
            headers.add("X-API-KEY", apiKey);

        // Sent whether or not a key was given, so the service can tell the platform even on
        // unauthenticated calls.
        headers.add("device-type","android");

        // Reads the configuration through MainActivity.getInstance() without the
        // application-context fallback used by the external builder. So this must run while that
        // instance is set; a null instance would throw NullPointerException on this line. The
        // locale check only decides whether the ORIGIN-COUNTRY part is appended.
        if (MainActivity.getInstance().getResources().getConfiguration().locale != null)
        {
            // Example: version "1.2.3", OS release "13", device "ModelX", default language "de"
            // and configuration country "AT" give "android/1.2.3, x-client:android, OS: 13,
            // DEV-MODEL: ModelX, DISPLAY-LANG: de, ORIGIN-COUNTRY: AT". The language comes from
            // Locale.getDefault() while the country comes from the activity configuration, so the
            // two can belong to different locales.
            headers.add("User-Agent", "android/" + Utils.getAppVersionString()
                    + ", x-client:android, OS: " + Build.VERSION.RELEASE
                    + ", DEV-MODEL: " + Utils.getDeviceName()
                    + ", DISPLAY-LANG: " + Locale.getDefault().getLanguage()
                    + ", ORIGIN-COUNTRY: " + MainActivity.getInstance().getResources().getConfiguration().locale.getCountry()
            );
        }
        else
        {
            // Same field order as the other branch, only ending after DISPLAY-LANG. Anything that
            // parses the prefix therefore sees identical text in both cases.
            headers.add("User-Agent", "android/" + Utils.getAppVersionString()
                    + ", x-client:android, OS: " + Build.VERSION.RELEASE
                    + ", DEV-MODEL: " + Utils.getDeviceName()
                    + ", DISPLAY-LANG: " + Locale.getDefault().getLanguage()
            );
        }
        return headers;
    }

    /**
     * All ids go into one request with one callback typed with the chain response. The caller gets
     * a single combined answer rather than one callback per sticker group. The array is handed on
     * without any checks here, so a null or empty array reaches the request class as it is.
     */
    @Override
    public void buyFreeStickerGroupsAsChain(final String[] stickerGroupIds, @NonNull final ResponseCallback<BuyFreeStickerGroupsAsChainResponse> responseCallback)
    {
        final BuyFreeStickerGroupsAsChainAsyncRequest request = new BuyFreeStickerGroupsAsChainAsyncRequest(stickerGroupIds, responseCallback);
        request.executeAsync();
    }

    /**
     * Single-group counterpart of buyFreeStickerGroupsAsChain. It takes one id string and answers
     * with BuyStickerGroupResponse instead of the chain response type.
     */
    @Override
    public void buyStickerGroup(final String stickerGroupId, @NonNull final ResponseCallback<BuyStickerGroupResponse> responseCallback) {
        BuyStickerGroupAsyncRequest request = new BuyStickerGroupAsyncRequest (stickerGroupId, responseCallback);
        request.executeAsync();
    }

    /**
     * Needs no input. The callback is the only argument and the answer arrives as
     * CasinoGetStatusResponse.
     */
    @Override
    public void getCasinoState(@NonNull final ResponseCallback<CasinoGetStatusResponse> responseCallback) {
        final GetCasinoStateAsyncRequest request = new GetCasinoStateAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * The token string is passed on unchanged, with no null or format check in this method. The
     * service answer is delivered as a GenericResponse.
     */
    @Override
    public void postAdjustTrackerToken(final String token, @NonNull final ResponseCallback<GenericResponse> responseCallback) {
        final SetAdjustTokenAsyncRequest request = new SetAdjustTokenAsyncRequest(token, responseCallback);
        request.executeAsync();
    }

    /**
     * The constructor takes the callback first and the playgroundId second, the reverse of this
     * method's parameter order. Keep that order when editing, since both are distinct types and a
     * swap would not compile anyway.
     */
    @Override
    public void postCasinoPlayConfirmation(final int playgroundId, @NonNull final ResponseCallback<CasinoPostConfirmPlayResponse> responseCallback) {
        final PostCasinoConfirmGameAsyncRequest request = new PostCasinoConfirmGameAsyncRequest(responseCallback, playgroundId);
        request.executeAsync();
    }

    /**
     * Takes the same playgroundId and the same callback-first constructor order as
     * postCasinoPlayConfirmation. It reports through one callback typed with the combined chain
     * response instead of separate confirmation and daily-credit answers.
     */
    @Override
    public void postCasinoPlayConfirmationAndCreateDailyCreditAsChain(final int playgroundId, @NonNull final ResponseCallback<PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse> responseCallback) {
        final PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest request = new PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest(responseCallback, playgroundId);
        request.executeAsync();
    }

    /**
     * Starting play takes no id here, while both confirmation methods above require a
     * playgroundId.
     */
    @Override
    public void postCasinoPlayStart(@NonNull final ResponseCallback<CasinoPostStartPlayResponse> responseCallback) {
        final PostCasinoStartPlayAsyncRequest request = new PostCasinoStartPlayAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * The answer is typed as the updated UserProfile rather than an empty response. The caller can
     * therefore refresh its profile from the callback without a separate requestUserProfile call.
     */
    @Override
    public void postChangePasswordDirectly(final UserPasswordChangeRequestDto updateData, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final UpdatePasswordProfileAsyncRequest request = new UpdatePasswordProfileAsyncRequest(updateData, responseCallback);
        request.executeAsync();
    }

    /**
     * Arguments reach the constructor in the same order: conversation id, page index, page size,
     * then callback. The page size is an int here, while requestConversationMessages takes its
     * page size as a long.
     */
    @Override
    public void postConversationMessagesMarkAsRead(final String conversationIdentifier, int pageIndex, int pageSize, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {
        final ConversationMessagesMarkAsReadPostAsyncRequest request = new ConversationMessagesMarkAsReadPostAsyncRequest(conversationIdentifier, pageIndex, pageSize, responseCallback);
        request.executeAsync();
    }

    /**
     * Media, text and sticker sends all answer with MessageStructure. Callback code can treat the
     * sent item the same way whichever kind it was; only the DTO type differs.
     */
    @Override
    public void postConversationSendMedia(final ConversationSendMediaRequestDto sendData, @NonNull final ResponseCallback<MessageStructure> responseCallback) {
        final ConversationSendMediaPostAsyncRequest request = new ConversationSendMediaPostAsyncRequest(sendData, responseCallback);
        request.executeAsync();
    }

    /**
     * Text counterpart of postConversationSendMedia. It takes ConversationSendMessageRequestDto
     * and delivers the created message as MessageStructure.
     */
    @Override
    public void postConversationSendMessage(final ConversationSendMessageRequestDto sendData, @NonNull final ResponseCallback<MessageStructure> responseCallback) {
        final ConversationSendMessageAsyncRequest request = new ConversationSendMessageAsyncRequest(sendData, responseCallback);
        request.executeAsync();
    }

    /**
     * Sticker counterpart of the two send methods above, with its own DTO type and the same
     * MessageStructure answer.
     */
    @Override
    public void postConversationSendSticker(final ConversationSendStickerRequestDto sendData, @NonNull final ResponseCallback<MessageStructure> responseCallback) {
        final ConversationSendStickerPostAsyncRequest request = new ConversationSendStickerPostAsyncRequest(sendData, responseCallback);
        request.executeAsync();
    }

    /**
     * Redeeming and validating share the CouponCodeResponse type. Nothing here trims or checks the
     * code, so whatever string the caller holds, including null, is passed on as is.
     */
    @Override
    public void postCouponCodeRedeeming(final String couponCode, @NonNull final ResponseCallback<CouponCodeResponse> responseCallback) {
        final CouponCodeRedeemAsyncRequest request = new CouponCodeRedeemAsyncRequest(couponCode, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes the same raw code string as postCouponCodeRedeeming and returns the same response
     * type. Which operation runs is decided only by the request class chosen here.
     */
    @Override
    public void postCouponCodeValidating(final String couponCode, @NonNull final ResponseCallback<CouponCodeResponse> responseCallback) {
        final CouponCodeValidateAsyncRequest request = new CouponCodeValidateAsyncRequest(couponCode, responseCallback);
        request.executeAsync();
    }

    /**
     * Passes the advertising id string unchanged and answers with a GenericResponse, like
     * postAdjustTrackerToken.
     */
    @Override
    public void postDevAdID(final String adID, @NonNull final ResponseCallback<GenericResponse> responseCallback) {
        final SetDeviceAdIDAsyncRequest request = new SetDeviceAdIDAsyncRequest(adID, responseCallback);
        request.executeAsync();
    }

    /**
     * The debug log runs before the request is built and has no bearing on it. The answer type
     * matches requestUserLogin, so both login paths can share callback handling.
     */
    @Override
    public void postFacebookAuthentication(final FacebookLoginRequestDto loginData, @NonNull final ResponseCallback<AuthenticationResponse> responseCallback) {
        Logger2.debug(TAG, "facebookDebug:    postFacebookAuthentication()");

        final FacebookAuthenticateAsyncRequest request = new FacebookAuthenticateAsyncRequest(loginData, responseCallback);
        request.executeAsync();
    }

    /**
     * Uses the same FacebookLoginRequestDto as postFacebookAuthentication but answers with
     * EmptyResponse. Success is signalled by the callback alone, with no data.
     */
    @Override
    public void postFacebookConnection(final FacebookLoginRequestDto loginData, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {
        Logger2.debug(TAG, "facebookDebug:    postFacebookConnection()");

        final FacebookConnectAsyncRequest request = new FacebookConnectAsyncRequest(loginData, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes the same RegistrationRequestDto as postRegistration but no authenticationType
     * argument. It answers with AuthenticationResponse like the other login and registration
     * calls.
     */
    @Override
    public void postFacebookRegistration(final RegistrationRequestDto registrationData, @NonNull final ResponseCallback<AuthenticationResponse> responseCallback) {
        Logger2.debug(TAG, "facebookDebug:    postFacebookRegistration()");

        final FacebookRegisterAsyncRequest request = new FacebookRegisterAsyncRequest(registrationData, responseCallback);
        request.executeAsync();
    }

    /**
     * The isLikeButton flag is passed through unchanged, so one method covers both rating choices.
     * The rated user's profile comes back as UserProfile.
     */
    @Override
    public void postHotOrNotUserRating(final String userId, final boolean isLikeButton, @NonNull final ResponseCallback<UserProfile> responseCallback) {
        final HotOrNotPostAsyncRequest request = new HotOrNotPostAsyncRequest(userId, isLikeButton, responseCallback);
        request.executeAsync();
    }

    /**
     * The android.location.Location object is handed over whole; which of its fields are sent is
     * decided in LocationPostAsyncRequest. The updated profile is the answer.
     */
    @Override
    public void postLocation(final Location location, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final LocationPostAsyncRequest request = new LocationPostAsyncRequest(location, responseCallback);
        request.executeAsync();
    }

    /**
     * The authenticationType comes first, both here and in the constructor, and tells
     * RegistrationPostAsyncRequest which kind of registration the DTO belongs to.
     */
    @Override
    public void postRegistration(final DataServiceGlobals.RequestIdentifier authenticationType, final RegistrationRequestDto registrationData, @NonNull final ResponseCallback<AuthenticationResponse> responseCallback) {
        final RegistrationPostAsyncRequest request = new RegistrationPostAsyncRequest(authenticationType, registrationData, responseCallback);
        request.executeAsync();
    }

    /**
     * Sends the update DTO and answers with the resulting UserProfile, the same answer type as
     * postChangePasswordDirectly.
     */
    @Override
    public void putChangedUserProfile(final UserProfileUpdateRequestDto updateData, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final UserProfilePutAsyncRequest request = new UserProfilePutAsyncRequest(updateData, responseCallback);
        request.executeAsync();
    }

    /**
     * Answers with SettingsResponse, the same type requestGetSettingsProfile returns, so one
     * handler can process both a read and a write of settings.
     */
    @Override
    public void putSettings(final SettingsUpdateRequestDto updateData, @NonNull final ResponseCallback<SettingsResponse> responseCallback) {

        final UpdateSettingsAsyncRequest request = new UpdateSettingsAsyncRequest(updateData, responseCallback);
        request.executeAsync();
    }

    /**
     * Paired with unregisterDeviceNotification, which takes the same token string. Registration
     * answers with CreateDeviceNotificationResponse, while removal answers with EmptyResponse.
     */
    @Override
    public void registerDeviceNotification(final String deviceNotificationToken, @NonNull final ResponseCallback<CreateDeviceNotificationResponse> responseCallback) {
        final CreateDeviceNotificationAsyncRequest request = new CreateDeviceNotificationAsyncRequest(deviceNotificationToken, responseCallback);
        request.executeAsync();
    }

    /**
     * The CatlopPaymentProcess object is passed whole, and an EmptyResponse signals completion.
     * The same type is what requestOpenPaymentProcess returns.
     */
    @Override
    public void requestAppPaymentReport(final CatlopPaymentProcess payment, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {
        final AppPaymentReportAsyncRequest request = new AppPaymentReportAsyncRequest(payment, responseCallback);
        request.executeAsync();
    }

    /**
     * Answers with UserProfilePreferences, the same type as requestRemoveAllPreference. Both calls
     * leave the caller with the resulting preference set.
     */
    @Override
    public void requestAssignPreference(final AssignPreferenceRequestDto assignData, @NonNull final ResponseCallback<UserProfilePreferences> responseCallback) {

        final AssignPreferenceAsyncRequest request = new AssignPreferenceAsyncRequest(assignData, responseCallback);
        request.executeAsync();
    }

    /**
     * Needs no credentials argument here; only the callback is passed. It is answered by one
     * combined chain response instead of a login result followed by a separate profile result.
     */
    @Override
    public void requestAutoLoginAndGetOwnProfileAsChain( @NonNull final ResponseCallback<AutoLoginAndGetOwnProfileAsChainResponse> responseCallback) {
        final AutoLoginAndGetOwnProfileAsChainAsyncRequest request = new AutoLoginAndGetOwnProfileAsChainAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Only getLimit() and getOffset() are read from the GalleryListRequest; its other flags are
     * ignored for this call. They are read in this method, so a null galleryListRequest throws
     * NullPointerException before any request exists.
     */
    @Override
    public void requestBalanceReportForUserProfile(final GalleryListRequest galleryListRequest,@NonNull final ResponseCallback<BalanceReportResponse> responseCallback) {

        final UserProfileCreditsGetAsyncRequest request = new UserProfileCreditsGetAsyncRequest(galleryListRequest.getLimit(), galleryListRequest.getOffset(), responseCallback);
        request.executeAsync();
    }

    /**
     * The block flag is passed unchanged, so the same call both blocks and unblocks. The affected
     * user's profile comes back either way.
     */
    @Override
    public void requestBlockUser(final String userId, final boolean block, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final RequestBlockUserAsyncRequest request = new RequestBlockUserAsyncRequest(userId, block, responseCallback);
        request.executeAsync();
    }

    /**
     * Unpacks limit and offset in that order with the callback last. This is the reverse layout of
     * requestBookmarkList, whose constructor takes the callback first.
     */
    @Override
    public void requestBlockedUsersForUser(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final RequestBlockedUsersAsyncRequest request = new RequestBlockedUsersAsyncRequest(galleryListRequest.getLimit(), galleryListRequest.getOffset(), responseCallback);
        request.executeAsync();
    }

    /**
     * The constructor takes the callback first, then limit, then offset. Mixing up the two ints
     * would compile and silently page wrongly, for example limit 20 with offset 40 turning into
     * limit 40 with offset 20.
     */
    @Override
    public void requestBookmarkList(final GalleryListRequest getBookmarkListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetBookmarkListAsyncRequest request = new GetBookmarkListAsyncRequest(responseCallback, getBookmarkListRequest.getLimit(), getBookmarkListRequest.getOffset());
        request.executeAsync();
    }

    /**
     * Like requestBookmarkList, but also forwards isMarkAsRead as a fourth constructor argument.
     * The caller's flag therefore decides whether the service marks the fetched entries as read.
     */
    @Override
    public void requestBookmarkMeList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetBookmarkMeListAsyncRequest request = new GetBookmarkMeListAsyncRequest(responseCallback, galleryListRequest.getLimit(), galleryListRequest.getOffset(), galleryListRequest.isMarkAsRead());
        request.executeAsync();
    }

    /**
     * The page size is a long here, while postConversationMessagesMarkAsRead takes an int. The
     * index and size are passed on without range checks.
     */
    @Override
    public void requestConversationMessages(final String conversationIdentifier, final int pagesIndex, final long pageSize, @NonNull final ResponseCallback<ConversationMessagesResponse> responseCallback) {

        final ConversationMessagesGetAsyncRequest request = new ConversationMessagesGetAsyncRequest(conversationIdentifier, pagesIndex, pageSize, responseCallback);
        request.executeAsync();
    }

    /**
     * The whole GalleryListRequest is handed on instead of unpacked, so which fields count is
     * decided in the request class. A null value is not dereferenced in this method.
     */
    @Override
    public void requestConversationProposalUsersList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetConversationProposalUsersListAsyncRequest request = new GetConversationProposalUsersListAsyncRequest(galleryListRequest, responseCallback);
        request.executeAsync();
    }

    /**
     * Unpacks limit and offset with the callback first, the same layout as requestBookmarkList.
     */
    @Override
    public void requestConversations(final GalleryListRequest getConversationsListRequest, @NonNull final ResponseCallback<ConversationsResponse> responseCallback) {

        final ConversationsGetAsyncRequest request = new ConversationsGetAsyncRequest(responseCallback, getConversationsListRequest.getLimit(), getConversationsListRequest.getOffset());
        request.executeAsync();
    }

    /**
     * Takes only a page size, not a GalleryListRequest. Conversations and marketing messages come
     * back together in one chain response, instead of through requestConversations and
     * requestMarketingMessages separately.
     */
    @Override
    public void requestConversationsAndMarketingMessagesAsChainRequest(final int pageSize, @NonNull final ResponseCallback<GetConversationsAndMarketingMessagesAsChainResponse> responseCallback) {

        final GetConversationsAndMarketingMessagesAsChainAsyncRequest request = new GetConversationsAndMarketingMessagesAsChainAsyncRequest(pageSize, responseCallback);
        request.executeAsync();
    }

    /**
     * The counter requests need no input beyond the callback. Each counter is its own request, so
     * refreshing all counters means one call per counter, each answered independently and in no
     * fixed order.
     */
    @Override
    public void requestCounterCreditBalance(@NonNull final ResponseCallback<CounterCreditBalanceResponse> responseCallback) {

        final GetCreditBalanceAsyncRequest request = new GetCreditBalanceAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Same pattern as requestCounterCreditBalance, answered with CounterFavoriteAllResponse.
     */
    @Override
    public void requestCounterFavoriteAll(@NonNull final ResponseCallback<CounterFavoriteAllResponse> responseCallback) {

        final GetFavoriteAllAsyncRequest request = new GetFavoriteAllAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Sibling of requestCounterFavoriteAll for the new-favorites count.
     */
    @Override
    public void requestCounterFavoriteNew(@NonNull final ResponseCallback<CounterFavoriteNewResponse> responseCallback) {
        final GetFavoriteNewAsyncRequest request = new GetFavoriteNewAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Sibling counter request, answered with CounterLikeAllResponse.
     */
    @Override
    public void requestCounterLikeAll(@NonNull final ResponseCallback<CounterLikeAllResponse> responseCallback) {

        final GetLikeAllAsyncRequest request = new GetLikeAllAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Sibling counter request, answered with CounterLikeNewResponse.
     */
    @Override
    public void requestCounterLikeNew(@NonNull final ResponseCallback<CounterLikeNewResponse> responseCallback) {

        final GetLikeNewAsyncRequest request = new GetLikeNewAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Paired with requestDeleteBookmark. Both take a user id and answer with that user's
     * UserProfile, so the caller can update the shown bookmark state from the response.
     */
    @Override
    public void requestCreateBookmark(final String userId, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final CreateBookmarkAsyncRequest request = new CreateBookmarkAsyncRequest(userId, responseCallback);
        request.executeAsync();
    }

    /**
     * Parameterless. It is answered with CreateDailyCreditResponse, the same part that
     * postCasinoPlayConfirmationAndCreateDailyCreditAsChain combines with its confirmation.
     */
    @Override
    public void requestCreateDailyCredit(@NonNull final ResponseCallback<CreateDailyCreditResponse> responseCallback) {

        final CreateDailyCreditAsyncRequest request = new CreateDailyCreditAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Parameterless, and it answers with the own UserProfile. requestGetEyecatcher reads the
     * resulting list separately.
     */
    @Override
    public void requestCreateEyecatcher(@NonNull final ResponseCallback<UserProfile> responseCallback) {

        final CreateEyecatcherAsyncRequest request = new CreateEyecatcherAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Answers with MessageStructure, the same type as requestHandleGalleryRequest. Creating and
     * answering a gallery request are therefore both delivered as a message item.
     */
    @Override
    public void requestCreateGalleryRequest(final String userId, @NonNull final ResponseCallback<MessageStructure> responseCallback) {

        final CreateGalleryRequestAsyncRequest request = new CreateGalleryRequestAsyncRequest(userId, responseCallback);
        request.executeAsync();
    }

    /**
     * The Jackson ObjectNode is passed on as built by the caller, with no schema or null check
     * here, and completion is signalled by EmptyResponse.
     */
    @Override
    public void requestCreateProfileDebug(final ObjectNode userProfileForDebugging, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final CreateProfileDebugPostRequest request = new CreateProfileDebugPostRequest(userProfileForDebugging,responseCallback);
        request.executeAsync();
    }

    /**
     * Creating, deleting and listing profile logins all take UserAuthenticationDto. Only
     * requestGetProfileLogin returns data, as an array of ProfileLoginListResponse.
     */
    @Override
    public void requestCreateProfileLogin(final UserAuthenticationDto userAuthenticationData, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final CreateProfileLoginAsyncRequest request = new CreateProfileLoginAsyncRequest(userAuthenticationData, responseCallback);
        request.executeAsync();
    }

    /**
     * The constructor takes the callback first, then base code, then quote code. Swapping the two
     * strings would still compile but ask for the other pair, so keep the base-then-quote order.
     */
    @Override
    public void requestCurrencyExchangeRateForCurrencyExternal( String baseCurrencyCode, String quoteCurrencyCode, @NonNull final ResponseCallback<CurrencyExchangeRateResponse> responseCallback) {

        final CurrencyExchangeRateExternalGetAsyncRequest request = new CurrencyExchangeRateExternalGetAsyncRequest(responseCallback,baseCurrencyCode,quoteCurrencyCode);
        request.executeAsync();
    }

    /**
     * Takes no input apart from the callback. Completion is signalled by EmptyResponse alone.
     */
    @Override
    public void requestDeactivateProfile( @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final DeactivateProfileAsyncRequest request = new DeactivateProfileAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Paired with requestCreateBookmark; it takes the same user id and returns the same
     * UserProfile answer.
     */
    @Override
    public void requestDeleteBookmark(final String userId, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final DeleteBookmarkAsyncRequest request = new DeleteBookmarkAsyncRequest(userId, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes a user id and answers with that user's UserProfile, like the bookmark calls.
     */
    @Override
    public void requestDeleteGalleryAccess(final String userId, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final DeleteGalleryAccessAsyncRequest request = new DeleteGalleryAccessAsyncRequest(userId, responseCallback);
        request.executeAsync();
    }

    /**
     * Identifies the image by its slot index, not by an id. The value is passed on unchanged, with
     * no range check here.
     */
    @Override
    public void requestDeleteImage(final int imageSlotIndex, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final DeleteImageAsyncRequest request = new DeleteImageAsyncRequest(imageSlotIndex, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes the same UserAuthenticationDto as requestCreateProfileLogin and also answers with
     * EmptyResponse.
     */
    @Override
    public void requestDeleteProfileLogin(final UserAuthenticationDto userAuthenticationData, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final DeleteProfileLoginAsyncRequest request = new DeleteProfileLoginAsyncRequest(userAuthenticationData, responseCallback);
        request.executeAsync();
    }

    @Override
    public void requestGetCountryInfo(final String ipAddress, @NonNull final ResponseCallback<IpInfoResponse> responseCallback) {

    }

    /**
     * Read side of requestCreateEyecatcher, answered with an EyecatcherListResponse.
     */
    @Override
    public void requestGetEyecatcher(@NonNull final ResponseCallback<EyecatcherListResponse> responseCallback) {

        final GetEyecatcherAsyncRequest request = new GetEyecatcherAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Hands the whole GalleryListRequest on, like requestConversationProposalUsersList. The fields
     * used are decided in the request class.
     */
    @Override
    public void requestGetGalleryAccessUsersList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetGalleryAccessUsersListAsyncRequest request = new GetGalleryAccessUsersListAsyncRequest(galleryListRequest, responseCallback);
        request.executeAsync();
    }

    /**
     * Same pass-through of the whole GalleryListRequest as requestGetGalleryAccessUsersList, with
     * a different request class.
     */
    @Override
    public void requestGetGalleryRequestUsersList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetGalleryRequestUsersListAsyncRequest request = new GetGalleryRequestUsersListAsyncRequest(galleryListRequest, responseCallback);
        request.executeAsync();
    }

    /**
     * The hasToRequestAppConfig flag is forwarded unchanged and lets the caller decide whether the
     * app config part of the chain is wanted. Everything returns in one
     * GetInitialAppDataAsChainResponse.
     */
    @Override
    public void requestGetInitialAppDataAsChain(final boolean hasToRequestAppConfig, @NonNull final ResponseCallback<GetInitialAppDataAsChainResponse> responseCallback) {

        final GetInitialAppDataAsChainAsyncRequest request = new GetInitialAppDataAsChainAsyncRequest(hasToRequestAppConfig, responseCallback);
        request.executeAsync();
    }

    /**
     * Forwards the given address string unchanged to GetIpInfoAsyncRequest, answered with
     * IpInfoResponse.
     */
    @Override
    public void requestGetIpInfo(final String ipAddress, @NonNull final ResponseCallback<IpInfoResponse> responseCallback) {

        final GetIpInfoAsyncRequest request = new GetIpInfoAsyncRequest(ipAddress, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes the target user id and answers with a MessageProposalResponse.
     */
    @Override
    public void requestGetMessageProposal(final String userId, @NonNull final ResponseCallback<MessageProposalResponse> responseCallback) {

        final GetMessageProposalAsyncRequest request = new GetMessageProposalAsyncRequest(userId, responseCallback);
        request.executeAsync();
    }

    /**
     * The only method here that takes a GetProductResultHandler instead of a ResponseCallback, so
     * its result follows that handler's contract rather than the callback pattern used elsewhere.
     */
    @Override
    public void requestGetProduct(@NonNull final GetProductResultHandler getProductResultHandler) {

        final GetProductAsyncRequest request = new GetProductAsyncRequest(getProductResultHandler);
        request.executeAsync();
    }

    /**
     * Returns an array of ProfileLoginListResponse, so the callback has to handle several entries
     * and possibly none.
     */
    @Override
    public void requestGetProfileLogin(final UserAuthenticationDto userAuthenticationData, @NonNull final ResponseCallback<ProfileLoginListResponse[]> responseCallback) {

        final GetProfileLoginAsyncRequest request = new GetProfileLoginAsyncRequest(userAuthenticationData, responseCallback);
        request.executeAsync();
    }

    /**
     * Size then index, in the same order as the constructor. For example 25 and 50 are passed as
     * they are; any paging arithmetic is the caller's job.
     */
    @Override
    public void requestGetSearchDistanceUsersList(final int resultSizeIn, final int resultIndexIn, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetSearchDistanceUsersListAsyncRequest request = new GetSearchDistanceUsersListAsyncRequest(resultSizeIn, resultIndexIn, responseCallback);
        request.executeAsync();
    }

    /**
     * All filter values travel in the SearchPreferencesRequestContainer, handed over whole.
     */
    @Override
    public void requestGetSearchPreferencesUsersList(final SearchPreferencesRequestContainer searchPreferences, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetSearchPreferencesUsersListAsyncRequest request = new GetSearchPreferencesUsersListAsyncRequest(searchPreferences, responseCallback);
        request.executeAsync();
    }

    /**
     * The callback comes first in both the method and the constructor, followed by the
     * forceDirectRequest flag. The answer is a boxed Long.
     */
    @Override
    public void requestGetServerTime(@NonNull final ResponseCallback<Long> responseCallback, final boolean forceDirectRequest) {

        final GetServerTimeAsyncRequest request = new GetServerTimeAsyncRequest(responseCallback, forceDirectRequest);
        request.executeAsync();
    }

    /**
     * Read counterpart of putSettings; both share SettingsResponse.
     */
    @Override
    public void requestGetSettingsProfile(@NonNull final ResponseCallback<SettingsResponse> responseCallback) {

        final GetSettingsProfileAsyncRequest request = new GetSettingsProfileAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Unpacks limit, offset and markAsRead with the callback last. requestBookmarkMeList and
     * requestMatchList forward the same three values but put the callback first.
     */
    @Override
    public void requestGetVisitMeList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetVisitMeListAsyncRequest request = new GetVisitMeListAsyncRequest(galleryListRequest.getLimit(), galleryListRequest.getOffset(), galleryListRequest.isMarkAsRead(), responseCallback);
        request.executeAsync();
    }

    /**
     * The confirmRequest flag is passed unchanged, so one method covers both confirming and
     * declining a gallery request by its id.
     */
    @Override
    public void requestHandleGalleryRequest(final String requestId, final boolean confirmRequest, @NonNull final ResponseCallback<MessageStructure> responseCallback) {

        final HandleGalleryRequestAsyncRequest request = new HandleGalleryRequestAsyncRequest(requestId, confirmRequest, responseCallback);
        request.executeAsync();
    }

    /**
     * Count then skip are forwarded as they are; for example 10 and 30 ask the request class for
     * 10 users after skipping 30. The answer is a MatchGameProfileListResponse.
     */
    @Override
    public void requestHotOrNotUserList(final int numberOfUsers, final int initialSkip, @NonNull final ResponseCallback<MatchGameProfileListResponse> responseCallback) {

        final HotOrNotGetAsyncRequest request = new HotOrNotGetAsyncRequest(numberOfUsers, initialSkip, responseCallback);
        request.executeAsync();
    }

    /**
     * Hands the billing library's Purchase object over whole together with the int paymentType. It
     * answers with InAppPurchaseValidationResponse.
     */
    @Override
    public void requestInAppPurchaseValidation(final int paymentType, final Purchase purchase, @NonNull final ResponseCallback<InAppPurchaseValidationResponse> responseCallback) {

        final InAppPurchaseValidationPostRequest request = new InAppPurchaseValidationPostRequest(paymentType, purchase, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes no input apart from the callback and is answered with an InstagramUserProfile.
     */
    @Override
    public void requestInstagramUserProfile(@NonNull final ResponseCallback<InstagramUserProfile> responseCallback) {

        final InstagramUserProfileGetRequest request = new InstagramUserProfileGetRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Callback first, then limit and offset. Unlike requestLikeMeList it forwards no extra flag.
     */
    @Override
    public void requestLikeList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetLikeListAsyncRequest request = new GetLikeListAsyncRequest(responseCallback, galleryListRequest.getLimit(), galleryListRequest.getOffset());
        request.executeAsync();
    }

    /**
     * Forwards isHighlight as the fourth argument, while the bookmark, visit and match lists
     * forward isMarkAsRead in that position.
     */
    @Override
    public void requestLikeMeList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetLikeMeListAsyncRequest request = new GetLikeMeListAsyncRequest(responseCallback, galleryListRequest.getLimit(), galleryListRequest.getOffset(), galleryListRequest.isHighlight());
        request.executeAsync();
    }

    /**
     * Answered with an array of MarketingMessageContent, so the callback must cope with several
     * entries or none.
     */
    @Override
    public void requestMarketingMessages(@NonNull final ResponseCallback<MarketingMessageContent[]> responseCallback) {

        final MarketingMessagesGetAsyncRequest request = new MarketingMessagesGetAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Same layout as requestBookmarkMeList: callback, limit, offset, then isMarkAsRead.
     */
    @Override
    public void requestMatchList(final GalleryListRequest galleryListRequest, @NonNull final ResponseCallback<UserProfileListResponse> responseCallback) {

        final GetMatchListAsyncRequest request = new GetMatchListAsyncRequest(responseCallback, galleryListRequest.getLimit(), galleryListRequest.getOffset(), galleryListRequest.isMarkAsRead());
        request.executeAsync();
    }

    /**
     * This method does not call requestPrepareMediaUpload itself, so the caller must supply the
     * uploadKey. The answer is one MediaUploadResponse array for the whole batch of items.
     */
    @Override
    public void requestMediaUpload(final MediaUploadItem[] mediaUploadItems, final String uploadKey, @NonNull final ResponseCallback<MediaUploadResponse[]> responseCallback) {

        final MediaUploadAsyncRequest request = new MediaUploadAsyncRequest(mediaUploadItems, uploadKey, responseCallback);
        request.executeAsync();
    }

    /**
     * Passes the DTO whole and is answered with OtherPaymentMethodsResponse.
     */
    @Override
    public void requestMicroPayment( final OtherPaymentMethodsRequestDto otherPaymentMethodsRequestDto, @NonNull final ResponseCallback<OtherPaymentMethodsResponse> responseCallback) {

        final OtherPaymentMethodsAsyncRequest request =  new OtherPaymentMethodsAsyncRequest(otherPaymentMethodsRequestDto, responseCallback);
        request.executeAsync();
    }

    /**
     * The mustOpenExternal flag goes after the callback in the constructor, unlike the method's
     * parameter order. The answer is a CatlopPaymentProcess, the same type as the input.
     */
    @Override
    public void requestOpenPaymentProcess(final CatlopPaymentProcess catlopPaymentProcess, final boolean mustOpenExternal, @NonNull final ResponseCallback<CatlopPaymentProcess> responseCallback) {

        final OpenPaymentProcessAsyncRequest request = new OpenPaymentProcessAsyncRequest(catlopPaymentProcess, responseCallback, mustOpenExternal);
        request.executeAsync();
    }

    /**
     * Media type and image count are forwarded unchanged, and the answer is
     * PrepareMediaUploadResponse. The count is not checked against zero or negative values here.
     */
    @Override
    public void requestPrepareMediaUpload(final MediaUploadTypeIdentifier mediaTypeIdentifier, final int numberOfImages, @NonNull final ResponseCallback<PrepareMediaUploadResponse> responseCallback) {

        final PrepareMediaUploadAsyncRequest request = new PrepareMediaUploadAsyncRequest(mediaTypeIdentifier, numberOfImages, responseCallback);
        request.executeAsync();
    }

    /**
     * Forwards the confirmation token and answers with AuthenticationResponse, like the login and
     * registration calls.
     */
    @Override
    public void requestRegisterConfirm(final String confirmationToken, @NonNull final ResponseCallback<AuthenticationResponse> responseCallback) {

        final RegisterConfirmAsyncRequest request = new RegisterConfirmAsyncRequest(confirmationToken, responseCallback);
        request.executeAsync();
    }

    /**
     * Sends the email registration DTO and answers with the updated UserProfile.
     */
    @Override
    public void requestRegisterProfileEmail(final RegisterProfileEmailRequestDto registrationData, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final RegisterProfileEmailAsyncRequest request = new RegisterProfileEmailAsyncRequest(registrationData, responseCallback);
        request.executeAsync();
    }

    /**
     * No input apart from the callback. It answers with the UserProfilePreferences left after
     * removal.
     */
    @Override
    public void requestRemoveAllPreference(@NonNull final ResponseCallback<UserProfilePreferences> responseCallback) {

        final RemoveAllPreferenceAsyncRequest request = new RemoveAllPreferenceAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Needs no slot index, unlike requestSetImageAvatar, and answers with the own UserProfile.
     */
    @Override
    public void requestRemoveImageAvatar(@NonNull final ResponseCallback<UserProfile> responseCallback) {

        final RemoveImageAvatarAsyncRequest request = new RemoveImageAvatarAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Paired with requestSetImageHidden. Both take a slot index and answer with the single
     * affected UserProfileImage rather than the whole profile.
     */
    @Override
    public void requestRemoveImageHidden(final int imageSlotIndex, @NonNull final ResponseCallback<UserProfileImage> responseCallback) {

        final RemoveImageHiddenAsyncRequest request = new RemoveImageHiddenAsyncRequest(imageSlotIndex, responseCallback);
        request.executeAsync();
    }

    /**
     * The reported user's id is a separate argument next to the DTO, and both are forwarded in
     * that order.
     */
    @Override
    public void requestReportUserOrContent(final String userId, final ReportUserRequestDto reportUserRequestDto, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final ReportUserPostAsyncRequest request = new ReportUserPostAsyncRequest(userId, reportUserRequestDto, responseCallback);
        request.executeAsync();
    }

    /**
     * Forwards the email string unchanged and signals completion only through EmptyResponse.
     */
    @Override
    public void requestResetPassword(final String email, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final RequestResetPasswordAsyncRequest request = new RequestResetPasswordAsyncRequest(email, responseCallback);
        request.executeAsync();
    }

    /**
     * Needs no input. The answer type is ServerStatusResponse.
     */
    @Override
    public void requestServerState(@NonNull final ResponseCallback<ServerStatusResponse> responseCallback) {

        final ServerStatusGetAsyncRequest request = new ServerStatusGetAsyncRequest(responseCallback);
        request.executeAsync();
    }

    /**
     * Takes the slot index of the image to use as avatar and answers with the whole UserProfile.
     */
    @Override
    public void requestSetImageAvatar(final int imageSlotIndex, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final SetImageAvatarAsyncRequest request = new SetImageAvatarAsyncRequest(imageSlotIndex, responseCallback);
        request.executeAsync();
    }

    /**
     * Counterpart of requestRemoveImageHidden, with the same slot index input and UserProfileImage
     * answer.
     */
    @Override
    public void requestSetImageHidden(final int imageSlotIndex, @NonNull final ResponseCallback<UserProfileImage> responseCallback) {

        final SetImageHiddenAsyncRequest request = new SetImageHiddenAsyncRequest(imageSlotIndex, responseCallback);
        request.executeAsync();
    }

    /**
     * The three flags are forwarded in the same order, hideAge, hideDistance, hideActiveTime.
     * Reordering them would compile silently, since all three are booleans. One chain response
     * covers all three properties.
     */
    @Override
    public void requestSetPropertiesAsChainAsyncRequest(final boolean hideAge, final boolean hideDistance, final boolean hideActiveTime, @NonNull final ResponseCallback<SetPropertiesAsChainResponse> responseCallback) {

        final SetPropertiesAsChainAsyncRequest request = new SetPropertiesAsChainAsyncRequest(hideAge, hideDistance, hideActiveTime, responseCallback);
        request.executeAsync();
    }

    /**
     * Single-property counterpart of requestSetPropertiesAsChainAsyncRequest, driven by a
     * SetPropertyRequestDto. It answers with UserProfile.
     */
    @Override
    public void requestSetProperty(final SetPropertyRequestDto setPropertyRequestDto, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final SetPropertyAsyncRequest request = new SetPropertyAsyncRequest(setPropertyRequestDto, responseCallback);
        request.executeAsync();
    }

    /**
     * Callback first, then the forceDirectRequest flag, the same layout as requestGetServerTime.
     */
    @Override
    public void requestStickerGroups(@NonNull final ResponseCallback<ConversationGetStickerResponse> responseCallback, final boolean forceDirectRequest) {

        final GetStickerAsyncRequest request = new GetStickerAsyncRequest(responseCallback, forceDirectRequest);
        request.executeAsync();
    }

    /**
     * Takes the target user id and answers with that user's UserProfile.
     */
    @Override
    public void requestUnlockProfile(final String userId, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final UnlockProfileAsyncRequest request = new UnlockProfileAsyncRequest(userId, responseCallback);
        request.executeAsync();
    }

    /**
     * Sends the credentials DTO and answers with an AuthenticationResponse.
     */
    @Override
    public void requestUserLogin(final UserAuthenticationDto authenticationData, @NonNull final ResponseCallback<AuthenticationResponse> responseCallback) {

        final AuthenticationAsyncRequest request = new AuthenticationAsyncRequest(authenticationData, responseCallback);
        request.executeAsync();
    }

    /**
     * Behaves like the options overload with a null slug and visit triggering off. It therefore
     * never triggers a visit event.
     */
    @Override
    public void requestUserProfile(final String userId, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final UserProfileGetAsyncRequest request = new UserProfileGetAsyncRequest(null, userId, false, responseCallback);
        request.executeAsync();
    }

    /**
     * Reads the slug and visit flag from options here, so a null options object throws
     * NullPointerException before any request is created.
     */
    @Override
    public void requestUserProfile(final String userId, @NonNull final UserProfileOptions options, @NonNull final ResponseCallback<UserProfile> responseCallback) {

        final UserProfileGetAsyncRequest request = new UserProfileGetAsyncRequest(options.getSlug(), userId, options.isTriggerVisitEvent(), responseCallback);
        request.executeAsync();
    }

    /**
     * Sends the registration validation DTO and answers with ValidateResponse, the same type as
     * requestValidateEmailData.
     */
    @Override
    public void requestValidateData( final ValidateRegistrationRequestDto validateData, @NonNull final ResponseCallback<ValidateResponse> responseCallback) {

        final ValidatePostRequest request = new ValidatePostRequest(validateData, responseCallback);
        request.executeAsync();
    }

    /**
     * The includeUserId flag is forwarded unchanged together with the email DTO. The answer is a
     * ValidateResponse.
     */
    @Override
    public void requestValidateEmailData(final ValidateEmailRequestDto registrationData, final boolean includeUserId, @NonNull final ResponseCallback<ValidateResponse> responseCallback) {

        final ValidateEmailRequest request = new ValidateEmailRequest(registrationData, includeUserId, responseCallback);
        request.executeAsync();
    }

    /**
     * Takes the same token string as registerDeviceNotification but answers with EmptyResponse
     * instead of a creation response.
     */
    @Override
    public void unregisterDeviceNotification(final String deviceNotificationToken, @NonNull final ResponseCallback<EmptyResponse> responseCallback) {

        final DeleteDeviceNotificationAsyncRequest request = new DeleteDeviceNotificationAsyncRequest(deviceNotificationToken, responseCallback);
        request.executeAsync();
    }
}
