/*
 * Deactivates the current profile on the backend. The caller gets no data on success. The callback
 * goes to AsyncRequest, and executeRequest calls the ApiClient singleton with EmptyResponse as the
 * target class. Success is judged on the raw bytes, not the parsed body. Failures go through
 * ErrorReporter and then become an HttpClientErrorException for 400, 401 or 500, or a plain
 * Exception otherwise.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeactivateProfileAsyncRequest extends AsyncRequest<EmptyResponse> {

    private static final String TAG = "DeactivateProfileAsyncRequest";

    public DeactivateProfileAsyncRequest(ResponseCallback<EmptyResponse> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().deactivateProfile(EmptyResponse.class);

            // Success requires a 200 with at least one raw byte. A 204, or a 200 with an empty
            // payload, takes the error path and ends in the default Exception.
            if (apiResponse.statusCode == 200 && apiResponse.rawBody != null && apiResponse.rawBody.length > 0)  {
                Logger2.info(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                // Returns null, so the callback receives no EmptyResponse instance.
                return null;
            }

            // Reports every response that did not meet the success test.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    // For 400, the parsed body's text, when present, becomes the status text.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("DeactivateProfileAsyncRequest response is " + apiResponse.statusCode );
            }
        } catch (Exception ex) {
            // Logs and rethrows the same exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
