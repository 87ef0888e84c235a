/*
 * Asks the API to remove all of the profile's preferences and returns the UserProfilePreferences
 * it answers with. Success needs status 200 and a non-null body. Otherwise the response is
 * reported: 401 and 500 become HttpClientErrorExceptions and any other status a plain Exception.
 * The error is logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfilePreferences;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class RemoveAllPreferenceAsyncRequest extends AsyncRequest<UserProfilePreferences> {

    private static final String TAG = "RemoveAllPreferenceAsyncRequest";

    /**
     * Carries no request data; removeAllPreference receives only the expected response type.
     */
    public RemoveAllPreferenceAsyncRequest(ResponseCallback<UserProfilePreferences> callback) {
        super(callback);
    }

    @Override
    protected UserProfilePreferences executeRequest() throws Exception {

        UserProfilePreferences result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().removeAllPreference(UserProfilePreferences.class);
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                result = (UserProfilePreferences) apiResponse.body;
                // Logs the status code rather than the returned preferences.
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                return result;
            } else {
                ErrorReporter.reportResponse(apiResponse);
                // A 400 has no case of its own here and ends in the generic Exception, e.g.
                // "RemoveAllPreferenceAsyncRequest response is 400".
                if (apiResponse.statusCode == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("RemoveAllPreferenceAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (Exception ex) {
            // The exceptions thrown just above pass through here as well, so each failure is
            // logged once before it leaves.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
