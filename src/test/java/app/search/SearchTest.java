package app.search;

import androidx.fragment.app.Fragment;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import app.ui.main.MainFragment;
import dating.tindoo.app.R;
import testsupport.AppTestBase;

public class SearchTest extends AppTestBase {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void searchPageListsTheFoundUsers() {
        loginAs("anna");
        DataService.getInstance().setCoordinates(52.52, 13.405);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
        waitFor("search results", 10000, () -> current() instanceof MainFragment && shows(current().getView(), "julia"));
    }
}
