/*
 * Confirms a registration by sending a token to the API and returns the AuthenticationResponse it
 * answers with. Only status 200 with a non-null body counts as success. Other responses are
 * reported to ErrorReporter and turned into an HttpClientErrorException for 400, 404 and 500, or a
 * plain Exception for any other status, then logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;


import org.springframework.http.HttpStatus;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.client.HttpClientErrorException;

public class RegisterConfirmAsyncRequest extends AsyncRequest<AuthenticationResponse> {

    private static final String TAG = "RegisterConfirmAsyncRequest";

    /**
     * Passed unchanged to ApiClient.registerConfirm; this class does not check it.
     */
    private final String _token;

    public RegisterConfirmAsyncRequest(String token, ResponseCallback<AuthenticationResponse> callback) {
        super(callback);

        _token = token;
    }

    /**
     * Success depends on status and body together. A 200 whose body is null falls into the error
     * branch and, matching no listed code, throws "RegisterConfirmAsyncRequest response is 200".
     */
    @Override
    protected AuthenticationResponse executeRequest() throws Exception {

        AuthenticationResponse result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().registerConfirm(_token, AuthenticationResponse.class);
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                result = (AuthenticationResponse) apiResponse.body;
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            } else {
                ErrorReporter.reportResponse(apiResponse);
                if (apiResponse.statusCode == 400) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter error");
                }
                if (apiResponse.statusCode == 404) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "no profile found for this token");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("RegisterConfirmAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (HttpMessageNotReadableException ex) {
            // An unreadable response body is logged and rethrown to the caller. This catch
            // must stay before the general one, because Java
            // rejects a subclass catch placed after its superclass.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        } catch (Exception ex) {
            // Catches the exceptions thrown in the error branch as well as failures from the API
            // call itself, logs them under TAG and rethrows them unchanged.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
