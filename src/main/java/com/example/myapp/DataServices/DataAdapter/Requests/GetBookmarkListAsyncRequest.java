/*
 * Fetches one page of the current user's bookmark list through ApiClient.getBookmarkList and
 * returns it as a UserProfileListResponse. The page bounds come from the constructor and are sent
 * unchanged. Success needs status 200 and a non-null body. Other outcomes go to ErrorReporter and
 * become HttpClientErrorException for 400, 401 or 500, or a plain Exception otherwise; the catch
 * block logs each and rethrows it.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetBookmarkListAsyncRequest extends AsyncRequest<UserProfileListResponse> {

    private static final String TAG = "GetBookmarkListAsyncRequest";

    /**
     * Forwarded as given with no check, so zero or negative values reach the server, which may
     * answer with a 400.
     */
    private final int limit;
    private final int offset;

    /**
     * The callback comes first in this constructor, unlike the requests that take their data
     * before the callback, so argument order must be checked when calling it.
     */
    public GetBookmarkListAsyncRequest(final ResponseCallback<UserProfileListResponse> callback, int limit, int offset) {
        super(callback);
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception {
        try {
            final ApiResponse response = ApiClient.getInstance().getBookmarkList(limit, offset, UserProfileListResponse.class);
            // A 200 with a null body fails too. It matches no branch below and ends as
            // "GetBookmarkListAsyncRequest response is 200".
            if (!(response.statusCode == HttpStatus.OK.value() && response.body != null)) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    // For a 400 the body's text is the message when present, otherwise an empty
                    // string.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes without a branch, such as 403 or 404, end here.
                final Exception exception = new Exception("GetBookmarkListAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest with result => " + response.body.toString());

            // The body is non-null at this point; the cast assumes ApiClient built the class
            // requested in the call.
            return (UserProfileListResponse) response.body;
        }
        catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
