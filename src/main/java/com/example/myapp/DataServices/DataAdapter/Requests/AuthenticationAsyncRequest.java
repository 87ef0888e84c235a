/*
 * Logs a user in against the server and returns the AuthenticationResponse. When the application's
 * update type is 1, it returns null without sending a request. Otherwise the DTO chooses between
 * two calls: a username-or-email and password login, or a typed login with an identifier and auth
 * value. Each call accepts a 200 with a body, and the typed call also accepts a 417 for the type
 * "instagram". Other statuses are reported and mapped to exceptions by a different table for each
 * call, then logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class AuthenticationAsyncRequest extends AsyncRequest<AuthenticationResponse> {
    private static final String TAG = "AuthenticationAsyncRequest";

    /**
     * Holds the credentials, and its useProxyCall() decides which of the two calls is made.
     */
    private final UserAuthenticationDto _requestDto;


    public AuthenticationAsyncRequest(UserAuthenticationDto requestDto, ResponseCallback<AuthenticationResponse> callback) {
        super(callback);
        _requestDto = requestDto;
    }

    @Override
    protected AuthenticationResponse executeRequest() throws Exception {
        try {
            // Update type 1 stops the login before any network call.
            if (MyApplication.getInstance().getUpdateType() == 1) {
                Logger2.debug(TAG, "AppUpdateDebug");
                return null;
            }

            // On the password path, only 403 and 500 have specific exceptions.
            if (_requestDto.useProxyCall()) {
                ApiResponse<AuthenticationResponse> response = ApiClient.getInstance().authenticateWithPassword(
                        _requestDto.getUsernameOrEmail(),
                        _requestDto.getPassword(),
                        AuthenticationResponse.class
                );
                // A 200 with a null body falls through and ends as "AuthenticationAsyncRequest
                // response is 200".
                if (response.statusCode == HttpStatus.OK.value()) {
                    if (response.body != null) {
                        Logger2.debug(TAG, "Finished executeRequest with result => " + response.body.toString());
                        return response.body;
                    }
                }

                ErrorReporter.reportResponse(response);

                switch(response.statusCode) {
                    case 403:
                        throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "profile does not exist, is deactivated or username and password mismatch");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception("AuthenticationAsyncRequest response is " + response.statusCode);
                }
            } else {
                // The typed path sends the login type, identifier and auth value.
                ApiResponse<AuthenticationResponse> response = ApiClient.getInstance().authenticate(
                        _requestDto.getType(),
                        _requestDto.getIdentifier(),
                        _requestDto.getAuth(),
                        AuthenticationResponse.class
                );
                if (response.statusCode == HttpStatus.OK.value()) {
                    if (response.body != null) {
                        Logger2.debug(TAG, "Finished executeRequest with result => " + response.body.toString());
                        return response.body;
                    }
                }

                // getType() must be non-null, since equals is called on it. The instagram 417 is
                // returned without going to ErrorReporter.
                if (_requestDto.getType().equals("instagram") && response.statusCode == 417) {
                    // an instagram login answered with 417 still returns its response body
                    AuthenticationResponse authenticationResponse = response.body;
                    Logger2.debug(TAG, "instagramDebug - Finished executeRequest with code 417 and result => " + authenticationResponse.toString());
                    return authenticationResponse;

                } else {
                    ErrorReporter.reportResponse(response);

                    // This path has its own table: a 403 here, unlike on the password path,
                    // becomes the default plain Exception.
                    switch(response.statusCode) {
                        case 400:
                            throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter error");
                        case 404:
                            throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "login method not found or auth does not match or profile not found");
                        case 410:
                            throw new HttpClientErrorException(HttpStatus.GONE, "profile is deactivated");
                        case 412:
                            throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "project was not found");
                        case 500:
                            throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                        default:
                            throw new Exception("AuthenticationAsyncRequest response is " + response.statusCode);
                    }
                }
            }

        } catch (Exception ex) {
            // Every failure from either path is logged and rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
