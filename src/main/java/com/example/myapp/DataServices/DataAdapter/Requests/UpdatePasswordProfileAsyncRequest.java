/*
 * Submits a new password for the caller's profile through the shared ApiClient and returns the
 * updated UserProfile on success. The password is read from the stored DTO only when
 * executeRequest runs. Failed responses are reported to ErrorReporter, turned into exceptions by
 * status code, logged and rethrown to the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.UserPasswordChangeRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class UpdatePasswordProfileAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "UpdatePasswordProfileAsyncRequest";

    /**
     * Keeps the DTO reference itself, so any change made to the DTO before the request runs is
     * what gets sent.
     */
    private final UserPasswordChangeRequestDto _requestDto;

    public UpdatePasswordProfileAsyncRequest(UserPasswordChangeRequestDto requestDto, ResponseCallback<UserProfile> callback) {
        super(callback);
        _requestDto = requestDto;
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            // Only getPassword is read from the DTO. A null _requestDto throws
            // NullPointerException here, which the catch logs and rethrows.
            ApiClient.ApiResponse<UserProfile> response = ApiClient.getInstance().updatePassword(_requestDto.getPassword(), UserProfile.class);
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                UserProfile responseDto = response.body;
                // On success, the whole profile's toString is written to the info log.
                Logger2.info(TAG, "Finished executeRequest with result => " + responseDto.toString());
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                // The status text is the body's toString when there is a body and empty otherwise.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                // Codes other than 400, 401 and 500, for example 404, end as a plain Exception
                // naming TAG and the code.
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Each exception from the try block is logged once and then rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
