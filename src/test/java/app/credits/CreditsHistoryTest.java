/*
 * Tests the credit history list. The server holds 70 one-credit bookings for anna plus a coupon
 * she redeems, and the checkout's history button opens the list. The list must load 60 entries
 * first with the newest at the top, then the rest once scrolled to its end.
 */
package app.credits;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CreditsHistoryTest extends AppTestBase {

    @Test
    public void historyShowsTheServersEntriesPageByPage() {
        for (int i = 0; i < 70; i++) server.book("anna", 1, "ad_watched");
        loginAs("anna");
        // a coupon redeemed on another device is the newest entry
        callAs("anna", "POST", "api/coupons/WELCOME10/redeem", null);

        // the checkout's history button opens the list
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BuyCredits, null);
        advance(1000);
        // Moving the clock and then idling lets the checkout page settle before its history button
        // is checked.
        idle(700);
        // both ways are worded buttons a user can see
        TextView toHistory = activity.findViewById(R.id.hearts_fragment_hearts_to_history_overview_button);
        assertTrue(toHistory.isShown() && toHistory.getHeight() > 0 && toHistory.getText().length() > 0);
        toHistory.performClick();
        advance(1000);
        TextView back = activity.findViewById(R.id.hearts_fragment_back_hearts_history_btn_back);
        assertTrue(back.isShown() && back.getHeight() > 0 && back.getText().length() > 0);
        RecyclerView list = activity.findViewById(R.id.hearts_fragment_back_hearts_history_recyclerlistview);
        // The first page holds 60 of the 71 entries.
        waitFor("first page", 10000, () -> list.getAdapter() != null && list.getAdapter().getItemCount() == 60);
        advance(500);
        // The top row is the coupon redemption with +10, since it was booked last.
        assertTrue(shows(list.getChildAt(0), activity.getString(R.string.checkout_account_overview_listitem_voucher_redeemed)));
        assertTrue(shows(list.getChildAt(0), "+10"));

        // scrolling to the end loads the next page
        list.scrollToPosition(59);
        advance(500);
        // The 60 rows of the first page plus the remaining 11 give 71, which is the 70 bookings
        // and the coupon entry.
        waitFor("second page", 10000, () -> list.getAdapter().getItemCount() == 71);
    }
}
