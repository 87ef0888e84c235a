/*
 * Requests login profile entries for the type held in a UserAuthenticationDto and returns them as
 * an array of ProfileLoginListResponse. executeRequest passes only getType() from the DTO to
 * ApiClient.getProfileLogin. A 200 with a body is returned as is. Other outcomes are reported and
 * mapped to exceptions, and all exceptions are logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ProfileLoginListResponse;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetProfileLoginAsyncRequest extends AsyncRequest<ProfileLoginListResponse[]>
{
    private static final String TAG = "FacebookConnectAsyncRequest";
    /**
     * Must be non-null by the time executeRequest runs, since getType() is called on it without a
     * check.
     */
    private final UserAuthenticationDto _requestDto;

    public GetProfileLoginAsyncRequest(UserAuthenticationDto userAuthenticationDto, ResponseCallback<ProfileLoginListResponse[]> responseCallback)
    {
        super(responseCallback);
        _requestDto = userAuthenticationDto;
    }

    @Override
    protected ProfileLoginListResponse[] executeRequest() throws Exception
    {
            try
            {
                ApiClient.ApiResponse response = ApiClient.getInstance().getProfileLogin(_requestDto.getType(), ProfileLoginListResponse[].class);
                // An empty array still counts as success. Only a null body or a non-200 status
                // fails.
                if ((response.statusCode == 200) && (response.body != null))
                {
                    ProfileLoginListResponse[] result = (ProfileLoginListResponse[]) response.body;
                    // Only completion is logged here, not the array contents.
                    Logger2.debug(TAG, "Finished executeRequest");
                    return result;
                }
                else
                {
                    ErrorReporter.reportFailedResponse(response);

                    // A 400 gets a fixed message rather than the body. There is no 401 branch, so
                    // a 401 falls through to the generic Exception.
                    if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter error");
                    else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    else throw new Exception("FacebookConnectAsyncRequest response is " + response.statusCode);
                }
            }
             catch (Exception e)
            {
                // Logs each exception once and rethrows it unchanged to the caller of
                // executeRequest.
                Logger2.error(TAG, e.getMessage(), e);
                throw e;
            }
    }
}
