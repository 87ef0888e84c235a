/*
 * Loads the eyecatcher list through the shared ApiClient singleton and returns it as this
 * request's result. A 200 with a body is cast to EyecatcherListResponse and returned. Every other
 * response is first reported to ErrorReporter, then turned into an exception chosen by status
 * code, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EyecatcherListResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetEyecatcherAsyncRequest extends AsyncRequest<EyecatcherListResponse> {
    private static final String TAG = "GetEyecatcherAsyncRequest";

    public GetEyecatcherAsyncRequest(ResponseCallback<EyecatcherListResponse> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected EyecatcherListResponse executeRequest() throws Exception{
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance()
                            .getEyecatchers(EyecatcherListResponse.class);
            // A 200 whose body is null fails this check, so it is reported as a failure and ends
            // at the generic exception with the message "GetEyecatcherAsyncRequest response is
            // 200".
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                EyecatcherListResponse requestResult = (EyecatcherListResponse)requestResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResult.toString());
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                switch(requestResponse.statusCode){
                    case 400:
                        // Here the 400 exception always gets an empty status text, and the
                        // response body is not passed on.
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
            }
            // Covers every status without a case above, for example 404 or 503, so no failed
            // response returns normally.
            throw new Exception("GetEyecatcherAsyncRequest response is " + requestResponse.statusCode);
        }catch (Exception e){
            // The exception is logged, then rethrown unchanged.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
