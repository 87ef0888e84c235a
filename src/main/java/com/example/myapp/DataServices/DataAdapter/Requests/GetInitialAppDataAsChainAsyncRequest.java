/*
 * Fetches the initial app data through the shared ApiClient singleton, passing on whether the
 * complete dataset is wanted. The flag is fixed at construction and sent with the call when
 * executeRequest runs. A 200 with a body is returned as GetInitialAppDataAsChainResponse. Any
 * other response is reported to ErrorReporter, then mapped to an exception by status, logged and
 * rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.GetInitialAppDataAsChainResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetInitialAppDataAsChainAsyncRequest extends AsyncRequest<GetInitialAppDataAsChainResponse> {
    private static final String TAG = "GetInitialAppDataAsChainAsyncRequest";
    /**
     * Passed unchanged as the first argument of getInitialAppDataAsChain. Each request object
     * always sends the same value.
     */
    private final boolean requestCompleteDataset;

    public GetInitialAppDataAsChainAsyncRequest(boolean requestCompleteDataset, ResponseCallback<GetInitialAppDataAsChainResponse> responseCallback) {
        super(responseCallback);
        this.requestCompleteDataset = requestCompleteDataset;
    }

    @Override
    protected GetInitialAppDataAsChainResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance()
                            .getInitialAppDataAsChain(requestCompleteDataset, GetInitialAppDataAsChainResponse.class);
            // A 200 with a null body does not pass here. It is reported as a failure and ends in
            // "GetInitialAppDataAsChainAsyncRequest response is 200", since 200 has no case in the
            // switch.
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                GetInitialAppDataAsChainResponse requestResult = (GetInitialAppDataAsChainResponse)requestResponse.body;
                // The whole result is logged via its toString.
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResult.toString());
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                switch(requestResponse.statusCode){
                    case 400:
                        // For 400 the body's text, when a body exists, becomes the exception's
                        // status text; otherwise the text is empty.
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, requestResponse.body != null ? requestResponse.body.toString() : "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
            }
            // Covers every status without a case above, so no unsuccessful response returns a
            // value.
            throw new Exception("GetInitialAppDataAsChainAsyncRequest response is " + requestResponse.statusCode);
        }catch (Exception e){
            // Logs the exception with its stack trace, then rethrows the same exception to the
            // caller.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
