/*
 * Deletes one image on the server by its id and treats only status 200 or 204 as success,
 * returning null because an EmptyResponse carries no data. The constructor stores the id and the
 * callback, and executeRequest makes the ApiClient call. Any other status is first passed to
 * ErrorReporter and then turned into a thrown exception whose message depends on the code. The
 * catch block logs every exception from the try, whether built here or raised by ApiClient, and
 * rethrows it unchanged.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import app.util.Logger2;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteImageAsyncRequest extends AsyncRequest<EmptyResponse> {

    private static final String TAG = "DeleteImageAsyncRequest";

    /**
     * Sent as given to ApiClient.deleteImage; there is no range or sign check, so a zero or
     * negative id reaches the server.
     */
    private final int _imageId;

    /**
     * Initializes a new instance of the {@link DeleteImageAsyncRequest} class.
     *
     * @param callback The response callback
     * @param imageId the id of the image to delete
     */
    public DeleteImageAsyncRequest(final int imageId, final ResponseCallback<EmptyResponse> callback) {
        super(callback);
        this._imageId = imageId;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            ApiResponse response = ApiClient.getInstance().deleteImage(_imageId, EmptyResponse.class);
            // Only 200 and 204 pass. Any other code, including other 2xx codes such as 201, goes
            // through the failure branches, and ErrorReporter sees the raw response before any
            // exception is built.
            if (!(response.statusCode == HttpStatus.OK.value() || response.statusCode == HttpStatus.NO_CONTENT.value())) {
                ErrorReporter.logResponse(response);
                if (response.statusCode == HttpStatus.BAD_REQUEST.value()) {
                    // For a 400 the message is the response body's text when a body exists,
                    // otherwise an empty string.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                }
                else if (response.statusCode == HttpStatus.UNAUTHORIZED.value()) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                }
                else if (response.statusCode == HttpStatus.FORBIDDEN.value()) {
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "image does not belong to calling profile (api-key)");
                }
                else if (response.statusCode == HttpStatus.NOT_FOUND.value()) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "image not found");
                }
                else if (response.statusCode == HttpStatus.INTERNAL_SERVER_ERROR.value()) {
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }

                // Codes with no branch above, e.g. 201 or 503, end here with a plain Exception
                // whose message reads "DeleteImageAsyncRequest response is 503".
                final Exception exception = new Exception("DeleteImageAsyncRequest response is " + response.statusCode);
                throw exception;
            }

            Logger2.info(TAG, "Finished executeRequest with result => " + response.statusCode);

            // Success yields null rather than an EmptyResponse instance, so callers must not read
            // anything from the result.
            return null;
        }
        catch (Exception ex) {
            // Both the exceptions thrown above and any failure inside ApiClient pass through here,
            // so each failure is logged once more and then rethrown, never swallowed.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
