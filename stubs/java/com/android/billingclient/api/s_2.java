// Stand-in for Google Play Billing's QueryProductDetailsParams (see c_2).
package com.android.billingclient.api;

import java.util.List;

public class s_2 {
    /** newBuilder */
    public static a_2 a() {
        return new a_2();
    }

    /** QueryProductDetailsParams.Builder */
    public static class a_2 {
        /** setProductList */
        public a_2 b(List<b_2> productList) {
            // Drops the list, which Play Billing keeps in the built params.
            return this;
        }

        /** build */
        public s_2 a() {
            return new s_2();
        }
    }

    /** QueryProductDetailsParams.Product */
    public static class b_2 {
        /** newBuilder */
        public static a_3 a() {
            return new a_3();
        }

        /** Product.Builder */
        public static class a_3 {
            /** setProductId */
            public a_3 b(String productId) {
                // Ignored, like the type below.
                return this;
            }

            /** setProductType */
            public a_3 c(String productType) {
                return this;
            }

            /** build */
            public b_2 a() {
                return new b_2();
            }
        }
    }
}
