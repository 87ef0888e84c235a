/*
 * Asks the server to buy one sticker group by name and returns the purchase response on a 200 that
 * has a body. Other statuses are reported, mapped to typed exceptions, logged and rethrown, so a
 * caller can tell apart problems such as missing credits, an unknown group or a group already
 * bought.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyStickerGroupResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class BuyStickerGroupAsyncRequest extends AsyncRequest<BuyStickerGroupResponse> {
    private final static String TAG = "BuyStickerGroupAsyncRequest";

    /**
     * The only input sent with the purchase call.
     */
    private final String stickerGroupName;

    public BuyStickerGroupAsyncRequest(String stickerGroupName, ResponseCallback<BuyStickerGroupResponse> callback) {
        super(callback);
        this.stickerGroupName = stickerGroupName;
    }

    @Override
    protected BuyStickerGroupResponse executeRequest() throws Exception {
        try {
            ApiResponse<BuyStickerGroupResponse> response = ApiClient.getInstance().buyStickerGroup(stickerGroupName, BuyStickerGroupResponse.class);

            // A 200 with a null body falls through to the error path and ends as
            // "BuyStickerGroupAsyncRequest response is 200".
            if (response.statusCode == HttpStatus.OK.value()) {
                if (response.body != null) {
                    Logger2.debug(TAG, "Finished executeRequest with result => " + response.body.toString());
                    return response.body;
                }
            }

            ErrorReporter.reportResponse(response);

            // 402 (not enough credits) and 409 (already bought) each get their own status, so
            // callers can react to them differently than to 404 or 400.
            switch(response.statusCode) {
                case 400:
                    // The message is the body's text when there is a body, and empty otherwise.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 402:
                    throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "not enough credits to buy sticker group");
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "sticker group does not exist");
                case 409:
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "sticker group already bought");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                // Any status not listed, e.g. 403, becomes a plain Exception that names the code.
                default:
                    throw new Exception("BuyStickerGroupAsyncRequest response is " + response.statusCode);
            }

        } catch (Exception ex) {
            // Logs each failure and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
