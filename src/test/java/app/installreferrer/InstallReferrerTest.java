/*
 * Checks that the referrer handed out by an installed referrer service reaches AnalyticsService.
 * installPlayStoreGiving registers a package under the Play Store's name, with the referrer
 * service component, in Robolectric's package manager. It then binds that component to a Binder
 * that answers every transaction with a Bundle holding the referrer. After startApp the test polls
 * until getPublisherRef is set, then compares its referrer string and expects source 0.
 */
package app.installreferrer;

import android.content.ComponentName;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ServiceInfo;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;

import com.example.myapp.Analytics.AnalyticsService;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The app's start asks the Play Store's install-referrer service; the referrer it gives reaches the analytics attribution. */
public class InstallReferrerTest extends AppTestBase {

    /**
     * The installed package and the service component share this package name, so a bind to the
     * component finds the service inside an installed package.
     */
    private static final String VENDING = "com.android.vending";

    @Test
    public void referrerFromThePlayStoreReachesAnalytics() {
        installPlayStoreGiving("utm_source=partner&gclid=abc");

        startApp();

        waitFor("the referrer", 5000, () -> AnalyticsService.getInstance().getPublisherRef() != null);
        assertEquals("utm_source=partner&gclid=abc", AnalyticsService.getInstance().getPublisherRef().getInstallReferrer());
        assertEquals(0, AnalyticsService.getInstance().getPublisherRef().getSource());
    }

    /** A Play Store (stand-in) whose referrer service answers getInstallReferrer with the given referrer. */
    private static void installPlayStoreGiving(String referrer) {
        ComponentName service = new ComponentName(VENDING, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo store = new PackageInfo();
        store.packageName = VENDING;
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = VENDING;
        ServiceInfo referrerService = new ServiceInfo();
        referrerService.packageName = VENDING;
        referrerService.name = service.getClassName();
        referrerService.applicationInfo = store.applicationInfo;
        store.services = new ServiceInfo[] {referrerService};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(store);

        // onTransact ignores the code and the incoming data, so any call on this binder gets the
        // same answer.
        Binder binder = new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
                Bundle details = new Bundle();
                details.putString("install_referrer", referrer);
                details.putLong("referrer_click_timestamp_seconds", 1700000000L);
                // The reply follows the AIDL layout for a returned Parcelable: no exception, then
                // 1 to mark a non-null value, then the Bundle's contents; a 0 there would be read
                // as a null result.
                reply.writeNoException();
                reply.writeInt(1);
                details.writeToParcel(reply, 0);
                return true;
            }
        };
        // Robolectric hands this binder to a bindService call aimed at this component, so the
        // app's service connection receives it instead of failing to bind.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(service, binder);
    }
}
