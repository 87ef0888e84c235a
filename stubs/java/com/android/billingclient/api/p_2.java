// Stand-in for Google Play Billing's PurchaseHistoryResponseListener (see c_2).
package com.android.billingclient.api;

import java.util.List;

public interface p_2 {
    /** onPurchaseHistoryResponse */
    void d(i_2 billingResult, List<PurchaseHistoryRecord> purchaseHistoryRecords);
}
