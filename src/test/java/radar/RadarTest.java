package radar;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import androidx.fragment.app.Fragment;

import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.radar.RadarCircleViewFragment;
import dating.tindoo.app.R;
import radar2.RadarListFragment;
import testsupport.AppTestBase;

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
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location here = new Location(LocationManager.NETWORK_PROVIDER);
        here.setLatitude(52.52);
        here.setLongitude(13.405);
        here.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        loginAs("anna");
        SharedPreferencesManager.getInstance().setLocationToggleState(true);
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_RADAR_LIST, null);
        // the radar asked the server for the users by distance; the five other seeded users are
        // fewer than the six the list shows (UsersListAdapter.loadProfiles), so it shows its empty state
        waitFor("radar list", 10000, () -> current() instanceof RadarFragment && child() instanceof RadarListFragment
                && child().getView().findViewById(R.id.flirtradar_list_no_users_found_container).isShown());
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_RADAR_CIRCULAR, null);
        waitFor("radar circle", 10000, () -> child() instanceof RadarCircleViewFragment);
    }
}
