/*
 * Fetches a CounterLikeNewResponse through the shared ApiClient singleton, passing the
 * ResponseCallback to the AsyncRequest base class. executeRequest returns the typed body only for
 * a 200 that has a body. Any other reply is reported to ErrorReporter and turned into an exception
 * by status. Every exception is then logged under TAG and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterLikeNewResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetLikeNewAsyncRequest extends AsyncRequest<CounterLikeNewResponse>
{
    private static final String TAG = "GetLikeNewAsyncRequest";

    public GetLikeNewAsyncRequest(ResponseCallback<CounterLikeNewResponse> responseCallback)
    {
        super(responseCallback);
    }

    @Override
    protected CounterLikeNewResponse executeRequest() throws Exception
    {
            try
            {
                // The class argument names the type the body should arrive as, and the cast on
                // success assumes that type.
                ApiClient.ApiResponse response = ApiClient.getInstance().getLikeNew(CounterLikeNewResponse.class);

                // A 200 with a null body counts as a failure. It falls to the else branch and ends
                // in the generic Exception, since 200 matches neither 401 nor 500.
                if((response.statusCode == 200) && (response.body != null))
                {
                    CounterLikeNewResponse result = (CounterLikeNewResponse) response.body;
                    Logger2.debug(TAG, "Finished executeRequest with result => " + response.statusCode);
                    return result;
                }
                else
                {
                    // Every failure is reported before the status is mapped. 401 and 500 become
                    // HttpClientErrorException with those statuses, and any other code becomes a
                    // plain Exception naming it.
                    ErrorReporter.reportFailedResponse(response);

                    if (response.statusCode == 401) throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    else if (response.statusCode == 500) throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    else throw new Exception("GetLikeNewAsyncRequest response is " + response.statusCode);
                }
            }
             catch (Exception e)
            {
                // Catches the exceptions thrown above as well as any from ApiClient, logs each one
                // once and rethrows it unchanged to the caller of executeRequest.
                Logger2.error(TAG, e.getMessage(), e);
                throw e;
            }
    }
}
