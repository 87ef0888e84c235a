/*
 * Reports one payment process to the server and writes the server's answer back into that process.
 * executeRequest first builds a payment-details string: a JSON object of abort data for an aborted
 * process, a string from the matching Purchase for a Google payment, or a Samsung token. If it has
 * no details string, it throws before anything is sent. A status of at most 204 counts as success:
 * a positive paymentID is copied from the body, qualifying purchases are marked reported-to-true,
 * and DataService is asked to reopen the process. Other statuses are reported, a 403 also marks
 * the process, and each failure becomes an exception that is logged and rethrown.
 */
package com.example.myapp.DataServices.DataAdapter.Requests;

import com.android.billingclient.api.Purchase;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.EmptyResponse;
import com.example.myapp.DataServices.DataModel.CatlopPaymentProcess;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.networking.AsyncRequest;
import com.example.myapp.networking.ResponseCallback;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import app.billing.PayManager;
import app.util.Logger2;

import net.dorredex.lib.ApiClient.ApiResponse;

import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

public class AppPaymentReportAsyncRequest extends AsyncRequest<EmptyResponse> {
    private static final String TAG = "AppPaymentReportAsyncRequest";

    /**
     * Shared with the caller and changed here: setPaymentID and setReportedToTrue write their
     * results into this object.
     */
    private final CatlopPaymentProcess paymentProcess;

    public AppPaymentReportAsyncRequest(CatlopPaymentProcess paymentProcess, ResponseCallback<EmptyResponse> callback) {
        super(callback);

        this.paymentProcess = paymentProcess;
    }

    @Override
    protected EmptyResponse executeRequest() throws Exception {
        try {
            String paymentDetails = null;
            // googlePayment stays null unless the Google branch finds a purchase, and later steps
            // test it to decide on the reported-to-true flag and on consuming.
            Purchase googlePayment = null;

            // The order of the branches matters: an aborted process is always sent as abort data,
            // even when it is also a Google or Samsung payment.
            if (paymentProcess.isAborted()) {
                // abort logging

                ObjectMapper mapper = new ObjectMapper();

                ObjectNode objectNode = mapper.createObjectNode();
                objectNode.put("package_name", MyApplication.getInstance().getPackageName());
                objectNode.put("product_id", paymentProcess.getProduct().getProductOrProductId());
                objectNode.put("payment_method", paymentProcess.getProduct().getProvider());
                objectNode.put("abort_reason", paymentProcess.getAbortReason());
                objectNode.put("abort_code", paymentProcess.getAbortCode());
                objectNode.put("payment_method_error_code", paymentProcess.getPaymentMethodErrorCode());

                paymentDetails = objectNode.toString();
            } else if (paymentProcess.isGooglePayment()) {
                googlePayment = MainActivity.getInstance().findPurchase(paymentProcess);
                // If no matching purchase is found, paymentDetails stays null and the check below
                // throws.
                if (googlePayment != null)
                    paymentDetails = googlePayment.c();
            } else if (paymentProcess.isSamsung()) {
                paymentDetails = MainActivity.getInstance().getSamsungPurchaseToken("samsung", paymentProcess);
            }

            // This also covers a process that is neither aborted, Google nor Samsung; in that case
            // no request is made.
            if (paymentDetails == null)
                throw new Exception("AppPaymentReportAsyncRequest receipt is null");

            ApiResponse<JsonNode> response = ApiClient.getInstance().reportAppPayment(paymentProcess, paymentDetails, JsonNode.class);
            // Any status up to 204 is treated as success, e.g. 200, 201 or 204.
            if (response.statusCode <= 204) {
                paymentProcess.isReported();
                if (response.body instanceof JsonNode) {
                    // findPath searches the whole body for the first paymentID field. When the
                    // field is missing, asInt gives 0 and the ID is kept; e.g. a body of
                    // {"data":{"paymentID":42}} on a process whose ID is 0 sets the ID to 42.
                    JsonNode n = ((JsonNode)response.body).findPath("paymentID");
                    int paymentID = n.asInt();
                    if (paymentID > 0 && paymentProcess.getPaymentID() != paymentID) {
                        paymentProcess.setPaymentID(paymentID);
                    }
                }

                // Only a Google purchase whose f() equals 1, or a product whose provider is
                // "samsung", is marked reported-to-true. An aborted process has no googlePayment,
                // so only the provider check can mark it.
                if (googlePayment != null && googlePayment.f() == 1) {
                    paymentProcess.setReportedToTrue(true);
                } else if (paymentProcess.getProduct() != null && "samsung".equals(paymentProcess.getProduct().getProvider())) {
                    paymentProcess.setReportedToTrue(true);
                }

                // The process is reopened only when it has a positive payment ID, taken either
                // from this answer or from an earlier one.
                if (paymentProcess.getPaymentID() > 0) {
                    DataService.getInstance().requestOpenPaymentProcess(paymentProcess, false, null, true);
                }

                Logger2.debug(TAG, "PaymentDebug finished executeRequest");
            } else {
                // Every non-success status is passed to ErrorReporter before it is mapped to an
                // exception.
                ErrorReporter.reportResponse(response);

                if (response.statusCode == HttpStatus.FORBIDDEN.value()) {
                    // the server refused the process: mark it as reported so it is not sent again
                    paymentProcess.isReported();
                    paymentProcess.setReportedToTrue(true);

                    // For a Google purchase with f() == 1, the process is reopened when it has an
                    // ID, and the purchase is then consumed through PayManager, both before the
                    // 403 is thrown.
                    if (googlePayment != null && googlePayment.f() == 1) {
                        if (paymentProcess.getPaymentID() > 0) {
                            DataService.getInstance().requestOpenPaymentProcess(paymentProcess, false, null, true);
                        }

                        PayManager.getInstance(MainActivity.getInstance()).consumePurchase(googlePayment);
                    }

                    // The caller still gets a failure here, even though the process is now marked
                    // as reported.
                    throw new HttpClientErrorException(HttpStatus.FORBIDDEN, "process failed; purchaseToken may already used");
                }

                // 400 carries the body text when there is one. Any status not listed, e.g. 302 or
                // 503, becomes a plain Exception that names the code.
                switch(response.statusCode) {
                    case 400:
                        String s = response.body != null ? response.body.toString() : "parameter error";
                        throw new HttpClientErrorException(HttpStatus.BAD_REQUEST, s);
                    case 404:
                        throw new HttpClientErrorException(HttpStatus.NOT_FOUND, "process not found");
                    case 405:
                        throw new HttpClientErrorException(HttpStatus.METHOD_NOT_ALLOWED, "process not allowed; productID not available");
                    case 410:
                        throw new HttpClientErrorException(HttpStatus.GONE, "process not found");
                    case 412:
                        throw new HttpClientErrorException(HttpStatus.PRECONDITION_FAILED, "project not found");
                    case 500:
                        throw new HttpClientErrorException(HttpStatus.INTERNAL_SERVER_ERROR, "");
                    default:
                        throw new Exception("AppPaymentReportAsyncRequest response is " + response.statusCode);
                }
            }
        } catch (Exception ex) {
            // Every failure, including those thrown above, is logged here and rethrown unchanged.
            Logger2.error(TAG, ex.getMessage(), ex);
            throw ex;
        }


        // Success returns null, so the results are carried only by the changes made to
        // paymentProcess.
        return null;
    }
}
