/*
 * Opens or polls a payment process on the backend and folds the result back into the same
 * CatlopPaymentProcess object, which is mutated in place and returned. executeRequest compares the
 * returned HTTP status with the stored one, then reads the payment ID, Google purchase state or
 * redirect URL from the JSON body. The local flag paymentProcessChanged collects changes across
 * these steps and decides whether DataCachingManager stores the process. Side effects include
 * analytics events, notifications, counter balance refreshes, payment reports and consuming Google
 * purchases. Statuses of 400 and above always end in an exception after the cache step; lower
 * statuses require a JSON body.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import android.util.Log;

import com.android.billingclient.api.Purchase;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.JsonNode;

import text.StringUtils;

import java.util.HashMap;


import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import app.billing.PayManager;
import app.notifications.MyNotificationManager;
import app.util.Logger2;

public class OpenPaymentProcessAsyncRequest extends AsyncRequest<CatlopPaymentProcess>  {

    private static final String TAG = "OpenPaymentProcessAsyncRequest";
    /**
     * Holds the caller's reference, so every setter below changes the caller's object. That object
     * is also the value returned.
     */
    private final CatlopPaymentProcess paymentProcess;
    /**
     * When true, notifications may appear even if the status did not change. It is also required
     * for the 102 "purchase init" notification.
     */
    private boolean displayNotification;

    public OpenPaymentProcessAsyncRequest(CatlopPaymentProcess paymentProcess, ResponseCallback<CatlopPaymentProcess> responseCallback, boolean displayNotification) {
        super(responseCallback);
        this.paymentProcess = paymentProcess;
        this.displayNotification = displayNotification;
    }

    /**
     * Does nothing when the flag is false, so an unchanged process is never written to the cache.
     */
    private void cacheCatlopPaymentProcess(boolean paymentProcessChanged) {
        if (paymentProcessChanged) {
            DataCachingManager.getInstance().cachePaymentProcess(paymentProcess);
        }
    }

    @Override
    protected CatlopPaymentProcess executeRequest() throws Exception {
        try {
            boolean paymentProcessChanged = false;

            ApiClient.ApiResponse response = ApiClient.getInstance().openPaymentProcess(paymentProcess, JsonNode.class);

            // Read before any setStatus call, so the comparison uses the previously stored status.
            int oldResponseCode = paymentProcess.getStatus();
            Log.d(TAG, "PaymentDebug:  old status: " + oldResponseCode + " new status: " + response.statusCode);

            // The status is stored only when the code is at least 100 and differs from the stored
            // one. For example, stored 102 and returned 200 runs the analytics and balance refresh
            // once; a second 200 changes nothing.
            if (response.statusCode >= 100 && oldResponseCode != response.statusCode) {
                if (response.body instanceof JsonNode) {
                    // The balance refresh runs for any 200 with a product. The MP analytics events
                    // also need a non-empty provider.
                    if (response.statusCode == 200 && paymentProcess.getProduct() != null) {
                        if (StringUtils.isNotEmpty(paymentProcess.getProduct().getProvider()) && paymentProcess.isMP()) {
                            ProductListElementGetResponse respProduct = paymentProcess.getProduct().getConvertedDAPIProduct();
                            AnalyticsService.getInstance().trackProductEvent("EVENT_ID_PURCHASE_MP", respProduct);
                            AnalyticsService.getInstance().trackProductEvent("EVENT_ID_PURCHASE_OVERALL", respProduct);
                        }

                        DataService.getInstance().refreshCounterBalance();
                    }
                }
                paymentProcess.setStatus(response.statusCode);
                paymentProcessChanged = true;
            }
            // Only MP processes get notifications. Order matters: codes of 402 and above show the
            // error first, 102 needs displayNotification, and 401 shows the cancel notification.
            // 400 and other codes show nothing.
            if (paymentProcess.isMP() && (displayNotification || paymentProcessChanged)) {
                if (response.statusCode >= 402) {
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified,
                            MyNotificationManager.getInstance().getArgsFactory().purchaseErrorArgs());
                } else if (displayNotification && response.statusCode == 102) {
                    if (response.body instanceof JsonNode) {
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified,
                                MyNotificationManager.getInstance().getArgsFactory().purchaseInitArgs());
                    }
                } else if (response.statusCode == 401) {
                    if (response.body instanceof JsonNode) {
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified,
                                MyNotificationManager.getInstance().getArgsFactory().purchaseCanceledArgs());
                    }
                }
            }

            // The cache is written here because every branch of the switch below throws, which
            // skips the final cache call. For 401, setReportedToTrue(false) runs only because of
            // the short-circuit, and its result alone can force a cache write.
            if (response.statusCode >= 400) {
                paymentProcess.loopRequestIfNeeded(false);
                cacheCatlopPaymentProcess((response.statusCode == HttpStatus.UNAUTHORIZED.value() && paymentProcess.setReportedToTrue(false))
                        || paymentProcessChanged);

                // Failures are reported before the status is mapped to an exception. No branch of
                // this switch returns.
                ErrorReporter.reportFailedResponse(response);
                switch (response.statusCode) {
                    case 400:
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, "");
                    case 401:
                        throw new HttpClientErrorException(HttpStatus.UNAUTHORIZED, "payment aborted");
                    case 402:
                        throw new HttpClientErrorException(HttpStatus.PAYMENT_REQUIRED, "failed temporary");
                    case 403:
                        throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "failed permanently)");
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "pay process not found");
                    case 405:
                        throw new HttpClientErrorException(HttpStatus.METHOD_NOT_ALLOWED, "pay process not allowed");
                    case 409:
                        throw new HttpClientErrorException(HttpStatus.CONFLICT, "pay process not possible");
                    case 410:
                        throw new HttpClientErrorException(HttpStatus.GONE, "user profile deactive or not found");
                    case 412:
                        throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "project not found");
                    case 424:
                        throw new HttpClientErrorException(HttpStatus.FAILED_DEPENDENCY, "mobile user not associated, needs identification");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception("OpenPaymentProcessAsyncRequest response is " + response.statusCode);
                }
            } else {
                // Codes below 400, including unchanged or sub-100 codes, need a JsonNode body.
                // Otherwise the exception also bypasses the final cache write, even if the status
                // was updated above.
                if (!(response.body instanceof JsonNode)) {
                    throw new Exception("response is not a JsonNode");
                } else {
                    JsonNode responseJson = (JsonNode) response.body;
                    // A missing "paymentID" reads as 0 through asInt(0), and only positive IDs are
                    // acted on.
                    int paymentID = responseJson.path("paymentID").asInt(0);
                    Log.d(TAG, "PaymentDebug:  old paymentID: " + paymentProcess.getPaymentID() + " new paymentID: " + paymentID);
                    if (paymentID > 0) {
                        // A new ID is stored, and for 1xx statuses a payment report is requested
                        // if canReport allows. The same ID with 200 on a Google payment instead
                        // consumes the matching purchase, but only when ApiClient says to consume
                        // on status OK.
                        if (paymentProcess.getPaymentID() != paymentID) {
                            paymentProcess.setPaymentID(paymentID);
                            if (response.statusCode < 200) {
                                if (paymentProcess.canReport()) {
                                    DataService.getInstance().requestPaymentReport(paymentProcess, true);
                                }
                            }
                            paymentProcessChanged = true;
                        } else if (response.statusCode == 200 && paymentProcess.isGooglePayment()) {
                            Purchase purchase = MainActivity.getInstance().findPurchase(paymentProcess);
                            if (purchase != null && ApiClient.getInstance().shouldConsumeOnStatusOk()) {
                                PayManager.getInstance(MainActivity.getInstance()).consumePurchase(purchase);
                            }
                        }
                    }
                    if (paymentProcess.isGooglePayment()) {
                        // A missing "is_new" reads as false. Events, the confirmation notification
                        // and the balance refresh run only when consumption on status OK is off, a
                        // product with a non-empty provider exists and a purchase is found.
                        boolean isNew = responseJson.path("is_new").asBoolean();

                        if (isNew && !ApiClient.getInstance().shouldConsumeOnStatusOk() && paymentProcess.getProduct() != null && StringUtils.isNotEmpty(paymentProcess.getProduct().getProvider())) {
                            Purchase purchase = MainActivity.getInstance().findPurchase(paymentProcess);
                            if (purchase != null) {
                                Logger2.debug(TAG, "PaymentDebug:  sending events for is_new purchase");

                                ProductListElementGetResponse respProduct = paymentProcess.getProduct().getConvertedDAPIProduct();
                                if (respProduct != null) {
                                    AnalyticsService.getInstance().trackProductEvent("EVENT_ID_PURCHASE", respProduct);
                                    AnalyticsService.getInstance().trackProductEvent("EVENT_ID_PURCHASE_OVERALL", respProduct);

                                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().purchaseConfirmArgs(respProduct.getCredits());
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);

                                    DataService.getInstance().refreshCounterBalance();
                                }
                            } else {
                                // When is_new is set but no purchase is found, an error is
                                // reported and no events are sent.
                                ErrorReporter.reportError(new Throwable("purchase was null when is_new was true in payment process"), "purchase was null when is_new was true in payment process");
                            }
                        }
                    } else if (paymentProcess.isMP()) {
                        // Returns null when "url" is absent, which the isNotEmpty check then
                        // rejects.
                        String redirectUrl = responseJson.path("url").asText(null);
                        Log.d(TAG, "PaymentDebug:  old redirect url: " + paymentProcess.getRedirectUrl() + " new redirect url: " + redirectUrl);
                        if (StringUtils.isNotEmpty(redirectUrl) && !redirectUrl.equals(paymentProcess.getRedirectUrl())) {
                            // True only the first time a URL is stored. Later URL changes update
                            // the stored value without reopening the redirect.
                            boolean startFlow = (paymentProcess.getRedirectUrl() == null);
                            paymentProcess.setRedirectUrl(redirectUrl);
                            paymentProcessChanged = true;
                            if (startFlow) {
                                paymentProcess.openRedirectUrlIfNeeded();
                            }
                        }
                    }
                }
            }

            // Reached only for codes below 400 with a JSON body, so this is the single cache write
            // on the success path.
            paymentProcess.loopRequestIfNeeded(false);
            cacheCatlopPaymentProcess(paymentProcessChanged);
            return paymentProcess;
        } catch (Exception ex) {
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }
    }
}
