/*
 * Fetches a page of messages for the conversation named by a slug, using a limit and a Unix-time
 * offset. It returns the response on a 200 that has a body. Other statuses are reported to
 * ErrorReporter, mapped to exceptions, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ConversationMessagesGetAsyncRequest extends AsyncRequest<ConversationMessagesResponse> {
    private final static String TAG = "ConversationMessagesGetAsyncRequest";

    private final int _offsetFromUnixTime;
    private final int _limit;
    private final String _slug;

    public ConversationMessagesGetAsyncRequest(String slug, int limit, long offsetFromUnixTime, ResponseCallback<ConversationMessagesResponse> callback) {
        super(callback);
        this._slug = slug;
        this._limit = limit;
        // The long offset is cast to int, which keeps only its low 32 bits. Values up to
        // 2147483647 pass through unchanged, but e.g. 1700000000000 becomes -807049216.
        this._offsetFromUnixTime = (int) offsetFromUnixTime;
    }

    @Override
    protected ConversationMessagesResponse executeRequest() throws Exception {
        try {
            ApiResponse<ConversationMessagesResponse> response = ApiClient.getInstance().getConversationMessages(
                    _slug,
                    _limit,
                    _offsetFromUnixTime,
                    false,
                    ConversationMessagesResponse.class
            );

            // A 200 with a null body falls through and ends in the default case as a plain
            // Exception naming 200.
            if (response.statusCode == HttpStatus.OK.value()) {
                if (response.body != null) {
                    Logger2.debug(TAG, "Finished executeRequest with result => " + response.body.toString());
                    return response.body;
                }
            }
            ErrorReporter.reportResponse(response);

            switch(response.statusCode) {
                case 400:
                    // The 400 message is the whole ApiResponse's toString, not only its body.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.toString());
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 404:
                    // 401 points to the caller's api-key, while 404 points to the slug of the
                    // other profile.
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    // Any status not listed, e.g. 403, becomes a plain Exception that carries the
                    // code.
                    throw new Exception("ConversationMessagesGetAsyncRequest response is " + response.statusCode);
            }

        } catch (Exception ex) {
            // Logs every failure, including those thrown above, and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
