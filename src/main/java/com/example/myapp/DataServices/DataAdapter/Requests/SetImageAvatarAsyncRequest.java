/*
 * Asks the server to make an image the caller's avatar through the shared ApiClient and returns
 * the updated UserProfile on success. On any other result it reports the response to
 * ErrorReporter, throws an exception chosen by status, logs it and rethrows it to the AsyncRequest
 * base that runs executeRequest.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class SetImageAvatarAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "SetImageAvatarAsyncRequest";

    /**
     * The image id is sent as given; no range check is made here, so values such as 0 or negatives
     * reach the server.
     */
    private final int _imageId;

    public SetImageAvatarAsyncRequest(int imageId, ResponseCallback<UserProfile> callback) {
        super(callback);
        _imageId = imageId;
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse<UserProfile> response = ApiClient.getInstance().setImageAvatar(_imageId, UserProfile.class);
            // Both conditions are required: a 200 with a null body is reported and then hits the
            // generic Exception below.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                UserProfile responseDto = response.body;
                // Only the status code is logged here, not the profile body.
                Logger2.info(TAG, "Finished executeRequest with result => " + response.statusCode);
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                // String.valueOf puts the body's text into the exception. When the body is null,
                // the status text becomes the four letters "null" rather than an empty string.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.FORBIDDEN.value()) {
                throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "image does not belong to calling profile (api-key)");
            } else if(responseStatus == HttpStatus.NOT_FOUND.value()) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "image not found");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Catches both the exceptions thrown above and any raised by the ApiClient call, logs
            // each one once and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
