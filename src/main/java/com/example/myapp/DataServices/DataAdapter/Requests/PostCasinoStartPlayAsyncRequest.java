/*
 * Starts a casino play through ApiClient with no arguments. An HTTP 200 with a body returns the
 * typed start-play response. Other outcomes are reported through ErrorReporter, mapped to
 * exceptions, logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostStartPlayResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class PostCasinoStartPlayAsyncRequest extends AsyncRequest<CasinoPostStartPlayResponse> {

    private static final String TAG = "PostCasinoStartPlayAsyncRequest";

    public PostCasinoStartPlayAsyncRequest(ResponseCallback<CasinoPostStartPlayResponse> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected CasinoPostStartPlayResponse executeRequest() throws Exception {
        try {
            // The request needs no parameters from this class; only the response type is passed.
            ApiClient.ApiResponse response = ApiClient.getInstance().postCasinoStartPlay(CasinoPostStartPlayResponse.class);
            // A 200 with a null body falls through to the failure path and ends as a plain
            // Exception.
            if (response.statusCode == 200 && response.body != null) {
                CasinoPostStartPlayResponse result = (CasinoPostStartPlayResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
            // Reporting happens before the mapping, so every failed status is recorded.
            ErrorReporter.reportFailedResponse(response);
            switch (response.statusCode) {
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 402:
                    // Here a 402 carries a "gamesettings not found" message rather than a payment
                    // message.
                    throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "gamesettings not found");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("PostCasinoStartPlayAsyncRequest response is " + response.statusCode);
            }
        } catch (Exception e) {
            // Catches the exceptions thrown above as well, logs them and rethrows them unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
