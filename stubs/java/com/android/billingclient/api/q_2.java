// Stand-in for Google Play Billing's PurchasesResponseListener (see c_2).
package com.android.billingclient.api;

import java.util.List;

public interface q_2 {
    /** onQueryPurchasesResponse */
    void a(i_2 billingResult, List<Purchase> purchases);
}
