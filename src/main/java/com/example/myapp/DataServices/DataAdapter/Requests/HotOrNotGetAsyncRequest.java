/*
 * Fetches a page of profiles for the hot-or-not game using limit and offset. Failures are checked
 * first: anything but a 200 with a parsed body is reported and thrown as an exception picked by
 * status. Only then is the body cast and returned.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.MatchGameProfileListResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class HotOrNotGetAsyncRequest extends AsyncRequest<MatchGameProfileListResponse> {
    private static final String TAG = "HotOrNotGetAsyncRequest";
    private final int limit;
    private final int offset;

    public HotOrNotGetAsyncRequest(int limit, int offset, ResponseCallback<MatchGameProfileListResponse> responseCallback) {
        super(responseCallback);
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    protected MatchGameProfileListResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().getHotOrNotProfiles(limit, offset, MatchGameProfileListResponse.class);
            // A 200 with a null body enters this branch and ends in the generic exception.
            if (response.statusCode != 200 || response.body == null) {
                ErrorReporter.reportFailedResponse(response);
                final int code = response.statusCode;
                if (code == 400) {
                    // String.valueOf turns a missing body into the text "null", where the other
                    // requests here use an empty string.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
                } else if (code == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                } else if (code == 500){
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                } else {
                    throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
            // The cast relies on the API call having parsed the body as
            // MatchGameProfileListResponse, the class passed in above.
            MatchGameProfileListResponse result  = (MatchGameProfileListResponse) response.body;
            Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
            return result;
        } catch (Exception ex){
            // Logged and rethrown, so the caller sees the same exception object.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
