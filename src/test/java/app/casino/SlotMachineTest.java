/*
 * Checks the bonus-credits slot page: after a full draw pass, the reels, the counter reels and the
 * terms text must be laid out inside the window, and one spin must end with the win or loss
 * notification that matches the change in balance.
 */
package app.casino;

import android.widget.TextView;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;


import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SlotMachineTest extends AppTestBase {

    @Test
    public void spinCreditsTheServersOutcomeAndShowsIt() {
        loginAnnaWithCredits();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.Page_BonusCredits, null);
        advance(4000);
        android.view.View decor = activity.getWindow().getDecorView();
        // Drawing the whole decor view onto a bitmap of its own size runs a draw pass, so the
        // sizes and window positions read below come from a drawn screen.
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        // the reels and both counters' last digit reels lie within the window, the terms link shows its words
        for (int id : new int[]{R.id.wheel3, R.id.right_counter_wheel5, R.id.left_counter_wheel3}) {
            android.view.View reel = activity.findViewById(id);
            int[] at = new int[2];
            reel.getLocationInWindow(at);
            assertTrue(reel.getWidth() > 0 && reel.getHeight() > 0 && at[1] + reel.getHeight() <= decor.getHeight());
        }
        assertTrue(((TextView) activity.findViewById(R.id.slotTerms)).getText().length() > 0);
        activity.findViewById(R.id.smalColorButton_spin).performClick();
        // The spin gets ten seconds of clock before the balance is reloaded.
        advance(10000);
        DataService.getInstance().refreshCounterBalance();
        advance(1000);
        // the first game of the day is free: the balance changes by the profit alone
        int profit = DataService.getInstance().getPendingIndex() - 50;
        String shown = ((TextView) activity.findViewById(R.id.tv_notification_body)).getText().toString();
        // A balance of 65 after the spin gives a profit of 15 and expects the win text with 15; a
        // balance of 50 or less expects the loss text.
        assertEquals(profit > 0 ? activity.getString(R.string.freecredits_win_notif_text, profit)
                : activity.getString(R.string.freecredits_loss_notif_text), shown);
    }
}
