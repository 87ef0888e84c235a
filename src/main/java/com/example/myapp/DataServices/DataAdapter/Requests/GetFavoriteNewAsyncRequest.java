/*
 * Requests the new-favorites counter from the shared ApiClient singleton and returns the typed
 * body when the status is 200 and a body is present. Any other response is reported to
 * ErrorReporter. An exception picked by status is then logged and rethrown to the AsyncRequest
 * base.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterFavoriteNewResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetFavoriteNewAsyncRequest extends AsyncRequest<CounterFavoriteNewResponse> {
    private static final String TAG = "GetFavoriteNewAsyncRequest";

    public GetFavoriteNewAsyncRequest(ResponseCallback<CounterFavoriteNewResponse> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected CounterFavoriteNewResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance().getFavoriteNew(CounterFavoriteNewResponse.class);
            // A 200 with a null body does not pass this check. It is reported as a failure and
            // ends in "GetFavoriteNewAsyncRequest response is 200".
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                CounterFavoriteNewResponse requestResult = (CounterFavoriteNewResponse)requestResponse.body;
                // Logs just the status code; the body is not logged.
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResponse.statusCode);
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                // Only 401 and 500 get an HttpClientErrorException. A 400 or any other status
                // drops to the generic Exception after the switch.
                switch(requestResponse.statusCode){
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
            }
            throw new Exception("GetFavoriteNewAsyncRequest response is " + requestResponse.statusCode);
        }catch (Exception e){
            // Every exception is logged with its stack trace and rethrown unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
