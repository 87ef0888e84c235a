package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;

/**
 * Loads one page of the like-me list, passing limit, offset and a mark-as-read flag to ApiClient.
 * Unlike its sibling requests, it separates a bodiless 200 from other failures. Depending on the
 * parameters, that case either throws or returns null. Non-200 statuses are always reported and
 * thrown.
 */
public class GetLikeMeListAsyncRequest extends AsyncRequest<UserProfileListResponse> {
    private final String TAG = "GetLikeMeListAsyncRequest";
    private final int limit;
    private final int offset;
    private final boolean markAsRead;

    public GetLikeMeListAsyncRequest(ResponseCallback<UserProfileListResponse> responseCallback, int limit, int offset, boolean markAsRead) {
        super(responseCallback);
        this.limit = limit;
        this.offset = offset;
        this.markAsRead = markAsRead;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception{
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance()
                            .getLikeMeList(limit, offset, markAsRead, UserProfileListResponse.class);
            if (requestResponse.statusCode == HttpStatus.OK.value()){
                if (requestResponse.body != null){
                    UserProfileListResponse requestResult = (UserProfileListResponse)requestResponse.body;
                    Logger2.debug(TAG, "Finished executeRequest with result => " + requestResult.toString());
                    return requestResult;
                }
                // A bodiless 200 throws unless the limit is zero or less and markAsRead is true.
                // For example, limit 20 with markAsRead true throws "GetLikeMeListAsyncRequest
                // response is 200", while limit 0 with markAsRead true falls through. This 200
                // case is never passed to ErrorReporter.
                if(limit > 0 || markAsRead == false){
                    throw new Exception("GetLikeMeListAsyncRequest response is " + requestResponse.statusCode);
                }
            }else{
                // A non-200 status is reported and then thrown.
                ErrorReporter.reportFailedResponse(requestResponse);
                throw new Exception("GetLikeMeListAsyncRequest response is " + requestResponse.statusCode);
            }
            // Null comes back only for the empty mark-as-read call.
            return null;
        }catch (Exception e){
            // Logs and rethrows every exception.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
