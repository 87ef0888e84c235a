/*
 * Sends a preference key and identifier to the server through ApiClient and returns the resulting
 * UserProfilePreferences. Only a 200 that has a body counts as success. Any other outcome is
 * reported to ErrorReporter, mapped by status to an HttpClientErrorException or a plain Exception,
 * logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.userProfile.UserProfilePreferences;
import com.example.myapp.DataServices.DataTransferObjects.AssignPreferenceRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class AssignPreferenceAsyncRequest extends AsyncRequest<UserProfilePreferences> {

    private final static String TAG = "AssignPreferenceAsyncRequest";
    /**
     * Read once in executeRequest, which takes the key and identifier from it.
     */
    private final AssignPreferenceRequestDto _requestDto;

    public AssignPreferenceAsyncRequest(AssignPreferenceRequestDto requestDto, ResponseCallback<UserProfilePreferences> callback) {
        super(callback);
        _requestDto = requestDto;
    }

    @Override
    protected UserProfilePreferences executeRequest() throws Exception {
        try {

            ApiResponse<UserProfilePreferences> response = ApiClient.getInstance().assignPreference(
                    _requestDto.getPreferenceKey(),
                    _requestDto.getPreferenceIdentifier(),
                    UserProfilePreferences.class
            );

            // A 200 with a null body is not success: it falls through to the error path and ends
            // in the default case as "AssignPreferenceAsyncRequest response is 200".
            if (response.statusCode == HttpStatus.OK.value()) {
                if (response.body != null) {
                    Logger2.debug(TAG, "Finished executeRequest with result => " + response.statusCode);
                    return response.body;
                }
            }

            ErrorReporter.reportResponse(response);

            switch(response.statusCode) {
                case 400:

                    // The message is the body's text when there is a body, and empty otherwise.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "key does not exist");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    // Statuses not listed, e.g. 403 or 409, end here with their code in the
                    // message.
                    throw new Exception("AssignPreferenceAsyncRequest response is " + response.statusCode);
            }
        } catch (Exception ex) {
            // Logs every failure, including the exceptions built above, and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
