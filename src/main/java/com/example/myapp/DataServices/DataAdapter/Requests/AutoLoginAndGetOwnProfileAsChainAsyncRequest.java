/*
 * Asks the server for an automatic login chained with a fetch of the user's own profile, and
 * returns the combined response. Only a 200 that has a body succeeds. Any other outcome is
 * reported, mapped to an exception, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AutoLoginAndGetOwnProfileAsChainResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class AutoLoginAndGetOwnProfileAsChainAsyncRequest extends AsyncRequest<AutoLoginAndGetOwnProfileAsChainResponse> {
    private final static String TAG = "AutoLoginAndGetOwnProfileAsChainAsyncRequest";


    /**
     * Holds no request data, because the ApiClient call receives only the response class.
     */
    public AutoLoginAndGetOwnProfileAsChainAsyncRequest(ResponseCallback<AutoLoginAndGetOwnProfileAsChainResponse> callback) {
        super(callback);

    }

    @Override
    protected AutoLoginAndGetOwnProfileAsChainResponse executeRequest() throws Exception {
        try {
            ApiResponse<AutoLoginAndGetOwnProfileAsChainResponse> response = ApiClient.getInstance().autoLoginAndGetOwnProfileAsChain(AutoLoginAndGetOwnProfileAsChainResponse.class);

            // A 200 with a null body falls through and ends as a plain Exception naming 200.
            if (response.statusCode == HttpStatus.OK.value()) {
                if (response.body != null) {
                    Logger2.debug(TAG, "Finished executeRequest with result => " + response.body.toString());
                    return response.body;
                }
            }

            ErrorReporter.reportResponse(response);

            // Only 403 and 500 get typed exceptions; any other status, e.g. 401 or 404, becomes a
            // plain Exception that carries the code.
            switch(response.statusCode) {
                case 403:
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "profile does not exist, is deactivated or username and password mismatch");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                default:
                    throw new Exception("AutoLoginAndGetOwnProfileAsChainAsyncRequest response is " + response.statusCode);
            }

        } catch (Exception ex) {
            // Logs each failure, including those thrown above, and rethrows it unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
