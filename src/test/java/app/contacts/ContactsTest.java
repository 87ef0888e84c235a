package app.contacts;

import android.graphics.Rect;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.ui.adapter.UsersListAdapter;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ContactsTest extends AppTestBase {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void contactTabsListTheirUsersAndOpenTheProfile() {
        callAs("julia", "POST", "api/hotornot/anna-1", "{\"hot\":true}");
        callAs("marie", "POST", "api/hotornot/anna-1", "{\"hot\":true}");
        // julia and marie visit anna too: three visitors with max
        callAs("julia", "GET", "api/profile/anna-1?createVisit=true", null);
        callAs("marie", "GET", "api/profile/anna-1?createVisit=true", null);
        loginAs("anna");
        // accepting the consent sheet ends the login cooldown: the app loads its data and counters
        acceptConsentSheet();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
        waitFor("visitors", 10000, () -> current() instanceof ContactsContainerFragment && shows(current().getView(), "max"));
        // laid out again (the clock moves on), the visitors list has room on screen and shows a row;
        // the likes sub-tab buttons stay hidden
        advance(500);
        // the toolbar shows the page's title with room to draw it
        View title = findText(activity.findViewById(R.id.toolbar), activity.getString(R.string.contacts_view_title));
        assertTrue(title != null && title.isShown() && title.getWidth() > 0);
        RecyclerView visitors = findList(current().getView(), "max");
        Rect room = new Rect();
        assertTrue(visitors.getWidth() > 0 && visitors.getHeight() > 0 && visitors.getGlobalVisibleRect(room) && room.height() > 0);
        assertTrue(visitors.getChildCount() > 0);
        // the list is its pull-to-refresh's child, reaches the bottom of its page and shows all three
        assertTrue(shows(visitors, "julia") && shows(visitors, "marie"));
        assertEquals(R.id.visitors_list_swipe_to_refresh_widget, ((View) visitors.getParent()).getId());
        View pager = current().getView().findViewById(R.id.contacts_container_fragment_view_pager);
        int[] at = new int[2], pagerAt = new int[2];
        visitors.getLocationOnScreen(at);
        pager.getLocationOnScreen(pagerAt);
        assertTrue(Math.abs(at[1] + visitors.getHeight() - pagerAt[1] - pager.getHeight()) <= 2);
        assertFalse(current().getView().findViewById(R.id.contacts_container_fragment_sub_tab_button_left).isShown());
        // the tabs show the server's counts of what is new: likes-me tom, julia, marie; the app's
        // start loaded the visitors and matches marked as seen, so those counts are 0
        TabLayout tabs = current().getView().findViewById(R.id.contacts_container_fragment_tab_layout);
        waitFor("counters", 10000, () -> tabs.getTabAt(1).getBadge() != null && tabs.getTabAt(1).getBadge().isVisible());
        assertEquals(3, tabs.getTabAt(1).getBadge().getNumber());
        assertFalse(tabs.getTabAt(0).getBadge().isVisible());
        assertFalse(tabs.getTabAt(2).getBadge().isVisible());
        // the likes-me list, shown again with its likes, marks them as seen on the server: the badge clears
        tabs.getTabAt(1).select();
        advance(500);
        current().getView().findViewById(R.id.contacts_container_fragment_sub_tab_button_right).performClick();
        advance(500);
        tabs.getTabAt(0).select();
        advance(500);
        tabs.getTabAt(1).select();
        advance(5000);
        waitFor("likes-me badge cleared", 10000, () -> !tabs.getTabAt(1).getBadge().isVisible());
        Bundle b = new Bundle();
        b.putBoolean("IGNORE_LAST_STATE", true);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_MATCHES_LIST, b);
        waitFor("matches", 10000, () -> shows(current().getView(), "tom"));
        idle(1500);
        RecyclerView list = findList(current().getView(), "tom");
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) if (shows(list.getChildAt(i), "tom")) row = list.getChildAt(i);
        row.performClick();
        // the row opens the profile after a short delay on low-memory devices
        org.robolectric.shadows.ShadowLooper.shadowMainLooper().idleFor(java.time.Duration.ofMillis(200));
        waitFor("profile", 10000, () -> ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.Page_Profile);
        assertEquals(Identifiers.PageIdentifier.Page_Profile, ViewManager.getInstance().getCurrentPage2());
    }

    @Test
    public void scrollingTheLikesMeTabLoadsTheNextPage() {
        // tom and 30 guests like anna: more than one page (30)
        for (int i = 1; i <= 30; i++) callAs(String.format("guest%02d", i), "POST", "api/hotornot/anna-1", "{\"hot\":true}");
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST, null);
        waitFor("first page", 10000, () -> activity.findViewById(R.id.like_me_list_recyclerview) != null
                && ((RecyclerView) activity.findViewById(R.id.like_me_list_recyclerview)).getAdapter() != null
                && ((UsersListAdapter) ((RecyclerView) activity.findViewById(R.id.like_me_list_recyclerview)).getAdapter()).getBodyItemCount() == 30);
        RecyclerView list = activity.findViewById(R.id.like_me_list_recyclerview);
        UsersListAdapter adapter = (UsersListAdapter) list.getAdapter();
        list.scrollToPosition(adapter.getItemCount() - 1);
        advance(500);
        waitFor("second page", 10000, () -> adapter.getBodyItemCount() == 31);
    }

    @Test
    public void subTabBroadcastSwitchesTheShownLikesList() {
        loginAs("anna");
        acceptConsentSheet();
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_CONTACTS_CONTAINER, null);
        waitFor("contacts", 10000, () -> current() instanceof ContactsContainerFragment && current().getView() != null);
        TabLayout tabs = current().getView().findViewById(R.id.contacts_container_fragment_tab_layout);
        tabs.getTabAt(1).select();
        advance(500);
        current().getView().findViewById(R.id.contacts_container_fragment_sub_tab_button_left).performClick();
        advance(500);
        // a notification asks for the likes page on its likes-me sub-tab
        android.content.Intent intent = new android.content.Intent("NOTIF_CONTACTS_CONTAINER_FRAGMENT_SUBFRAGMENT_CHANGE_DESIRED");
        intent.putExtra("FLIRTDS_NOTIF_Param_Data", 1);
        intent.putExtra("FLIRTDS_NOTIF_Param_Data_Extra", 1);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(activity).sendBroadcast(intent);
        advance(500);
        waitFor("likes-me list", 10000, () -> activity.findViewById(R.id.like_me_list_recyclerview) != null
                && activity.findViewById(R.id.like_me_list_recyclerview).isShown());
    }

    private static RecyclerView findList(View v, String text) {
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                RecyclerView r = findList(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return v instanceof RecyclerView && v.isShown() && shows(v, text) ? (RecyclerView) v : null;
    }
}
