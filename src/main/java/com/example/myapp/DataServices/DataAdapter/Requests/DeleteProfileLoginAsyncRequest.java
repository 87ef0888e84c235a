/*
 * Removes one login method from the current profile through ApiClient.deleteProfileLogin, using
 * the type and identifier taken from a UserAuthenticationDto. Any status from 200 to 299 counts as
 * success and yields null. Other statuses go to ErrorReporter and are turned into exceptions with
 * a per-code message; the catch block logs each exception and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteProfileLoginAsyncRequest extends AsyncRequest<EmptyResponse> {

    private static final String TAG = "FacebookConnectAsyncRequest";

    /**
     * Read only when executeRequest runs. A null dto therefore fails at that point with a
     * NullPointerException, which the catch block logs and rethrows.
     */
    private final UserAuthenticationDto _requestDto;

    /**
     * Initializes a new instance of the {@link DeleteProfileLoginAsyncRequest} class.
     * @param requestDto The request dto providing the login type and identifier
     * @param callback The response callback
     */
    public DeleteProfileLoginAsyncRequest(final UserAuthenticationDto requestDto, final ResponseCallback<EmptyResponse> callback) {
        super(callback);
        this._requestDto = requestDto;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            ApiResponse response = ApiClient.getInstance().deleteProfileLogin(_requestDto.getType(), _requestDto.getIdentifier(), EmptyResponse.class);
            // The whole 2xx range is accepted, so 200, 201 and 204 all succeed here.
            if (!(response.statusCode >= 200 && response.statusCode < 300)) {
                ErrorReporter.logResponse(response);
                // The 400 message is fixed text, so the response body is not carried into the
                // exception.
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter error");
                }
                else if (response.statusCode == HttpStatus.NOT_FOUND.value()) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile does not exist");
                }
                else if (response.statusCode == HttpStatus.GONE.value()) {
                    // A 410 marks a deactivated profile, kept apart from the 404 for a profile
                    // that does not exist.
                    throw new HttpClientErrorException(HttpStatus.GONE, "profile is deactivated");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes without a branch, such as 401 or 403, end here with a plain Exception
                // naming the status.
                final Exception exception = new Exception("FacebookConnectAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest");

            // Null is the success result; no body is read.
            return null;
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
