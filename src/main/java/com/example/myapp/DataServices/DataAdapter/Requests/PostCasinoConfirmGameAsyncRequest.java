/*
 * Confirms a played casino game by its ID through ApiClient. An HTTP 200 with a body logs the
 * result, tracks an EVENT_ID_CASINO_PLAYED analytics event and returns the typed response. Other
 * outcomes are reported through ErrorReporter, mapped to exceptions, logged under TAG and
 * rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CasinoPostConfirmPlayResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class PostCasinoConfirmGameAsyncRequest extends AsyncRequest<CasinoPostConfirmPlayResponse> {

    private static final String TAG = "PostCasinoConfirmGameAsyncRequest";

    /**
     * Passed unchanged to postCasinoConfirmGame; no range check happens here.
     */
    private final int gameId;

    public PostCasinoConfirmGameAsyncRequest(ResponseCallback<CasinoPostConfirmPlayResponse> responseCallback, int gameId) {
        super(responseCallback);
        this.gameId = gameId;
    }

    @Override
    protected CasinoPostConfirmPlayResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().postCasinoConfirmGame(gameId, CasinoPostConfirmPlayResponse.class);
            // Both conditions are needed, so a 200 without a body falls through to the failure
            // path and ends in the default branch.
            if (response.statusCode == 200 && response.body != null) {
                CasinoPostConfirmPlayResponse result = (CasinoPostConfirmPlayResponse) response.body;
                result.setStatus(HttpStatus.NOT_FOUND.value());
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                // The analytics event fires only on the success path, after logging and before
                // returning.
                AnalyticsService.getInstance().trackSimpleEvent("EVENT_ID_CASINO_PLAYED");
                return result;
            }
            // A failed response is reported before the switch maps it to an exception.
            ErrorReporter.reportFailedResponse(response);
            // Only 401, 404 and 500 get HTTP exceptions, so a 400 here ends up as a plain
            // Exception.
            switch (response.statusCode) {
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "gameID not found");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("PostCasinoConfirmGameAsyncRequest response is " + response.statusCode);
            }
        } catch (Exception e) {
            // Every failure path passes through here once, and the exception is rethrown
            // unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
