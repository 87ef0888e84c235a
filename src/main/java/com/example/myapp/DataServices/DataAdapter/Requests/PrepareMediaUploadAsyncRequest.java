/*
 * Asks the API to prepare a media upload for a given upload type and count, and returns the parsed
 * PrepareMediaUploadResponse from executeRequest. A call succeeds only when the status is 307 or
 * 409 and the body is non-null. Every other outcome goes to ErrorReporter and is mapped to an
 * exception by status code. That exception is logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.PrepareMediaUploadResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.MediaUploadTypeIdentifier;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class PrepareMediaUploadAsyncRequest extends AsyncRequest<PrepareMediaUploadResponse> {

    private static final String TAG = "PrepareMediaUploadAsyncRequest";

    private final int _count;
    /**
     * Sent to the API as its enum constant name(), so renaming a constant changes the value the
     * server receives.
     */
    private final MediaUploadTypeIdentifier _mediaUploadTypeIdentifier;

    public PrepareMediaUploadAsyncRequest(MediaUploadTypeIdentifier mediaUploadTypeIdentifier, int count, ResponseCallback<PrepareMediaUploadResponse> callback) {
        super(callback);

        _mediaUploadTypeIdentifier = mediaUploadTypeIdentifier;
        _count = count;
    }

    /**
     * Returns the body cast to PrepareMediaUploadResponse. It never returns null, because every
     * non-success case ends in a throw.
     */
    @Override
    protected PrepareMediaUploadResponse executeRequest() throws Exception {

        PrepareMediaUploadResponse result = null;
        try {
            ApiClient.ApiResponse apiResponse = ApiClient.getInstance().prepareMediaUpload(_mediaUploadTypeIdentifier.name(), _count, PrepareMediaUploadResponse.class);
            // a prepared upload is answered with 307 or 409
            if ((apiResponse.statusCode == 307 || apiResponse.statusCode == 409) && apiResponse.body != null) {
                result = (PrepareMediaUploadResponse) apiResponse.body;
                Logger2.logInfo(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            } else {
                // A 307 or 409 with a null body also lands here. Since it matches none of the
                // codes listed below, it ends in the generic exception, e.g.
                // "PrepareMediaUploadAsyncRequest response is 409".
                ErrorReporter.reportResponse(apiResponse);
                if (apiResponse.statusCode == 400) {
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                }
                if (apiResponse.statusCode == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                if (apiResponse.statusCode == 403) {
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "project-config is faulty or count-value is higher than allowed");
                }
                if (apiResponse.statusCode == 412) {
                    throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "project-config not found");
                }
                if (apiResponse.statusCode == 500) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
                throw new Exception("PrepareMediaUploadAsyncRequest response is " + apiResponse.statusCode);
            }
        } catch (Exception ex) {
            // The HttpClientErrorExceptions thrown above are caught here as well, so each failure
            // is logged once before it leaves the method.
            Logger2.logError(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
