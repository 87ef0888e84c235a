/*
 * Unregisters a push-notification token on the backend and clears the app's local record of it.
 * The local state sits in the static DeviceConstants fields and on the cached current user from
 * DataCachingManager. executeRequest clears that state as soon as the server call returns, before
 * the status is examined. The response then decides only whether the request succeeds or throws.
 * Success is a 204 or a non-empty 200. Other statuses pass through ErrorReporter and are mapped to
 * exceptions.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.Shared.DeviceConstants;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteDeviceNotificationAsyncRequest extends AsyncRequest<EmptyResponse> {

    /**
     * Token to delete on the server. Local clearing does not use it: it resets the cached values
     * whatever this holds.
     */
    private final String _fcmToken;

    private static final String TAG = "DeleteDeviceNotificationAsyncRequest";

    public DeleteDeviceNotificationAsyncRequest(String fcmToken, ResponseCallback<EmptyResponse> responseCallback) {
        super(responseCallback);
        _fcmToken = fcmToken;
    }

    /**
     * Resets the token state shared through DeviceConstants to unregistered. The current user's
     * stored token is cleared only when a user is cached.
     */
    private void deleteFcmTokenFromCache() {
        // Logs the cached value before it is nulled on the next line.
        Logger2.info(TAG, "FirebaseDebug:    unregged fcm token: " + DeviceConstants.cachedName);
        DeviceConstants.cachedName = null;
        DeviceConstants.fcmTokenRegistered = false;

        // Without this null check, clearing with no cached user would throw a NullPointerException
        // and turn the request into a failure.
        if (DataCachingManager.getInstance().getCurrentUser() != null) {
            DataCachingManager.getInstance().getCurrentUser().setLastRegisteredNotificationDeviceToken(null);
        }
    }



    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().deleteDeviceNotification(_fcmToken, EmptyResponse.class);

            // Runs once the server call returns, so local state is cleared even when the status
            // below leads to an exception. If deleteDeviceNotification itself throws, this step is
            // skipped.
            deleteFcmTokenFromCache();

            // Success is a 200 with a non-empty raw payload, or a 204 (which has none). Otherwise the error path runs.
            if (apiResponse.statusCode == 204 || apiResponse.statusCode == 200 && apiResponse.rawBody != null && apiResponse.rawBody.length > 0)  {

                Logger2.info(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                return null;
            }

            // Reports the failed response, after the local token state has already been cleared.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400: throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                case 401: throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                // 404 means the server has no such token, yet the local copy is still cleared.
                case 404: throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "token not found");
                case 500: throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default: throw new Exception("DeleteDeviceNotificationAsyncRequest response is " + apiResponse.statusCode );
            }
        } catch (Exception ex) {
            // Logs and rethrows the original exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
