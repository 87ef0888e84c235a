/*
 * Fetches the marketing messages as an array of MarketingMessageContent. A 200 with a body is cast
 * to the array and returned. Other responses are reported and mapped to exceptions by status,
 * using 410 and 412 where the other requests here map 401.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import java.util.Arrays;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class MarketingMessagesGetAsyncRequest extends AsyncRequest<MarketingMessageContent[]> {
    private static final String TAG = "MarketingMessagesGetAsyncRequest";

    public MarketingMessagesGetAsyncRequest(ResponseCallback<MarketingMessageContent[]> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected MarketingMessageContent[] executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().getMarketingMessages(MarketingMessageContent[].class);
            if (response.statusCode != 200 || response.body == null) {
                ErrorReporter.reportFailedResponse(response);
                final int code = response.statusCode;
                if (code == 400) {
                    // The message is the whole response's string form, not just its body.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.toString());
                } else if (code == 410) {
                    // A 410 is thrown as GONE with the api-key message.
                    throw new HttpClientErrorException(HttpStatus.GONE, "profile (api-key) does not exist or is deactivated");
                } else if (code == 412) {
                    // A 412 becomes PRECONDITION_FAILED; any status not listed falls to the
                    // generic exception.
                    throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "project not found");
                } else if (code == 500){
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                } else {
                    throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
            MarketingMessageContent[] result  = (MarketingMessageContent[]) response.body;
            // Arrays.toString prints each element; a zero-length array logs as "[]" and is still
            // returned as success.
            Logger2.debug(TAG, "Finished executeRequest with result => " + Arrays.toString(result));
            return result;
        } catch (Exception ex){
            Logger2.error(TAG, ex.getMessage(), ex);
            // Rethrown after logging so the caller still gets the specific exception.
            throw ex;
        }
    }
}
