/*
 * Tracks one payment attempt for a product, from creation through server polling to reporting, and
 * is serialized to and from JSON through Jackson annotations. Server responses fill in status,
 * redirect URL and identifiers. setStatus feeds the continuation and failure checks, which
 * loopRequestIfNeeded uses to schedule rblLoop on a secondary executor; rblLoop asks DataService
 * to request the process again. The two loop counters keep at most one scheduled request
 * outstanding, and setting reported ends every continuation check.
 */
package com.example.myapp.DataServices.DataModel;

import android.os.Bundle;
import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import app.billing.PayManager;
import app.util.Logger2;
import app.util.Utils;

import java.io.Serializable;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

/**
 * Unknown JSON fields from the server are dropped instead of making deserialization fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CatlopPaymentProcess implements Serializable {
    /**
     * Both keys name the extras that openRedirectUrlIfNeeded puts into the browser page bundle.
     */
    public static final String BUNDLE_KEY = "CATLOP_PAYMENT_PROCESS";
    public static final String ID = "CATLOP_PAYMENT_ID";
    private CatlopProduct product;
    private boolean isGooglePayment;
    private String googleOrderId;
    private String receiptId;
    private String purchaseId;
    @JsonProperty("reported")
    private boolean reported;
    private String redirectUrl;
    @JsonProperty("abort")
    private boolean abort;
    @JsonProperty("abort_code")
    private int abortCode;
    @JsonProperty("abort_reason")
    private String abortReason;
    @JsonProperty("payment_method_error_code")
    private int paymentMethodErrorCode;
    private int status;
    @JsonProperty("was_url_opened")
    private boolean wasRedirectUrlOpened;
    @JsonProperty("first_request_time")
    private long firstRequestTime;
    private int paymentID;
    @JsonProperty("loop_request")
    private boolean loopRequest;
    @JsonProperty("loop_interval")
    private long loopInterval;
    /**
     * Neither counter is serialized, so a deserialized copy starts both at zero, which counts as
     * no pending loop.
     */
    @JsonIgnore
    private int loopReceivedCount;
    @JsonIgnore
    private int loopScheduledCount;

    /**
     * The first loop delay is 20 seconds. The default paymentID is minus the last three digits of
     * the current millis, so it falls in -999..0; for example, millis ending in 437 give -437.
     * Processes created a multiple of 1000 ms apart get the same ID.
     */
    public CatlopPaymentProcess(){
        loopInterval = 20;
        paymentID = (int) -(System.currentTimeMillis() % 1000);
    }

    public CatlopPaymentProcess(Purchase googlePurchase, String productID) {
        this();
        setIsGooglePayment(googlePurchase, productID);
    }

    public CatlopPaymentProcess(CatlopProduct product) {
        this();
        setProduct(product);
        init();
    }

    public CatlopPaymentProcess(String provider, String dapi_product_id) {
        this();
        CatlopProduct product = Utils.findCatlopProduct(provider, dapi_product_id);
        setProduct(product);
        init();
    }

    /**
     * Sets the Google flag only when a product exists and its provider is "google"; it never
     * clears a flag set earlier.
     */
    private void init() {
       if (this.product != null) {
           String provider = this.product.getProvider();
           if ("google".equals(provider)) {
               this.isGooglePayment = true;
           }
       }
    }

    /**
     * True only while unreported, for google, samsung or huawei products, and once the process was
     * aborted or carries an order, receipt or purchase ID. For example, an aborted google process
     * with no IDs can report, but a creditcard one never can.
     */
    public boolean canReport() {
        if(!reported && product!=null) {
            String provider = product.getProvider();
            boolean adequateProvider = "google".equals(provider) || "samsung".equals(provider) || "huawei".equals(provider);
            if (adequateProvider && (abort || googleOrderId != null || receiptId != null || purchaseId != null)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CatlopPaymentProcess that = (CatlopPaymentProcess) o;
        // that.paymentID is autoboxed, so the IDs are compared by value; equality uses the same
        // two fields as hashCode.
        return Integer.valueOf(paymentID).equals(that.paymentID) && Objects.equals(product, that.product);
    }

    @JsonProperty("abort_code")
    public int getAbortCode() {
        return abortCode;
    }

    @JsonProperty("abort_reason")
    public String getAbortReason() {
        return abortReason;
    }

    @JsonProperty("google_order_id")
    public String getGoogleOrderId() {
        return googleOrderId;
    }

    @JsonProperty("paymentID")
    public int getPaymentID() {
        return paymentID;
    }

    @JsonProperty("payment_method_error_code")
    public int getPaymentMethodErrorCode() {
        return paymentMethodErrorCode;
    }

    @JsonProperty("product")
    public CatlopProduct getProduct() {
        return product;
    }

    @JsonProperty("purchase_id")
    public String getPurchaseId() {
        return purchaseId;
    }

    @JsonProperty("receipt_id")
    public String getReceiptId() {
        return receiptId;
    }

    @JsonProperty("url")
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @JsonProperty("status")
    public int getStatus() {
        return status;
    }

    /**
     * The default status 0 counts neither as an irreversible nor as a temporary failure.
     */
    public boolean hasFailedIrreversibly(){
        return status == 404 || status == 501 || status == 410 || status == 502 ||
               status == 412 || status == 405 || status == 409 || status == 403 ||
               status == 401;
    }

    /**
     * Status 100 is a temporary failure only for non-Google payments; for Google payments
     * shouldContinueWithLoop treats it as still pending.
     */
    public boolean hasFailedTemporarily() {
        return status == 503 || status == 500 || status == 402 || status == 424 ||
               status == 400 || (status == 100 && !isGooglePayment);
    }

    @Override
    public int hashCode() {
        return Objects.hash(paymentID, product);
    }

    @JsonProperty("abort")
    public boolean isAborted() {
        return abort;
    }

    @JsonProperty("is_google_payment")
    public boolean isGooglePayment() {
        return isGooglePayment;
    }

    @JsonIgnore
    public boolean isHuawei() {
        return product != null && product.getProvider() != null && product.getProvider().equals("huawei");
    }

    /**
     * Covers the micropayment providers whose flow can go through the redirect browser page.
     */
    @JsonIgnore
    public boolean isMP() {
        if (product != null && product.getProvider() != null) {
            switch (product.getProvider()) {
                case "instant":
                case "paypal":
                case "handypay":
                case "call2pay":
                case "sofort":
                case "paysafecard":
                case "smspay":
                case "prepay":
                case "creditcard":
                    return true;
            }
        }
        return false;
    }



    @JsonProperty("reported")
    public boolean isReported() {
        return reported;
    }

    @JsonIgnore
    public boolean isSamsung() {
        return product != null && product.getProvider() != null && product.getProvider().equals("samsung");
    }

    /**
     * On the first start, shouldContinue also accepts a fresh 307. Scheduling happens only when
     * every earlier scheduled run has completed (received equals scheduled). Each scheduling
     * lengthens the delay: Google 20, 40, 60 and on until it reaches 600; others 20, 28, 36 and on
     * until it reaches 604, since 596 is still below 600.
     */
    public void loopRequestIfNeeded(boolean firstStart){
        boolean cont = firstStart ? shouldContinue() : shouldContinueWithLoop();
        Log.d("PaymentDebug", "loopRequestIfNeeded. payID: "+paymentID+" firstStart? "+firstStart+" loopRequest? "+loopRequest+" cont? "+cont+" loopReceivedCount: "+loopReceivedCount+" loopScheduledCount: "+loopScheduledCount);
        if(loopRequest && cont && loopReceivedCount == loopScheduledCount) {
            if (loopInterval < 600) {
                loopInterval += isGooglePayment() ? 20 : 8;
            }
            // After 50 scheduled rounds, a micropayment still at 307 or 102 stops looping unless
            // the micropayments browser page is showing. The run scheduled just below still
            // happens.
            if(isMP() && loopScheduledCount >= 50 && (status == 307 || status == 102)){
                if(ViewManager.getInstance().getCurrentPage2() != Identifiers.PageIdentifier.Page_Micropayments_Browser){
                    loopRequest = false;
                }
            }
            loopScheduledCount++;
            Utils.getSecondaryExecutor().schedule(rblLoop, loopInterval, TimeUnit.SECONDS);
        }
    }

    /**
     * Rechecks shouldContinueWithLoop when it runs, because the status or reported flag may have
     * changed during the delay. loopReceivedCount is raised whether or not a request was sent,
     * which lets the next loopRequestIfNeeded call schedule again.
     */
    private final Runnable rblLoop = new Runnable() {
        @Override
        public void run() {
            boolean cont = shouldContinueWithLoop();
            if(cont && loopReceivedCount < loopScheduledCount) {
                Log.d("PaymentDebug", "loopRequestIfNeeded. continueWithLoop. payID: " + paymentID);
                DataService.getInstance().requestOpenPaymentProcess(CatlopPaymentProcess.this, false, null, true);
            }else{
                Log.d("PaymentDebug", "loopRequestIfNeeded. exit loop. payID: " + paymentID);
            }
            Log.d("PaymentDebug", "loopRequestIfNeeded. continueWithLoop. loopReceivedCount: " + loopReceivedCount+" loopScheduledCount: "+loopScheduledCount);
            loopReceivedCount++;
        }
    };

    /**
     * Only a 307 response with both a URL and a product opens the browser page. It also turns
     * looping on, so polling can follow the user's progress there; the return value tells the
     * caller whether the page was opened.
     */
    public boolean openRedirectUrlIfNeeded() {
        if (status == 307 && redirectUrl != null && product != null) {
            loopRequest = true;
            ViewManager.getInstance().showLoadingSymbolWithDelay(true, true);
            Bundle bundle = new Bundle();
            bundle.putString("UrlToLoadKey", redirectUrl);
            bundle.putSerializable(CatlopPaymentProcess.BUNDLE_KEY, product.getConvertedDAPIProduct());
            // The int is autoboxed to an Integer so it can be stored as a Serializable.
            bundle.putSerializable(CatlopPaymentProcess.ID, paymentID);
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_Micropayments_Browser, bundle);
            return true;
        }
        return false;
    }

    @JsonIgnore
    public void setAborted(int method_error_code, int errorType) {
        this.abort = true;
        this.paymentMethodErrorCode = method_error_code;
        if(errorType == PayManager.ERROR_REFERRER){
            abortReason = "canceled by user manually";
            abortCode = 0;
        }else if(errorType == PayManager.ERROR_QUERY){
            abortReason = "canceled due to the state of app life circle";
            abortCode = 4;
        }else if(errorType == PayManager.ERROR_VERIFY){
            abortReason = "canceled due to security reasons";
            abortCode = 2;
        }else if(errorType == PayManager.ERROR_CONSUME){
            abort = false;
        }else{
            abortReason = "canceled due to API error";
            abortCode = 3;
        }
    }

    @JsonProperty("google_order_id")
    public void setGoogleOrderId(String googleOrderId) {
        this.googleOrderId = googleOrderId;
    }

    public void setIsGooglePayment(Purchase googlePurchase, String productID) {
        CatlopProduct product = Utils.findCatlopProduct("google", productID);
        setProduct(product);
        if (googlePurchase != null) {
            setGoogleOrderId(googlePurchase.getOrderId());
        }
        init();
    }

    @JsonProperty("paymentID")
    public void setPaymentID(int paymentID) {
        this.paymentID = paymentID;
    }

    @JsonProperty("product")
    public void setProduct(CatlopProduct product) {
        this.product = product;
    }

    @JsonProperty("purchase_id")
    public void setPurchaseId(String purchaseId) {
        this.purchaseId = purchaseId;
    }

    @JsonProperty("receipt_id")
    public void setReceiptId(String receiptId) {
        this.receiptId = receiptId;
    }

    @JsonProperty("url")
    public void setRedirectUrl(String redirectUrl) {
        // Upgrade plain http redirect URLs to https
        if (redirectUrl != null && redirectUrl.startsWith("http:")) {
            Logger2.warn("CatlopPaymentProcess", "reflector redirect URL begins with http: " + redirectUrl);
            // String.replace swaps every "http:" in the URL, including any inside query
            // parameters, not only the leading scheme.
            redirectUrl = redirectUrl.replace("http:", "https:");
        }
        this.redirectUrl = redirectUrl;
    }

    @JsonIgnore
    public boolean setReportedToTrue(boolean updateLocalList) {
        Logger2.debug("PaymentDebug", "setReportedToTrue. status: "+status+" paymentID: "+paymentID);
        if(!reported){
            reported = true;
            if (updateLocalList) {
                DataCachingManager.getInstance().cachePaymentProcess(CatlopPaymentProcess.this);
            }
            return true;
        }
        return false;
    }

    /**
     * Each status update resets firstRequestTime, so the 307 time window in shouldContinueWithLoop
     * counts from the latest status and not from the first request. Jackson also calls this setter
     * during deserialization.
     */
    @JsonProperty("status")
    public void setStatus(int status) {
        this.status = status;
        firstRequestTime = System.currentTimeMillis();
    }

    /**
     * Opening the redirect counts as a first start, so polling can begin right away.
     */
    public void setWasRedirectUrlOpened(boolean wasRedirectUrlOpened) {
        this.wasRedirectUrlOpened = wasRedirectUrlOpened;
        loopRequestIfNeeded(true);
    }

    /**
     * Adds a fresh 307 to the loop conditions; it is used only for the first start, when the
     * redirect may not have been opened yet.
     */
    public boolean shouldContinue(){
        return !reported && (status == 307 || shouldContinueWithLoop());
    }

    /**
     * Keeps polling while unreported and one of these holds: status is 102; status is 100 for
     * Google; the failure is temporary after the redirect was opened or for Google; or the status
     * is 307 with less than 600000 ms (10 minutes) since the last status. For example, a 307 set
     * 11 minutes ago stops the loop.
     */
    public boolean shouldContinueWithLoop() {
        return !reported && (status == 102 || (status == 100 && isGooglePayment) ||
                ((wasRedirectUrlOpened || isGooglePayment) && hasFailedTemporarily()) || (status == 307 && System.currentTimeMillis() - firstRequestTime < 600000L));
    }

    public boolean wasRedirectUrlOpened() {
        return wasRedirectUrlOpened;
    }

    /**
     * Overload that Jackson uses for the is_google_payment property; unlike the Purchase overload,
     * it only sets the flag and never looks up a product.
     */
    @JsonProperty("is_google_payment")
    public void setIsGooglePayment(boolean isGooglePayment) {
        this.isGooglePayment = isGooglePayment;
    }
}
