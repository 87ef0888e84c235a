// Stand-in for Google Play Billing's QueryPurchaseHistoryParams (see c_2).
package com.android.billingclient.api;

public class t_2 {
    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    /** QueryPurchaseHistoryParams.Builder */
    public static class a_2 {
        /** setProductType */
        public a_2 b(String productType) {
            return this;
        }

        /** build */
        public t_2 a() {
            return new t_2();
        }
    }
}
