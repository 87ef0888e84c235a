/*
 * Obtains the device position through the fused location provider and turns coordinates, a Places
 * Autocomplete pick or a "district, country" text into an AddressDetailsDto by calling the Android
 * Geocoder, with a SharedPreferences cache in front of it. Location results are announced with a
 * local "LOCATION_REQUEST_FINISHED" broadcast. Address lookups run on a short-lived background
 * thread and end in a delayed "GEOCODER_ADDRESS_DETAILS_REQUEST_FINISHED" broadcast on the main
 * looper, which geocoderResultReceiver passes on to the AddressListener. validateAddressDetails
 * either answers the listener directly or asks DataService to validate, and
 * validationResultReceiver handles the reply. Callbacks reach the listener only after
 * registerReceivers and startAutocomplete have been called. Double.MAX_VALUE in either coordinate
 * means "no coordinates" throughout.
 */
package com.example.myapp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataTransferObjects.AddressDetailsDto;
import com.example.myapp.DataServices.DataTransferObjects.UserProfileUpdateRequestDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.GeoPoint;
import com.example.myapp.constants.Identifiers;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.libraries.places.widget.model.AutocompleteActivityMode;

import app.notifications.MyNotificationManager;
import app.util.Logger2;
import app.util.Utils;

import text.StringUtils;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instance state shared between the fused-location callbacks, the background geocoder task and the
 * broadcast receivers: lastLocation is written on the main looper and read by
 * requestAddressDetailsForLastLocation, and listener is read by both receivers and by
 * validateAddressDetails.
 */
public class DeviceLocationManager {

    /**
     * Set once in the constructor from the activity; every location request and callback removal
     * goes through this client.
     */
    private FusedLocationProviderClient fusedLocationClient;
    /**
     * Most recent fix, with latitude and longitude rounded in place to six decimals. It stays null
     * until the first fix arrives, and while it is null an availability loss counts as a failed
     * request.
     */
    private Location lastLocation;
    /**
     * The one update callback currently registered. getAddressUpdates replaces it on each call,
     * and stopLocationUpdates removes it.
     */
    private LocationCallback locationCallback;

    /**
     * Built with the application context and the default locale at construction time.
     * resolveAddressDetails recreates it if it is null, and it is used from the executor thread.
     */
    private Geocoder geocoder;
    /**
     * Shared by all instances for the whole process. Once an IOException from the geocoder has
     * been reported, the reporting guard in resolveAddressDetails suppresses every later geocoder
     * exception, whatever its type.
     */
    private static boolean geocoderIoErrorReported = false;
    /**
     * Makes the "Places not supported" message go out at most once per process, however often
     * launchPlacesAutocomplete is called while Places is uninitialized.
     */
    private static boolean placesUnsupportedReported = false;

    /**
     * Fetched lazily by getLocationManager from the main activity; read it only through that
     * method.
     */
    private LocationManager locationManager;

    /**
     * Time in milliseconds of the last Places launch that was let through. It is updated only when
     * Places is initialized.
     */
    private long lastPlacesLaunchTime = 0; // Google Places Debounce

    /**
     * Callbacks for an address flow. onAddressDetailsReceived comes from a successful geocoder
     * broadcast. onAddressInvalid and onAddressValidated come either from validateAddressDetails
     * itself or from the server validation reply.
     */
    public interface AddressListener {
        void onAddressDetailsReceived(AddressDetailsDto addressDetailsDto);
        void onAddressInvalid(ValidateRegistrationRequestDto validateRegistrationRequestDto);
        void onAddressValidated(ValidateRegistrationRequestDto validateRegistrationRequestDto);
    }

    /**
     * Assigned only by startAutocomplete and reset by clearListener. Every use checks it for null,
     * so results that arrive after clearing are dropped.
     */
    private AddressListener listener;

    /**
     * Set to true by the constructor and not changed anywhere else in this class.
     */
    public boolean initialized;
    public boolean cached = false;

    public static PlacesClient placesClient;

    private static final AtomicBoolean locationUpdatesActive = new AtomicBoolean(false);

    /**
     * The activity is used only to obtain the fused client. The geocoder gets the application
     * context, so it does not hold on to the activity.
     */
    public DeviceLocationManager(@NonNull Activity activity) {
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity);
        this.geocoder = new Geocoder(MyApplication.getInstance(), Locale.getDefault());
        initialized = true;
    }

    /**
     * Listens for the geocoder-finished action once registerReceivers has run. Only successful
     * broadcasts that carry an AddressDetailsDto reach the listener; failures, the manual-pick
     * flag and the validate-next flag are not passed on from here.
     */
    private final BroadcastReceiver geocoderResultReceiver = new BroadcastReceiver() {
    @Override
        public void onReceive(Context context, Intent intent) {
            // Checked before anything is unpacked, so without a listener the whole broadcast is
            // ignored.
            if (listener == null) return;
            if (intent.getBooleanExtra("DEVICE_LOCATION_MANAGER_SUCCESS", false)) {
                Object serializableExtra = intent.getSerializableExtra("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_RESULT");
                // The instanceof test also filters out a missing extra, so the cast below cannot
                // fail.
                if (serializableExtra instanceof AddressDetailsDto) {
                    final AddressDetailsDto tempAddressDetails = (AddressDetailsDto) (Serializable) serializableExtra;
                    if (tempAddressDetails != null) {
                        Logger2.debug("DeviceLocationManager", "registerDebug:    onBroadCastReceived - tempAddressDetails != null - city: " + tempAddressDetails.getCity());
                        listener.onAddressDetailsReceived(tempAddressDetails);
                    }
                }
            }
        }
    };

    /**
     * Handles "NOTIF_Validate_Request_Finished", whose extras carry the server response and the
     * ValidateRegistrationRequestDto that was sent, so the listener gets back the exact request
     * that was validated.
     */
    private final BroadcastReceiver validationResultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Serializable tempExtraRequest = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
            Serializable extraObject = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");

            // If either extra is missing or of another type, the broadcast is dropped without any
            // listener call or notification.
            if (extraObject instanceof ValidateRegistrationRequestDto && tempExtraRequest instanceof ValidateResponse) {
                ValidateRegistrationRequestDto validateRegistrationRequestDto = (ValidateRegistrationRequestDto) extraObject;
                ValidateResponse tempExtraResponse = (ValidateResponse) tempExtraRequest; // response
                // An invalid or conflict entry wins even when the valid list is also filled or the
                // result code is "200". The location-error notification is shown even when no
                // listener is set.
                if ((tempExtraResponse.invalid != null && tempExtraResponse.invalid.size() > 0) || (tempExtraResponse.conflict != null && tempExtraResponse.conflict.size() > 0)) {
                    if (listener != null) {
                        listener.onAddressInvalid(validateRegistrationRequestDto);
                    }
                    sendValidationNotification();
                } else if ((tempExtraResponse.valid != null && tempExtraResponse.valid.size() > 0) || tempExtraResponse.getResultCode().equals("200")) {
                    Logger2.debug("DeviceLocationManager", "GooglePlacesDebug:    - validationRequestFinishedReceiver - success - city: " + validateRegistrationRequestDto.getCity());
                    if (listener != null) {
                        listener.onAddressValidated(validateRegistrationRequestDto);
                    }
                }
            }
        }
    };

    // geocoder request has finished
    private void _fireGeocoderAdressDetailsRequestFinished(boolean successful, boolean shouldBeValidatedNext, AddressDetailsDto addressDetailsDto, boolean locationManuallyPicked) {
        // This action string is the one geocoderResultReceiver's filter matches in
        // registerReceivers.
        Intent intent = new Intent("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_REQUEST_FINISHED");
        intent.putExtra("DEVICE_LOCATION_MANAGER_SUCCESS", successful);
        // The manual-pick flag is always attached. The validate-next flag and the result DTO are
        // attached only on success, so receivers must check SUCCESS before reading them.
        intent.putExtra("DEVICE_LOCATION_MANAGER_LOCATION_MANUALLY_PICKED", locationManuallyPicked);

        Logger2.debug("DeviceLocationManager", "registerDebug:    autoFillCity... manuallyPicked? " + locationManuallyPicked + " successful? " + successful + " sendind broadcast to geocoderAddressDetailsRequestFinishedReceiver");
        if (successful) {
            intent.putExtra("DEVICE_LOCATION_MANAGER_ADDRESS_DETAILS_SHOULD_BE_VALIDATED_NEXT", shouldBeValidatedNext);
            intent.putExtra("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_RESULT", addressDetailsDto);
        }

        // The broadcast is posted to the main looper after 120 ms on a low-memory device and 60 ms
        // otherwise. The caller is usually the executor thread from resolveAddressDetails, so this
        // also moves delivery off that thread.
        boolean isLowMemoryDevice = MyApplication.getInstance().isLowMemoryDevice();
        long delay = isLowMemoryDevice ? 120 : 60;
        new Handler(Looper.getMainLooper()).postDelayed(() -> broadcastIntent(intent), delay);
    }
    /**
     * Sent immediately with only a success flag and no location. Receivers read the fix afterwards
     * through getLastLocation2. This class registers no receiver for this action.
     */
    private void _fireLocationRequestFinished(boolean successful) {
        Intent intent = new Intent("DEVICE_LOCATION_MANAGER_LOCATION_REQUEST_FINISHED");
        intent.putExtra("DEVICE_LOCATION_MANAGER_SUCCESS", successful);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }

    // region - Current Location - GPS Location -----------------------------------------------------------------------------------
    private void getLocationUpdates(boolean autoFillGeocoderResponse) {
        // Integer.MAX_VALUE makes getAddressUpdates skip the update count and the expiry, so
        // updates continue until stopLocationUpdates or the next registration.
        getAddressUpdates(autoFillGeocoderResponse, Integer.MAX_VALUE);
    }

    /**
     * Registers for high-accuracy fused updates, optionally limited to maxUpdates fixes. Every
     * result is written to lastLocation and announced through _fireLocationRequestFinished.
     */
    private void getAddressUpdates(boolean autoFillGeocoderResponse, int maxUpdates) {
        Logger2.debug("DeviceLocationManager", "userLocationDebug1:    DeviceLocationManager - getAddressUpdates()");
        // In the background it returns before touching the callback, so any earlier registration
        // stays active and no new one is made.
        if (!MainActivity.getInstance().isInForeground()) return;

        // Asks for a fix every 120 s but accepts one as often as every 60 s when other apps
        // trigger updates.
        LocationRequest locationRequest = LocationRequest.create();
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(120000)
                .setFastestInterval(60000);

        // For example, maxUpdates = 1 gives one update and an expiry of 1 × 120000 + 120000 =
        // 240000 ms, one interval of slack past the last expected fix. Zero or negative values
        // behave like unlimited.
        if (maxUpdates != Integer.MAX_VALUE && maxUpdates > 0) {
            locationRequest.setNumUpdates(maxUpdates);
            locationRequest.setExpirationDuration(maxUpdates * 120000L + 120000L);
        }

        // Each call removes the previous callback before replacing it, so stopLocationUpdates
        // removes the only registered one.
        if (locationCallback != null) fusedLocationClient.removeLocationUpdates(locationCallback);
        // The new callback only writes to this instance's lastLocation and sends broadcasts; it
        // holds no per-request state.
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                super.onLocationAvailability(locationAvailability);
                if (locationAvailability != null) {
                    Logger2.debug("DeviceLocationManager", "userLocationDebug1:    DeviceLocationManager - getAddressUpdates() - isLocationAvailable? " + locationAvailability.isLocationAvailable() + " mLastLocation null? " + (lastLocation == null));
                    // Failure is reported only when no fix has ever been stored. Once lastLocation
                    // is set, later loss of availability passes silently and the old fix remains
                    // in use.
                    if (!locationAvailability.isLocationAvailable() && lastLocation == null) {
                        _fireLocationRequestFinished(false);
                        DataCachingManager.getInstance().getCurrentUser();
                    }
                } else {
                    Logger2.debug("DeviceLocationManager", "userLocationDebug1:    DeviceLocationManager - getAddressUpdates() - onLocationAvailability null");
                }
            }

            @Override
            public void onLocationResult(LocationResult result) {
                // A null result counts as a failed request, the same as an availability loss with
                // no prior fix.
                if (result == null) {
                    Logger2.debug("DeviceLocationManager", "userLocationDebug1:    DeviceLocationManager - getAddressUpdates() result null");
                    _fireLocationRequestFinished(false);
                    return;
                }

                // Each non-null location in a batch overwrites lastLocation and fires its own
                // success broadcast. A batch of three gives three broadcasts, and the last
                // location is the one kept.
                for (Location location : result.getLocations()) {
                    if (location == null) {
                        Logger2.debug("DeviceLocationManager", "userLocationDebug1:    DeviceLocationManager - getAddressUpdates() - location null!");
                        continue;
                    }

                    // The provider's Location object is kept and changed in place. The rounding
                    // keeps cache keys and results built from this fix at a fixed precision.
                    lastLocation = location;
                    lastLocation.setLatitude(Utils.roundToSixDecimals(location.getLatitude()));
                    lastLocation.setLongitude(Utils.roundToSixDecimals(location.getLongitude()));
                    Logger2.debug("DeviceLocationManager", "userLocationDebug1:    DeviceLocationManager - getAddressUpdates() - location = " + location.toString());
                    _fireLocationRequestFinished(true);
                }
            }
        };

        // Delivery on the main looper means lastLocation is written on the main thread, the same
        // thread the receivers run on.
        fusedLocationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }
    /**
     * Caches the first non-null service lookup. If the lookup returns null it is retried on the
     * next call.
     */
    private LocationManager getLocationManager() {
        if (locationManager == null) {
            locationManager = (LocationManager) MainActivity.getInstance().getSystemService(Context.LOCATION_SERVICE);
        }
        return locationManager;
    }
    /**
     * Static so that the delayed Runnable in _fireGeocoderAdressDetailsRequestFinished captures
     * only the intent and not this instance.
     */
    private static void broadcastIntent(final Intent intent) {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent);
    }
    /**
     * Returns true only when the main activity is in the foreground and coarse location permission
     * is granted. True means the asynchronous lookup has started, not that a location exists; the
     * outcome arrives later as the location-finished broadcast.
     */
    public boolean requestCurrentLocation(boolean getLocationUpdates, boolean autoFillCurrentGeocoderResponse) {
        Logger2.debug("DeviceLocationManager", "registerDebug:    getLocation() - getLocationUpdates = " + getLocationUpdates + " areGMSavailable? " + MyApplication.getInstance().isGmsAvailable() + " userInteraction? " + autoFillCurrentGeocoderResponse);
        boolean rtn = false;
        // Only ACCESS_COARSE_LOCATION is checked before the fused client is called.
        if (MainActivity.getInstance().isInForeground() && ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            rtn = true;
            fusedLocationClient.getLastLocation()
                    .addOnSuccessListener(location -> onLastLocationSuccess(getLocationUpdates, autoFillCurrentGeocoderResponse, location))
                    .addOnFailureListener(e -> onLastLocationFailure(getLocationUpdates, autoFillCurrentGeocoderResponse, e));
        }
        return rtn;
    }
    /**
     * Handles the cached last known fix. The continuous subscription, when requested, is started
     * before the fix is looked at, so it is set up whether or not a cached location exists.
     */
    private void onLastLocationSuccess(boolean getLocationUpdates, boolean autoFillCurrentGeocoderResponse, Location location) {
        Logger2.debug("DeviceLocationManager", "userLocationDebug1:    getLocation() - onSuccess");
        if (getLocationUpdates) getLocationUpdates(autoFillCurrentGeocoderResponse);
        // With no cached fix and no continuous updates, a single update is requested (maxUpdates =
        // 1), so a result or failure still arrives. No failure broadcast is sent here.
        if (location == null) {
            Logger2.debug("DeviceLocationManager", "userLocationDebug1:    getLocation() - location null!");
            if (!getLocationUpdates) getAddressUpdates(autoFillCurrentGeocoderResponse, 1);
            return;
        }
        // Like the update callback, this keeps the returned Location and rounds its coordinates in
        // place to six decimals.
        lastLocation = location;
        lastLocation.setLatitude(Utils.roundToSixDecimals(location.getLatitude()));
        lastLocation.setLongitude(Utils.roundToSixDecimals(location.getLongitude()));
        Logger2.debug("DeviceLocationManager", "userLocationDebug1:    getLocation() - onSuccess = " + location.toString());
        _fireLocationRequestFinished(true);
        // Analytics initialization is scheduled only on this cached-fix success path; fixes from
        // the update callback do not trigger it.
        AnalyticsService.getInstance().scheduleInit(false);
    }
    /**
     * A failed cached-location lookup falls back to continuous updates, or to one update when none
     * were asked for, before the exception is reported.
     */
    private void onLastLocationFailure(boolean getLocationUpdates, boolean autoFillCurrentGeocoderResponse, Exception e) {
        Logger2.debug("DeviceLocationManager", "userLocationDebug1:    getLocation() - onFailure = " + e.toString());
        if (getLocationUpdates) getLocationUpdates(autoFillCurrentGeocoderResponse);
        else getAddressUpdates(autoFillCurrentGeocoderResponse, 1);
        ErrorReporter.report(e);
    }
    //endregion ----------------------------------------------------------------------------------------------------------------

    // region - Geocoder -----------------------------------------------------------------------------------
    private void _startGeocoderAddressDetailsRequest2(
            final double lat,
            final double lon,
            @Nullable final String googlePlaceId,
            @Nullable final String fullAddres,
            final String googlePlaceName,
            final boolean shouldBeValidatedNext,
            boolean locationManuallyPicked
    ) {
        // If the coordinates are the sentinel and there is no address text either, there is
        // nothing to geocode, so failure is broadcast at once on the calling thread.
        if ((lat == Double.MAX_VALUE || lon == Double.MAX_VALUE) && (fullAddres == null || fullAddres.isEmpty())) {
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 5 successful = false");
            _fireGeocoderAdressDetailsRequestFinished(false, false, null, locationManuallyPicked);
            return;
        }

        Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - lat = " + lat + " ; lon = " + lon + " ; locationName = " + fullAddres);

        // Each request creates its own single-thread executor. shutdown() lets the scheduled task
        // finish before the thread ends, so overlapping requests run in parallel and each sends
        // its own broadcast.
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        executor.schedule(() -> resolveAddressDetails(lat, lon, googlePlaceId, fullAddres, shouldBeValidatedNext, locationManuallyPicked, googlePlaceName), 0, TimeUnit.MILLISECONDS);
        executor.shutdown();
    }
    private void resolveAddressDetails(
            double lat,
            double lon,
            @Nullable final String googlePlaceId,
            final String fullAddres,
            final boolean shouldBeValidatedNext,
            boolean locationManuallyPicked,
            final String googlePlaceName
    ) {
        // rounded values are used for the cache key and the result, the geocoder gets the original coordinates
        double roundedLat = lat;
        double roundedLon = lon;
        // Sentinel coordinates are left as they are. If rounding throws, the unrounded values are
        // used for both the cache key and the DTO.
        if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
            try {
                roundedLat = Utils.roundToSixDecimals(lat);
                roundedLon = Utils.roundToSixDecimals(lon);
            } catch (Exception e) {
                ErrorReporter.report(e);
            }
        }

        // The cache key is the place ID when one is given, otherwise the address text plus the
        // rounded coordinates. A plain coordinate request with 48.1, 11.5 gives "null, 48.1,11.5".
        // A city request gives its text followed by
        // "1.7976931348623157E308,1.7976931348623157E308".
        String cacheIdentifier = googlePlaceId;
        if (googlePlaceId == null || googlePlaceId.isEmpty()) {
            cacheIdentifier = fullAddres + ", " + roundedLat + "," + roundedLon;
        }

        // Entries in this cache are never removed or expired in this class, so a stored result is
        // reused for the same key indefinitely.
        SharedPreferences placesPrefs = SharedPreferencesManager.getPlacesPrefs();
        String savedPlacesString = placesPrefs.getString(cacheIdentifier, null);

        AddressDetailsDto addressDetailsDto = null;
        // Unknown JSON properties are ignored. If parsing fails, the error is reported and
        // addressDetailsDto stays null, so the request continues as a cache miss.
        if (savedPlacesString != null) {
            try {
                ObjectMapper mapper = new ObjectMapper();
                mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                addressDetailsDto = mapper.readValue(savedPlacesString, AddressDetailsDto.class);
                Logger2.debug("DeviceLocationManager", "CACHED PLACES key loaded: " + cacheIdentifier);
            } catch (Throwable e) {
                ErrorReporter.report(e);
            }
        } else {
            Logger2.debug("DeviceLocationManager", "CACHED PLACES key not found: " + cacheIdentifier);
        }
        // Cache-miss path. A cache hit skips all geocoding and goes straight to the coordinate
        // check in the else branch at the end.
        if (addressDetailsDto == null) {
            addressDetailsDto = new AddressDetailsDto();
            if (googlePlaceId != null && !googlePlaceId.isEmpty()) {
                addressDetailsDto.setGooglePlaceId(googlePlaceId);
            }
            // Coordinates are set only for coordinate requests. Text requests get theirs from the
            // geocoded address further down.
            if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
                addressDetailsDto.setLatitude(roundedLat);
                addressDetailsDto.setLongitude(roundedLon);
            }

            List<Address> addresses = null;
            String postCode = null;
            String city = null;
            String country = null;
            String countryCode = null;

            // Evaluated on the thread running this method, which is normally the executor thread,
            // so the delayed retry below is normally allowed.
            boolean calledFromMain = Looper.getMainLooper().isCurrentThread();

            try {
                if (geocoder == null) {
                    geocoder = new Geocoder(MyApplication.getInstance(), Locale.getDefault());
                }

                // With a network, the lookup asks for up to two matches at once. Without one, it
                // waits 500 ms and tries once if the main activity is still alive. The lookup sits
                // in finally, so it runs even if the sleep is interrupted.
                if (Utils.isNetworkAvailable()) {
                    if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
                        // The geocoder receives the original, unrounded coordinates, while the
                        // cache key and DTO use the rounded ones.
                        addresses = geocoder.getFromLocation(lat, lon, 2);
                    } else {
                        addresses = geocoder.getFromLocationName(fullAddres, 2);
                    }
                } else {
                    try {
                        Thread.sleep(500);
                    } catch (Exception e) {
                        ErrorReporter.report(e);
                    } finally {
                        if (MainActivity.getInstance().isActivityAlive()) {
                            if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
                                addresses = geocoder.getFromLocation(lat, lon, 2);
                            } else {
                                addresses = geocoder.getFromLocationName(fullAddres, 2);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Reporting requires the IO flag to be unset and error reporting enabled in
                // ApiClient.
                if (!geocoderIoErrorReported && ApiClient.getInstance().isErrorReportingEnabled()) {
                    Exception rootCause = e;
                    // Exceptions whose message contains "DEADLINE" are never reported and do not
                    // set the flag. Exceptions with no message are reported.
                    if (rootCause.getMessage() == null || !rootCause.getMessage().contains("DEADLINE")) {
                        if (e instanceof IOException) {
                            geocoderIoErrorReported = true;
                        }
                        ErrorReporter.report(e);
                    }
                }
            } finally {
                // retry once with a single result if nothing was found
                if ((addresses == null || !(addresses.size() > 0)) || addresses.get(0) == null) {
                    // Runs only off the main thread, because it sleeps 500 ms and then makes a
                    // blocking one-result lookup if the main activity is still alive. Errors here
                    // pass through the same reporting guard.
                    if (!calledFromMain) {
                        try {
                            Thread.sleep(500);
                            if (MainActivity.getInstance().isActivityAlive()) {
                                if (lat != Double.MAX_VALUE && lon != Double.MAX_VALUE) {
                                    addresses = geocoder.getFromLocation(lat, lon, 1);
                                } else {
                                    addresses = geocoder.getFromLocationName(fullAddres, 1);
                                }
                            }
                        } catch (Exception e3) {
                            Exception rootCause = e3;
                            if (!geocoderIoErrorReported && ApiClient.getInstance().isErrorReportingEnabled()) {
                                if (rootCause.getMessage() == null || !rootCause.getMessage().contains("DEADLINE")) {
                                    if (e3 instanceof IOException) {
                                        geocoderIoErrorReported = true;
                                    }
                                    ErrorReporter.report(e3);
                                }
                            }
                        }
                    }
                }
            }

            // Only the first address is used, even when two were returned.
            if (addresses != null && (addresses.size() > 0) && addresses.get(0) != null) {
                Address address = addresses.get(0);
                Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - address = " + address.toString() + " lat: " + lat + " lon: " + lon);

                // A text request has no coordinates of its own. If the geocoded address has no
                // usable latitude and longitude, failure is broadcast and nothing is cached.
                if (lat == Double.MAX_VALUE || lon == Double.MAX_VALUE) {
                    if (address.hasLatitude() && address.hasLongitude() && (address.getLatitude() != Double.MAX_VALUE) && (address.getLongitude() != Double.MAX_VALUE)) {
                        addressDetailsDto.setLatitude(address.getLatitude());
                        addressDetailsDto.setLongitude(address.getLongitude());
                    } else {
                        Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 7 successful = false");
                        _fireGeocoderAdressDetailsRequestFinished(false, false, null, locationManuallyPicked);
                        return;
                    }
                }

                // Each component is taken only if it is non-empty. These locals feed the fallbacks
                // below and are copied into the DTO at the end.
                if ((address.getPostalCode() != null) && !address.getPostalCode().isEmpty()) {
                    postCode = address.getPostalCode();
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - postCode set: " + postCode);
                }
                if ((address.getLocality() != null) && !address.getLocality().isEmpty()) {
                    city = address.getLocality();
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - city set: " + city);
                }
                if ((address.getCountryName() != null) && !address.getCountryName().isEmpty()) {
                    country = address.getCountryName();
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - countryName set: " + country);
                }
                if ((address.getCountryCode() != null) && !address.getCountryCode().isEmpty()) {
                    countryCode = address.getCountryCode();
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - countryCode set: " + countryCode);
                }

                // fallbacks for incomplete geocoder results
                if (address.getAddressLine(0) != null && !address.getAddressLine(0).isEmpty()) {
                    // If the city is known but the postcode is missing, the first address line is
                    // split on commas and the city is removed from the part containing the
                    // locality. For "Hauptstr. 1, 80331 München, Deutschland" with locality
                    // "München", this gives "80331". The loop does not stop early, so the last
                    // matching part wins, and a part left empty resets the postcode to null.
                    if ((postCode == null || postCode.isEmpty()) && city != null && !city.isEmpty()) {
                        String[] addressList = addresses.get(0).getAddressLine(0).split(",");
                        for (String address2Part : addressList) {
                            if (address2Part.contains(address.getLocality())) {
                                postCode = address2Part;
                                postCode = postCode.replace(city, "").trim(); // remove city
                                if (!postCode.isEmpty()) {
                                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - postCode set from locality: " + postCode);
                                } else {
                                    postCode = null;
                                }
                            }
                        }
                    }

                    // The reverse case: the part containing the postcode, with the postcode
                    // removed, becomes the city. "10115 Berlin" with postcode "10115" gives
                    // "Berlin". Without a postcode, only an address line ending in ", Wakefield,
                    // UK" produces a city.
                    if (city == null || city.isEmpty()) {
                        if (postCode != null && !postCode.isEmpty()) {
                            String[] addressList = addresses.get(0).getAddressLine(0).split(",");
                            for (String address2Part : addressList) {
                                if (address2Part.contains(postCode)) {
                                    city = address2Part.replace(postCode, "").trim(); // remove postCode -> got city
                                    if (!city.isEmpty()) {
                                        Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - city set from postCode: " + city);
                                    } else {
                                        city = null;
                                    }
                                }
                            }
                        } else if (addresses.get(0).getAddressLine(0).endsWith(", Wakefield, UK")) {
                            city = "Wakefield";
                        }
                    } else if (city.equals("لوبلن")) {
                        // Lublin written in Arabic script
                        city = "Lublin";
                    }

                    // Country-specific fallbacks, used only while the city is still empty. The
                    // country name is lowercased with the English locale, so both the English and
                    // German spellings listed here match.
                    if ((city == null || city.isEmpty())) {
                        if (country != null && (country.toLowerCase(Locale.ENGLISH).equals("ireland") || country.toLowerCase(Locale.ENGLISH).equals("irland"))) {
                            // Ireland
                            if (address.getAdminArea() != null && address.getAdminArea().startsWith("Contae ") && "eng".equals(Locale.getDefault().getISO3Language())) {
                                // "Contae " is removed only when the device language is English:
                                // "Contae Chiarraí" becomes "Chiarraí". Other Irish cases map two
                                // admin areas to fixed names, or use a postcode starting with "D"
                                // to mean Dublin.
                                city = address.getAdminArea().replace("Contae ", "");
                                Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - Ireland fallback city set: " + city);
                            } else if (address.getAdminArea() != null && address.getAdminArea().equals("County Dublin")) {
                                city = "Dublin";
                            } else if (address.getAdminArea() != null && address.getAdminArea().equals("County Galway")) {
                                city = "Galway";
                                Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest() - Ireland fallback city set: " + city);
                            } else if (postCode != null && postCode.startsWith("D")) {
                                city = "Dublin";
                            }
                        } else if (country != null && (country.toLowerCase(Locale.ENGLISH).equals("united kingdom") || country.toLowerCase(Locale.ENGLISH).equals("vereinigtes königreich"))) {
                            // Fixed mappings for the UK: postcode "CV23" gives Coventry, and a
                            // sub-admin area of "kingston upon hull" in any case gives Hull.
                            if (postCode != null && postCode.equals("CV23")) {
                                city = "Coventry";
                            } else {
                                if(address.getSubAdminArea() != null && address.getSubAdminArea().toLowerCase(Locale.ENGLISH).equals("kingston upon hull")) {
                                    city = "Hull";
                                }
                            }
                        } else if (country != null && (country.toLowerCase(Locale.ENGLISH).equals("austria") || country.toLowerCase(Locale.ENGLISH).equals("österreich"))) {
                            // The only Austrian mapping is postcode "8783" to the literal city
                            // name on the next line.
                            if (postCode != null && postCode.equals("8783")) {
                                city = "Gaishorn am See";
                            }
                        } else {
                            // For other countries: the sub-admin area is used when there is no
                            // postcode, or when there is a postcode and the address line contains
                            // " - ". For KR or CN, the admin area is used when it appears between
                            // commas in the address line.
                            if (postCode == null && address.getSubAdminArea() != null) {
                                city = address.getSubAdminArea();
                            } else if (postCode != null && address.getSubAdminArea() != null && address.getAddressLine(0).contains(" - ")) {
                                city = address.getSubAdminArea();
                            } else if (("KR".equals(address.getCountryCode()) || "CN".equals(address.getCountryCode())) && address.getAdminArea() != null && !address.getAdminArea().isEmpty() && address.getAddressLine(0).contains(", " + address.getAdminArea() + ", ")) {
                                city = address.getAdminArea();
                            }
                        }
                    }
                }
                // googlePlaceName is set only for place requests, so coordinate and text requests
                // can end up with no city.
                if (city == null) city = googlePlaceName;
                // Only a two-letter code is turned into a display name. The reverse lookup below
                // fills a missing code from any non-empty country name.
                if ((country == null || country.isEmpty()) && (countryCode != null && countryCode.length() == 2)) {
                    // got code, missing name
                    country = Utils.getCountryDisplayName(countryCode);
                }
                if ((countryCode == null || countryCode.isEmpty()) && country != null && !country.isEmpty()) {
                    countryCode = Utils.getCountryCodeFromName(country, false);
                }

                // Only non-empty values are written, so fields the geocoder could not supply keep
                // whatever the fresh DTO already held.
                if (countryCode != null && !countryCode.isEmpty()) {
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - final countryCode = " + countryCode);
                    addressDetailsDto.setCountryCode(countryCode);
                }

                if (country != null && !country.isEmpty()) {
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - final countryName = " + country);
                    addressDetailsDto.setCountryName(country);
                }

                if (city != null && !city.isEmpty()) {
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - final city = " + city);
                    addressDetailsDto.setCity(city);
                }

                if (postCode != null && !postCode.isEmpty()) {
                    Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - final postCode = " + postCode);
                    addressDetailsDto.setPostcode(postCode);
                }

                // save in places preferences
                try {
                    // Stored only when the geocoder found a first address, so failed lookups are
                    // retried on the next request for the same key. apply() writes asynchronously.
                    ObjectMapper mapper = new ObjectMapper();
                    mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
                    JsonNode jnode = mapper.convertValue(addressDetailsDto, JsonNode.class);
                    String jsonString = jnode.toString();
                    placesPrefs.edit().putString(cacheIdentifier, jsonString).apply();
                    Logger2.debug("DeviceLocationManager", "CACHED PLACES key saved item: " + jsonString);
                } catch (Throwable e) {
                    ErrorReporter.report(e);
                }
            }
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 8 successful = true");
            // On the cache-miss path success is always reported, even when no address was found.
            // The DTO then holds only what was known beforehand, such as the rounded coordinates
            // and place ID.
            _fireGeocoderAdressDetailsRequestFinished(true, shouldBeValidatedNext, addressDetailsDto, locationManuallyPicked);
        } else {
            // A cached result counts as successful only if both coordinates are non-zero and
            // within ±90 and ±180. For example, a cached latitude of exactly 0.0 is reported as a
            // failure.
            boolean validCoordinates = addressDetailsDto.getLatitude() != 0 && addressDetailsDto.getLongitude() != 0 && (addressDetailsDto.getLatitude() >= -90) && (addressDetailsDto.getLatitude() <= 90) && (addressDetailsDto.getLongitude() >= -180) && (addressDetailsDto.getLongitude() <= 180);
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 6 successful = " + validCoordinates);
            _fireGeocoderAdressDetailsRequestFinished(validCoordinates, shouldBeValidatedNext, addressDetailsDto, locationManuallyPicked);
        }
    }
    // endregion ----------------------------------------------------------------------------------------------------------------

    public void launchPlacesAutocomplete(Fragment fragment, boolean autoFillCity) {
        // The flag is set before the debounce and initialization checks, so it is set even when no
        // autocomplete screen opens.
        Utils.setPlacesRequested(true);
        // The ID, name and coordinates returned here are what requestAddressDetailsForPlace later
        // uses for the cache key, the city fallback and the lookup.
        List<Place.Field> fields = Arrays.asList(
                Place.Field.ID,
                Place.Field.NAME,
                Place.Field.LAT_LNG,
                Place.Field.ADDRESS,
                Place.Field.ADDRESS_COMPONENTS
        );

        long currentTime = System.currentTimeMillis();
        // Debounce: after a launch at t = 1000 ms, a call at 1300 is dropped (300 < 500) and a
        // call at 1600 goes through. The timestamp only moves when Places is initialized.
        if (currentTime - lastPlacesLaunchTime < 500) {
            return;
        }
        if (Places.isInitialized()) {
            lastPlacesLaunchTime = currentTime;
        } else {
            if (!placesUnsupportedReported) {
                placesUnsupportedReported = true;
                ErrorReporter.reportMessage("Google Places SDK is not supported by device");
            }
            return;
        }

        List<String> filterAutocomplete = new ArrayList<>();
        // The "(cities)" type filter limits suggestions to cities.
        filterAutocomplete.add("(cities)");

        // Built with the application context; which component starts it decides where the result
        // is delivered.
        final Intent intent = new Autocomplete.IntentBuilder(
                AutocompleteActivityMode.FULLSCREEN, fields)
                .setTypesFilter(filterAutocomplete)
                .build(MyApplication.getInstance());
        // 2021 is the autocomplete request code checked in onActivityResult
        if (fragment != null) {
            // Started from the fragment only if it is attached, visible and not being removed, and
            // the main activity is alive; the fragment then receives the result.
            if (MainActivity.getInstance().isActivityAlive() && fragment.getActivity() != null && !fragment.isRemoving() && fragment.isVisible() && (Places.isInitialized())) {
                fragment.startActivityForResult(intent, 2021);
            }
        } else if (MainActivity.getInstance().isActivityAlive() && autoFillCity) {
            if (Places.isInitialized()) {
                MainActivity.getInstance().startActivityForResult(intent, 2021);
            }
        }
    }

    /**
     * Sets the listener before launching, so the result of this autocomplete flow reaches it
     * through onActivityResult, the geocoder and geocoderResultReceiver.
     */
    public void startAutocomplete(AddressListener addressListener) {
        listener = addressListener;
        launchPlacesAutocomplete(null, true);
    }

    // region - Geocoder requests -----------------------------------------------------------------------------------
    public void requestAddressDetails(
            double lat,
            double lon,
            @Nullable final String googlePlaceId,
            boolean shouldBeValidatedNext,
            boolean locationManuallyPicked
    ) {
        // A sentinel in either coordinate fails at once. Unlike the later failure paths, this one
        // keeps the caller's validate-next flag.
        if (!(lat != Double.MAX_VALUE && lon != Double.MAX_VALUE)) {
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 4 successful = false");
            _fireGeocoderAdressDetailsRequestFinished(false, shouldBeValidatedNext, null, locationManuallyPicked);
            return;
        }
        _startGeocoderAddressDetailsRequest2(
            lat,
            lon,
            googlePlaceId,
            null,
            null,
            shouldBeValidatedNext,
            locationManuallyPicked
        );
    }

    /**
     * A null location or sentinel coordinates fail at once. Otherwise the raw coordinates are
     * passed on, with no place ID, address text or place name.
     */
    public void requestAddressDetailsForLocation(Location location, boolean shouldBeValidatedNext, boolean locationManuallyPicked) {
        if (!(location != null && ((location.getLatitude() != Double.MAX_VALUE) && (location.getLongitude() != Double.MAX_VALUE)))) {
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 1 successful = false");
            _fireGeocoderAdressDetailsRequestFinished(false, shouldBeValidatedNext, null, locationManuallyPicked);
            return;
        }
        _startGeocoderAddressDetailsRequest2(
                location.getLatitude(),
                location.getLongitude(),
                null,
                null,
                null,
                shouldBeValidatedNext,
                locationManuallyPicked
        );
    }

    /**
     * A place picked by the user is treated as manually picked and is not marked for direct
     * validation.
     */
    public void onPlaceSelected(Place place) {
        requestAddressDetailsForPlace(place, false, true);
    }
    public void requestAddressDetailsForPlace(Place place, boolean shouldBeValidatedNext, boolean locationManuallyPicked) {
        // A place without coordinates fails at once. Otherwise its ID becomes the cache key and
        // its name is the last fallback for the city.
        if (!(place != null && place.getLatLng() != null && (place.getLatLng().latitude != Double.MAX_VALUE) && (place.getLatLng().longitude != Double.MAX_VALUE))) {
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 2 successful = false");
            _fireGeocoderAdressDetailsRequestFinished(false, shouldBeValidatedNext, null, locationManuallyPicked);
            return;
        }
        _startGeocoderAddressDetailsRequest2(
                place.getLatLng().latitude,
                place.getLatLng().longitude,
                place.getId(),
                null,
                place.getName(),
                shouldBeValidatedNext,
                locationManuallyPicked
        );
    }
    /**
     * Geocodes a name instead of coordinates. For example, region "Bavaria", district "Munich" and
     * country "Germany" give "Bavaria Munich, Germany", and without a region just "Munich,
     * Germany". The sentinel coordinates force the name lookup.
     */
    public void requestAddressDetailsForCity(
            @Nullable String region,
            String district,
            String country,
            boolean shouldBeValidatedNext,
            boolean locationManuallyPicked
    ) {
        if (!((district != null && !district.isEmpty()) && (country != null && !country.isEmpty()))) {
            Logger2.debug("DeviceLocationManager", "registerDebug:    DeviceLocationManager - startGeocoderAddressDetailsRequest - calling _fireGeocoderAdressDetailsRequestFinished 3 successful = false");
            _fireGeocoderAdressDetailsRequestFinished(false, shouldBeValidatedNext, null, locationManuallyPicked);
            return;
        }
        _startGeocoderAddressDetailsRequest2(
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                null,
                (region != null && !region.isEmpty() ? (region + " ") : "") + district + ", " + country,
                null,
                shouldBeValidatedNext,
                locationManuallyPicked
        );
    }
    // endregion ----------------------------------------------------------------------------------------------------------------

    public void requestAddressDetailsForLastLocation(boolean locationManuallySet) {
        // When no fix has been stored yet, lastLocation is null and
        // requestAddressDetailsForLocation broadcasts a failure.
        requestAddressDetailsForLocation(lastLocation, false, locationManuallySet);
    }

    public void updateUserProfile(ValidateRegistrationRequestDto validateRegistrationRequestDto) {
        // Does nothing without a request or without a cached current user.
        if (validateRegistrationRequestDto == null || DataCachingManager.getInstance().getCurrentUser() == null) return;
        UserProfileUpdateRequestDto userProfileUpdateRequestDto = new UserProfileUpdateRequestDto();
        userProfileUpdateRequestDto.setGooglePlaceID(validateRegistrationRequestDto.getGooglePlaceId());
        userProfileUpdateRequestDto.setRegLatLon(validateRegistrationRequestDto.getRegLatLon());
        userProfileUpdateRequestDto.setCountry(validateRegistrationRequestDto.getCountry());
        userProfileUpdateRequestDto.setCity(validateRegistrationRequestDto.getCity());
        // A missing zip code is sent as an empty string.
        if (validateRegistrationRequestDto.getZipCode() == null) userProfileUpdateRequestDto.setZipCode("");
        else userProfileUpdateRequestDto.setZipCode(validateRegistrationRequestDto.getZipCode());
        DataService.getInstance().updateUserProfile(userProfileUpdateRequestDto);
    }
    // geocoder request finished - validate address
    public void validateAddressDetails(@NonNull AddressDetailsDto addressDetailsDto, boolean shouldBeValidatedNext) {
        // The request's country field gets the two-letter country code, not the country name.
        ValidateRegistrationRequestDto validateRegistrationRequestDto = new ValidateRegistrationRequestDto();
        validateRegistrationRequestDto.setCountry(addressDetailsDto.getCountryCode());
        validateRegistrationRequestDto.setCity(addressDetailsDto.getCity());
        if (addressDetailsDto.getPostcode() != null && !addressDetailsDto.getPostcode().isEmpty()) {
            validateRegistrationRequestDto.setZipCode(addressDetailsDto.getPostcode());
        }
        // Sentinel coordinates are left out, so such a request has an empty regLatLon and fails
        // the completeness check below.
        if (addressDetailsDto.getLatitude() < Double.MAX_VALUE && addressDetailsDto.getLongitude() < Double.MAX_VALUE) {
            validateRegistrationRequestDto.setRegLatLon(new GeoPoint(addressDetailsDto.getLatitude(), addressDetailsDto.getLongitude()).toString());
        }
        if (addressDetailsDto.getGooglePlaceId() != null && !addressDetailsDto.getGooglePlaceId().isEmpty()) {
            validateRegistrationRequestDto.setGooglePlaceId(addressDetailsDto.getGooglePlaceId());
        }
        // Country, city, Google place ID and regLatLon must all be present. Without a place ID the
        // request always goes to the invalid path, whatever the geocoder returned.
        if (StringUtils.isNotEmpty(validateRegistrationRequestDto.getCountry()) && StringUtils.isNotEmpty(validateRegistrationRequestDto.getCity()) && StringUtils.isNotEmpty(validateRegistrationRequestDto.getGooglePlaceId()) && StringUtils.isNotEmpty(validateRegistrationRequestDto.getRegLatLon())){
            // When shouldBeValidatedNext is true, the listener is told the address is valid
            // without a server call. Otherwise DataService validates it and the outcome arrives
            // through validationResultReceiver.
            if (shouldBeValidatedNext) {
                if (listener != null)
                    listener.onAddressValidated(validateRegistrationRequestDto);
            } else {
                DataService.getInstance().validateRegistration2(validateRegistrationRequestDto);
            }
        } else {
            if (listener != null) {
                listener.onAddressInvalid(validateRegistrationRequestDto);
            }
            // The notification is shown whether or not a listener is set.
            sendValidationNotification();
        }
    }

    public void clearListener() {
        listener = null;
    }

    /**
     * May return null before the first fix. The Location it returns is the same object the
     * callbacks update.
     */
    public Location getLastLocation2() {
        Logger2.debug("DeviceLocationManager", "radarCrashDebug:    - DeviceLocationManager - getLastLocation()");
        return lastLocation;
    }

    public boolean isLocationEnabled() {
        // Reports enabled when either the GPS or the network provider is on. A missing service, or
        // any exception from the check, counts as disabled.
        if (getLocationManager() == null) return false;
        boolean isEnabled;
        try {
            isEnabled = getLocationManager().isProviderEnabled(LocationManager.GPS_PROVIDER) || getLocationManager().isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Logger2.debug("DeviceLocationManager", "Device Location Provider status, enabled: " + isEnabled);
        } catch (Exception e) {
            isEnabled = false;
            Logger2.debug("DeviceLocationManager", "Device Location Provider status, catch: enabled: " + isEnabled);
        }
        return isEnabled;
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2021 is always claimed, even when the user cancels. Other codes return
        // false so the caller can pass them elsewhere.
        if (requestCode == 2021) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                Place place = Autocomplete.getPlaceFromIntent(data);
                onPlaceSelected(place);
            }
        } else {
            return false;
        }
        return true;
    }

    public void unregisterReceivers() {
        try {
            Logger2.debug("DeviceLocationManager", "geocoderAddressDetailsRequestFinishedReceiver unregisterReceiver");
            // Each unregister call is independent of the other, and any Throwable is swallowed, so
            // this can run when the receivers were never registered.
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(geocoderResultReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(validationResultReceiver);
        } catch (Throwable ignore) {}
    }

    public void registerReceivers() {
        try {
            // Must run before requests are started for their broadcasts to reach the listener.
            // Errors are swallowed, so a failed registration shows up only as missing callbacks.
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(geocoderResultReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_REQUEST_FINISHED"));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(validationResultReceiver, new IntentFilter("NOTIF_Validate_Request_Finished"));
        } catch (Throwable ignore) {}
    }

    public void stopLocationUpdates() {
        try {
            // The current callback, if any, is removed, but the field keeps pointing to it.
            if (fusedLocationClient != null && locationCallback != null) {
                fusedLocationClient.removeLocationUpdates(locationCallback);
                locationUpdatesActive.set(false);
            }
        } catch (Exception e) {
            ErrorReporter.report(e);
        }
    }

    public void sendValidationNotification() {
        // Uses the location-error arguments from the notification factory and shows them under the
        // unspecified notification identifier; both invalid-address paths call this.
        HashMap<NotificationArgs, Object> pushParams = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs();
        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, pushParams);
    }
}
