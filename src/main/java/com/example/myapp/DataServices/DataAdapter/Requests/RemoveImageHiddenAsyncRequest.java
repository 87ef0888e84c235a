/*
 * Asks the API to undo the hidden setting on one image of the calling profile, chosen by numeric
 * id, and returns the resulting UserProfileImage. Only status 200 with a non-null body succeeds.
 * Statuses 400, 401, 403, 404, 409 and 500 each map to an HttpClientErrorException: 403 is used
 * for an image of another profile and 409 for one not set as hidden. Any other status becomes a
 * plain Exception, and failures are reported before the throw and logged on the way out.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RemoveImageHiddenAsyncRequest extends AsyncRequest<UserProfileImage> {

    private static final String TAG = "RemoveImageHiddenAsyncRequest";

    /**
     * Sent unchanged to removeImageHidden with no range check here, so an id the server cannot
     * find surfaces as the 404 exception.
     */
    private final int _imageId;

    public RemoveImageHiddenAsyncRequest(int imageId, ResponseCallback<UserProfileImage> callback) {
        super(callback);

        _imageId = imageId;
    }

    @Override
    protected UserProfileImage executeRequest() throws Exception {

        UserProfileImage result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().removeImageHidden(_imageId, UserProfileImage.class);
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                result = (UserProfileImage) apiResponse.body;
                // Logs only the status code on success, not the image.
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                return result;
            } else {
                // Reporting happens before the status is examined, so every failing response is
                // reported, even one that ends in the generic Exception.
                ErrorReporter.reportResponse(apiResponse);
                if (apiResponse.statusCode == 400) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                }
                if (apiResponse.statusCode == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                if (apiResponse.statusCode == 403) {
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "image does not belong to calling profile (api-key)");
                }
                if (apiResponse.statusCode == 404) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "image not found");
                }
                if (apiResponse.statusCode == 409) {
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "image is not set as hidden");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("RemoveImageHiddenAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (Exception ex) {
            // Also catches the HttpClientErrorExceptions thrown above, logs them under TAG and
            // rethrows them unchanged.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
