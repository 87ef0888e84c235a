// Stand-in for Google Play Billing's QueryPurchasesParams (see c_2).
package com.android.billingclient.api;

public class u_2 {
    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    /** QueryPurchasesParams.Builder */
    public static class a_2 {
        /** setProductType */
        public a_2 b(String productType) {
            return this;
        }

        /** build */
        public u_2 a() {
            return new u_2();
        }
    }
}
