/*
 * Sends an adjust tracker token to the server through the shared ApiClient when the AsyncRequest
 * base calls executeRequest, and returns the GenericResponse body when the call succeeds. Any
 * other outcome is sent to ErrorReporter, turned into an exception chosen by HTTP status, logged
 * under TAG and rethrown. The callback given to the constructor goes straight to the base class.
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

public class SetAdjustTokenAsyncRequest extends AsyncRequest<GenericResponse> {

    private static final String TAG = "SetAdjustTokenAsyncRequest";

    /**
     * Passed unchanged as the only argument of the server call; nothing here checks it for null or
     * empty.
     */
    private final String _adjustTrackerToken;

    public SetAdjustTokenAsyncRequest(String adjustTrackerToken, ResponseCallback callback) {
        super(callback);
        _adjustTrackerToken = adjustTrackerToken;
    }

    @Override
    protected GenericResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse<GenericResponse> response = ApiClient.getInstance().setAdjustToken(_adjustTrackerToken, GenericResponse.class);
            // Success needs both a 200 and a non-null body. A 200 with a null body is reported and
            // then falls through to the generic Exception below, because 200 matches none of the
            // listed codes.
            if(response.statusCode == HttpStatus.OK.value() && response.body != null) {
                GenericResponse responseDto = response.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + responseDto.toString());
                return responseDto;
            } else {
                ErrorReporter.report(response);
            }
            int responseStatus = response.statusCode;
            // Only 400, 401 and 500 become HttpClientErrorException. A 404, for example, becomes a
            // plain Exception with the message "SetAdjustTokenAsyncRequest response is 404".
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
            // This catch also receives the exceptions thrown just above, so each failure is logged
            // once here and then propagates unchanged, along with anything thrown by ApiClient
            // itself.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
