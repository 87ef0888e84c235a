/*
 * Searches user profiles matching the SearchPreferencesRequestContainer given at construction and
 * returns a UserProfileListResponse. executeRequest unpacks paging from the container and filter
 * values from its search config into one call to ApiClient.getSearchPreferencesUsersList. A 200
 * with a body is returned. Otherwise the response is reported and its status mapped to an
 * exception, and every exception is logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.RequestDataContainer.SearchPreferencesRequestContainer;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetSearchPreferencesUsersListAsyncRequest extends AsyncRequest<UserProfileListResponse>
{
    private static final String TAG = "GetSearchPreferencesUsersListAsyncRequest";
    /**
     * Only the reference is stored, and it is read when executeRequest runs, so the values sent
     * are whatever the container holds at that moment.
     */
    private final SearchPreferencesRequestContainer _requestContainer;

    public GetSearchPreferencesUsersListAsyncRequest(SearchPreferencesRequestContainer requestContainer, ResponseCallback<UserProfileListResponse> responseCallback)
    {
        super(responseCallback);
        _requestContainer = requestContainer;
    }

    @Override
    protected UserProfileListResponse executeRequest() throws Exception
    {
            try
            {
                // Arguments in order: the config gender for both of the first two parameters,
                // limit, offset, age from and to, latitude, longitude, radius, the online-only
                // flag and the body type. The container and its search config must both be
                // non-null here.
                ApiClient.ApiResponse response = ApiClient.getInstance().getSearchPreferencesUsersList(_requestContainer.getSearchConfig().getGender(), _requestContainer.getSearchConfig().getGender(), _requestContainer.getLimit(), _requestContainer.getOffset(), _requestContainer.getSearchConfig().getAgeFrom(), _requestContainer.getSearchConfig().getAgeTo(),
                    _requestContainer.getSearchConfig().getLatitude(), _requestContainer.getSearchConfig().getLongitude(), _requestContainer.getSearchConfig().getRadius(), _requestContainer.getSearchConfig().getOnlineOnly(), UserProfileListResponse.class);
                // A 200 without a body is not accepted and ends in the generic Exception.
                if ((response.statusCode == 200) && (response.body != null))
                {
                    UserProfileListResponse result = (UserProfileListResponse) response.body;
                    Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                    return result;
                }
                else
                {
                    ErrorReporter.reportFailedResponse(response);

                    // A 400 keeps the body text as its message. 401 and 500 get fixed messages,
                    // and any other code becomes a plain Exception naming it.
                    if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                    else if (response.statusCode == 401) throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    else throw new Exception("GetSearchPreferencesUsersListAsyncRequest response is " + response.statusCode);
                }
            }
             catch (Exception e)
            {
                // Logs each exception from the try block once, then rethrows it unchanged.
                Logger2.error(TAG, e.getMessage(), e);
                throw e;
            }
    }
}
