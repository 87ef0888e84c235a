/*
 * Asks the server to validate a Google Play purchase for a server-side product id and packs the
 * outcome into an InAppPurchaseValidationResponse. The constructor reads a token from the purchase
 * once. executeRequest sends that token with the product id and records the original purchase and
 * HTTP code on the result. On a 200 with a body it copies the success flag, result code and
 * message from the GenericResponse. Any other response is reported and thrown, so the partly
 * filled result is never returned.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.android.billingclient.api.Purchase;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.GenericResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.InAppPurchaseValidationResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;

import app.util.Logger2;

import com.example.myapp.DataServices.ApiClient;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class InAppPurchaseValidationPostRequest extends AsyncRequest<InAppPurchaseValidationResponse> {
    private static final String TAG = "InAppPurchaseValidationPostRequest";
    private final Purchase _purchase;
    private final int _serverProductId;
    private final String _purchaseToken;

    public InAppPurchaseValidationPostRequest(int serverProductId, Purchase purchase, ResponseCallback<InAppPurchaseValidationResponse> responseCallback) {
        super(responseCallback);
        this._purchase = purchase;
        this._serverProductId = serverProductId;
        // Read at construction, so a null purchase fails here rather than during the request.
        this._purchaseToken = purchase.h();
    }

    @Override
    protected InAppPurchaseValidationResponse executeRequest() throws Exception {
        // Created before the call so the purchase and status can be set on it right after the
        // response arrives.
        InAppPurchaseValidationResponse result = new InAppPurchaseValidationResponse();
        try {
            ApiClient.ApiResponse response = ApiClient.getInstance().validateInAppPurchase(_serverProductId, _purchaseToken, GenericResponse.class);
            result.setOriginalPurchase(_purchase);
            result.setHttpCode(response.statusCode);
            // A 200 with a null body also counts as failure and ends in the generic exception.
            if (response.statusCode != 200 || response.body == null) {
                ErrorReporter.reportFailedResponse(response);
                final int code = response.statusCode;
                if (code == 400) {
                    // Unlike the other mapped codes' messages, a 400 carries no server text.
                    throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
                } else if (code == 401) {
                    throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "profile (api-key) does not exist or is deactivated");
                } else if (code == 404) {
                    throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "productID or purchase_token not found");
                } else if (code == 500){
                    throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                } else {
                    throw new Exception(TAG + " response is " + response.statusCode);
                }
            } else {
                GenericResponse genericResponse = (GenericResponse) response.body;
                // A 200 is returned normally even when the server reports isSuccess false; callers
                // have to check the success flag and result code.
                result.setSuccess(genericResponse.isSuccess());
                result.setResultCode(genericResponse.getResultCode());
                result.setMessage(genericResponse.getMessage());
                Logger2.debug(TAG, "Finished executeRequest with result => " + result.toString());
                return result;
            }
        } catch (Exception ex){
            // Errors are logged and rethrown; the result object is dropped.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
