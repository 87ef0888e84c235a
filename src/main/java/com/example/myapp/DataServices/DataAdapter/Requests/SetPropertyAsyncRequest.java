/*
 * Sets a single integer property on the caller's profile through the shared ApiClient and returns
 * the updated UserProfile. Key and value are copied out of the request DTO when the object is
 * built. A failed response is reported to ErrorReporter, converted by status into an exception,
 * logged and rethrown to the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.SetPropertyRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class SetPropertyAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "SetPropertyAsyncRequest";

    /**
     * Copied from the DTO in the constructor, so a change made to the DTO afterwards does not
     * reach this request.
     */
    private final String _propertyKey;
    /**
     * Held as a primitive int, so the value is fixed when the object is built.
     */
    private final int _propertyValue;

    public SetPropertyAsyncRequest(SetPropertyRequestDto requestDto, ResponseCallback<UserProfile> callback) {
        super(callback);
        // A null requestDto throws NullPointerException here, while the object is being
        // constructed, not later when the request runs.
        _propertyKey = requestDto.getKey();
        _propertyValue = requestDto.getValue();
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse<UserProfile> response = ApiClient.getInstance().setProperty(_propertyKey, _propertyValue, UserProfile.class);
            // Success means a 200 with a body. A 200 without one is reported and then ends in the
            // generic Exception.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                UserProfile responseDto = response.body;
                // Only the status code goes to the log, not the profile.
                Logger2.info(TAG, "Finished executeRequest with result => " + response.statusCode);
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                // The body's toString becomes the status text when a body exists; otherwise the
                // status text is empty.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.NOT_FOUND.value()) {
                // A 404 maps to "key does not exist", meaning the server did not recognise
                // _propertyKey.
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "key does not exist");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Catches the exceptions thrown above as well as any from ApiClient, logs each once
            // and rethrows it.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
