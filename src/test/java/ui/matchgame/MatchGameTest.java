package ui.matchgame;

import androidx.fragment.app.Fragment;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import app.util.Utils;
import dating.tindoo.app.R;
import testsupport.PeopleSteps;

import static org.junit.Assert.assertTrue;

public class MatchGameTest extends PeopleSteps {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void likingTheCardsVotesAndAMutualLikeIsAMatch() {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        callAs("marie", "POST", "api/hotornot/anna-1", "{\"hot\":true}");
        loginAs("anna");
        Utils.openMatchGame();
        waitFor("cards", 10000, () -> current() instanceof MatchGameFragment
                && current().getView().findViewById(R.id.match_game_fragment_user_like_fl).isShown());
        for (int i = 0; i < 4; i++) {
            current().getView().findViewById(R.id.match_game_fragment_user_like_fl).performClick();
            idle(1500);
        }
        assertTrue(callAs("marie", "GET", "api/matches", null).contains("anna"));
        System.out.println("SCREEN " + Identifiers.PageIdentifier.Page_MatchGame + " " + ViewManager.getInstance().getCurrentPage2());
    }
}
