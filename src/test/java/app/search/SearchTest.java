/*
 * Covers the search page's results for anna near coordinates set before each search. It checks
 * that julia is listed, that an age range of 35 to 99 narrows the list, that scrolling to the end
 * of a first page of 30 loads the last 5 users, and that widening the range back to 18 inserts
 * rows without an onChanged refresh. openSearchOfBothGenders must run before searchAges, because
 * searchAges looks the slider up in the current fragment's view and needs the search row to be
 * showing.
 */
package app.search;

import androidx.fragment.app.Fragment;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import com.google.android.material.slider.RangeSlider;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;

import app.ui.adapter.UsersListAdapter;

import app.ui.main.MainFragment;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SearchTest extends AppTestBase {

    /**
     * The fragment in fragment_container is whichever page is showing, so each lookup below goes
     * through the page the waits confirmed to be a MainFragment.
     */
    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void searchPageListsTheFoundUsers() {
        loginAs("anna");
        DataService.getInstance().setCoordinates(52.52, 13.405);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
        // The instanceof check comes first, so getView is read only once the search fragment is in
        // place.
        waitFor("search results", 10000, () -> current() instanceof MainFragment && shows(current().getView(), "julia"));
    }

    @Test
    public void searchWithAnAgeRangeListsOnlyUsersOfThatAge() {
        openSearchOfBothGenders();
        // julia (36), max (37) and lena (39) are 35 or older
        searchAges(35f, 99f);
        RecyclerView list = current().getView().findViewById(R.id.search_fragment_recyclerview);
        // Fewer than 30 body items means the filtered answer has replaced the unfiltered first
        // page of 30.
        waitFor("results of 35 and older", 10000, () -> ((UsersListAdapter) list.getAdapter()).getBodyItemCount() < 30);
        // Scrolling to the last position binds the rows at the end of the list before shows looks
        // for max and julia.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        advance(500);
        assertTrue(shows(list, "max"));
        assertTrue(shows(list, "julia"));
    }

    @Test
    public void scrollingTheResultsLoadsTheNextPage() {
        loginAs("anna");
        DataService.getInstance().setCoordinates(52.52, 13.405);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
        waitFor("first page", 10000, () -> current() instanceof MainFragment && shows(current().getView(), "julia"));
        advance(1000);
        RecyclerView list = current().getView().findViewById(R.id.search_fragment_recyclerview);
        UsersListAdapter adapter = (UsersListAdapter) list.getAdapter();
        // a page holds 30 users; the stand-in finds 35
        assertEquals(30, adapter.getBodyItemCount());
        // Reaching the last position asks for the next page; 30 plus the 5 still to come gives the
        // 35 awaited below.
        list.scrollToPosition(adapter.getItemCount() - 1);
        advance(500);
        waitFor("second page", 10000, () -> adapter.getBodyItemCount() == 35);
    }

    @Test
    public void aWiderAgeRangeAddsItsUsersWithoutAFullRefresh() {
        openSearchOfBothGenders();
        searchAges(35f, 99f);
        RecyclerView list = current().getView().findViewById(R.id.search_fragment_recyclerview);
        UsersListAdapter adapter = (UsersListAdapter) list.getAdapter();
        waitFor("results of 35 and older", 10000, () -> adapter.getBodyItemCount() < 30);
        advance(1000);
        // the diff thread counts the longer list: the shown list gets the inserted rows, not a full refresh
        int[] refreshes = {0};
        // Only onChanged is counted; inserted ranges arrive through other observer callbacks, so
        // an update made only of inserts leaves the count at 0.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                refreshes[0]++;
            }
        });
        searchAges(18f, 99f);
        // At least 30 body items shows that the users of the wider range have arrived.
        waitFor("results of all ages", 10000, () -> adapter.getBodyItemCount() >= 30);
        advance(1000);
        assertEquals(0, refreshes[0]);
    }

    /** anna, who searches women and men (0 in the search row's numbering), on the search page with its search row. */
    private void openSearchOfBothGenders() {
        // The setting is written on the server before loginAs, so the session starts with
        // searchGender 0 already in place.
        callAs("anna", "PUT", "api/settings", "{\"searchGender\":0}");
        loginAs("anna");
        DataService.getInstance().setCoordinates(52.52, 13.405);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
        waitFor("search row", 10000, () -> current() instanceof MainFragment && shows(current().getView(), "julia")
                && current().getView().findViewById(R.id.user_list_search_config_item_range_slider_age_range) != null);
    }

    /** Sets the search row's age range and starts the search. */
    private void searchAges(float from, float to) {
        RangeSlider ages = current().getView().findViewById(R.id.user_list_search_config_item_range_slider_age_range);
        ages.setValues(from, to);
        current().getView().findViewById(R.id.user_list_search_config_item_start_search_btn).performClick();
    }
}
