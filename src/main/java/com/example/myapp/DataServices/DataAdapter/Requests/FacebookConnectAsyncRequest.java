/*
 * Links a Facebook login to the current profile by calling ApiClient.connectProfileLogin with the
 * fixed type "facebook" plus the Facebook id and access token from the dto. Any 2xx status counts
 * as success: a profile-linked analytics event is recorded and null is returned. Other statuses go
 * to ErrorReporter and become exceptions with a per-code message. The catch block logs each
 * exception and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataTransferObjects.FacebookLoginRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FacebookConnectAsyncRequest extends AsyncRequest<EmptyResponse> {

    private static final String TAG = "FacebookConnectAsyncRequest";

    private final FacebookLoginRequestDto _requestDto;

    /**
     * Initializes a new instance of the {@link FacebookConnectAsyncRequest} class.
     * @param requestDto The request dto providing the Facebook id and access token
     * @param callback The response callback
     */
    public FacebookConnectAsyncRequest(final FacebookLoginRequestDto requestDto, final ResponseCallback<EmptyResponse> callback) {
        super(callback);
        this._requestDto = requestDto;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            // The login type is fixed here because the dto carries only the Facebook id and token.
            ApiResponse response = ApiClient.getInstance().connectProfileLogin("facebook", _requestDto.getFacebookId(), _requestDto.getAccessToken(), EmptyResponse.class);
            // The whole 200–299 range counts as success, so 201 or 204 are accepted as well as
            // 200.
            if (!(response.statusCode >= 200 && response.statusCode < 300)) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    // A 401 concerns the profile's api-key, while the 403 below concerns the
                    // Facebook side of the link.
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.FORBIDDEN.value()) {
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "forbidden by Facebook");
                }
                else if (response.statusCode == HttpStatus.NOT_FOUND.value()) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile does not exist");
                }
                else if (response.statusCode == HttpStatus.CONFLICT.value()) {
                    // A 409 means this login method is already attached, so a repeated connect
                    // call fails here rather than succeeding again.
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "profile login method already exists");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes without a branch, e.g. 410 or 503, end here with a plain Exception naming
                // the status.
                final Exception exception = new Exception("FacebookConnectAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            // Tracked only after the status check has passed. Because it runs inside the try, an
            // exception from AnalyticsService makes the whole request fail through the catch
            // block, even though the server accepted the link.
            AnalyticsService.getInstance().trackEventWithSource("EVENT_ID_PROFILE_LINKED_WITH_FB", null);

            Logger2.info(TAG, "Finished executeRequest");

            // Null is the success result; the body is never read.
            return null;
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
