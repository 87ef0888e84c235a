/*
 * Accepts or declines a gallery request for the profile given by slug, depending on acceptRequest.
 * The response is only checked for success and never parsed into the declared MessageStructure
 * type. On success executeRequest returns null, so callers learn the outcome from the absence of
 * an exception. Failures are reported and mapped to exceptions by status, including 404 for a
 * missing profile or open request.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class HandleGalleryRequestAsyncRequest extends AsyncRequest<MessageStructure> {
    private static final String TAG = "HandleGalleryRequestAsyncRequest";
    /**
     * Identifies the other profile in the API call; passed through without checks.
     */
    private final String _slug;
    private final boolean _acceptRequest;

    public HandleGalleryRequestAsyncRequest(String slug, boolean acceptRequest, ResponseCallback<MessageStructure> responseCallback) {
        super(responseCallback);
        this._slug = slug;
        this._acceptRequest = acceptRequest;
    }

    @Override
    protected MessageStructure executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().handleGalleryRequest(_slug, _acceptRequest, MessageStructure.class);
            // Success is a 200 with a non-empty raw body, or a 204 (which has none)
            if (!(response.statusCode == 204
                    || response.statusCode == 200 && response.rawBody != null && response.rawBody.length > 0)) {
                // An empty 200 is reported and thrown as the generic exception.
                ErrorReporter.reportFailedResponse(response);
                // Codes not mapped below, such as 403, become a plain Exception carrying the class
                // name and the code.
                final int code = response.statusCode;
                if (code == 400) {
                    // The message uses the parsed body, not the raw bytes checked above; when no
                    // body was parsed it is empty.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                } else if (code == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                } else if (code == 404) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated or no open gallery-request was found");
                } else if (code == 500){
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                } else {
                    throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
            Logger2.debug(TAG, "Finished executeRequest with result => " + response.statusCode);
            // Null is the success value for both 200 and 204.
            return null;
        } catch (Exception ex){
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
