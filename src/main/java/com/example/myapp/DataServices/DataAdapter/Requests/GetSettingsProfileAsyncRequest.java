/*
 * Fetches the profile settings as a SettingsResponse through ApiClient.getSettingsProfile, passing
 * the ResponseCallback to the AsyncRequest base class. executeRequest returns the typed body only
 * for a 200 that has a body. Any other outcome is reported to ErrorReporter and mapped to an
 * exception by status. Every exception is logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.SettingsResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetSettingsProfileAsyncRequest extends AsyncRequest<SettingsResponse>
{
    private static final String TAG = "GetSettingsProfileAsyncRequest";

    public GetSettingsProfileAsyncRequest(ResponseCallback<SettingsResponse> responseCallback)
    {
        super(responseCallback);
    }

    @Override
    protected SettingsResponse executeRequest() throws Exception
    {
            try
            {
                ApiClient.ApiResponse response = ApiClient.getInstance().getSettingsProfile(SettingsResponse.class);
                // A 200 with a null body counts as a failure. Because 200 matches none of the
                // mapped statuses, it ends in the generic Exception.
                if ((response.statusCode == 200) && (response.body != null))
                {
                    SettingsResponse result = (SettingsResponse) response.body;
                    // The full result goes through toString into the debug log.
                    Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                    return result;
                }
                else
                {
                    ErrorReporter.reportFailedResponse(response);

                    // A 400 keeps the body text as its message, or an empty message without a
                    // body. 401 and 500 get fixed messages, and other codes become a plain
                    // Exception naming the status.
                    if (response.statusCode == 400) throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, (response.body != null) ? response.body.toString() : "");
                    else if (response.statusCode == 401) throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    else throw new Exception("GetSettingsProfileAsyncRequest response is " + response.statusCode);
                }
            }
            catch (Exception e)
            {
                // Catches both the mapped exceptions and any thrown by ApiClient, logs each once
                // and rethrows it to the caller of executeRequest.
                Logger2.error(TAG, e.getMessage(), e);
                throw e;
            }
    }
}
