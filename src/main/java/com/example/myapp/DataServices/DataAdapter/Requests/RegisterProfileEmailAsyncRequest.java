/*
 * Registers an email and password for the current profile through the API and returns the
 * UserProfile the server sends back. On status 200 with a body, it first tracks an analytics event
 * marking the registration as validated and then returns the body. On error statuses the response
 * is reported, mapped to an exception by code, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.RegisterProfileEmailRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RegisterProfileEmailAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "RegisterProfileEmailAsyncRequest";

    /**
     * Only its email and password are read, and only inside executeRequest.
     */
    private final RegisterProfileEmailRequestDto _requestDto;

    public RegisterProfileEmailAsyncRequest(RegisterProfileEmailRequestDto requestDto, ResponseCallback<UserProfile> callback) {
        super(callback);

        _requestDto = requestDto;
    }

    /**
     * The analytics event is tracked before the cast. If the body is not a UserProfile, the event
     * is still recorded and the ClassCastException goes through the catch below.
     */
    @Override
    protected UserProfile executeRequest() throws Exception {

        UserProfile result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().registerProfileEmail(_requestDto.getEmail(), _requestDto.getPassword(), UserProfile.class);
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_REGISTRATION_VALIDATED", null);
                result = (UserProfile) apiResponse.body;
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            } else {
                ErrorReporter.reportResponse(apiResponse);
                if (apiResponse.statusCode == 400) {
                    // For 400 the server's body text, when present, becomes the exception message;
                    // a null body gives an empty message.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                }
                if (apiResponse.statusCode == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                if (apiResponse.statusCode == 409) {
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "profile is already linked to an email");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("RegisterProfileEmailAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (Exception ex) {
            // Also catches the exceptions raised in the error branch, so every failure is logged
            // once here before it is rethrown.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
