// Stand-in for Google Play Billing's BillingConfigResponseListener (see c_2).
package com.android.billingclient.api;

public interface g {
    /** onBillingConfigResponse */
    void k(i_2 billingResult, f billingConfig);
}
