/*
 * Fetches one page of the list of users who bookmarked the current user through
 * ApiClient.getBookmarkMeList, together with a flag sent in the same call. The result is returned
 * as a UserProfileListResponse. Success needs status 200 and a non-null body. Other outcomes go to
 * ErrorReporter and become exceptions with a per-code message; the catch block logs and rethrows
 * each one.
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

public class GetBookmarkMeListAsyncRequest extends AsyncRequest<UserProfileListResponse> {

    private static final String TAG = "GetBookmarkMeListAsyncRequest";

    /**
     * Limit and offset are sent unchanged; nothing here checks their range or sign.
     */
    private final int limit;
    private final int offset;
    /**
     * Forwarded as-is to getBookmarkMeList; what it changes on the server is decided there, not in
     * this class.
     */
    private final boolean markAsread;

    /**
     * The callback comes first, followed by the page bounds and then the flag, in the same order
     * they are passed to ApiClient.
     */
    public GetBookmarkMeListAsyncRequest(final ResponseCallback<UserProfileListResponse> callback, int limit, int offset, boolean markAsread) {
        super(callback);
        this.limit = limit;
        this.offset = offset;
        this.markAsread = markAsread;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception {
        try {
            final ApiResponse response = ApiClient.getInstance().getBookmarkMeList(limit, offset, markAsread, UserProfileListResponse.class);
            // A 200 with a null body is treated as failure and ends as
            // "GetBookmarkMeListAsyncRequest response is 200", because no branch below matches it.
            if (!(response.statusCode == HttpStatus.OK.value() && response.body != null)) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    // For a 400 the body's text is used when present, otherwise an empty string.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes without a branch, e.g. 403 or 404, end here with a plain Exception.
                final Exception exception = new Exception("GetBookmarkMeListAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest with result => " + response.body.toString());

            // The body is non-null here; the cast expects the class passed to ApiClient.
            return (UserProfileListResponse) response.body;
        } catch (Exception e) {
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
