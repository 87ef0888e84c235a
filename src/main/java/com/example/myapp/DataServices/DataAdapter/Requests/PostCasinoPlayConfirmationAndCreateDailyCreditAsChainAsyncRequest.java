/*
 * Sends one request for a game ID that confirms a casino play and creates the daily credit in a
 * single backend call. An HTTP 200 with a body returns the typed chained response. Every other
 * outcome is reported through ErrorReporter, mapped to an exception, logged under TAG and
 * rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest extends AsyncRequest<PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse> {

    private static final String TAG = "PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest";

    /**
     * Forwarded as-is to postCasinoPlayConfirmationAndCreateDailyCredit.
     */
    private final int gameID;

    public PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest(ResponseCallback<PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse> responseCallback, int gameID) {
        super(responseCallback);
        this.gameID = gameID;
    }

    @Override
    protected PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().postCasinoPlayConfirmationAndCreateDailyCredit(gameID, PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse.class);
            // A 200 without a body is not treated as success and ends in the default branch as
            // "response is 200".
            if (response.statusCode == 200 && response.body != null) {
                // The cast depends on ApiClient deserializing into the class passed in the call
                // above.
                PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse result = (PostCasinoPlayConfirmationAndCreateDailyCreditAsChainResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
            // Failures are reported before the status is translated, so each one is recorded even
            // when it ends as a plain Exception.
            ErrorReporter.reportFailedResponse(response);
            switch (response.statusCode) {
                case 400:
                    // For 400, the message is the body's string form when a body exists and an
                    // empty string otherwise, which avoids a null dereference.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    // Any code other than 400, 401 and 500, including other 4xx codes, becomes a
                    // plain Exception.
                    throw new Exception("PostCasinoPlayConfirmationAndCreateDailyCreditAsChainAsyncRequest response is " + response.statusCode);
            }
        } catch (Exception e) {
            // Logs each failure once and rethrows it unchanged to the AsyncRequest machinery.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
