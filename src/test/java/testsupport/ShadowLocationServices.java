/*
 * Replaces both LocationServices.getFusedLocationProviderClient overloads with a dynamic proxy
 * that forwards to the Robolectric application's LocationManager on the GPS provider.
 * getLastLocation gives a completed Task holding the last known GPS fix. requestLocationUpdates
 * with a LocationCallback registers a LocationListener that wraps each fix in a one-element
 * LocationResult. removeLocationUpdates unregisters that listener through a per-client map. Every
 * other call does nothing and gets the default return.
 */
package testsupport;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Play services are not on a Robolectric device, so the real fused location client fails (API
 * unavailable): this one answers from android.location.LocationManager, where tests put a
 * location with ShadowLocationManager.simulateLocation. Use with @Config(shadows = ...).
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(android.app.Activity activity) {
        return fusedClient();
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return fusedClient();
    }

    private static FusedLocationProviderClient fusedClient() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Each proxy gets its own callback-to-listener map, so a callback can only be removed
        // through the client it was registered on.
        Map<LocationCallback, LocationListener> listeners = new HashMap<>();
        return (FusedLocationProviderClient) Proxy.newProxyInstance(ShadowLocationServices.class.getClassLoader(),
                new Class<?>[]{FusedLocationProviderClient.class}, (proxy, method, args) -> {
                    String name = method.getName();
                    if (method.getDeclaringClass() == Object.class) {
                        // Object methods are answered by the proxy itself: identity equality,
                        // identity hash code and a fixed text for toString.
                        return name.equals("equals") ? proxy == args[0] : name.equals("hashCode") ? System.identityHashCode(proxy) : "fused location client";
                    }
                    if (name.equals("getLastLocation")) {
                        return Tasks.forResult(lm.getLastKnownLocation(LocationManager.GPS_PROVIDER));
                    }
                    // Only an overload whose second argument is a LocationCallback is handled, and
                    // its third argument is taken as the Looper the listener runs on; other
                    // overloads fall through to the default return.
                    if (name.equals("requestLocationUpdates") && args[1] instanceof LocationCallback) {
                        LocationCallback callback = (LocationCallback) args[1];
                        LocationListener l = (Location location) -> callback.onLocationResult(LocationResult.create(Collections.singletonList(location)));
                        listeners.put(callback, l);
                        // A minimum time and distance of 0 let every simulated location through.
                        lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, l, (Looper) args[2]);
                    } else if (name.equals("removeLocationUpdates") && listeners.containsKey(args[0])) {
                        lm.removeUpdates(listeners.remove(args[0]));
                    }
                    // Methods returning a Task get one that has already succeeded with a null
                    // result, so listeners attached by callers still run.
                    return Task.class.isAssignableFrom(method.getReturnType()) ? Tasks.forResult(null) : null;
                });
    }
}
