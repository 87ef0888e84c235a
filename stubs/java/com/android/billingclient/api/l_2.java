// Stand-in for Google Play Billing's GetBillingConfigParams (see c_2).
package com.android.billingclient.api;

public class l_2 {
    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    /** GetBillingConfigParams.Builder */
    public static class a_2 {
        /** build */
        public l_2 a() {
            return new l_2();
        }
    }
}
