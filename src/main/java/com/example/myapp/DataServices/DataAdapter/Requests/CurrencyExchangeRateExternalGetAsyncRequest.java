/*
 * Fetches an exchange rate between two currency codes through the backend and returns it as a
 * CurrencyExchangeRateResponse. The codes are fixed at construction, and executeRequest passes
 * them to the ApiClient singleton. A 200 with a body is returned. Anything else goes through
 * ErrorReporter and is mapped by status: 503 means the external rate source is unavailable, and
 * unmapped codes become a plain Exception.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CurrencyExchangeRateResponse;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CurrencyExchangeRateExternalGetAsyncRequest extends AsyncRequest<CurrencyExchangeRateResponse> {
    private static final String TAG = "CurrencyExchangeRateExternalGetAsyncRequest";

    /**
     * Currency being converted into. The constructor takes it last, after the source code.
     */
    private final String targetCurrencyCode;
    private final String sourceCurrencyCode;

    /**
     * The callback comes first here, then source, then target. Swapping the two codes compiles,
     * because both are Strings, but asks for the inverse rate.
     */
    public CurrencyExchangeRateExternalGetAsyncRequest(ResponseCallback<CurrencyExchangeRateResponse> responseCallback,
                                                       String sourceCurrencyCode,
                                                       String targetCurrencyCode)  {
        super(responseCallback);
        this.sourceCurrencyCode = sourceCurrencyCode;
        this.targetCurrencyCode = targetCurrencyCode;
    }

    @Override
    protected CurrencyExchangeRateResponse executeRequest() throws Exception {

        try {
            // Arguments are passed as response class, source, target. This order differs from the
            // constructor's.
            ApiResponse apiResponse = ApiClient.getInstance().getCurrencyExchangeRateExternal(CurrencyExchangeRateResponse.class, sourceCurrencyCode, targetCurrencyCode);

            // A 200 without a body falls through to the error path and ends in the default
            // Exception.
            if (apiResponse.statusCode == 200 && apiResponse.body != null) {
                CurrencyExchangeRateResponse response = (CurrencyExchangeRateResponse)apiResponse.body;
                Logger2.info(TAG, "Finished executeRequest with result => " + response.toString());
                Logger2.info(TAG, "Finished executeRequest with result => " + response.toString());
                return response;
            }

            // Runs for any response not accepted above, before the switch chooses an exception.
            ErrorReporter.checkResponse(apiResponse);

            switch (apiResponse.statusCode) {
                case 400:
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "parameter problem");
                case 404:
                    // For this call, 404 refers to the target currency only.
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "target_currency not found");
                case 500:
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                case 503:
                    // 503 is mapped only here. It signals that the external rate source did not
                    // answer.
                    throw new HttpClientErrorException(HttpStatus.SERVICE_UNAVAILABLE, "external API not available");
                default:
                    throw new Exception("CurrencyExchangeRateExternalGetAsyncRequest response is " + apiResponse.statusCode );
            }


        } catch (Exception ex) {
            // Every failure in the try, including the ClassCastException an unexpected body type
            // would cause, is logged and rethrown.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
