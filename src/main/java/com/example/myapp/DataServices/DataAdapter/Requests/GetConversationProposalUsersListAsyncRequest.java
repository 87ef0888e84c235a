/*
 * Fetches one page of proposed conversation partners through
 * ApiClient.getConversationProposalUsersList, taking the limit and offset from a
 * GalleryListRequest. The result is returned as a UserProfileListResponse. Success needs status
 * 200 and a non-null body. Any other outcome goes to ErrorReporter and becomes an
 * HttpClientErrorException for 400, 401 or 500, or a plain Exception otherwise. The catch block
 * logs and rethrows every exception.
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

import options.GalleryListRequest;

public class GetConversationProposalUsersListAsyncRequest extends AsyncRequest<UserProfileListResponse> {

    private static final String TAG = "GetConversationProposalUsersListAsyncRequest";

    /**
     * Only its limit and offset are used. They are read when executeRequest runs, so a null
     * request fails there and the catch block logs and rethrows the error.
     */
    private final GalleryListRequest _requestDto;

    /**
     * Initializes a new instance of the {@link GetConversationProposalUsersListAsyncRequest} class.
     * @param requestDto The request dto providing the limit and offset for request
     * @param callback The response callback
     */
    public GetConversationProposalUsersListAsyncRequest(final GalleryListRequest requestDto, final ResponseCallback<UserProfileListResponse> callback) {
        super(callback);
        this._requestDto = requestDto;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception {
        try {
            // Limit and offset are passed through unchanged; no bounds check happens here.
            final ApiResponse response = ApiClient.getInstance().getConversationProposalUsersList(_requestDto.getLimit(), _requestDto.getOffset(), UserProfileListResponse.class);
            // A 200 with a null body fails as well and ends as a plain Exception naming status
            // 200.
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

                // Codes without a branch, e.g. 403 or 404, end here.
                final Exception exception = new Exception("GetConversationProposalUsersListAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest with result => " + response.body.toString());

            // The body is non-null here; the cast expects the class given to ApiClient.
            return (UserProfileListResponse) response.body;
        }
        catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
