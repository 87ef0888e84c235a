// Stand-in for Google Play Billing's BillingClientStateListener (see c_2).
package com.android.billingclient.api;

public interface e {
    /** onBillingSetupFinished */
    void e(i_2 billingResult);

    /** onBillingServiceDisconnected */
    void f();
}
