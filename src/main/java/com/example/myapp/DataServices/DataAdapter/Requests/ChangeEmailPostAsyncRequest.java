/*
 * Posts an email-change DTO, with headers from the caller, to a URL built from the given resource
 * URL, and returns the UserProfile in the response body. Unlike the other requests here, it calls
 * RestTemplate.exchange itself and checks no status code, so how error statuses surface is decided
 * by the template.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import net.dorredex.lib.ApiClient;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.UserEmailChangeRequestDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.web.client.RestTemplate;

public class ChangeEmailPostAsyncRequest extends AsyncRequest<UserProfile> {

    private final String TAG = "ChangeEmailPostAsyncRequest";
    private final String _resourceUrl;
    private UserEmailChangeRequestDto _requestDto;
    private HttpHeaders _headers;

    public ChangeEmailPostAsyncRequest(String resourceUrl, UserEmailChangeRequestDto requestDto,
                                       HttpHeaders headers, ResponseCallback<UserProfile> callback) {
        super(callback);
        _requestDto = requestDto;
        _resourceUrl = resourceUrl + "???";
        _headers = headers;
    }

    @Override
    protected UserProfile executeRequest() throws Exception {
        try {

            // The DTO becomes the request body and the caller's headers are sent with it. The raw
            // HttpEntity type leaves the body type unchecked.
            HttpEntity entity = new HttpEntity(_requestDto, _headers);

            // The template comes from the static ApiClient in net.dorredex.lib, not from the app's
            // ApiClient singleton that the other requests use.
            RestTemplate restTemplate = ApiClient.getRestTemplate();
            ResponseEntity<UserProfile> response = restTemplate.exchange(
                    _resourceUrl,
                    HttpMethod.POST,
                    entity,
                    UserProfile.class);

            // The body, converted to UserProfile by the template, is returned as the result after
            // it is logged.
            UserProfile result = response.getBody();
            Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());

            return result;
        } catch (Exception ex) {
            // Any failure from the exchange or from logging is logged here and rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
