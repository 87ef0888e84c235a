/*
 * Redeems a coupon code through the ApiClient singleton and yields the server's
 * CouponCodeResponse. The code given to the constructor is both the request argument and the key
 * under which the outcome is written to DataCachingManager's status-code cache. On success 409 is
 * cached and the parsed response returned; on failure the real status is cached, reported to
 * ErrorReporter, thrown as an exception matching the status, logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.CouponCodeResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class CouponCodeRedeemAsyncRequest extends AsyncRequest<CouponCodeResponse>
{
    private final String TAG = "CouponCodeRedeemAsyncRequest";

    /**
     * Coupon code to redeem; also the cache key in DataCachingManager, so the same string links
     * this request's outcome to later lookups.
     */
    private String _code;

    public CouponCodeRedeemAsyncRequest(final String code, final ResponseCallback<CouponCodeResponse> callback)
    {
        super(callback);

        _code = code;
    }

    @Override
    protected CouponCodeResponse executeRequest() throws Exception
    {
        try
        {
            // The server's response body is parsed as CouponCodeResponse.
            final ApiClient.ApiResponse response = ApiClient.getInstance().redeemCouponCode(_code, CouponCodeResponse.class);
            if (response.statusCode == 200 && response.body != null)
            {
                final CouponCodeResponse couponCodeResponse = (CouponCodeResponse) response.body;
                // A redeemed code is cached as already used (409)
                DataCachingManager.getInstance().putRequestStatusCode(_code, 409);
                Logger2.debug(TAG, "Finished executeRequest with result => " + couponCodeResponse.toString());
                return couponCodeResponse;
            }
            else
            {
                // Written before reporting or throwing, so the cache records the latest failure
                // for this code; e.g. an expired code stores 410, and a 200 with a null body
                // stores 200.
                DataCachingManager.getInstance().putRequestStatusCode(_code, response.statusCode);
                ErrorReporter.reportFailedResponse(response);
                // 404, 409 and 410 carry coupon-specific messages; 500 has no case here and ends
                // in the default branch.
                switch (response.statusCode)
                {
                    case 400:
                        // With a null body String.valueOf yields the text "null", so the message
                        // never throws.
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, String.valueOf(response.body));
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "coupon code is invalid / does not exist");
                    case 409:
                        throw new HttpClientErrorException(HttpStatus.CONFLICT, "coupon code was already used");
                    case 410:
                        throw new HttpClientErrorException(HttpStatus.GONE, "coupon code has expired");
                    default:
                        throw new Exception(TAG + " response is " + response.statusCode);
                }
            }
        }
        catch (Exception ex)
        {
            // Logs any exception from the call, the cache writes or the switch, then rethrows it
            // unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
