/*
 * Checks a coupon code through the ApiClient validate call and yields the server's
 * CouponCodeResponse. The raw status code is written to DataCachingManager under the code for
 * every response, before any branching, so the cache also reflects successful checks. A 200 with a
 * body returns the parsed response; anything else goes to ErrorReporter and becomes an exception
 * chosen by status, which the catch block logs and rethrows.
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

public class CouponCodeValidateAsyncRequest extends AsyncRequest<CouponCodeResponse>
{
    private static final String TAG = "CouponCodeValidateAsyncRequest";

    /**
     * Coupon code to check; also used as the cache key for the stored status code.
     */
    private final String _code;

    public CouponCodeValidateAsyncRequest(final String code, final ResponseCallback<CouponCodeResponse> callback)
    {
        super(callback);
        _code = code;
    }

    @Override
    protected CouponCodeResponse executeRequest() throws Exception
    {
        try
        {
            final ApiClient.ApiResponse response = ApiClient.getInstance().validateCouponCode(_code, CouponCodeResponse.class);

            // Runs before the success check, so a valid code caches 200 here, while the redeem
            // request caches 409 on success.
            DataCachingManager.getInstance().putRequestStatusCode(_code, response.statusCode);
            if (response.statusCode == 200 && response.body != null)
            {
                final CouponCodeResponse couponCodeResponse = (CouponCodeResponse) response.body;
                Logger2.debug(TAG, "Finished executeRequest with result => " + couponCodeResponse.toString());
                return couponCodeResponse;
            }
            else
            {
                ErrorReporter.reportFailedResponse(response);
                // Coupon-specific cases are 404, 409 and 410; any other code, such as 500, falls
                // to the generic default exception.
                switch (response.statusCode)
                {
                    case 400:
                        // A null body gives an empty message instead of the text "null".
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, response.body != null ? response.body.toString() : "");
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
            // Logs and rethrows the same exception, whether it came from ApiClient, the cache
            // write or the switch.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
