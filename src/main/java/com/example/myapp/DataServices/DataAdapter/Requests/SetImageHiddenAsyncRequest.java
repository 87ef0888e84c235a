/*
 * Asks the server to mark one image as hidden through the shared ApiClient and returns the
 * resulting UserProfileImage. A non-success response is reported to ErrorReporter, then converted
 * into an exception that depends on the status code, logged and rethrown for the AsyncRequest base
 * to handle.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfileImage;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class SetImageHiddenAsyncRequest extends AsyncRequest<UserProfileImage> {

    private static final String TAG = "SetImageHiddenAsyncRequest";

    /**
     * The id of the image to hide; it is passed through without checks.
     */
    private final int _imageId;

    public SetImageHiddenAsyncRequest(int imageId, ResponseCallback<UserProfileImage> callback) {
        super(callback);
        _imageId = imageId;
    }

    @Override
    protected UserProfileImage executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse<UserProfileImage> response = ApiClient.getInstance().setImageHidden(_imageId, UserProfileImage.class);
            // Treats only a 200 with a body as success. A 200 with a null body is reported and
            // ends in the generic Exception.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                UserProfileImage responseDto = response.body;
                // Logs the status code only, not the returned image.
                Logger2.info(TAG, "Finished executeRequest with result => " + response.statusCode);
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                // If the body is null, String.valueOf yields the text "null" as the status text.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.FORBIDDEN.value()) {
                throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "image does not belong to calling profile (api-key)");
            } else if(responseStatus == HttpStatus.NOT_FOUND.value()) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "image not found");
            } else if(responseStatus == HttpStatus.CONFLICT.value()) {
                throw new HttpClientErrorException(HttpStatus.CONFLICT, "image is already set as hidden");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                // Any status not listed above, for example 502, ends here as a plain Exception
                // carrying TAG and the code.
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Every exception from the try block, whether built above or thrown by ApiClient, is
            // logged here and rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
