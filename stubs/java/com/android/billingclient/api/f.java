// Stand-in for Google Play Billing's BillingConfig (see c_2).
package com.android.billingclient.api;

public class f {
    private final String countryCode;

    f(String countryCode) {
        this.countryCode = countryCode;
    }

    /** getCountryCode */
    public String a() {
        return countryCode;
    }
}
