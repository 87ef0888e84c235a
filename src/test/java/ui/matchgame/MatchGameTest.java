package ui.matchgame;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import org.junit.Test;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MatchGameTest extends AppTestBase {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void likeButtonVotesAndAMutualLikeIsAMatch() {
        callAs("max", "POST", "api/hotornot/anna-1", "{\"hot\":true}");
        loginAs("anna");
        Utils.openMatchGame();
        waitFor("cards", 10000, () -> current() instanceof MatchGameFragment
                && current().getView().findViewById(R.id.match_game_fragment_user_like_fl).isShown());
        assertTrue(shows(current().getView(), "max"));
        // the cards have room; like, dislike and chat show a word on a background; set age range waits for the empty state
        View cards = current().getView().findViewById(R.id.match_game_fragment_swipe_adapter_view_matching_card);
        assertTrue(cards.getWidth() > 0 && cards.getHeight() > 0);
        for (int id : new int[]{R.id.match_game_fragment_user_like_fl, R.id.match_game_fragment_user_dislike_fl, R.id.match_game_fragment_open_chat_fl}) {
            View button = current().getView().findViewById(id);
            assertTrue(button.isShown() && button.getWidth() > 0 && button.getHeight() > 0 && button.getBackground() != null
                    && button instanceof TextView && ((TextView) button).getText().length() > 0);
        }
        assertFalse(current().getView().findViewById(R.id.match_game_fragment_btn_set_age_range).isShown());
        current().getView().findViewById(R.id.match_game_fragment_user_like_fl).performClick();
        // max liked anna before: the vote makes a match, and max was the only card left
        waitFor("match", 10000, () -> callAs("max", "GET", "api/matches", null).contains("anna"));
        waitFor("empty state", 10000, () -> current().getView().findViewById(R.id.match_game_fragment_card_container_no_users_found).isShown());
        assertTrue(current().getView().findViewById(R.id.match_game_fragment_btn_set_age_range).isShown());
    }

    @Test
    public void cardDraggedToTheLeftIsADislike() {
        loginAs("anna");
        Utils.openMatchGame();
        waitFor("cards", 10000, () -> current() instanceof MatchGameFragment && shows(current().getView(), "max"));
        // the splash, which takes every touch, goes 600-900 ms after login; the card's first-run wiggle ends 2.7 s after it shows
        advance(3000);
        View card = ((SwipeFlingAdapterView) current().getView().findViewById(R.id.match_game_fragment_swipe_adapter_view_matching_card)).getSelectedView();
        int[] at = new int[2];
        card.getLocationInWindow(at);
        float x = at[0] + card.getWidth() / 2f, y = at[1] + card.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        // the finger drags the card half its width to the left and lets go
        for (int i = 0, action = MotionEvent.ACTION_DOWN; i <= 5; i++, action = i < 5 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP) {
            activity.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 20, action, x - i * card.getWidth() / 10f, y, 0));
            advance(20);
        }
        advance(1000);
        waitFor("vote", 10000, () -> !callAs("anna", "GET", "api/hotornot", null).contains("max-6"));
        assertFalse(callAs("anna", "GET", "api/likes", null).contains("max-6"));
    }
}
