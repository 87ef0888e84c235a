/*
 * Asks the backend for alternative payment methods for the type, product and client held in a DTO.
 * An HTTP 200 with a body returns the typed OtherPaymentMethodsResponse. Every other outcome is
 * reported through ErrorReporter, converted to an exception, logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.OtherPaymentMethodsResponse;
import com.example.myapp.DataServices.DataTransferObjects.OtherPaymentMethodsRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class OtherPaymentMethodsAsyncRequest extends AsyncRequest<OtherPaymentMethodsResponse> {

    private static final String TAG = "OtherPaymentMethodsAsyncRequest";

    /**
     * Read on each execution, and its three getters supply the arguments of
     * getOtherPaymentMethods.
     */
    private OtherPaymentMethodsRequestDto _dto;

    public OtherPaymentMethodsAsyncRequest(OtherPaymentMethodsRequestDto dto, ResponseCallback<OtherPaymentMethodsResponse> responseCallback) {
        super(responseCallback);
        this._dto = dto;
    }

    @Override
    protected OtherPaymentMethodsResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().getOtherPaymentMethods(_dto.getType(), _dto.getProduct(), _dto.getClient(), OtherPaymentMethodsResponse.class);
            // A 200 with a null body counts as failure and ends in the default branch as "response
            // is 200".
            if (response.statusCode == 200 && response.body != null) {
                // The cast relies on ApiClient having deserialized the body into the class passed
                // in the call above.
                OtherPaymentMethodsResponse otherPaymentMethodsResponse = (OtherPaymentMethodsResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + otherPaymentMethodsResponse.getURL());
                return otherPaymentMethodsResponse;
            }
            // Every non-success response is reported before being turned into an exception.
            ErrorReporter.reportFailedResponse(response);
            // 400, 401, 404 and 500 become HttpClientErrorException with the matching status, and
            // any other code becomes a plain Exception.
            switch (response.statusCode) {
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "productID not found");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("OtherPaymentMethodsAsyncRequest response is " + response.statusCode);
            }
        } catch (Exception e) {
            // Logs each failure, including the HTTP exceptions thrown above, then rethrows it
            // unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
