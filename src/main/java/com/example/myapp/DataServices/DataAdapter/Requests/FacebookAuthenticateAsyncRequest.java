/*
 * Signs in with a Facebook id and access token through ApiClient.authenticateWithFacebook and
 * returns the server's AuthenticationResponse. Success requires both status 200 and a non-null
 * body. Any other outcome goes to ErrorReporter and is mapped to an HttpClientErrorException for
 * 400, 401, 403 or 500, or to a plain Exception otherwise. The catch block logs every exception
 * and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataTransferObjects.FacebookLoginRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class FacebookAuthenticateAsyncRequest extends AsyncRequest<AuthenticationResponse> {

    private static final String TAG = "FacebookAuthenticateAsyncRequest";

    /**
     * Supplies the Facebook id and access token, read only when executeRequest runs.
     */
    private final FacebookLoginRequestDto _requestDto;

    /**
     * Initializes a new instance of the {@link FacebookAuthenticateAsyncRequest} class.
     * @param requestDto The request dto providing Facebook credentials
     * @param callback The response callback
     */
    public FacebookAuthenticateAsyncRequest(final FacebookLoginRequestDto requestDto, final ResponseCallback<AuthenticationResponse> callback) {
        super(callback);
        _requestDto = requestDto;
    }

    @Override
    protected AuthenticationResponse executeRequest() throws Exception {
        try {
            ApiResponse response = ApiClient.getInstance().authenticateWithFacebook(_requestDto.getFacebookId(), _requestDto.getAccessToken(), AuthenticationResponse.class);
            // Both conditions are needed because the body is later dereferenced and cast. For
            // example, a 200 with a null body matches no status branch and ends as
            // "FacebookAuthenticateAsyncRequest response is 200".
            if (!(response.statusCode == HttpStatus.OK.value() && response.body != null)) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    // For a 400 the body's text becomes the message when present, otherwise an
                    // empty string.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile is deactivated");
                }
                else if (response.statusCode == HttpStatus.FORBIDDEN.value()) {
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "profile does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                final Exception exception = new Exception("FacebookAuthenticateAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            // The body is known to be non-null here because of the check above, so toString cannot
            // fail on null.
            Logger2.info(TAG, "Finished executeRequest with result => " + response.body.toString());

            // The cast expects ApiClient to have produced the class passed in the call above. A
            // body of any other type raises a ClassCastException, which the catch block logs and
            // rethrows.
            return (AuthenticationResponse) response.body;
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
