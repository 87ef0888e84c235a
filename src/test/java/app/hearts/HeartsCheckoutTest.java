/*
 * Drives the buy-credits page through Google Play. Three packages are put into
 * c_2.offeredProducts, a user with credits is logged in, and the page must list all three before
 * the Google method is picked from the payment-method list. The 300 card is then tapped twice in a
 * row, and the test expects one payment process, the header from random_error_notif_header, and a
 * pending index of 50 after refreshCounterBalance. The @After method empties offeredProducts
 * because that list is reached through the class and so outlives a single test.
 */
package app.hearts;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.c_2;
import com.android.billingclient.api.n_2;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.After;
import org.junit.Test;

import app.ui.adapter.PaymentCardAdapter;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class HeartsCheckoutTest extends AppTestBase {

    @After
    public void storeOffersNothingAgain() {
        // Clearing after each test keeps packages added here from showing up in the next test,
        // since the class holds the list and no test instance does.
        c_2.offeredProducts.clear();
    }

    @Test
    public void googlePurchaseOfAPackageEndsUnpaid() {
        // the store lists the server's packages (listed, not paid: its purchase flow stays unavailable)
        c_2.offeredProducts.add(new n_2("credits_100", new n_2.a_2(4990000, "EUR")));
        c_2.offeredProducts.add(new n_2("credits_300", new n_2.a_2(12990000, "EUR")));
        c_2.offeredProducts.add(new n_2("credits_1000", new n_2.a_2(34990000, "EUR")));
        loginAnnaWithCredits();
        controller.windowFocusChanged(true);
        playServicesPresent();

        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
        advance(2000);
        RecyclerView packages = activity.findViewById(R.id.recyclerview_hearts_container);
        waitFor("packages", 10000, () -> findText(packages, "300") != null);
        assertTrue(findText(packages, "100") != null && findText(packages, "1000") != null);

        // the Google Play method is picked in the method list
        RecyclerView methods = activity.findViewById(R.id.recyclerView_payment_methods);
        PaymentCardAdapter methodAdapter = (PaymentCardAdapter) methods.getAdapter();
        // The Google method is expected as the adapter's last item, so its position is the count
        // minus one; with four methods that is 3.
        int google = methodAdapter.getItemCount() - 1;
        assertEquals("google", methodAdapter.getCard(google).getPaymentMethod());
        // Scrolling first lets the list bind a view holder at that position;
        // findViewHolderForAdapterPosition returns null for a position with no bound holder, and
        // the click below would then throw.
        methods.scrollToPosition(google);
        advance(500);
        idle(1600);
        methods.findViewHolderForAdapterPosition(google).itemView.performClick();
        advance(1000);
        idle(1600);

        // findText can hit a nested view, so the loop climbs parents until it reaches the list's
        // direct child, the whole card that holds the click target used below.
        View card = findText(packages, "300");
        while (card.getParent() != packages) card = (View) card.getParent();
        // the package is a card a user sees, on a page that scrolls
        assertTrue(card.isShown() && card.getHeight() > 0 && activity.findViewById(R.id.hearts_fragment_sv).getHeight() > 0);
        String failed = activity.getString(R.string.random_error_notif_header);
        // The error header must be absent before any tap, so when it appears later it comes from
        // the purchase attempt.
        assertFalse(shows(activity.getWindow().getDecorView(), failed));
        // a second tap right after the first starts no second purchase
        card.findViewById(R.id.hearts_package_click_dummy).performClick();
        card.findViewById(R.id.hearts_package_click_dummy).performClick();
        advance(3000);
        // Exactly one cached payment process shows the second click was ignored; two would mean a
        // duplicate purchase.
        assertEquals(1, DataCachingManager.getInstance().getPaymentProcesses().size());
        assertTrue(shows(activity.getWindow().getDecorView(), failed));
        DataService.getInstance().refreshCounterBalance();
        idle(1500);
        assertEquals(50, DataService.getInstance().getPendingIndex());
    }
}
