/*
 * Loads one page of the like list, using a limit and offset fixed at construction. A 200 with a
 * body is returned as UserProfileListResponse. Every other outcome is reported and thrown as a
 * plain Exception that names the status; HttpClientErrorException is never used here.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;

public class GetLikeListAsyncRequest extends AsyncRequest<UserProfileListResponse> {
    /**
     * Unlike the other constants of this kind, this one is an instance field rather than static;
     * its value is the same for every instance.
     */
    private final String TAG = "GetLikeListAsyncRequest";
    private final int limit;
    private final int offset;

    /**
     * The callback comes first, then limit and offset. This is the reverse of the gallery list
     * requests, which take the paging object before the callback.
     */
    public GetLikeListAsyncRequest(ResponseCallback<UserProfileListResponse> responseCallback, int limit, int offset) {
        super(responseCallback);
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception{
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance()
                            .getLikeList(limit, offset, UserProfileListResponse.class);
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                UserProfileListResponse requestResult = (UserProfileListResponse)requestResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResult.toString());
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                // A single path covers every failure. A 401, a 500 and a 200 without a body all
                // give the same exception type, differing only in the status number in the
                // message.
                throw new Exception("GetLikeListAsyncRequest response is " + requestResponse.statusCode);
            }
        }catch (Exception e){
            // Logs the exception, then rethrows it unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
