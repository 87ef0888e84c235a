/*
 * Loads a page of matches as a UserProfileListResponse. When limit and offset are both zero it
 * instead sends a mark-as-read call whose reply is read as a raw JsonNode. The three constructor
 * values are fixed per instance and passed straight to ApiClient.getMatchList. A 200 yields a
 * list, null or an exception, depending on the mode and on whether a body came back. Other
 * statuses are reported and mapped to exceptions, and every exception is logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.JsonNode;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetMatchListAsyncRequest extends AsyncRequest<UserProfileListResponse>
{
    private static final String TAG = "GetMatchListAsyncRequest";
    /**
     * Page size and start index, forwarded unchanged. When both are zero, executeRequest switches
     * to the mark-as-read mode.
     */
    private final int limit;
    private final int offset;
    private final boolean markAsRead;
    
    public GetMatchListAsyncRequest(ResponseCallback<UserProfileListResponse> responseCallback, int limit, int offset, boolean markAsRead)
    {
        super(responseCallback);
        this.limit = limit;
        this.offset = offset;
        this.markAsRead = markAsRead;
    }
    
    @Override
    protected UserProfileListResponse executeRequest() throws Exception
    {
        try
        {
            // For example, limit 0 and offset 0 selects JsonNode and always ends in null on a 200.
            // Limit 0 with offset 20 still asks for a list.
            boolean isMatchlistMarkAsReadRequest = limit == 0 && offset == 0;
            // The raw Class cast lets this one call take either target type.
            ApiClient.ApiResponse response = ApiClient.getInstance().getMatchList(limit, offset, markAsRead, (Class) (isMatchlistMarkAsReadRequest ? JsonNode.class : UserProfileListResponse.class));

            if(response.statusCode == 200)
            {
                // a mark-as-read request delivers no list
                if (!isMatchlistMarkAsReadRequest)
                {
                    if (response.body != null)
                    {
                        UserProfileListResponse result = (UserProfileListResponse) response.body;
                        Logger2.debug(TAG, "Finished executeRequest with result => " + result);
                        return result;
                    }
                    // With a null body, null is returned only when limit is 0 or less and
                    // markAsRead is true. For example, limit 20 or markAsRead false throws.
                    if (limit > 0 || markAsRead != true)
                    {
                       throw new Exception("GetMatchListAsyncRequest response is " + response.statusCode);
                    }
                }
                // Reached on a 200 in mark-as-read mode, whatever the body, or on a bodiless list
                // reply allowed above, so callers must accept null.
                return null;
            }
            else
            {
                ErrorReporter.reportFailedResponse(response);

                // Unlike the 401 and 500 cases, a 400 carries the body text as its message, or an
                // empty message when there is no body.
                if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                else if (response.statusCode == 401) throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                else throw new Exception("GetMatchListAsyncRequest response is " + response.statusCode);
            }
        }
        catch (Exception e)
        {
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
