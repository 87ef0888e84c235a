package ui.matchgame;

import androidx.fragment.app.Fragment;

import org.junit.Test;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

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
        current().getView().findViewById(R.id.match_game_fragment_user_like_fl).performClick();
        // max liked anna before: the vote makes a match, and max was the only card left
        waitFor("match", 10000, () -> callAs("max", "GET", "api/matches", null).contains("anna"));
        waitFor("empty state", 10000, () -> current().getView().findViewById(R.id.match_game_fragment_card_container_no_users_found).isShown());
    }
}
