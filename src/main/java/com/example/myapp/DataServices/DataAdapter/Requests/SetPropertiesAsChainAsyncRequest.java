/*
 * Sends three consent and region flags to the server in one setPropertiesAsChain call and returns
 * the SetPropertiesAsChainResponse body on success. Unlike the other requests in this folder, a
 * null ApiResponse makes executeRequest return null instead of failing. Failure statuses are
 * reported to ErrorReporter, mapped to exceptions, logged and rethrown to the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.SetPropertiesAsChainResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class SetPropertiesAsChainAsyncRequest extends AsyncRequest<SetPropertiesAsChainResponse> {

    private static final String TAG = "SetPropertiesAsChainAsyncRequest";

    /**
     * These three flags are package-private and not final, unlike the private final fields of the
     * other requests, so code in the same package can change them before executeRequest reads
     * them.
     */
    boolean consentedMarketing;
    boolean consentedAnalytics;
    boolean isUserInEEA;

    public SetPropertiesAsChainAsyncRequest(boolean consentedMarketing, boolean consentedAnalytics, boolean isUserInEEA, ResponseCallback<SetPropertiesAsChainResponse> callback) {
        super(callback);
        this.consentedMarketing = consentedMarketing;
        this.consentedAnalytics = consentedAnalytics;
        this.isUserInEEA = isUserInEEA;
    }

    @Override
    protected SetPropertiesAsChainResponse executeRequest() throws Exception {
        try {
            // The flags go to the server in the order marketing, analytics, EEA, matching the
            // constructor's parameter order.
            ApiClient.ApiResponse<SetPropertiesAsChainResponse> response = ApiClient.getInstance().setPropertiesAsChain(consentedMarketing, consentedAnalytics, isUserInEEA, SetPropertiesAsChainResponse.class);
            // A null response returns null at once: nothing is reported, logged or thrown, so the
            // base class receives a null result rather than an exception.
            if (response == null)
                return null;
            // A 200 with a null body is not success: it is reported and then reaches the generic
            // Exception below.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                SetPropertiesAsChainResponse responseDto = response.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + response.statusCode);
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                // Uses the body's toString as the status text when there is a body, and an empty
                // string otherwise.
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.NOT_FOUND.value()) {
                // A 404 gets the message "key does not exist".
                throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "key does not exist");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Logs each exception from the try block once, including the ones thrown above, and
            // rethrows the same object.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
