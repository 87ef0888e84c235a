/*
 * Asks the server to buy several free sticker groups, given by name, in one chained call, and
 * returns its response on a 200 that has a body. Other outcomes are reported to ErrorReporter,
 * mapped by status to exceptions, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.BuyFreeStickerGroupsAsChainResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class BuyFreeStickerGroupsAsChainAsyncRequest extends AsyncRequest<BuyFreeStickerGroupsAsChainResponse> {
    private final static String TAG = "BuyFreeStickerGroupsAsChainAsyncRequest";

    /**
     * Passed as given to ApiClient. The array is held by reference, so changes the caller makes
     * before the request runs show up in what is sent.
     */
    private final String[] stickerGroupNames;

    public BuyFreeStickerGroupsAsChainAsyncRequest(String[] stickerGroupNames, ResponseCallback<BuyFreeStickerGroupsAsChainResponse> callback) {
        super(callback);
        this.stickerGroupNames = stickerGroupNames;
    }

    @Override
    protected BuyFreeStickerGroupsAsChainResponse executeRequest() throws Exception {
        try {
            ApiResponse<BuyFreeStickerGroupsAsChainResponse> response = ApiClient.getInstance().buyFreeStickerGroupsAsChain(
                    stickerGroupNames,
                    BuyFreeStickerGroupsAsChainResponse.class
            );

            // A 200 with a null body falls through and ends as a plain Exception naming 200.
            if (response.statusCode == HttpStatus.OK.value()) {
                if (response.body != null) {
                    Logger2.debug(TAG, "Finished executeRequest with result => " + response.body.toString());
                    return response.body;
                }
            }

            ErrorReporter.reportResponse(response);

            switch(response.statusCode) {
                case 400:
                    // String.valueOf turns a null body into the message "null" rather than
                    // throwing.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    // Statuses not listed, e.g. 402 or 404, end here with their code.
                    throw new Exception("BuyFreeStickerGroupsAsChainAsyncRequest response is " + response.statusCode);
            }

        } catch (Exception ex) {
            // Logs every failure and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
