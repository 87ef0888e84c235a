// Stand-in for Google Play Billing's PurchaseHistoryRecord (see c_2). The stand-in client reports
// no purchase history.
package com.android.billingclient.api;

public class PurchaseHistoryRecord {
    private final String originalJson;
    private final String signature;

    public PurchaseHistoryRecord(String originalJson, String signature) {
        this.originalJson = originalJson;
        this.signature = signature;
    }

    /** getOriginalJson */
    public String a() {
        return originalJson;
    }

    /** getSignature */
    public String c() {
        return signature;
    }
}
