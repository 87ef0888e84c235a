/*
 * Posts a block of debug data, given as a Jackson ObjectNode, to the backend for the current
 * profile. It yields no result on success. executeRequest calls the ApiClient singleton without a
 * response class, and only the status code decides the outcome. A 204 is success. Every other
 * status goes through ErrorReporter and then becomes an HttpClientErrorException for known codes,
 * or a plain Exception.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateProfileDebugPostRequest extends AsyncRequest<EmptyResponse> {

    private static final String TAG = "CreateProfileDebugPostRequest";
    /**
     * JSON payload sent as is to createProfileDebug. It is held for the life of the request.
     */
    private final ObjectNode debugDataObjectNode;

    public CreateProfileDebugPostRequest(ObjectNode debugDataObjectNode, ResponseCallback<EmptyResponse> responseCallback) {
        super(responseCallback);
        this.debugDataObjectNode = debugDataObjectNode;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().createProfileDebug(this.debugDataObjectNode);

            // Only a 204 (No Content, so no payload) counts as success. Any other status is handled as an error.
            if (apiResponse.statusCode == 204) {
                // If the log call throws, the exception is logged here and then logged again by
                // the outer catch before it propagates.
                try {
                    Logger2.info(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                    return null;
                } catch (Exception ex) {
                    Logger2.error(TAG, ex.getMessage(), ex);
                    throw ex;
                }
            }

            // Reached for every status other than 204, including 200.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                // This endpoint reports a missing or deactivated profile with 410, not 401.
                case 410:
                    throw new HttpClientErrorException(HttpStatus.GONE, "profile (api-key) does not exist or is deactivated");
                // 412 carries a fixed message. The body is not read, unlike the 400 case.
                case 412:
                    throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "project not found or similar failure");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("CreateProfileDebugPostRequest response is " + apiResponse.statusCode);
            }
        }
        catch (Exception ex) {
            // Logs and rethrows, so the callback's owner still sees the original exception type.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }

    }
}
