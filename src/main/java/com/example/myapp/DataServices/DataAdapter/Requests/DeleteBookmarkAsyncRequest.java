/*
 * Removes a bookmark to the profile named by a slug and returns the UserProfile the server sends
 * back. The callback goes to AsyncRequest, and executeRequest calls the ApiClient singleton. A 200
 * with a body is returned as the result. Other responses go through ErrorReporter and are mapped
 * by status to HttpClientErrorException, or to a plain Exception for unlisted codes.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteBookmarkAsyncRequest extends AsyncRequest<UserProfile> {

    /**
     * Slug whose bookmark is deleted. It is passed unchanged to deleteBookmark.
     */
    private final String _slugToAddToBookmarks;
    private static final String TAG = "DeleteBookmarkAsyncRequest";

    public DeleteBookmarkAsyncRequest(String slug, ResponseCallback<UserProfile> responseCallback)  {
        super(responseCallback);
        _slugToAddToBookmarks = slug;
    }


    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().deleteBookmark(_slugToAddToBookmarks, UserProfile.class);

            // A 200 with no parsed body is not success. It ends in the default Exception.
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                UserProfile response = (UserProfile) apiResponse.body;
                // Only the status code is logged, not the returned profile.
                Logger2.info(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                return response;
            }

            // Runs before the switch, so every failed response is reported even when it maps to no
            // case.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400: throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                case 401: throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                // One 404 covers three cases: unknown slug, deactivated profile, or no such
                // bookmark. The caller cannot tell them apart by status.
                case 404: throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated or bookmark was not found");
                case 500: throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default: throw new Exception("DeleteBookmarkAsyncRequest response is " + apiResponse.statusCode );
            }

        } catch (Exception ex) {
            // Logs and rethrows the original exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
