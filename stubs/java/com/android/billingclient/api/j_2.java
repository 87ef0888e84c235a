// Stand-in for Google Play Billing's ConsumeParams (see c_2).
package com.android.billingclient.api;

public class j_2 {
    final String token;

    private j_2(String token) {
        this.token = token;
    }

    /** newBuilder */
    public static a_2 b() {
        return new a_2();
    }

    /** ConsumeParams.Builder */
    public static class a_2 {
        private String token;

        /** setPurchaseToken */
        public a_2 b(String token) {
            this.token = token;
            return this;
        }

        /** build */
        public j_2 a() {
            return new j_2(token);
        }
    }
}
