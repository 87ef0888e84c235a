/*
 * Drives the radar pages after logging in as the seeded user anna. The first test grants location
 * permissions, enables both providers, fixes a last known location in Berlin and turns the app's
 * location toggle on. It then checks the first five list entries in order, switches to the circle
 * view and checks that neither prompt shows there. The second test grants nothing and expects the
 * allow-location button. current() reads the outer fragment in fragment_container and child() the
 * inner one in flirtradar_fragment_container, so both need a started activity.
 */
package radar;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;


import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.radar.RadarCircleViewFragment;
import app.radar.RadarView;
import dating.tindoo.app.R;
import radar2.RadarListFragment;
import testsupport.AppTestBase;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RadarTest extends AppTestBase {

    private Fragment current() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private Fragment child() {
        return current().getChildFragmentManager().findFragmentById(R.id.flirtradar_fragment_container);
    }

    @Test
    public void radarAsksForUsersByDistanceAndSwitchesMode() {
        Application app = RuntimeEnvironment.getApplication();
        // Permissions, providers and locations are all set up before loginAs starts the app.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        // Both providers report the same fix, so the app gets Berlin whichever provider it asks.
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        loginAs("anna");
        // Set after loginAs, which starts the app, and before the radar page opens.
        SharedPreferencesManager.getInstance().setLocationToggleState(true);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_RADAR_LIST, null);
        // the radar lists the users within 300 km by distance from anna in Berlin: tom (Berlin),
        // julia (Potsdam), lena (Leipzig), then the guests in Dresden; max (Munich) is too far
        waitFor("radar list", 10000, () -> current() instanceof RadarFragment && child() instanceof RadarListFragment
                && shows(child().getView().findViewById(R.id.flirtradar_list_recyclerview), "tom"));
        RecyclerView list = child().getView().findViewById(R.id.flirtradar_list_recyclerview);
        // A positive size shows the list was laid out, not just attached.
        assertTrue(list.getWidth() > 0 && list.getHeight() > 0);
        assertFalse(child().getView().findViewById(R.id.flirtradar_list_btn_set_age_range).isShown());
        String[] names = {"tom", "julia", "lena", "guest01", "guest02", "max"};
        // shown[p] holds the name seen at adapter position p. Only positions 0 to 4 are recorded,
        // so a name further down the list never lands in the array.
        String[] shown = new String[5];
        for (int p = 0; p < shown.length; p++) {
            // A RecyclerView only has child views for the rows on screen, so each position is
            // scrolled into view and the visible rows are read after 300 ms of looper time.
            list.scrollToPosition(p);
            advance(300);
            for (int i = 0; i < list.getChildCount(); i++) {
                for (String name : names) {
                    // shows() matches on contained text. If one row matched several names, the
                    // later name in the array would win.
                    if (list.getChildAdapterPosition(list.getChildAt(i)) < shown.length && shows(list.getChildAt(i), name)) {
                        shown[list.getChildAdapterPosition(list.getChildAt(i))] = name;
                    }
                }
            }
        }
        assertArrayEquals(new String[]{"tom", "julia", "lena", "guest01", "guest02"}, shown);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR, null);
        waitFor("radar circle", 10000, () -> child() instanceof RadarCircleViewFragment && radarShown());
        // location allowed and many users around: neither prompt shows over the radar
        advance(500);
        assertFalse(child().getView().findViewById(R.id.flirtradar_fragment_btn_set_age_range).isShown());
        assertFalse(child().getView().findViewById(R.id.flirtradar_fragment_btn_allow_location_services).isShown());
    }

    @Test
    public void radarAsksForLocationFirst() {
        loginAs("anna");
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR, null);
        // No permission is granted in this test, so the circle view is expected to show its
        // allow-location button.
        waitFor("allow location", 10000, () -> current() instanceof RadarFragment && child() instanceof RadarCircleViewFragment
                && child().getView().findViewById(R.id.flirtradar_fragment_btn_allow_location_services).isShown());
        View allow = child().getView().findViewById(R.id.flirtradar_fragment_btn_allow_location_services);
        assertTrue(allow.getWidth() > 0 && allow.getHeight() > 0);
        assertFalse(child().getView().findViewById(R.id.flirtradar_fragment_btn_set_age_range).isShown());
    }

    /**
     * Looks only at the direct children of the inner fragment's root view. It is true when one is
     * a RadarView and isShown, meaning it and all its ancestors are visible.
     */
    private boolean radarShown() {
        ViewGroup root = (ViewGroup) child().getView();
        for (int i = 0; i < root.getChildCount(); i++) {
            if (root.getChildAt(i) instanceof RadarView && root.getChildAt(i).isShown()) return true;
        }
        return false;
    }
}
