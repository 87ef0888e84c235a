package app.gallery;

import androidx.fragment.app.Fragment;

import com.example.myapp.DataServices.DataService;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;

import dating.tindoo.app.R;
import testsupport.AppTestBase;

import static org.junit.Assert.assertFalse;

public class GalleryAccessTest extends AppTestBase {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    @Test
    public void requestsListShowsTheRequestersWhoAreGrantedOrRefused() {
        callAs("julia", "POST", "api/gallery/requests/anna-1", null);
        callAs("marie", "POST", "api/gallery/requests/anna-1", null);
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_GALLERY_REQUESTS_LIST, null);
        waitFor("requests", 10000, () -> current() instanceof DataListenerHub
                && shows(current().getView(), "julia") && shows(current().getView(), "marie"));

        DataService.getInstance().respondToGalleryRequest("julia-2", true);
        DataService.getInstance().respondToGalleryRequest("marie-3", false);
        waitFor("julia granted", 10000, () -> callAs("anna", "GET", "api/gallery/access", null).contains("julia"));
        assertFalse(callAs("anna", "GET", "api/gallery/access", null).contains("marie"));
        assertFalse(callAs("anna", "GET", "api/gallery/requests", null).contains("marie"));
    }
}
