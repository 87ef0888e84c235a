// Stand-in for Google Play Billing's PurchasesUpdatedListener (see c_2).
package com.android.billingclient.api;

import java.util.List;

public interface r_2 {
    /** onPurchasesUpdated */
    void c(i_2 billingResult, List<Purchase> purchases);
}
