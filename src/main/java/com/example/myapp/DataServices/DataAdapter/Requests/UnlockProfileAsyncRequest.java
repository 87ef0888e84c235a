/*
 * Asks the server to unlock the profile identified by a slug and returns that UserProfile on
 * success. It also clears the slug from DataCachingManager's pending set once the call completes,
 * whether it succeeds or fails. Failure statuses are reported to ErrorReporter, mapped to
 * descriptive exceptions, logged and rethrown to the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UnlockProfileAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "UnlockProfileAsyncRequest";

    /**
     * The slug names both the profile sent to the server and the pending entry removed from
     * DataCachingManager.
     */
    private final String _slugToUnlock;

    public UnlockProfileAsyncRequest(String slugToUnlock, ResponseCallback<UserProfile> callback) {
        super(callback);
        _slugToUnlock = slugToUnlock;
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            // If unlockProfile throws, control goes straight to the catch, which removes the
            // pending slug.
            ApiClient.ApiResponse<UserProfile> response = ApiClient.getInstance().unlockProfile(_slugToUnlock, UserProfile.class);
            // the request has finished, so the slug is no longer pending
            DataCachingManager.getInstance().removePendingSlug(_slugToUnlock);
            // A 200 with a null body is still reported and then reaches the generic Exception
            // below; the pending slug has already been removed by that point.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                UserProfile responseDto = response.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + responseDto.toString());
                return responseDto;
            } else {
                // Reporting happens after the pending slug has been removed, so a failed unlock no
                // longer appears as pending when it is reported.
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.PAYMENT_REQUIRED.value()) {
                // A 402 means the caller lacks the credits for the unlock, and it is given its own
                // message.
                throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "not enough credits to unlock the profile");
            } else if(responseStatus == HttpStatus.NOT_FOUND.value()) {
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.CONFLICT.value()) {
                // A 409 is kept apart from the other failures so that a profile that is already
                // unlocked can be recognised by its status.
                throw new HttpClientErrorException(HttpStatus.CONFLICT, "profile (slug) is already unlocked");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                // Any other code, such as 403, becomes a plain Exception carrying TAG and the
                // code.
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // The exceptions thrown above also land here, so for a non-success status
            // removePendingSlug runs a second time for the same slug. When unlockProfile itself
            // throws, this is the only removal.
            DataCachingManager.getInstance().removePendingSlug(_slugToUnlock);
            Logger2.error(TAG, ex.getMessage(), ex);
            // Rethrows the same exception after logging, so the pending-slug cleanup happens
            // before the failure reaches the base class.
            throw ex;
        }
    }
}
