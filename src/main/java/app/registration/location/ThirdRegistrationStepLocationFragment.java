/*
 * Runs the location step of registration. The user either lets the device locate them with a
 * switch or picks a place on an autocomplete screen, and the server validates the resulting area
 * before the flow moves on. Device location runs as a chain of local broadcasts: autoFillLocation
 * starts a request along with a 2 s hint and a 6 s timeout, locationRequestFinishedReceiver asks
 * for address details, geocoderFinishedReceiver fills the fields and the input, and pressing next
 * sends those fields for validation, whose answer reaches handleValidationRequestFinished. The
 * static locationRequestPending flag is shared by these steps, so that whichever of the result,
 * failure or timeout paths clears it first is the only one that acts. Receivers and listeners live
 * from onStart to onStop, and onResume re-syncs the switch and input from the
 * BasicRegistrationInformation singleton.
 */
package app.registration.location;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.airbnb.lottie.LottieAnimationView;
import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ValidateResponse;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.GenderIdentifier;
import com.example.myapp.DataServices.DataTransferObjects.AddressDetailsDto;
import com.example.myapp.DataServices.DataTransferObjects.ValidateRegistrationRequestDto;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundTextInputEditText;
import com.example.myapp.Shared.GeoPoint;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.UserInputHelper;
import com.example.myapp.constants.Identifiers;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.widget.Autocomplete;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import dating.tindoo.app.R;
import app.notifications.MyNotificationManager;
import text.StringUtils;
import app.util.CacheRefresher;
import app.util.Logger2;
import app.util.Utils;

/**
 * Serves as click listener for the location input and both buttons, and as StateListener for the
 * input helper, whose state changes decide whether next is enabled.
 */
public class ThirdRegistrationStepLocationFragment extends BaseFragment implements View.OnClickListener, UserInputHelper.StateListener {
    /**
     * Both icons are tinted copies of one drawable built in onCreateView; setInputError uses the
     * red one for errors and the grey one for info-level messages.
     */
    private Drawable errorIcon;
    private Drawable warningIcon;
    protected View rootView = null;
    /**
     * Static, so every instance shares it and it outlives one fragment. It is true from the moment
     * autoFillLocation starts a device request until a result, failure, timeout, cancel,
     * unchecking the switch or tapping the input clears it. Paths that may act only once use
     * getAndSet so that a single one of them wins.
     */
    private static final AtomicBoolean locationRequestPending = new AtomicBoolean(false);
    /**
     * Address parts from the last geocoder answer. validateRegistration sends exactly these, and
     * handleValidationRequestFinished nulls the ones the server rejects.
     */
    private String city;
    private String countryCode;
    private String countryName;
    private String postcode;
    private String googlePlaceId;
    private GeoPoint regLatLon;
    /**
     * Set once the server or a stored validated area accepts the address; while it is true,
     * onActivityResult ignores new autocomplete picks. onCreateView resets it.
     */
    private boolean addressValidated;
    private ProgressBar progressBar;
    private boolean pendingAutoFill = false;
    private boolean pendingValidation = false;
    /**
     * Set once toggleStates has handled the permission-granted case, so later calls stop at its
     * early return instead of auto-filling again.
     */
    private boolean locationCheckDone;
    private CompoundButton locationSwitch;
    private TextInputLayout inputLayout;
    private TextInputLayout contextInfoLayout;
    private TextView helpLabel;
    private CustomBackgroundTextInputEditText locationInput;
    /**
     * Input state machine whose changes come back through the StateListener callbacks below. It is
     * kept across view re-creation and re-bound to the new views in onCreateView.
     */
    private UserInputHelper stepController;
    private CustomBackgroundButton nextButton;
    private CustomBackgroundButton goBackButton;
    /**
     * One shared instance, so that updateLocationSwitch and detachListeners2 can remove and re-add
     * exactly this listener.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                                     boolean isChecked) {
            // Detached while the handler runs, so a change to the switch made from code reached
            // here does not call back into it.
            locationSwitch.setOnCheckedChangeListener(null);
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    localOnCheckedChangeListener - onCheckedChanged() - removed onCheckedChangeListener");
            // Stored before autofill because autoFillLocation checks isLocationServicesAllowed
            // and would otherwise see the old value.
            SharedPreferencesManager.getInstance().setLocationToggleState(isChecked);

            // Unchecking abandons any request in flight. Its later result then requests no address
            // details, and the timeout shows no error, because both find the flag already cleared.
            if (!isChecked) {        //user unchecked the sliding button
                locationRequestPending.set(false);
            }

            // Called for both states; autoFillLocation acts only when the switch and the stored
            // toggle are both on.
            autoFillLocation();
            // this is the same object as switchListener, so the listener is restored unchanged.
            locationSwitch.setOnCheckedChangeListener(this);
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    localOnCheckedChangeListener - onCheckedChanged() - set onCheckedChangeListener");
        }

    };

    /**
     * Brings the switch and input in line with stored state. If location is enabled and
     * MainActivity.isBusy was set, it consumes that flag and auto-fills; otherwise it only syncs
     * the switch. A stored validated city is then shown with state 3. Failing that, unless the
     * check already ran or consent is recorded, a granted coarse permission leads to one auto-fill
     * when autofill is true.
     */
    private void toggleStates(BasicRegistrationInformation.ValidatedRegistrationArea validatedArea, boolean autofill) {
        // Returns when the fragment is no longer attached to a live activity, because everything
        // below touches views and the activity.
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }
        Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    toggleStates()");
        // getAndSet(false) consumes isBusy so only one call reacts to it; thanks to the
        // short-circuit &&, the flag is read only when location is enabled.
        if (MainActivity.getInstance().getBillingManager().isLocationEnabled() &&
                MainActivity.getInstance().isBusy.getAndSet(false)) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    toggleStates() - turnOnLocationServicesProcessStarted = true");
            autoFillLocation();
        } else {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    toggleStates() - turnOnLocationServicesProcessStarted = false");
            // With autofill false, updateLocationSwitch silences switchListener while setting the
            // switch, so syncing alone starts no request.
            updateLocationSwitch(autofill);
        }
        // A city validated earlier takes precedence: returning to this step shows that city,
        // clears the error decoration and applies state 3.
        if(BasicRegistrationInformation.getInstance().getValidatedArea() != null &&
                BasicRegistrationInformation.getInstance().getValidatedArea().getCityName() != null &&
                !BasicRegistrationInformation.getInstance().getValidatedArea().getCityName().isEmpty()){
            locationInput.setText(BasicRegistrationInformation.getInstance().getValidatedArea().getCityName());
            setInputError(null, false);
            stepController.applyState(3);
        }else if (locationCheckDone || BasicRegistrationInformation.getInstance().isConsentGiven()) {
            return;
        }else if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (autofill) {
                autoFillLocation();
            }
            // Set even when autofill is false, so a later call with autofill true no longer starts
            // a fill from this branch.
            locationCheckDone = true;
        }
    }

    private void toggleStatesWithCurrent(boolean autofill) {
        toggleStates(BasicRegistrationInformation.getInstance().getValidatedArea(), autofill);
    }

    /**
     * Builds the request from the given fields and sends it; the answer arrives as the
     * NOTIF_Validate_Request_Finished broadcast handled by validationFinishedReceiver. Coordinates
     * and place id are set only when present; e.g. an address with no place id sends country,
     * city, zip code and coordinates only.
     */
    private void validateRegistration(String countryCode, String city, String postcode, GeoPoint gLatLon, String gPlaceId) {
        ValidateRegistrationRequestDto request = new ValidateRegistrationRequestDto();
        request.setCountry(countryCode);
        request.setCity(city);
        request.setZipCode(postcode);
        if (gLatLon != null) {
            request.setRegLatLon(gLatLon.toString());
        }
        if (gPlaceId != null && !gPlaceId.isEmpty()) {
            request.setGooglePlaceId(gPlaceId);
        }
        DataService.getInstance().validateRegistration2(request);
    }

    /**
     * Registers every local receiver, then the click, state and switch listeners; detachListeners2
     * undoes all of it in onStop. Registration errors are reported rather than thrown, so the view
     * listeners are still attached.
     */
    private void attachListeners2() {
        try {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationRequestFinishedReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_REQUEST_FINISHED"
                    ));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(geocoderFinishedReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_REQUEST_FINISHED"
                    ));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationProviderReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED"
                    ));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(permissionDeniedReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_WAS_DENIED_PERMANENTLY"
                    ));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(permissionGrantedReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PERMISSION_IS_GRANTED"
                    ));
            // locationCanceledReceiver is registered for both a plain cancel and a cancel on the
            // rationale prompt, so both end the request the same way; the single unregister call
            // in detachListeners2 removes both registrations.
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationCanceledReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_CANCELED"
                    ));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationCanceledReceiver,
                    new IntentFilter("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE"
                    ));
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(validationFinishedReceiver,
                    new IntentFilter("NOTIF_Validate_Request_Finished"
                    ));
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }

        if (locationInput != null) {
            locationInput.setOnClickListener(this);
        }

        // Lets the input helper start reporting state changes; detach in detachListeners2 is the
        // matching call.
        this.stepController.attach();

        if (locationSwitch != null) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    attachListeners() set onCheckedChangeListener");
            locationSwitch.setOnCheckedChangeListener(switchListener);
        }
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        if (goBackButton != null) {
            goBackButton.setOnClickListener(this);
        }
    }

    /**
     * Acts only while the switch and the stored toggle are both on. The first choice is a cached
     * secondaryArea, a device-derived area that passed validation, which needs no new request.
     * Otherwise, with location enabled and coarse permission granted, it starts one device request
     * unless one is already pending. If either is missing, it hands over to MainActivity.
     */
    private void autoFillLocation() {
        if (locationSwitch.isChecked() && SharedPreferencesManager.getInstance().isLocationToggleOn()) {
            // City, coordinates and the input must all be present; a cached area without
            // coordinates falls through to a fresh device request.
            if (BasicRegistrationInformation.getInstance().secondaryArea != null &&
                    BasicRegistrationInformation.getInstance().secondaryArea.getCityName() != null &&
                    BasicRegistrationInformation.getInstance().secondaryArea.getLatLon() != null &&
                    locationInput != null) {
                Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    autoFillLocation() - first condition");
                // Promotes the cached area to the validated one, so pressing next skips server
                // validation while the input still matches its city.
                BasicRegistrationInformation.getInstance().setValidatedArea(BasicRegistrationInformation.getInstance().secondaryArea);
                locationInput.setText(BasicRegistrationInformation.getInstance().getValidatedArea().getCityName());
                setInputError(null, false);
                Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    validatedautoFillCity used: " + BasicRegistrationInformation.getInstance().getValidatedArea().getCityName());
            }else if (MainActivity.getInstance().getBillingManager().isLocationEnabled() &&
                    ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                    SharedPreferencesManager.getInstance().isLocationToggleOn()) {
                Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    autoFillLocation() - second condition");
                // getAndSet(true) lets a request start only when none is pending; e.g. a provider
                // broadcast arriving during a request does nothing here.
                if (!locationRequestPending.getAndSet(true)) {
                    Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    autoFillLocation() - location provider is enabled --> starting locationRequest");

                    // Shows the progress bar and schedules the 2 s hint and the 6 s timeout before
                    // the location is requested.
                    startLocationRequest();
                    MainActivity.getInstance().getBillingManager().requestCurrentLocation(false, true);
                }
            }else {
                // Reached when neither a cached area nor enabled and permitted location is
                // available. The provider, permission-granted and permission-denied receivers call
                // autoFillLocation again once MainActivity has handled them.
                MainActivity.getInstance().handleLocationProviderAndPermission2();
                Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    autoFillLocation() - third condition");
            }
        }
    }

    /**
     * Reverse of attachListeners2, called from onStop, so that no broadcast or click reaches the
     * fragment while it is stopped.
     */
    private void detachListeners2() {
        try {
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationRequestFinishedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(geocoderFinishedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationProviderReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(permissionDeniedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(permissionGrantedReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationCanceledReceiver);
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(validationFinishedReceiver);
        } catch (Throwable tr) {
            ErrorReporter.report(tr);
        }
        if (locationSwitch != null) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    detachListeners() removed onCheckedChangeListener");
            locationSwitch.setOnCheckedChangeListener(null);
        }
        this.stepController.detach();
        if (nextButton != null) {
            nextButton.setOnClickListener(null);
        }
        if (goBackButton != null) {
            goBackButton.setOnClickListener(null);
        }
    }

    /**
     * Sets or clears the input's error and repaints its shadow border; nothing happens without an
     * input. A non-null error shows the grey warning icon when info is true and the red error icon
     * otherwise. Null clears the error and picks the border by info alone. The four shadow calls
     * differ only in the border color resource.
     */
    private void setInputError(@Nullable String error, boolean info) {
        if (locationInput != null) {
            if (error != null) {
                if (info) {
                    locationInput.setError(error, warningIcon);
                    locationInput.applyShadow(R.color.edittext_border_color_empty_active, R.dimen.lov_dimens_general_button_corner_radius, R.dimen.lov_dimens_general_button_elevation, 17, R.color.lov_color_redesign_white, R.color.lov_color_redesign_accent_one, R.dimen.lov_dimens_general_button_border_width);
                } else {
                    locationInput.setError(error, errorIcon);
                    locationInput.applyShadow(R.color.edittext_border_color_empty_active, R.dimen.lov_dimens_general_button_corner_radius, R.dimen.lov_dimens_general_button_elevation, 17, R.color.lov_color_redesign_white, R.color.blocked_btn_red, R.dimen.lov_dimens_general_button_border_width);
                }
            } else {
                locationInput.setError(null);
                if (info) {
                    locationInput.applyShadow(R.color.edittext_border_color_empty_active, R.dimen.lov_dimens_general_button_corner_radius, R.dimen.lov_dimens_general_button_elevation, 17, R.color.lov_color_redesign_white, R.color.lov_color_redesign_accent_one, R.dimen.lov_dimens_general_button_border_width);
                } else {
                    locationInput.applyShadow(R.color.edittext_border_color_empty_active, R.dimen.lov_dimens_general_button_corner_radius, R.dimen.lov_dimens_general_button_elevation, 17, R.color.lov_color_redesign_white, R.color.lov_color_redesign_accent_two, R.dimen.lov_dimens_general_button_border_width);
                }
            }
        }
    }

    /**
     * Applies the server's validation answer, and only when the extra is a
     * ValidateRegistrationRequestDto and the data is a ValidateResponse. Rejected fields are
     * nulled first, and what remains decides the outcome. If both country and city are still
     * present, the area is stored as validated and the flow advances. If either is missing, state
     * 4 is applied and a location error is shown whose action clears the input.
     */
    private void handleValidationRequestFinished(Intent intent) {
        Logger2.debug("ThirdRegistrationStepLocationFragment", "GooglePlacesDebug:    - ThirdRegistrationStepLocationFragment - _handleValidationRequestFinished()");

        ValidateResponse validateResponse = null;
        Object data = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

        Object extraData = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
        if (extraData instanceof ValidateRegistrationRequestDto) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "GooglePlacesDebug:    - ThirdRegistrationStepLocationFragment - _handleValidationRequestFinished() - extraData instanceof ValidateRegistrationRequestDto = true");
            if (data instanceof ValidateResponse) {
                Logger2.debug("ThirdRegistrationStepLocationFragment", "GooglePlacesDebug:    - ThirdRegistrationStepLocationFragment - _handleValidationRequestFinished() - data instanceof ValidateResponse = true");
                validateResponse = (ValidateResponse) data;
                // Any entry in invalid or conflict drops postcode, coordinates and place id at
                // once, while country and city are dropped only when invalid names them. E.g.
                // invalid = ["city"] keeps countryCode but clears city, so the city check below
                // fails.
                if ((validateResponse.invalid != null && validateResponse.invalid.size() > 0) || (validateResponse.conflict != null && validateResponse.conflict.size() > 0)) {
                    postcode = null;
                    regLatLon = null;
                    googlePlaceId = null;

                    if (Utils.jsonArrayContains(validateResponse.invalid, "country")) {
                        countryCode = null;
                    }
                    if (Utils.jsonArrayContains(validateResponse.invalid, "city")) {
                        city = null;
                    }
                } else if (!validateResponse.getResultCode().equals("200") && validateResponse.get_error_response() != null && validateResponse.get_error_response().get_child_error_response() != null) {
                    if (validateResponse.get_error_response().get_child_error_response().getCountryError() != null && validateResponse.get_error_response().get_child_error_response().getCountryError().get_errors() != null) {
                        this.countryCode = null;
                    }
                    if (validateResponse.get_error_response().get_child_error_response().getCityError() != null && validateResponse.get_error_response().get_child_error_response().getCityError().get_errors() != null) {
                        this.city = null;
                    }
                    if (validateResponse.get_error_response().get_child_error_response().getZipCodeError() != null && validateResponse.get_error_response().get_child_error_response().getZipCodeError().get_errors() != null) {
                        this.postcode = null;
                    }
                    if (validateResponse.get_error_response().get_child_error_response().getRegLatLonError() != null && validateResponse.get_error_response().get_child_error_response().getRegLatLonError().get_errors() != null) {
                        this.regLatLon = null;
                    }
                    if (validateResponse.get_error_response().get_child_error_response().getGooglePlaceIdError() != null && validateResponse.get_error_response().get_child_error_response().getGooglePlaceIdError().get_errors() != null) {
                        this.googlePlaceId = null;
                    }
                }
                // Country and city must both survive; an empty string counts as missing.
                if (this.countryCode != null && !this.countryCode.isEmpty()) {
                    if (this.city != null && !this.city.isEmpty()) {
                        // From here on, onActivityResult ignores further autocomplete picks.
                        this.addressValidated = true;
                        this.locationInput.setText(this.city);
                        this.stepController.applyState(3);
                        // Stored in the singleton so onClick and toggleStates recognise this city
                        // later without another request.
                        BasicRegistrationInformation.getInstance().setValidatedAreaDetails(this.countryCode, this.countryName, this.postcode, this.city, this.googlePlaceId, this.regLatLon);
                        // The validated area is remembered as secondaryArea only when its
                        // coordinates equal those of primaryArea, which holds only device-derived
                        // results. autoFillLocation later reuses secondaryArea without a new
                        // location request.
                        if (this.regLatLon != null && BasicRegistrationInformation.getInstance().primaryArea != null && BasicRegistrationInformation.getInstance().primaryArea.getLatLon() != null && BasicRegistrationInformation.getInstance().primaryArea.getLatLon().equals(BasicRegistrationInformation.getInstance().getValidatedArea().getLatLon())) {
                            BasicRegistrationInformation.getInstance().secondaryArea = BasicRegistrationInformation.getInstance().getValidatedArea();
                            Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    autoFillCity: " + BasicRegistrationInformation.getInstance().primaryArea.getCityName() + " validatedautoFillCity: " + this.city);
                            // Both branches pass autofill false, so only the switch and input are
                            // re-synced and no device request starts.
                            this.toggleStates(BasicRegistrationInformation.getInstance().secondaryArea, false);
                        } else {
                            this.toggleStatesWithCurrent(false);
                        }
                        BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                    } else {
                        // City missing: countryCode is cleared too, so the next attempt starts
                        // without either.
                        stepController.applyState(4);
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs(clearInputRunnable);
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                        this.countryCode = null;
                    }
                } else {
                    // Country missing: city is cleared as well.
                    stepController.applyState(4);
                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs(clearInputRunnable);
                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                    this.city = null;
                }
            }
        }

    }

    /**
     * Runs 2 s after a request starts. It shows the hint bound to the input only while the request
     * is still pending, and it leaves the flag untouched.
     */
    private void showLocationHelpHint() {
        if(locationRequestPending.get()) {
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationFailedArgs(null);
            args.put(NotificationArgs.Args_NotificationContent, MyApplication.getInstance().getString(R.string.regflow_location_tile_button_help_label));
            args.put(NotificationArgs.Args_NotificationBindToInput, true);
            MyNotificationManager.getInstance().handleNotification(contextInfoLayout, Identifiers.NotificationIdentifier.Notification_General_Error, args);
        }
    }

    /**
     * Only the first to clear the pending flag marks the timeout and shows the error. dismissAll
     * runs first either way, which also removes the 2 s help hint.
     */
    private void onLocationRequestTimeout() {
        MyNotificationManager.getInstance().dismissAll();
        if (locationRequestPending.getAndSet(false)) {
            // Recorded in the singleton; onCreate resets it to false for each new fragment.
            BasicRegistrationInformation.getInstance().setLocationRequestTimedOut(true);
            setProgressVisible(false);
            helpLabel.setVisibility(View.GONE);
            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationFailedArgs(null);
            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
        }
    }

    /**
     * Shows the bar only when asked and the switch is on; in every other case the bar becomes
     * INVISIBLE, which keeps its layout space. Nothing happens if the switch view is missing.
     */
    private void setProgressVisible(boolean visible) {
        Logger2.debug("ThirdRegistrationStepLocationFragment", "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " + visible + ")");
        if (locationSwitch != null) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " + visible + ") - allowLocationButton != null");
            if (locationSwitch.isChecked() && visible) {
                Logger2.debug("ThirdRegistrationStepLocationFragment", "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " + visible + ") - was set visible");
                progressBar.setVisibility(View.VISIBLE);
            } else {
                Logger2.debug("ThirdRegistrationStepLocationFragment", "startDebug:    setProgressViewVisibility(makeProgressbarVisible = " + visible + ") - was set invisible");
                progressBar.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * A new request removes the runnables of the one before. Otherwise both rely on the pending
     * flag to turn into no-ops once the request has ended.
     */
    private void startLocationRequest() {
        if(locationSwitch != null) {
            setProgressVisible(true);
            locationSwitch.removeCallbacks(locationHelpTask);
            locationSwitch.removeCallbacks(locationTimeoutTask);
            // Delays are in milliseconds: the hint comes after 2 s and the timeout after 6 s. Both
            // are posted to the switch view, so they run on the UI thread.
            locationSwitch.postDelayed(locationHelpTask, 2000);
            locationSwitch.postDelayed(locationTimeoutTask, 6000);
        }
    }

    /**
     * Kept as fields so removeCallbacks matches the exact instances posted earlier; a fresh method
     * reference each time would not be removed.
     */
    private final Runnable locationHelpTask = this::showLocationHelpHint;
    private final Runnable locationTimeoutTask = this::onLocationRequestTimeout;

    /**
     * This and the next two receivers all retry autoFillLocation, which re-checks the switch,
     * toggle, provider and permission itself.
     */
    private final BroadcastReceiver locationProviderReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                autoFillLocation();
            }
        }
    };

    /**
     * After a permanent denial, autoFillLocation uses a cached area if one exists and otherwise
     * reaches the MainActivity hand-off again.
     */
    private final BroadcastReceiver permissionDeniedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                autoFillLocation();
            }
        }
    };

    private final BroadcastReceiver permissionGrantedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                autoFillLocation();
            }
        }
    };

    /**
     * Ends the request on a cancel. It hides the progress bar and help label, re-syncs the switch
     * without auto-filling, and clears the pending flag, so a late result or the timeout does
     * nothing.
     */
    private final BroadcastReceiver locationCanceledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                setProgressVisible(false);
                helpLabel.setVisibility(View.GONE);
                updateLocationSwitch(false);
                locationRequestPending.set(false);
            }
        }
    };

    /**
     * On success, address details are requested only if this fragment was still waiting; clearing
     * the flag also turns the 6 s timeout into a no-op. On failure, progress and label are hidden
     * regardless, but the error appears only for a request still pending, e.g. not after the
     * timeout already showed one.
     */
    protected BroadcastReceiver locationRequestFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    locationRequestFinishedReceiver - onReceive");
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                if (intent.getBooleanExtra("DEVICE_LOCATION_MANAGER_SUCCESS", false)) {
                    if (locationRequestPending.getAndSet(false)) {
                        MainActivity.getInstance().getBillingManager().requestAddressDetailsForLastLocation(false);
                    }
                } else {
                    Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    locationRequestFinishedReceiver - onReceive - DEVICE_LOCATION_MANAGER_SUCCESS == false or not waiting for result");
                    setProgressVisible(false);
                    helpLabel.setVisibility(View.GONE);
                    if (locationRequestPending.getAndSet(false)) {
                        HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationFailedArgs(null);
                        MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
                    }
                }
            }
        }
    };

    /**
     * Listens for the address details update from the geocoder.
     */
    protected BroadcastReceiver geocoderFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    geocoderAddressDetailsRequestFinishedReceiver - onReceive");
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                getActivity().runOnUiThread(() -> {
                    // Progress is hidden for every answer, successful or not.
                    setProgressVisible(false);
                    boolean success = intent.getBooleanExtra("DEVICE_LOCATION_MANAGER_SUCCESS", false);
                    if (success && intent.getSerializableExtra("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_RESULT") instanceof AddressDetailsDto) {
                        AddressDetailsDto tempAddressDetails = (AddressDetailsDto) intent.getSerializableExtra("DEVICE_LOCATION_MANAGER_GEOCODER_ADDRESS_DETAILS_RESULT");
                        if (tempAddressDetails != null) {

                            Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    geocoderAddressDetailsRequestFinishedReceiver - tempAddressDetails != null");
                            countryCode = tempAddressDetails.getCountryCode();
                            countryName = tempAddressDetails.getCountryName();
                            city = tempAddressDetails.getCity();
                            postcode = tempAddressDetails.getPostcode();
                            googlePlaceId = tempAddressDetails.getGooglePlaceId();
                            // Coordinates are taken only when both are below Double.MAX_VALUE;
                            // otherwise regLatLon keeps its previous value.
                            if (tempAddressDetails.getLatitude() < Double.MAX_VALUE &&
                                    tempAddressDetails.getLongitude() < Double.MAX_VALUE) {
                                regLatLon = new GeoPoint(tempAddressDetails.getLatitude(), tempAddressDetails.getLongitude());
                            }
                            // No country: state 4 is applied. A known city is still put in the
                            // input with a location error; with no city, a location-failed notice
                            // is shown. Both notices carry clearInputRunnable.
                            if (countryCode == null || StringUtils.isEmpty(countryCode)) {
                                stepController.applyState(4);
                                if (city != null && !StringUtils.isEmpty(city)) {
                                    locationInput.setText(city);
                                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs(clearInputRunnable);
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                } else {
                                    HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationFailedArgs(clearInputRunnable);
                                    MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                                }
                            } else if (city == null || StringUtils.isEmpty(city)) {
                                stepController.applyState(4);
                                HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs(clearInputRunnable);
                                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                            } else {
                                // Both present: the city is shown and state 3 applied. Server
                                // validation happens only once next is pressed.
                                locationInput.setText(city);
                                stepController.applyState(3);

                            }

                            // The extra defaults to true when absent, so only an answer explicitly
                            // marked as not manually picked becomes primaryArea, the
                            // device-derived area whose coordinates
                            // handleValidationRequestFinished compares against.
                            if (!intent.getBooleanExtra("DEVICE_LOCATION_MANAGER_LOCATION_MANUALLY_PICKED", true)) {
                                BasicRegistrationInformation.getInstance().primaryArea = new BasicRegistrationInformation.ValidatedRegistrationArea(countryCode, countryName, postcode,
                                        city, googlePlaceId, regLatLon);


                                AnalyticsService.getInstance().setLocationPickedManually(false);

                                Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    autoFillCity set to " + city);

                                if (StringUtils.isNotEmpty(countryCode) && BasicRegistrationInformation.getInstance().getGender() == GenderIdentifier.FEMALE) {
                                    CacheRefresher.getInstance().refreshForCountry(countryCode);
                                }
                            } else {
                                Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    autoFillCity not set because it was manually picked");
                            }
                        } else {
                            // A null details object counts as a failed lookup and gets the same
                            // state 4 and location error as a missing city.
                            stepController.applyState(4);
                            HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().locationErrorArgs(clearInputRunnable);
                            MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Unspecified, args);
                        }
                    }
                    Logger2.debug("ThirdRegistrationStepLocationFragment", "registerDebug:    geocoderAddressDetailsRequestFinishedReceiver - error");
                });
            }
        }
    };

    /**
     * Used as the action of location notices. It clears the input only while the app is in the
     * foreground, the fragment is attached and the input is still in state 4, so a later
     * successful fill is not wiped.
     */
    private final Runnable clearInputRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainActivity.getInstance().isInForeground()) {
                if (!isDetached() && !isRemoving() && stepController.getState() == 4) {
                    locationInput.setText((CharSequence) null);
                }
            }
        }
    };

    protected BroadcastReceiver validationFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                handleValidationRequestFinished(intent);
            }
        }
    };

    /**
     * Ignored while the button or context is missing or the app is in the background. A skipped
     * call is not replayed, so the button keeps its last state until the next state change.
     */
    private void setNextEnabled(boolean enabled) {
        if(nextButton == null || getContext() == null || !MainActivity.getInstance().isInForeground()) {
            return;
        }
        nextButton.setEnabled(enabled);
    }

    /**
     * Checks the switch only when coarse permission is granted, location is enabled and the stored
     * toggle is on. With autofill false, the listener is removed around setChecked. With autofill
     * true, a change runs switchListener, which stores the new toggle and calls autoFillLocation;
     * e.g. a revoked permission then unchecks the switch and also stores the toggle as off.
     */
    public void updateLocationSwitch(boolean autofill) {
        Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    updateLocationSwitch() - autofill = " + autofill);
        if(!autofill) {
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    updateLocationSwitch() removed onCheckedChangeListener");
            this.locationSwitch.setOnCheckedChangeListener(null);
        }
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
                MainActivity.getInstance().getBillingManager().isLocationEnabled() &&
                SharedPreferencesManager.getInstance().isLocationToggleOn()) {
            locationSwitch.setChecked(true);
        } else {
            locationSwitch.setChecked(false);
        }
        if(!autofill){
            Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    updateLocationSwitch() set onCheckedChangeListener");
            locationSwitch.setOnCheckedChangeListener(switchListener);
        }
    }


    /**
     * Only onValid enables next; every other state of the input helper disables it.
     */
    @Override
    public void onEmptyFocused(int previousState) {
        setNextEnabled(false);
    }

    @Override
    public void onEmptyUnfocused(int previousState) {
        setNextEnabled(false);
    }

    @Override
    public void onInvalid(int previousState) {
        setNextEnabled(false);
    }

    @Override
    public void onValid(int previousState) {
        setNextEnabled(true);
    }

    @Override
    public void onValidating(int previousState) {
        setNextEnabled(false);
    }

    /**
     * Handles a place picked on the Places Autocomplete screen unless an address is already
     * validated. Dropping the validated and primary areas keeps toggleStates from re-showing the
     * old city, and keeps the coordinate match in handleValidationRequestFinished from caching the
     * device result. The place name is shown and state 2 applied while the place is passed on.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2021) {
            if (resultCode == Activity.RESULT_OK && data != null && !addressValidated) {
                BasicRegistrationInformation.getInstance().setValidatedArea(null);
                stepController.clearCache();
                Place place = Autocomplete.getPlaceFromIntent(data);

                BasicRegistrationInformation.getInstance().primaryArea = null;
                if (StringUtils.isNotEmpty(place.getName())) {
                    locationInput.setText(place.getName());
                }
                stepController.applyState(2);
                MainActivity.getInstance().getBillingManager().onPlaceSelected(place);
            }
        }
    }


    /**
     * Tapping the input opens autocomplete and drops any pending device request. Next either skips
     * validation or sends the current fields to the server. Both back buttons go to the age page,
     * and every click gives haptic feedback.
     */
    @Override
    public void onClick(View view_arg) {

        if (view_arg.getId() == R.id.registration_3rd_step_location_fragment_et_location) {
            locationRequestPending.set(false);
            MainActivity.getInstance().getBillingManager().launchPlacesAutocomplete(this, false);
        } else if (view_arg.getId() == R.id.registration_3rd_step_location_fragment_btn_next) {
            // With an empty input, next does nothing apart from the haptic feedback.
            if (locationInput != null && locationInput.getText() != null && !locationInput.getText().toString().isEmpty()) {
                Utils.resetNavigation();
                // E.g. a validated city with coordinates and unchanged text sends no request; if
                // the text no longer equals that city, the current fields are validated instead.
                if (BasicRegistrationInformation.getInstance().getValidatedArea() != null && BasicRegistrationInformation.getInstance().getValidatedArea().getLatLon() != null &&
                        locationInput.getText().toString().equals(BasicRegistrationInformation.getInstance().getValidatedArea().getCityName())) {
                    addressValidated = true;
                    BasicRegistrationInformation.getInstance().startNextRegistrationStep2();
                } else {
                    // Sends the fields from the geocoder or from the last validation answer;
                    // fields nulled by an earlier rejection are passed as null.
                    validateRegistration(countryCode, city, postcode, regLatLon, googlePlaceId);
                }
            }
        } else if (view_arg.getId() == R.id.registration_3rd_step_location_fragment_btn_back || view_arg.getId() == R.id.registration_3rd_step_location_fragment_btn_go_back){
            ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_REGISTRATION_AGE, null);
        }
        view_arg.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each new fragment starts with the timeout flag cleared; onLocationRequestTimeout is what
        // sets it.
        BasicRegistrationInformation.getInstance().setLocationRequestTimedOut(false);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reset with every new view, so a re-created view accepts autocomplete picks again.
        addressValidated = false;

        rootView = inflater.inflate(R.layout.fragment_reg_flow_layout_3_location, container, false);

        inputLayout = rootView.findViewById(R.id.registration_3rd_step_location_fragment_input_layout);

        contextInfoLayout = rootView.findViewById(R.id.registration_3rd_step_location_fragment_context_info_container);

        locationInput = rootView.findViewById(R.id.registration_3rd_step_location_fragment_et_location);

        helpLabel = rootView.findViewById(R.id.registration_3rd_step_location_fragment_btn_help_label_tv);

        locationSwitch = rootView.findViewById(R.id.registration_3rd_step_location_fragment_allow_location_services_switch);

        nextButton  = rootView.findViewById(R.id.registration_3rd_step_location_fragment_btn_next);

        progressBar = rootView.findViewById(R.id.registration_3rd_step_location_fragment_progressbar_btn_allow_location);

        goBackButton = rootView.findViewById(R.id.registration_3rd_step_location_fragment_btn_go_back);

        LottieAnimationView validationAnim = rootView.findViewById(R.id.registration_3rd_step_location_fragment_checked_indicator_lottie);

        // The helper is created once with state 0, or re-bound to the new views so its state
        // survives view re-creation.
        if (stepController == null) {
            stepController = new UserInputHelper(locationInput, validationAnim, 7, contextInfoLayout, this);
            stepController.applyState(0);
        } else {
            stepController.bind(locationInput, validationAnim, 7, contextInfoLayout, this);
        }

        // mutate gives each icon its own state, so the tint does not change other users of the
        // drawable; the bounds are needed for setError to draw it.
        errorIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.round_error_24).mutate();
        errorIcon.setBounds(0, 0, errorIcon.getIntrinsicWidth(), errorIcon.getIntrinsicHeight());
        errorIcon.setColorFilter(getResources().getColor(R.color.blocked_btn_red, null), PorterDuff.Mode.SRC_ATOP);

        warningIcon = ContextCompat.getDrawable(MyApplication.getInstance(), R.drawable.round_error_24).mutate();
        warningIcon.setBounds(0, 0, warningIcon.getIntrinsicWidth(), warningIcon.getIntrinsicHeight());
        warningIcon.setColorFilter(getResources().getColor(R.color.grey_700, null), PorterDuff.Mode.SRC_ATOP);

        return rootView;
    }

    @Override
    public void onDetach() {
        // Hides the keyboard before detaching; the ViewManager instance is checked because it may
        // be null.
        ViewManager naviMgr = ViewManager.getInstance();
        if (naviMgr != null) {
            naviMgr.hideKeyboard();
        }
        super.onDetach();
    }

    @Override
    public void onPause() {
        // Unregisters the location manager's receivers, the counterpart of registerReceivers in
        // onResume, and restores resize mode for the keyboard.
        MainActivity.getInstance().getBillingManager().unregisterReceivers();
        if(getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    onResume()");
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }
        Logger2.debug("ThirdRegistrationStepLocationFragment", "ls_debug:    onResume() - isActive");
        // Receivers are registered before syncing, so broadcasts caused by toggleStates are
        // received. Autofill is requested only when no validated city is stored; returning with
        // one just shows it.
        MainActivity.getInstance().getBillingManager().registerReceivers();
        toggleStatesWithCurrent(BasicRegistrationInformation.getInstance().getValidatedArea() == null ||
                BasicRegistrationInformation.getInstance().getValidatedArea().getCityName() == null ||
                BasicRegistrationInformation.getInstance().getValidatedArea().getCityName().isEmpty());
        if(getActivity() != null) {
            // Pan mode keeps the focused input visible over the keyboard without resizing the
            // window; onPause switches back to resize.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }
        Utils.initPlacesClient(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Listeners exist only between onStart and onStop, so broadcasts sent while stopped are
        // missed; onResume re-syncs the switch and input afterwards.
        attachListeners2();
    }

    @Override
    public void onStop() {
        detachListeners2();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Finishes the launch logo transition if MainActivity still holds that layout.
        if (MainActivity.getInstance().initialAppLogoLayout != null) {
            MainActivity.getInstance().initialAppLogoLayout.transitionToEnd();
            LottieAnimationView loadingAnimation = MainActivity.getInstance().loadingAnimation;
        }

    }
}
