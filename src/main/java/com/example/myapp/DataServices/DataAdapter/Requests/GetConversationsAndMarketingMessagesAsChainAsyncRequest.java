/*
 * Fetches the current user's conversations together with marketing messages in one ApiClient call,
 * limited by a conversation count set at construction. The result is returned as a
 * GetConversationsAndMarketingMessagesAsChainResponse. Success needs status 200 and a non-null
 * body. Other outcomes go to ErrorReporter and become exceptions with a per-code message, which
 * the catch block logs and rethrows.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.GetConversationsAndMarketingMessagesAsChainResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

/**
 * Async request to get the conversations and marketing messages of the current user.
 */
public class GetConversationsAndMarketingMessagesAsChainAsyncRequest extends AsyncRequest<GetConversationsAndMarketingMessagesAsChainResponse> {

    private static final String TAG = "GetConversationsAndMarketingMessagesAsChainAsyncRequest";

    /**
     * Sent unchanged as the only request parameter; nothing here checks it, so zero or a negative
     * value reaches the server.
     */
    private final int conversationsListLimit;

    public GetConversationsAndMarketingMessagesAsChainAsyncRequest(int conversationsListLimit, final ResponseCallback<GetConversationsAndMarketingMessagesAsChainResponse> callback) {
        super(callback);

        this.conversationsListLimit = conversationsListLimit;
    }


    @Override
    protected GetConversationsAndMarketingMessagesAsChainResponse executeRequest() throws Exception {
        try {
            final ApiResponse response = ApiClient.getInstance().getConversationsAndMarketingMessagesAsChain(conversationsListLimit, GetConversationsAndMarketingMessagesAsChainResponse.class);

            // A 200 without a body fails too. It matches no branch and ends as
            // "GetConversationsAndMarketingMessagesAsChainAsyncRequest response is 200".
            if (!(response.statusCode == HttpStatus.OK.value() && response.body != null)) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    // String.valueOf turns a null body into the text "null". The other requests
                    // use an empty string in that case, so the message differs for a 400 with no
                    // body.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes without a branch, e.g. 403 or 404, end here with a plain Exception naming
                // the status.
                final Exception exception = new Exception("GetConversationsAndMarketingMessagesAsChainAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest with result => " + response.body.toString());

            // Reached only with a non-null body; the cast expects the class passed to ApiClient.
            return (GetConversationsAndMarketingMessagesAsChainResponse) response.body;
        }
        catch (Exception ex) {
            // Every exception from the try, including those thrown above, is logged and then
            // rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
