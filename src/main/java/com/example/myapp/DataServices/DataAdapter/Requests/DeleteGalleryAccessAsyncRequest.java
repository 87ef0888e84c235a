/*
 * Withdraws gallery access for the profile named by a slug and returns the UserProfile the server
 * sends back. The callback goes to AsyncRequest, and executeRequest calls the ApiClient singleton.
 * A 200 with a body is returned as the result. Other responses pass through ErrorReporter and are
 * mapped by status to HttpClientErrorException, or to a plain Exception for unlisted codes.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class DeleteGalleryAccessAsyncRequest extends AsyncRequest<UserProfile> {

    /**
     * Slug passed unchanged to deleteGalleryAccess.
     */
    private final String slug;
    private static final String TAG = "DeleteGalleryAsyncRequest";

    public DeleteGalleryAccessAsyncRequest(String slug, ResponseCallback<UserProfile> responseCallback)  {
        super(responseCallback);
        this.slug = slug;
    }


    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            ApiResponse apiResponse = ApiClient.getInstance().deleteGalleryAccess(slug, UserProfile.class);

            // A 200 without a parsed body falls through and ends in the default Exception.
            if (apiResponse.statusCode == 200 && apiResponse.body != null)  {

                // The cast relies on ApiClient having built body as UserProfile. Any other type
                // throws a ClassCastException, which the catch logs and rethrows.
                UserProfile response = (UserProfile)apiResponse.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + response.toString());

                return response;
            }

            // Every response not accepted above is reported here before the switch throws.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, apiResponse.body != null ? apiResponse.body.toString() : "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                case 404:
                    // For this call, 404 means no access entry was found to delete.
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "gallery access not found");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("DeleteGalleryAsyncRequest response is " + apiResponse.statusCode );
            }


        } catch (Exception ex) {
            // Logs and rethrows the same exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
