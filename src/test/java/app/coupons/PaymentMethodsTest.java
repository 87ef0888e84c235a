/*
 * Checks that choosing a payment method ends unpaid when only the store route is available. One
 * store product is registered, Google Play services are reported present and the server's product
 * is opened on the payment-methods page. Tapping the highlighted method must then show the error
 * header, while the reloaded balance stays at 50.
 */
package app.coupons;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.n_2;
import com.example.myapp.DataServices.DataAdapter.Responses.ProductListElementGetResponse;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.After;
import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class PaymentMethodsTest extends AppTestBase {

    @After
    public void storeOffersNothingAgain() {
        // offeredProducts is reached through its class and outlives a test, so it is emptied after
        // each test to keep the product out of later tests.
        c_2.offeredProducts.clear();
    }

    @Test
    public void payingAProductThroughGooglePlayEndsUnpaid() throws Exception {
        // the store lists the package (listed, not paid: its purchase flow stays unavailable)
        c_2.offeredProducts.add(new n_2("credits_300", new n_2.a_2(12990000, "EUR")));
        loginAnnaWithCredits();
        controller.windowFocusChanged(true);
        // the device has Google Play services (the app offers Google Play billing only then)
        playServicesPresent();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
        advance(2000);

        // the server's product, with the methods it is sold by
        String json = callAs("anna", "GET", "api/products/item?type=credits&group=default", null);
        // The server's reply is an array of products, and the second one is passed to the
        // payment-methods page under the PRODUCT key.
        ProductListElementGetResponse product = new ObjectMapper().readValue(json, ProductListElementGetResponse[].class)[1];
        Bundle args = new Bundle();
        args.putSerializable("PRODUCT", product);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_Payment_Methods, args);
        advance(1000);
        assertTrue(shows(activity.getWindow().getDecorView(), activity.getString(R.string.checkout_paymentoptions_provider_paypal)));
        // the highlighted method is a card that holds its name
        View card = activity.findViewById(R.id.clPaymentMethods);
        assertTrue(card.getBackground() != null);
        assertTrue(((TextView) card.findViewById(R.id.textView_dynamic_payment_title)).getText().length() > 0);

        String failed = activity.getString(R.string.random_error_notif_header);
        // The error header must be absent before the tap, so its later presence comes from the tap
        // alone.
        assertFalse(shows(activity.getWindow().getDecorView(), failed));
        activity.findViewById(R.id.clPaymentMethods).performClick();
        advance(1000);
        assertTrue(shows(activity.getWindow().getDecorView(), failed));
        DataService.getInstance().refreshCounterBalance();
        idle(1500);
        // The balance starts at 50, and the failed purchase must leave it there.
        assertEquals(50, DataService.getInstance().getPendingIndex());
    }
}
