package ui.matchgame;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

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
}
