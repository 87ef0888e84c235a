/*
 * Registers a new profile from a RegistrationRequestDto through ApiClient.registerWithFacebook and
 * returns the resulting AuthenticationResponse. Success requires status 200 and a non-null body;
 * otherwise the response goes to ErrorReporter and a per-code exception is thrown. On success the
 * contents of the result decide which analytics events are recorded before it is returned. Every
 * exception from the try, analytics failures included, is logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.RegistrationRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FacebookRegisterAsyncRequest extends AsyncRequest<AuthenticationResponse> {

    private static final String TAG = "FacebookRegisterAsyncRequest";

    /**
     * Sent whole to the server; its gender value is read again afterwards to choose an analytics
     * event.
     */
    private final RegistrationRequestDto _requestDto;

    /**
     * Initializes a new instance of the {@link FacebookRegisterAsyncRequest} class.
     * @param requestDto The request dto providing registration details
     * @param callback The response callback
     */
    public FacebookRegisterAsyncRequest(final RegistrationRequestDto requestDto, final ResponseCallback<AuthenticationResponse> callback) {
        super(callback);
        this._requestDto = requestDto;
    }

    @Override
    protected AuthenticationResponse executeRequest() throws Exception {
        try {
            final ApiResponse response = ApiClient.getInstance().registerWithFacebook(_requestDto, AuthenticationResponse.class);
            // A 200 without a body is treated as failure, since the result is cast and
            // dereferenced below. Such a case matches no branch and ends as
            // "FacebookRegisterAsyncRequest response is 200".
            if (!(response.statusCode == HttpStatus.OK.value() && response.body != null)) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.CONFLICT.value()) {
                    // A 409 reports that the profile or the Facebook id is already connected.
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "profile or facebook-id is already connected");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                final Exception exception = new Exception("FacebookRegisterAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            // Non-null here because of the check above, so the api-key test below cannot fail on a
            // null result.
            final AuthenticationResponse result = (AuthenticationResponse) response.body;

            // A non-empty api key marks a completed registration: three registration events and
            // one gender event are recorded. A null or empty key ("") records only the unvalidated
            // event. Both paths pass the result's slug to trackEventQueued.
            if (result.getApiKey() != null && result.getApiKey().length() > 0) {
                AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_REGISTERED_WITH_FB", null);
                AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED", null, result.getSlug(), false);
                AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_ONBOARDING_REGISTERED_WITH_FACEBOOK", null);
                // The dto's int gender is compared with FEMALE's ordinal. Any other value,
                // including one that matches no GenderIdentifier, records the male event.
                if (_requestDto.getGender() == GenderIdentifier.FEMALE.ordinal()) {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_FEMALE");
                }
                else {
                    AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_REG_GENDER_MALE");
                }
            }
            else {
                AnalyticsService.getInstance().trackEventQueued("EVENT_ID_REGISTERED_UNVALIDATED", null, result.getSlug(), false);
            }

            Logger2.info("NEWEVENTTEST", "facebook reg.");
            Logger2.info(TAG, "Finished executeRequest with result => " + result.toString());

            // Returned only after all analytics calls have finished. An exception from any of them
            // is caught below and rethrown, so the caller sees a failure even though the server
            // registered the profile.
            return result;
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
