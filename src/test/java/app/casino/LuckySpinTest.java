/*
 * Opens the lucky spin page as a user with credits, draws one frame, starts the free game and
 * moves the clock forward. It then reads the wheel's final rotation and checks the credited
 * balance against the payout of the segment under the pointer. Finally it checks the layout: a
 * square wheel, a worded start button and terms link, and two rows of five one-digit counters
 * inside the window.
 */
package app.casino;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;


import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LuckySpinTest extends AppTestBase {

    /** the wheel's stop angle and what the segment under the pointer pays */
    private static int profitAt(int degrees) {
        // Any angle not listed, such as 60, 180 or 330, pays 0 and would make the expected balance
        // 60.
        switch (degrees) {
            case 150: return 10;
            case 0: case 90: case 240: return 3;
            case 270: return 6;
            case 300: return 60;
            case 120: return 120;
            case 210: return 300;
            case 30: return 999;
            default: return 0;
        }
    }

    @Test
    public void freeSpinStopsOnTheServersOutcomeAndCreditsIt() {
        // The assertion below counts on a starting balance of 50.
        loginAnnaWithCredits();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LUCKY_SPIN, null);
        advance(3000);
        ViewGroup game = activity.findViewById(R.id.fragment_lucky_spin_game_container);
        LuckySpinWheelView wheel = null;
        // Keeps the last wheel child found; if there is none, wheel stays null and the test fails
        // at getRotation.
        for (int i = 0; i < game.getChildCount(); i++) {
            if (game.getChildAt(i) instanceof LuckySpinWheelView) wheel = (LuckySpinWheelView) game.getChildAt(i);
        }
        // a frame is drawn, as the display would: the wheel builds its segments on its first draw
        android.view.View decor = activity.getWindow().getDecorView();
        decor.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        activity.findViewById(R.id.fragment_lucky_spin_start_game_button_cl).performClick();
        // Eight seconds are advanced so the spin has finished before the rotation is read.
        advance(8000);
        DataService.getInstance().refreshCounterBalance();
        // This second advance lets the balance refresh complete before getPendingIndex is checked.
        advance(1000);
        // The rotation is rounded to whole degrees to match profitAt: 149.6 becomes 150, which
        // pays 10, so the expected balance is 50 + 10 + 10 = 70.
        int stop = Math.round(wheel.getRotation());
        // the first game of the day is free and brings the daily credit (10) with it
        assertEquals(50 + 10 + profitAt(stop), DataService.getInstance().getPendingIndex());

        // what the page shows: a wheel with room to draw, a worded start button and terms link,
        // and two counters of five one-digit windows each, inside the window
        assertTrue("a square to draw the wheel in", wheel.getWidth() == wheel.getHeight() && wheel.getHeight() >= decor.getWidth() / 4 && wheel.getChildCount() > 0 && wheel.getChildAt(0).getHeight() > 0);
        assertTrue(shows(activity.findViewById(R.id.fragment_lucky_spin_start_game_button_cl), activity.getString(R.string.lucky_spin_start_button)));
        assertTrue(shows(activity.findViewById(R.id.fragment_lucky_spin_terms_tv), activity.getString(R.string.terms)));
        int[] counters = {R.id.fragment_lucky_spin_max_win_counter_wheel1, R.id.fragment_lucky_spin_max_win_counter_wheel2,
                R.id.fragment_lucky_spin_max_win_counter_wheel3, R.id.fragment_lucky_spin_max_win_counter_wheel4,
                R.id.fragment_lucky_spin_max_win_counter_wheel5, R.id.fragment_lucky_spin_total_winnings_counter_wheel1,
                R.id.fragment_lucky_spin_total_winnings_counter_wheel2, R.id.fragment_lucky_spin_total_winnings_counter_wheel3,
                R.id.fragment_lucky_spin_total_winnings_counter_wheel4, R.id.fragment_lucky_spin_total_winnings_counter_wheel5};
        // at and rowStart are reused buffers for window coordinates.
        int[] at = new int[2];
        int[] rowStart = new int[2];
        for (int i = 0; i < counters.length; i++) {
            RecyclerView digit = activity.findViewById(counters[i]);
            digit.getLocationInWindow(at);
            // Indexes 0 and 5 open the two rows, and their positions become the reference for the
            // other counters in that row.
            if (i % 5 == 0) digit.getLocationInWindow(rowStart);
            assertTrue(digit.isShown() && digit.getWidth() > 0 && digit.getChildCount() > 0);
            // A height no greater than one child's means at most one digit shows at a time.
            assertTrue("one digit per window", digit.getHeight() <= digit.getChildAt(0).getHeight());
            // Each counter must sit on its row's top line and end above the bottom of the window.
            assertTrue("a row of five", at[1] == rowStart[1] && at[1] + digit.getHeight() <= decor.getHeight());
        }
    }
}
