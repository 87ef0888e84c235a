/*
 * Callbacks for billing events: exceptions, setup failure, country code, product details, install
 * referrer data or its unavailable response code, and each purchase outcome. Four of the six
 * purchase callbacks (failed, succeeded, pending, canceled) carry a paymentID and a restore flag
 * alongside the Purchase; consumed and verification-failed get only the Purchase, the latter with
 * its exception.
 */
package app.billing;

import app.billing.pricing.InstallReferrerBundle;
import app.billing.pricing.ReferrerInfo;
import com.android.billingclient.api.Purchase;
import java.util.List;

/**
 * The billing listener PayManager reports to; MainActivity implements it.
 */
public interface AppSession {

    void onException(Throwable e);

    void onInstallReferrer(InstallReferrerBundle installReferrerBundle);

    void onInstallReferrerUnavailable(int responseCode);

    void onPurchaseConsumed(Purchase purchase);

    void onPurchaseFailed(Purchase purchase, String productId, int paymentID, int errorCode, boolean restore);

    void onPurchaseVerificationFailed(Purchase purchase, Exception exception);

    void onPurchaseSucceeded(Purchase purchase, int paymentID, boolean restore);

    void onPurchasePending(Purchase purchase, int paymentID, boolean restore);

    /**
     * Unlike onPurchaseFailed, this also receives an orderID as its first argument.
     */
    void onPurchaseCanceled(String orderID, Purchase purchase, String productId, int paymentID, int errorCode, boolean restore);

    void onProductDetails(List<ReferrerInfo> productDetailsList);

    void onBillingSetupFailed(int responseCode);

    void onBillingCountryCode(String countryCode);
}
