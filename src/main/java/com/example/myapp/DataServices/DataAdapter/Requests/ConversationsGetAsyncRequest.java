/*
 * Fetches one page of the user's conversations from the ApiClient singleton, using the limit and
 * offset given at construction, and yields a ConversationsResponse. The constructor stores the
 * paging values and passes the callback to AsyncRequest. executeRequest returns the parsed page on
 * a 200 with a body; otherwise it reports the response to ErrorReporter, throws an exception
 * matching the status, logs it and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationsResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class ConversationsGetAsyncRequest extends AsyncRequest<ConversationsResponse>
{
    private static final String TAG = "ConversationsGetAsyncRequest";

    /**
     * Page size passed to the server unchanged; nothing here checks the range, so zero or negative
     * values go out as given.
     */
    private final int _limit;
    /**
     * Start position of the page, e.g. limit 20 with offset 40 requests the third page of twenty.
     */
    private final int _offset;

    public ConversationsGetAsyncRequest(final ResponseCallback<ConversationsResponse> callback, final int limit, final int offset)
    {
        super(callback);

        _limit = limit;
        _offset = offset;
    }

    @Override
    protected ConversationsResponse executeRequest() throws Exception
    {
        try
        {
            // Both paging values go straight into the ApiClient call, and the body is parsed as
            // ConversationsResponse.
            final ApiClient.ApiResponse response = ApiClient.getInstance().getConversations(_limit, _offset, ConversationsResponse.class);
            // A 200 with a null body is treated as failure and, having no case, ends in the
            // default branch with "ConversationsGetAsyncRequest response is 200".
            if (response.statusCode == 200 && response.body != null)
            {
                final ConversationsResponse conversations = (ConversationsResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + conversations.toString());
                return conversations;
            }
            else
            {
                ErrorReporter.reportFailedResponse(response);
                // Only 400, 401, 404 and 500 have dedicated cases; codes such as 402 or 403 reach
                // the default branch.
                switch (response.statusCode)
                {
                    case 400:
                        // String.valueOf turns a null body into the text "null" instead of
                        // throwing, so the 400 message is always built.
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Logs and rethrows every failure, including errors thrown inside ApiClient before any
            // status exists.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
