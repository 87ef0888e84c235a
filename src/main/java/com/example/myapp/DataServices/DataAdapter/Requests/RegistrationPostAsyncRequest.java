/*
 * Submits a registration to the API and, on success, queues analytics that depend on how the
 * account was created, then returns the AuthenticationResponse. Two flags drive the success path:
 * the account is anonymous when its email ends with the guest suffix, and the call counts as an
 * API request when the response carries a non-empty API key. Together with the request identifier,
 * these flags choose the events and any profile image download. On 412 the request can also steer
 * the UI before it throws. All failures are reported, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.auth.GoogleLoginManager;
import app.notifications.MyNotificationManager;
import app.util.ImageHelper;
import app.util.Logger2;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.NotificationIdentifier;
import com.example.myapp.constants.Identifiers.PageIdentifier;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Locale;


import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpClientErrorException;

public class RegistrationPostAsyncRequest extends AsyncRequest<AuthenticationResponse> {

    private static final String TAG = "RegistrationPostAsyncRequest";

    private final RegistrationRequestDto _requestDto;
    /**
     * Selects the provider branch on success (basic setup, Google, Apple, Facebook or Instagram);
     * any other value queues no provider-specific events.
     */
    private final DataServiceGlobals.RequestIdentifier _identifier;

    public RegistrationPostAsyncRequest(DataServiceGlobals.RequestIdentifier identifier, RegistrationRequestDto requestDto, ResponseCallback<AuthenticationResponse> callback) {
        super(callback);

        _requestDto = requestDto;
        _identifier = identifier;
    }

    /**
     * Returns the response body on status 200 with a non-null body; every other case ends in a
     * throw.
     */
    @Override
    protected AuthenticationResponse executeRequest() throws Exception {

        AuthenticationResponse result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().registerPost(_requestDto, AuthenticationResponse.class);
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                result = (AuthenticationResponse) apiResponse.body;
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + result.getSlug());
                boolean isAnonymousAccount = false;
                // A null email counts as not anonymous. The suffix match is case-sensitive,
                // because endsWith compares characters exactly.
                if (_requestDto.getEmail() != null && _requestDto.getEmail().endsWith("@guest-user.example")) {
                    isAnonymousAccount = true;
                }
                boolean isAPIRequest = false;
                // A null or empty API key leaves this flag false. That suppresses every provider
                // event, both image downloads, and the final registered and gender events.
                if (result.getApiKey() != null && !result.getApiKey().isEmpty()) {
                    isAPIRequest = true;
                }
                // The unvalidated event is queued when the account is anonymous or the response
                // lacks an API key. For example, a guest email that gets a key queues it here and
                // also queues the normal onboarding event below.
                if (!isAnonymousAccount && isAPIRequest) {
                } else {
                    AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_UNVALIDATED", null, result.getSlug(), false);
                }
                // An anonymous account takes this first branch whatever the identifier. So a guest
                // registration sent as Google queues no Google events and downloads no Google
                // image.
                if (DataServiceGlobals.RequestIdentifier.UserRegistrationWithBasicSetup.equals(_identifier) || isAnonymousAccount) {
                    // normal registration
                    if (isAPIRequest) {
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_NORMAL", null, result.getSlug(), false);
                    }
                } else if (DataServiceGlobals.RequestIdentifier.RegisterUserGoogle.equals(_identifier)) {
                    // google registration
                    if (isAPIRequest) {
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_GOOGLE", null, result.getSlug(), false);
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_WITH_GOOGLE", null, result.getSlug(), false);
                        ImageHelper.getInstance().downloadProfileImage(GoogleLoginManager.getInstance().getImageUrl(), true);
                    }
                } else if (DataServiceGlobals.RequestIdentifier.RegisterUserApple.equals(_identifier)) {
                    // apple registration
                    if (isAPIRequest) {
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_APPLE", null, result.getSlug(), false);
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_WITH_APPLE", null, result.getSlug(), false);
                    }
                } else if (DataServiceGlobals.RequestIdentifier.RegisterUserFacebook.equals(_identifier)) {
                    // facebook registration
                    if (isAPIRequest) {
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_FB", null, result.getSlug(), false);
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_WITH_FACEBOOK", null, result.getSlug(), false);
                        ImageHelper.getInstance().downloadProfileImage(BasicRegistrationInformation.getInstance().getFacebookImgUrl(), false);
                        BasicRegistrationInformation.getInstance().setFacebookImgUrl2(null);
                    }
                } else if (DataServiceGlobals.RequestIdentifier.RegisterUserInstagram.equals(_identifier)) {
                    // instagram registration
                    if (isAPIRequest) {
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_WITH_INSTAGRAM", null, result.getSlug(), false);
                        AnalyticsService.getInstance().trackEventQueued("EVENT_ID_ONBOARDING_REGISTERED_WITH_INSTAGRAM", null, result.getSlug(), false);
                    }
                } else {
                    // unknown registration
                }
                if (isAPIRequest) {
                    AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, result.getSlug(), false);
                    // Gender is held as an int and compared with FEMALE's ordinal, and every other
                    // value tracks the male event. Reordering the GenderIdentifier constants would
                    // therefore change which event fires.
                    if (_requestDto.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                    } else {
                        AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                    }
                }

                return result;
            } else {
                // Every non-success response is reported before an exception is chosen, including
                // the 412 case that also drives the UI.
                ErrorReporter.reportResponse(apiResponse);
                if (apiResponse.statusCode == 400) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                }
                if (apiResponse.statusCode == 409) {
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "identifier is already in use");
                }
                if (apiResponse.statusCode == 412) {
                    // parse json response to determine the cause of the error
                    if (_requestDto.getType() == null || _requestDto.getType().isEmpty()) {
                        JsonNode errorNode;
                        ObjectMapper objectMapper = new ObjectMapper();
                        objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                        // Parses the raw body rather than the typed one. If it is not valid JSON,
                        // readValue throws, and that exception leaves the method instead of the
                        // 412 one.
                        JsonNode deviceAsJsonNode = objectMapper.readValue(apiResponse.rawBody, JsonNode.class);
                        // findPath searches the whole tree for the first field named error. When
                        // there is none, it returns a missing node whose asText is empty, so
                        // neither branch below runs.
                        errorNode = deviceAsJsonNode.findPath("error");
                        // Matching uses lowercase text with the US locale, and email is tested
                        // first, so a message containing both words takes only the login route.
                        if (errorNode.asText().toLowerCase(Locale.US).contains("email")) {
                            // go to the login page, hide the splash screen and show a notification
                            ViewManager.getInstance().goToPage2(PageIdentifier.PAGE_LOGIN, null);
                            ViewManager.getInstance().hideSplashScreen(false);
                            MyNotificationManager.getInstance().showNotification(NotificationIdentifier.Unspecified, MyNotificationManager.getInstance().getArgsFactory().genericErrorArgs());
                        } else if(errorNode.asText().toLowerCase(Locale.US).contains("name")) {
                            //notify registration page - deactivate loading - show name is taken
                            ViewManager.getInstance().hideSplashScreen(false);
                            ValidateResponse response = new ValidateResponse();
                            ValidateRegistrationRequestDto request = new ValidateRegistrationRequestDto();
                            request.setUsername(_requestDto.getUsername());
                            request.setMail(_requestDto.getEmail());
                            // The singleton list is copied into an ArrayList so the receiver gets
                            // a modifiable conflict list.
                            response.conflict = new java.util.ArrayList<>(java.util.Collections.singletonList("username"));
                            // Broadcast under the Validate identifier with a request built from
                            // the submitted username and email, as if a validation call had found
                            // the username in conflict.
                            DataService.getInstance().broadcastRequestFinished(DataServiceGlobals.RequestIdentifier.Validate, "NOTIF_Validate_Request_Finished", response, request);
                        }
                    }
                    // Thrown in every 412 case, after any UI handling above.
                    throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "invalid parameter(s)");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("RegistrationPostAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (HttpMessageNotReadableException ex) {
            // An unreadable response body is logged and rethrown, so the callback sees a failure.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            // Also catches the exceptions thrown in the error branch and any JSON parsing failure,
            // logs them under TAG and rethrows them.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
