/*
 * Loads one page of the profiles listed for visits to the user, using limit and offset, and passes
 * markAsRead through to the API call. A 200 with a body is cast to UserProfileListResponse and
 * returned. Every other response is reported through ErrorReporter and turned into an exception
 * chosen by status code.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetVisitMeListAsyncRequest extends AsyncRequest<UserProfileListResponse> {
    private static final String TAG = "GetVisitMeListAsyncRequest";
    /**
     * Page size and start position are forwarded unchanged; no range check is done here.
     */
    private final int limit;
    private final int offset;
    private final boolean markAsRead;

    public GetVisitMeListAsyncRequest(int limit, int offset, boolean markAsRead, ResponseCallback<UserProfileListResponse> responseCallback) {
        super(responseCallback);
        this.limit = limit;
        this.offset = offset;
        this.markAsRead = markAsRead;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().getVisitMeList(limit, offset, markAsRead, UserProfileListResponse.class);
            if (response.statusCode == 200 && response.body != null) {
                UserProfileListResponse result = (UserProfileListResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
            // A 200 with a null body also reaches this point and ends in the generic exception
            // below, since 200 matches none of the mapped codes.
            ErrorReporter.reportFailedResponse(response);
            final int code = response.statusCode;
            if (code  == 400) {
                // The body text is used as the message when present, otherwise an empty string.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if (code  == 401){
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if (code  == 500){
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception(TAG + " response is " + response.statusCode);
            }

        } catch (Exception ex){
            // The class name is prefixed to the message before logging; the original exception is
            // rethrown.
            Logger2.error(TAG, "GetVisitMeListAsyncRequest: " + ex.getMessage(), ex);
            throw ex;
        }
    }
}
