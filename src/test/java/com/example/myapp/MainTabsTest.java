package com.example.myapp;

import android.widget.EditText;
import android.widget.ImageView;

import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class MainTabsTest extends AppTestBase {

    /** Taps a tab of the bottom bar and waits for its page, past the bar's switch delay. */
    private void tap(int id, PageIdentifier page) {
        // the bar drops taps within a second of the last switch, by the wall clock
        idle(1100);
        activity.findViewById(id).performClick();
        waitFor(page + " after its tab", 5000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == page;
        });
    }

    @Test
    public void afterLoginTheBottomBarShowsAndEachTabOpensItsPage() {
        startApp();
        acceptConsentSheet();
        // the start screen shows no bottom bar
        assertFalse(activity.findViewById(R.id.alt_bottom_navigation_bar).isShown());
        assertFalse(activity.findViewById(R.id.bottom_navigation_bar).isShown());

        activity.findViewById(R.id.initial_app_start_btn_login).performClick();
        idle(300);
        ((EditText) activity.findViewById(R.id.login_fragment_et_user_identity)).setText("julia");
        ((EditText) activity.findViewById(R.id.login_fragment_et_password)).setText("secret123");
        advance(2000);
        activity.findViewById(R.id.login_fragment_btn_login).performClick();
        // the bar shows on the radar page once the loading splash has faded
        waitFor("the bar on the radar page after login", 15000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_RADAR_CIRCULAR
                    && activity.findViewById(R.id.alt_bottom_navigation_bar).isShown();
        });
        assertFalse(activity.findViewById(R.id.bottom_navigation_bar).isShown());
        // each of the five items shows its icon
        for (int id : new int[] {R.id.alt_bottom_nav_lucky_spin_iv, R.id.alt_bottom_nav_match_game_iv,
                R.id.alt_bottom_nav_radar_iv, R.id.alt_bottom_nav_contacts_iv, R.id.alt_bottom_nav_chats_iv}) {
            ImageView icon = activity.findViewById(id);
            assertTrue(icon.isShown() && icon.getDrawable() != null);
        }

        tap(R.id.alt_bottom_nav_match_game_touch_area, PageIdentifier.Page_MatchGame);
        tap(R.id.alt_bottom_nav_radar_touch_area, PageIdentifier.PAGE_RADAR_CIRCULAR);
        tap(R.id.alt_bottom_nav_contacts_touch_area, PageIdentifier.PAGE_VISITORS_LIST);
        tap(R.id.alt_bottom_nav_chats_touch_area, PageIdentifier.PAGE_CONVERSATIONS_LIST);
        assertTrue(activity.findViewById(R.id.alt_bottom_navigation_bar).isShown());
        // the lucky spin is one of the pages that hide the bar
        tap(R.id.alt_bottom_nav_lucky_spin, PageIdentifier.PAGE_LUCKY_SPIN);
        advance(500);
        assertFalse(activity.findViewById(R.id.alt_bottom_navigation_bar).isShown());
    }
}
