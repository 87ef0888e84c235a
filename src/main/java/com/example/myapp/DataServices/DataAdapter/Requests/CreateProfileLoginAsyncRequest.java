/*
 * Adds a login method to the current profile: an authentication type, an identifier and an auth
 * value taken from a UserAuthenticationDto. On success the caller gets no data. A linked-with
 * event may be tracked. The callback goes to AsyncRequest, and executeRequest calls the ApiClient
 * singleton. Only a 201 counts as success. Other statuses pass through ErrorReporter and are
 * mapped to HttpClientErrorException or a plain Exception.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateProfileLoginAsyncRequest extends AsyncRequest<EmptyResponse> {

    /**
     * Supplies type, identifier and auth for the call, and the flag that decides whether analytics
     * are tracked on success.
     */
    private final UserAuthenticationDto _requestDto;

    /**
     * Log lines and the default exception message from this class carry this tag, not the class
     * name.
     */
    private static final String TAG = "FacebookConnectAsyncRequest";

    public CreateProfileLoginAsyncRequest(UserAuthenticationDto requestDto, ResponseCallback<EmptyResponse> responseCallback) {
        super(responseCallback);
        _requestDto = requestDto;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().createProfileLogin(_requestDto.getType(),
                    _requestDto.getIdentifier(),
                    _requestDto.getAuth(),
                    EmptyResponse.class);

            // Success is decided by status alone. A 201 counts whatever its body, and a 200 is
            // treated as an error.
            if (apiResponse.statusCode == 201)  {
                // Both tests must pass. For example, type "facebook" with trackLinkedWithEvent
                // true tracks the event, while any other type, or the flag being false, tracks
                // nothing. The constant is compared first, so a null type gives false rather than
                // a NullPointerException.
                if(_requestDto.trackLinkedWithEvent() && "facebook".equals(_requestDto.getType())) {
                    // The event is tracked with a null source.
                    AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_PROFILE_LINKED_WITH_FB", null);
                }
                Logger2.info(TAG, "Finished executeRequest");
                return null;
            }

            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter error");
                case 403:
                    // 403 and 404 report a refused credential and a missing profile. 410 reports a
                    // deactivated one.
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "not allowed to continue with these Facebook credentials");
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile does not exist");
                case 409:
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "login method already exist");
                case 410:
                    throw new HttpClientErrorException(HttpStatus.GONE, "profile is deactivated");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("FacebookConnectAsyncRequest response is " + apiResponse.statusCode );
            }

        } catch (Exception ex) {
            // Logs and rethrows the original exception, including any thrown by the analytics
            // call.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
