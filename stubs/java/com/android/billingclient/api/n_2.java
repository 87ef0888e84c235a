// Stand-in for Google Play Billing's ProductDetails (see c_2). The stand-in client offers none.
package com.android.billingclient.api;

public class n_2 {
    private final String productId;
    private final a_2 offer;

    /**
     * Play Billing builds this object itself, but this stub's public constructor lets callers make
     * one directly.
     */
    public n_2(String productId, a_2 offer) {
        this.productId = productId;
        this.offer = offer;
    }

    /** getProductId */
    public String b() {
        return productId;
    }

    /** getOneTimePurchaseOfferDetails */
    public a_2 a() {
        return offer;
    }

    /** ProductDetails.OneTimePurchaseOfferDetails */
    public static class a_2 {
        private final long priceAmountMicros;
        private final String priceCurrencyCode;

        public a_2(long priceAmountMicros, String priceCurrencyCode) {
            this.priceAmountMicros = priceAmountMicros;
            this.priceCurrencyCode = priceCurrencyCode;
        }

        /** getPriceAmountMicros */
        public long a() {
            return priceAmountMicros;
        }

        /** getPriceCurrencyCode */
        public String b() {
            return priceCurrencyCode;
        }
    }
}
