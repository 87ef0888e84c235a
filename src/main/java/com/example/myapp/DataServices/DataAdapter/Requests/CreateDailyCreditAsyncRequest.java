/*
 * Requests the user's daily credit through the ApiClient singleton and yields the server's
 * CreateDailyCreditResponse. Before any network call it checks the application's update type, and
 * for type 1 it returns null, so the callback may receive null. On a 200 with a body the parsed
 * response is returned; other statuses are reported to ErrorReporter and thrown as exceptions
 * matched to the code. The catch block rethrows every exception, and a local flag set in the 409
 * case decides whether it is logged first.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CreateDailyCreditResponse;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CreateDailyCreditAsyncRequest extends AsyncRequest<CreateDailyCreditResponse>
{
    private static final String TAG = "CreateDailyCreditAsyncRequest";

    public CreateDailyCreditAsyncRequest(final ResponseCallback<CreateDailyCreditResponse> callback)
    {
        super(callback);
    }

    @Override
    protected CreateDailyCreditResponse executeRequest() throws Exception
    {
        // A 409 (already credited) is not logged as an error
        boolean err = true;
        try
        {
            // No daily credit request for update type 1
            if (MyApplication.getInstance().getUpdateType() == 1) {
                // Returns null immediately; neither ApiClient nor ErrorReporter is called in this
                // case.
                Logger2.debug(TAG, "AppUpdateDebug");
                return null;
            }

            // The request takes no arguments beyond the response type.
            final ApiClient.ApiResponse response = ApiClient.getInstance().createDailyCredit(CreateDailyCreditResponse.class);
            if (response.statusCode == 200 && response.body != null)
            {
                // A 200 with a null body skips this branch and, lacking a case, throws
                // "CreateDailyCreditAsyncRequest response is 200".
                final CreateDailyCreditResponse dailyCreditResponse = (CreateDailyCreditResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + dailyCreditResponse.toString());
                return dailyCreditResponse;
            }
            else
            {
                // Runs before the switch, so even a 409 is reported here although the catch block
                // does not log it.
                ErrorReporter.reportFailedResponse(response);
                switch (response.statusCode)
                {
                    case 400:
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 409:
                        // Cleared just before the throw, and this is the only place it changes, so
                        // every other status and any ApiClient exception is still logged.
                        err = false;
                        throw new HttpClientErrorException(HttpStatus.CONFLICT, "daily credits were already credited");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Only logging depends on the flag; the exception is rethrown in every case, including
            // 409.
            if (err) Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
