/*
 * Fetches the counter credit balance through the shared ApiClient singleton and hands the typed
 * result back as the AsyncRequest result for the callback given to the constructor. A 200 with a
 * body is cast and returned. Any other response is reported to ErrorReporter, mapped to an
 * exception by status, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterCreditBalanceResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class GetCreditBalanceAsyncRequest extends AsyncRequest<CounterCreditBalanceResponse> {
    private static final String TAG = "GetCreditBalanceAsyncRequest";

    public GetCreditBalanceAsyncRequest(ResponseCallback<CounterCreditBalanceResponse> responseCallback) {
        super(responseCallback);
    }

    @Override
    protected CounterCreditBalanceResponse executeRequest() throws Exception {
        try {
            ApiClient.ApiResponse requestResponse =
                    ApiClient.getInstance().getCreditBalance(CounterCreditBalanceResponse.class);
            // Both checks must hold. A 200 with a null body falls into the else branch, matches no
            // case and ends at the generic exception below with the message
            // "GetCreditBalanceAsyncRequest response is 200".
            if (requestResponse.statusCode == HttpStatus.OK.value() &&
                    requestResponse.body != null){
                CounterCreditBalanceResponse requestResult = (CounterCreditBalanceResponse)requestResponse.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + requestResult.toString());
                return requestResult;
            }else{
                ErrorReporter.reportFailedResponse(requestResponse);
                switch(requestResponse.statusCode){
                    case 400:
                        // For 400 the response body's text becomes the exception's status text, or
                        // an empty string when there is no body.
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, requestResponse.body != null ? requestResponse.body.toString() : "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                }
            }
            // Reached for any status the switch does not list, such as 403 or 404, and for a 200
            // without a body.
            throw new Exception("GetCreditBalanceAsyncRequest response is " + requestResponse.statusCode);
        }catch (Exception e){
            // The HttpClientErrorExceptions above pass through here too; each is logged with its
            // stack trace and rethrown unchanged, so the caller still sees the original type.
            Logger2.error(TAG, e.getMessage(), e);
            throw e;
        }
    }
}
