// Stand-in for Google Play Billing's ConsumeResponseListener (see c_2).
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(i_2 billingResult, String purchaseToken);
}
