/*
 * Asks the API to remove the profile's avatar image and returns the resulting UserProfile. Status
 * 200 with a non-null body is the only success. Statuses 400, 401, 409 and 500 map to
 * HttpClientErrorExceptions and any other status to a plain Exception. Each failure is reported,
 * logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RemoveImageAvatarAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "RemoveImageAvatarAsyncRequest";

    /**
     * Carries no request data; removeImageAvatar receives only the expected response type.
     */
    public RemoveImageAvatarAsyncRequest(ResponseCallback<UserProfile> callback) {
        super(callback);
    }

    @Override
    protected UserProfile executeRequest() throws Exception {

        UserProfile result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().removeImageAvatar(UserProfile.class);
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                result = (UserProfile) apiResponse.body;
                // Only the status code is logged on success, not the profile.
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                return result;
            } else {
                ErrorReporter.reportResponse(apiResponse);
                if (apiResponse.statusCode == 400) {
                    // For 400 the body's text, if any, becomes the message; a null body gives an
                    // empty one.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                }
                if (apiResponse.statusCode == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                if (apiResponse.statusCode == 409) {
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "no avatar-image set");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("RemoveImageAvatarAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (Exception ex) {
            // Catches the exceptions raised just above too, so each failure is logged once here
            // before it is rethrown.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
