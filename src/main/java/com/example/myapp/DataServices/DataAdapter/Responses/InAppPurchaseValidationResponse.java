/*
 * Carries the outcome of checking a Play Billing purchase with the server. It has no Jackson
 * annotations and no base class, so it is filled through its setters. It pairs the store's
 * Purchase with the HTTP code, success flag, result code and message of the answer.
 */
package com.example.myapp.DataServices.DataAdapter.Responses;

import com.android.billingclient.api.Purchase;


/**
 * The server's verdict on a store purchase, together with the purchase it is about.
 */
public class InAppPurchaseValidationResponse {
    /**
     * The purchase the verdict refers to, kept alongside it so the receiver knows which purchase
     * was checked; null until set.
     */
    private Purchase originalPurchase;
    /**
     * Needed here because this class does not extend ResponseBase and so has no status field of
     * its own; 0 until set.
     */
    private int httpCode;
    private boolean success;
    private String resultCode;
    private String message;

    public Purchase getOriginalPurchase() {
        return originalPurchase;
    }
    public void setOriginalPurchase(Purchase originalPurchase) {
        this.originalPurchase = originalPurchase;
    }

    public int getHttpCode() {
        return httpCode;
    }
    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public boolean isSuccess() {
        return success;
    }
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getResultCode() {
        return resultCode;
    }
    public void setResultCode(String resultCode) {
        this.resultCode = resultCode;
    }

    public String getMessage() {
        return message;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    public InAppPurchaseValidationResponse() {
        // Left blank intentionally
    }

    @Override
    public String toString() {
        return "InAppPurchaseValidationResponse{originalPurchase=" + originalPurchase + ", httpCode=" + httpCode + ", success=" + success + ", resultCode=" + resultCode + ", message=" + message + "}";
    }
}
