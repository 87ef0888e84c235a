/*
 * Sends a gallery access request for the profile named by a slug. Success carries no data to the
 * caller. The callback goes to AsyncRequest, and executeRequest calls the ApiClient singleton.
 * Only the status code and raw byte length are inspected on success. Failures are reported through
 * ErrorReporter and then mapped by status code to an HttpClientErrorException, or to a plain
 * Exception.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateGalleryRequestAsyncRequest extends AsyncRequest<MessageStructure> {

    /**
     * Slug of the profile whose gallery access is requested. It is passed unchanged to
     * createGalleryRequest.
     */
    private final String _slug;
    private static final String TAG = "CreateGalleryRequestAsyncRequest";

    public CreateGalleryRequestAsyncRequest(String slug, ResponseCallback<MessageStructure> responseCallback)  {
        super(responseCallback);
        _slug = slug;
    }


    @Override
    protected MessageStructure executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().createGalleryRequest(_slug, MessageStructure.class);

            // Accepts a 200 with a non-empty raw byte payload, or a 204 (which has none). An empty
            // payload on a 200 falls to the error path and ends in the default exception.
            if (apiResponse.statusCode == 204 || apiResponse.statusCode == 200 && apiResponse.rawBody != null && apiResponse.rawBody.length > 0)  {
                // Only the status code is logged. The body is never cast.
                Logger2.info(TAG, "Finished executeRequest with result => " + apiResponse.statusCode);
                // Although the declared result type is MessageStructure, success yields null, so
                // the callback gets no message object.
                return null;
            }

            // Runs for any response not accepted above, including an empty 200.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    // The body text is used only for 400. For example, a 400 with no body gives an
                    // exception with empty status text.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 402:
                    throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "not enough credits to create gallery request");
                // Here 404 means the target slug, not the caller's own api key, could not be
                // resolved.
                case 404:
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "profile (slug) does not exist or is deactivated");
                // 409 covers both an open request and access already granted, so the caller cannot
                // tell which one from the status alone.
                case 409:
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "gallery access is already requested or granted");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("CreateGalleryRequestAsyncRequest response is " + apiResponse.statusCode );
            }


        } catch (Exception ex) {
            // Every failure inside the try is logged once here and rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }

}
