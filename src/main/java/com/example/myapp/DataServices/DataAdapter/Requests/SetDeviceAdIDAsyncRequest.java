/*
 * Registers a device advertising id with the server through the shared ApiClient when the
 * AsyncRequest base runs executeRequest, returning the GenericResponse body on success. A failed
 * call is reported to ErrorReporter, mapped by status code to an exception, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.GenericResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class SetDeviceAdIDAsyncRequest extends AsyncRequest<GenericResponse> {

    private static final String TAG = "SetDeviceAdIDAsyncRequest";

    /**
     * Given as-is to setDeviceAdId; it is not validated here.
     */
    private final String _devAdId;

    public SetDeviceAdIDAsyncRequest(String devAdId, ResponseCallback<GenericResponse> callback) {
        super(callback);
        _devAdId = devAdId;
    }

    @Override
    protected GenericResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse<GenericResponse> response;

            // The declaration and the assignment are separate statements, but the effect is the
            // same as a single initialization.
            response = ApiClient.getInstance().setDeviceAdId(_devAdId, GenericResponse.class);
            // A 200 without a body counts as a failure: it is reported and then ends in the
            // generic Exception, since 200 is not among the mapped codes.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                GenericResponse responseDto = response.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + responseDto.toString());
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            // The 400 and 500 cases carry an empty status text; only 401 carries an explanatory
            // one.
            if(responseStatus == HttpStatus.BAD_REQUEST.value()) {
                throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
            } else if(responseStatus == HttpStatus.UNAUTHORIZED.value()) {
                throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
            } else if(responseStatus == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
            } else {
                throw new Exception(TAG + " response is " + response.statusCode);
            }
        }
        catch (Exception ex) {
            // Logs every exception from the try block, including the ones built above, then
            // rethrows the same instance.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
