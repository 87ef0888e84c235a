/*
 * Fetches a page of users by distance as a UserProfileListResponse, using the limit and offset
 * given at construction. executeRequest forwards both values to
 * ApiClient.getSearchDistanceUsersList and returns the typed body for a 200 that has one. A 500
 * becomes an HttpClientErrorException, and every other failure is reported and becomes a plain
 * Exception. All exceptions are logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetSearchDistanceUsersListAsyncRequest extends AsyncRequest<UserProfileListResponse>
{
    private static final String TAG = "GetSearchDistanceUsersListAsyncRequest";
    /**
     * Page size and start index, forwarded unchanged. No range checks happen here.
     */
    private final int _limit;
    private final int _offset;

    public GetSearchDistanceUsersListAsyncRequest(int limit, int offset, ResponseCallback<UserProfileListResponse> responseCallback)
    {
        super(responseCallback);
        _limit = limit;
        _offset = offset;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception
    {
            try
            {
                ApiClient.ApiResponse response = ApiClient.getInstance().getSearchDistanceUsersList(_limit, _offset, UserProfileListResponse.class);
                // A 200 only succeeds with a body. A bodiless 200 takes the final else branch.
                if ((response.statusCode == 200) && (response.body != null))
                {
                    UserProfileListResponse result = (UserProfileListResponse) response.body;
                    Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                    Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                    return result;
                }
                else if (response.statusCode == 500)
                {
                    // A 500 is thrown straight away without calling ErrorReporter, unlike the
                    // other failures in this method.
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                else
                {
                    // Reached for any failure other than 500, including a 200 with no body. All of
                    // them become a plain Exception, so 400 and 401 are not mapped to
                    // HttpClientErrorException here.
                    ErrorReporter.reportFailedResponse(response);
                    throw new Exception("GetSearchDistanceUsersListAsyncRequest response is " + response.statusCode);
                }
            }
            catch (Exception e)
            {
                // Catches the 500 and generic exceptions above as well as any from ApiClient, logs
                // them once and rethrows them.
                Logger2.error(TAG, e.getMessage(), e);
                throw e;
            }
    }
}
