/*
 * Tests coupon redemption against the server. Each test opens the redeem page as anna with 50
 * credits and types codes through the same redeem helper, then checks either the balance the
 * server reports after a reload or the notice and page closing that follow a good code.
 */
package app.coupons;

import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CouponsRedeemTest extends AppTestBase {

    /** anna logs in (50 credits) and opens the redeem page */
    private void openRedeemPage() {
        loginAnnaWithCredits();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_RedeemCoupon, null);
        idle(300);
    }

    /** types the code, lets the input check run and taps redeem */
    private void redeem(String code) {
        EditText codeField = activity.findViewById(R.id.coupons_editText_code);
        Button redeem = activity.findViewById(R.id.coupons_btn_redeem_coupon);
        codeField.requestFocus();
        codeField.setText(code);
        // Three seconds of main-looper time let the delayed input check enable the button, and the
        // assertion fails here if the button stays disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(redeem.isEnabled());
        redeem.performClick();
        idle(1500);
    }

    @Test
    public void couponAddsItsCreditsOnce() {
        openRedeemPage();
        redeem("welcome10");
        waitFor("balance 60", 10000, () -> DataService.getInstance().getPendingIndex() == 60);
        // The same code is tried again in capitals, and the balance read after the reload must
        // still be 60, so it is not credited twice.
        redeem("WELCOME10");
        DataService.getInstance().refreshCounterBalance();
        idle(1500);
        assertEquals(60, DataService.getInstance().getPendingIndex());
    }

    @Test
    public void redeemedCouponIsAnnouncedAndThePageCloses() {
        openRedeemPage();
        ShadowChoreographer.setPaused(true); // the notice's timeout bar would take the clock on to its end
        redeem("SPRING20");
        // The notice is expected to carry the amount 20 in the valid-voucher text.
        String notice = activity.getString(R.string.checkout_voucher_tile_valid_voucher_notif_text, 20);
        waitFor("voucher redeemed notice", 10000, () -> {
            advance(100);
            return shows(activity.getWindow().getDecorView(), notice);
        });
        waitFor("redeem page closed", 10000, () -> {
            advance(100);
            return ViewManager.getInstance().getCurrentPage2() != Identifiers.PageIdentifier.Page_RedeemCoupon;
        });
    }

    @Test
    public void unknownOrExpiredCodeIsRefused() {
        openRedeemPage();
        // Neither the unknown code nor the expired one may add credits, so the reloaded balance
        // stays at the starting 50.
        redeem("NOSUCHCODE");
        redeem("SUMMER2020");
        DataService.getInstance().refreshCounterBalance();
        idle(1500);
        assertEquals(50, DataService.getInstance().getPendingIndex());
    }
}
