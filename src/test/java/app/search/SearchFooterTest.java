/*
 * Checks that the footer button of an empty visitors list leads to search results. After julia
 * logs in and coordinates are set, the test waits for the radar page, taps the bottom bar's
 * contacts area, and waits for both the visitors page and a shown footer button. The button's
 * click must then land on the search page with at least one body item in its list. footerButton
 * returns null until the list exists and the button is shown, which lets the waits use it directly
 * as a condition.
 */
package app.search;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers.PageIdentifier;

import org.junit.Test;

import app.ui.adapter.UsersListAdapter;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

/**
 * The way into search from a list's footer. Its own class: it taps the bottom bar, whose tab
 * listeners only the first activity of a process gets (MainActivity.receiversAttached).
 */
public class SearchFooterTest extends AppTestBase {

    private TextView footerButton() {
        View list = activity.findViewById(R.id.visitors_list_recyclerview);
        // Searching inside the recycler view limits the lookup to this list's footer; a button
        // that exists but is hidden counts as absent, so the cast only runs on a shown one.
        View b = list == null ? null : list.findViewById(R.id.list_footer_item_footer_btn);
        return b != null && b.isShown() ? (TextView) b : null;
    }

    @Test
    public void theFooterOfAnEmptyListOpensTheSearch() {
        startApp();
        acceptConsentSheet();
        login("julia", "secret123");
        DataService.getInstance().setCoordinates(52.39, 13.06);
        waitFor("the radar page", 15000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_RADAR_CIRCULAR;
        });
        // nobody has visited julia: the contacts tab opens her empty visitors list
        activity.findViewById(R.id.alt_bottom_nav_contacts_touch_area).performClick();
        waitFor("the footer button", 10000, () -> {
            advance(200);
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_VISITORS_LIST && footerButton() != null;
        });
        TextView button = footerButton();
        assertEquals(activity.getString(R.string.search_list_footer_button), button.getText().toString());
        button.performClick();
        waitFor("search results", 10000, () -> {
            advance(200);
            RecyclerView list = activity.findViewById(R.id.search_fragment_recyclerview);
            // The && chain stops early, so the adapter is cast and counted only once the page, the
            // list and its adapter all exist.
            return ViewManager.getInstance().getCurrentPage2() == PageIdentifier.PAGE_SEARCH && list != null
                    && list.getAdapter() != null && ((UsersListAdapter) list.getAdapter()).getBodyItemCount() > 0;
        });
    }
}
