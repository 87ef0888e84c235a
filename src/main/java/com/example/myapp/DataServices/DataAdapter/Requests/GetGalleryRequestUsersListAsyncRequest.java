/*
 * Loads one page of user profiles from the gallery-request list, with limit and offset taken from
 * a stored GalleryListRequest. A 200 with a body is returned as UserProfileListResponse. Any other
 * result is reported to ErrorReporter, turned into an exception by status code, logged and
 * rethrown to the AsyncRequest base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import options.GalleryListRequest;

public class GetGalleryRequestUsersListAsyncRequest extends AsyncRequest<UserProfileListResponse> {
    private static final String TAG = "GetGalleryRequestUsersListAsyncRequest";
    /**
     * Kept as given; the constructor does not check it for null. Its getters are called only when
     * the request executes, so a null value fails there and the catch block logs and rethrows the
     * NullPointerException.
     */
    private final GalleryListRequest _requestDto;

    public GetGalleryRequestUsersListAsyncRequest(GalleryListRequest request, ResponseCallback<UserProfileListResponse> responseCallback) {
        super(responseCallback);
        _requestDto = request;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception{
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance()
                            .getGalleryRequestUsersList(_requestDto.getLimit(), _requestDto.getOffset(), UserProfileListResponse.class);
            // A 200 with a null body fails this check. It then takes the failure path and ends in
            // the generic exception, since 200 has no case.
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                UserProfileListResponse requestResult = (UserProfileListResponse)requestResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResult.toString());
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                switch(requestResponse.statusCode){
                    case 400:
                        // Only 400 passes the body's text on as the status text, using an empty
                        // string when there is no body.
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, requestResponse.body != null ? requestResponse.body.toString() : "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
            }
            // Catches every status the switch does not list, such as 403 or 404.
            throw new Exception("GetGalleryRequestUsersListAsyncRequest response is " + requestResponse.statusCode);
        }catch (Exception e){
            // Every exception is logged and rethrown unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
