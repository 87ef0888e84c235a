/*
 * Fetches the current casino state through ApiClient.getCasinoState, which takes no input besides
 * the result class, and returns it as a CasinoGetStatusResponse. Success needs status 200 and a
 * non-null body. Other outcomes go to ErrorReporter and become HttpClientErrorException for 401,
 * 404 or 500, or a plain Exception otherwise. The catch block logs each exception and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoGetStatusResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Carries no request data of its own, so every instance issues the same call.
 */
public class GetCasinoStateAsyncRequest extends AsyncRequest<CasinoGetStatusResponse>{

    private static final String TAG = "GetCasinoStatusAsyncRequest";

    /**
     * Initializes a new instance of the {@link GetCasinoStateAsyncRequest} class.
     *
     * @param callback The response callback
     */
    public GetCasinoStateAsyncRequest(final ResponseCallback<CasinoGetStatusResponse> callback) {
        super(callback);
    }

    @Override
    protected CasinoGetStatusResponse executeRequest() throws Exception {
        try {
            final ApiResponse response = ApiClient.getInstance()
                    .getCasinoState(CasinoGetStatusResponse.class);

            // A 200 with a null body is rejected and ends as a plain Exception naming status 200.
            if (!(response.statusCode == HttpStatus.OK.value() && response.body != null)) {
                ErrorReporter.logResponse(response);
                // Unlike the other list requests there is no 400 branch, so a 400 falls through to
                // the plain Exception below.
                if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.NOT_FOUND.value()) {
                    // A 404 is given the message "gamesettings not found" rather than a
                    // profile-related one.
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "gamesettings not found");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes without a branch, including 400 and 403, end here with the status in the
                // message.
                final Exception exception = new Exception("GetCasinoStatusAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest with result => " + response.body.toString());

            // Returned only when the body is non-null; the cast expects the class passed to
            // ApiClient.
            return (CasinoGetStatusResponse) response.body;
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
