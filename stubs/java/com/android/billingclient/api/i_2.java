// Stand-in for Google Play Billing's BillingResult (see c_2).
package com.android.billingclient.api;

public class i_2 {
    /**
     * Play Billing's BillingResult also carries a debug message, which this stub drops.
     */
    private final int responseCode;

    private i_2(int responseCode) {
        this.responseCode = responseCode;
    }

    static i_2 of(int responseCode) {
        return new i_2(responseCode);
    }

    /** getResponseCode */
    public int b() {
        return responseCode;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    /** BillingResult.Builder */
    public static class a_2 {
        private int responseCode;

        /** setResponseCode */
        public a_2 c(int responseCode) {
            this.responseCode = responseCode;
            return this;
        }

        /** build */
        public i_2 a() {
            return new i_2(responseCode);
        }
    }
}
