// Stand-in for Google Play Billing's BillingFlowParams (see c_2).
package com.android.billingclient.api;

import java.util.List;

/**
 * Every setter here ignores its argument and builds empty params, unlike Play Billing, whose
 * params keep what was set.
 */
public class h_2 {
    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    /** BillingFlowParams.Builder */
    public static class a_2 {
        /** setProductDetailsParamsList */
        public a_2 d(List<b_2> productDetailsParamsList) {
            return this;
        }

        /** setObfuscatedAccountId */
        public a_2 b(String obfuscatedAccountId) {
            return this;
        }

        /** setObfuscatedProfileId */
        public a_2 c(String obfuscatedProfileId) {
            return this;
        }

        /** build */
        public h_2 a() {
            return new h_2();
        }
    }

    /** BillingFlowParams.ProductDetailsParams */
    public static class b_2 {
        /** newBuilder */
        public static a_3 a() {
            return new a_3();
        }

        /** ProductDetailsParams.Builder */
        public static class a_3 {
            /** setProductDetails */
            public a_3 b(n_2 productDetails) {
                return this;
            }

            /** build */
            public b_2 a() {
                return new b_2();
            }
        }
    }
}
