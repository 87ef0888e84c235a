// Stand-in for Google Play Billing's ProductDetailsResponseListener (see c_2).
package com.android.billingclient.api;

import java.util.List;

public interface o {
    /** onProductDetailsResponse */
    void b(i_2 billingResult, List<n_2> productDetailsList);
}
