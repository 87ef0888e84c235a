/*
 * Loads an InstagramUserProfile from the URL built by InstagramLoginManager, using the
 * RestTemplate of the library ApiClient rather than the app's ApiClient used by the other
 * requests. The URL and default headers are fixed when the request object is created.
 * executeRequest returns the body of a 200 response.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import net.dorredex.lib.ApiClient;
import com.example.myapp.DataServices.DataModel.userProfile.InstagramUserProfile;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.auth.InstagramLoginManager;

import app.util.Logger2;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

public class InstagramUserProfileGetRequest extends AsyncRequest<InstagramUserProfile> {
    private static final String TAG = "InstagramUserProfileGetRequest";
    /**
     * Field initializers run when the object is built, so the URL is whatever buildUserInfoUrl
     * returns at that moment, not at execution time.
     */
    private final String _resourceUrl = InstagramLoginManager.getInstance().buildUserInfoUrl();
    /**
     * Built with a null argument to getDefaultHeader and sent as the only content of the GET
     * entity.
     */
    private final HttpHeaders _headers = MyRestClient.getDefaultHeader(null);

    public InstagramUserProfileGetRequest(ResponseCallback<InstagramUserProfile> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected InstagramUserProfile executeRequest() throws Exception {
        try {
            ResponseEntity<InstagramUserProfile> response = ApiClient.getRestTemplate().exchange(_resourceUrl, HttpMethod.GET, new HttpEntity<>(_headers), InstagramUserProfile.class);
            Logger2.debug(TAG, "instagramDebug - Finished executeRequest with result => " + response.getStatusCode());
            // Any status other than 200 that reaches this check, for example 204, becomes a
            // generic exception.
            if (response.getStatusCode() != HttpStatus.OK) {
                throw new Exception(TAG + " response is " + response.getStatusCode());
            }
            InstagramUserProfile result = response.getBody();
            // The body can be null for a 200 without content and is returned as is.
            return result;
        } catch (Exception ex){
            Logger2.error(TAG, "instagramDebug - exception = " + ex.getMessage(), ex);
            throw ex;
        }
    }
}
