/*
 * Asks the backend to create an eyecatcher for the current profile and returns the updated
 * UserProfile the server sends back. No input is needed beyond the callback passed to
 * AsyncRequest. Success is a 200 with a body. Any other response goes through ErrorReporter and is
 * mapped to an HttpClientErrorException, or to a plain Exception for statuses not listed.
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

public class CreateEyecatcherAsyncRequest extends AsyncRequest<UserProfile> {

    private static final String TAG = "CreateEyecatcherAsyncRequest";

    public CreateEyecatcherAsyncRequest(ResponseCallback<UserProfile> responseCallback)  {
        super(responseCallback);
    }


    @Override
    protected UserProfile executeRequest() throws Exception {
        try {
            // Only the target class is passed. The profile the call acts on is not chosen here.
            ApiResponse apiResponse = ApiClient.getInstance().createEyecatcher(UserProfile.class);

            // A 200 without a body is not treated as success: it falls to the error path and ends
            // in the default Exception.
            if (apiResponse.statusCode == 200 && apiResponse.body != null)  {

                UserProfile response = (UserProfile)apiResponse.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + response.toString());

                return response;
            }

            // Reports the failed response before any exception is thrown, so the report is made
            // even for unmapped statuses.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
                case 401:
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                // 402 and 409 are specific to this call: too few credits, or an eyecatcher that
                // already exists.
                case 402:
                    throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "not enough credits to create eyecatcher");
                case 409:
                    throw new HttpClientErrorException(HttpStatus.CONFLICT, "eyecatcher is already set");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("CreateEyecatcherAsyncRequest response is " + apiResponse.statusCode );
            }

        } catch (Exception ex) {
            // Logs with the exception's message and stack, then rethrows the same exception.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
