/*
 * Shows nearby profiles as a radar. It switches between the radar, a no-users panel and an
 * allow-location panel, based on location permission, device location, a stored location toggle
 * and an API error flag. Broadcast receivers for cached-list changes, finished or failed list
 * requests, location events and avatar updates all lead into checkForListUpdate, which requests a
 * new list when the cache is empty or stale and otherwise picks the panel to show. The RadarView
 * lives in a static field, so one view is reattached across view recreations. Most receivers are
 * registered in onResume and removed in onPause, while the location-state receiver lives from
 * onCreateView to onDestroyView.
 */
package app.radar;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.Shared.CustomBackgroundConstraintLayout;
import com.example.myapp.Shared.ImageOperations.MyImageView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.WelcomeTileController;
import com.example.myapp.constants.Identifiers;

import app.chat.InternalNotificationManager;
import app.notifications.MyNotificationManager;
import radar.RadarFragment;
import app.ui.PropertiesBottomSheet;
import app.util.ImageHelper;
import app.util.Logger2;
import app.util.Utils;

import dating.tindoo.app.R;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Every field below belongs to one instance, except radarView, which all instances share.
 */
public class RadarCircleViewFragment extends BaseFragment{
    private static final String TAG = "NewRadarAsCircleViewFragment";

    /**
     * Shared by every instance and kept across onDestroyView. It is built with the application
     * context and cleared only by resetRadarView.
     */
    private static RadarView radarView = null;
    private View noUsersContainer = null;
    private CustomBackgroundButton setAgeRangeButton = null;
    private PropertiesBottomSheet ageRangeDialog = null;
    /**
     * Set when the radar list request fails. While true, checkForListUpdate treats the radar as
     * unusable and shows the allow-location panel. It is cleared by the next successful response
     * and in onResume.
     */
    private boolean hasApiError =false;
    private View allowLocationContainer = null;
    private CustomBackgroundButton allowLocationButton = null;
    private RelativeLayout rootLayout = null;
    private CustomBackgroundConstraintLayout selfImageLayout = null;
    private MyImageView selfImageView= null;
    /**
     * Last avatar URL handed to loadSelfImage, used to skip reloading the same image.
     * addSelfImageView resets it so a rebuilt view gets loaded.
     */
    private String selfImageUrl = null;


    /**
     * Reacts to changes in the cached radar list by refreshing with notification, unless the
     * change carries the radar-list last-action tag.
     */
    private final BroadcastReceiver cachedProfilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We check that the parent activity is still running
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            Logger2.log(TAG, "radarViewDebug:    _handleCompleteListReset");
            // Any extra of another type, or a missing one, leaves the identifier null, which
            // counts as a change to react to.
            Serializable lastActionIdentifierParam = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
            LastActionSourceIdentifier lastActionSourceIdentifier = null;
            if(lastActionIdentifierParam instanceof LastActionSourceIdentifier){
                lastActionSourceIdentifier = (LastActionSourceIdentifier) lastActionIdentifierParam;
            }

            if(lastActionSourceIdentifier == null || lastActionSourceIdentifier != LastActionSourceIdentifier.RADAR_LIST_LAST_ACTION_DATE) {
                checkForListUpdate(true);
            }
        }
    };

    /**
     * Runs when a radar list request finishes. It stops both loading indicators and re-evaluates
     * the panels.
     */
    private final BroadcastReceiver radarUsersListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We check that the parent activity is still running
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            Logger2.log(TAG, "radarViewDebug:    _handleRadarUsersListReceived");
            if(swipeRefreshLayout != null){
                swipeRefreshLayout.setRefreshing(false);
            }

            ViewManager.getInstance().hideLoadingSymbol2();

            Logger2.log(TAG, "radarViewDebug:     _handleRadarUsersListReceived() - calling _checkForListUpdate");
            // The flag has to be cleared before checkForListUpdate runs, or the check would still
            // show the allow-location panel. After an error the radar is also told to reload its
            // profiles.
            if(hasApiError){
                hasApiError =false;
                InternalNotificationManager.getInstance().dismissForTag("elastic_down_server_error");
                checkForListUpdate(true);
            }else{
                checkForListUpdate(false);
            }
        }
    };
    /**
     * Registered under two actions, so either cancellation triggers a delayed refreshIfNeeded.
     */
    private final BroadcastReceiver locationCanceledReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We check that the parent activity is still running
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, 500);
        }
    };
    /**
     * One shared instance is posted by the receivers and onResume. refreshIfNeeded re-checks the
     * fragment state when the runnable finally runs.
     */
    private final Runnable refreshRunnable = () -> { refreshIfNeeded();};

    //user avatar updated
    private final BroadcastReceiver avatarUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We check that the parent activity is still running
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            // Only the cached current user is read. loadSelfImage ignores the call when the URL is
            // the same as last time.
            UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
            if(currentUser == null || currentUser.getAvatarImage() ==null){
                return;
            }
            loadSelfImage(selfImageView, currentUser.getAvatarImage().getUrl());
        }
    };

    //api errors
    private final BroadcastReceiver apiErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We check that the parent activity is still running
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            Logger2.log(TAG, "radarViewDebug:    _handleApiError");
            if(intent==null){
                return;
            }
            // A missing extra gives null, which matches no identifier, so the broadcast is
            // ignored.
            DataServiceGlobals.RequestIdentifier requestIdentifier = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");


            // Only failures of the radar list request are handled here. The flag is set before
            // checkForListUpdate so the check hides the radar and shows the allow-location panel.
            if(requestIdentifier == DataServiceGlobals.RequestIdentifier.RADAR_PROFILES_LIST){
                Logger2.log(TAG, "elasticSearchDebug:    _handleApiRadarError(Broadcastreceiver) - hideLoadingSymbol");
                ViewManager.getInstance().hideLoadingSymbol2();
                if(swipeRefreshLayout !=null){
                    swipeRefreshLayout.setRefreshing(false);
                }

                hasApiError =true;
                checkForListUpdate(true);

                HashMap<NotificationArgs, Object> args = MyNotificationManager.getInstance().getArgsFactory().searchServiceDownArgs();
                // Ties the error notification to the parent radar fragment when there is one, and
                // otherwise to this fragment's tag.
                if (getParentFragment() instanceof RadarFragment) {
                    args.put(NotificationArgs.Args_NotificationBoundToFragmentTag, "RadarFragment");
                } else {
                    args.put(NotificationArgs.Args_NotificationBoundToFragmentTag, TAG);
                }

                MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, args);
            }

        }
    };

    //fires when location provider state updates (on location toggle for example)
    private final BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // We check that the parent activity is still running
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            Logger2.log(TAG, "radarViewDebug:    _handleLocationProviderStateChanged");
            // The list is checked right away, and refreshIfNeeded runs again 500 ms later.
            new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, 500);

            checkForListUpdate(true);

        }
    };

    /**
     * Serves both buttons, telling them apart by view id. Haptic feedback fires for every click.
     */
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if(id == R.id.flirtradar_fragment_btn_set_age_range){
                Logger2.log(TAG, "ageRangeDebug:    _localOnClickListener - _setAgeRangeButton");
                // A single bottom sheet is created on the first tap and reused after that.
                if(ageRangeDialog == null) {
                    ageRangeDialog = new PropertiesBottomSheet();
                }
                ageRangeDialog.showSheetWithCallback(6, true, null);
            } else if(id == R.id.flirtradar_fragment_btn_allow_location_services){
                // The toggle is stored first, so the check posted at 200 ms sees it. That check
                // runs after the provider handling posted at 100 ms.
                SharedPreferencesManager.getInstance().setLocationToggleState(true);
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() ->  handleLocationProvider(), 100);
                handler.postDelayed(() ->  refreshRadarList(), 200);

            }

            v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
        }


        // Relies on MainActivity.getInstance() returning a live activity.
        private static void handleLocationProvider(){
          MainActivity mainActivity = MainActivity.getInstance();
            mainActivity.handleLocationProviderAndPermission2();
        }

        private void refreshRadarList(){
            checkForListUpdate(true);

        }
    };

    public RadarCircleViewFragment() {
        hasApiError = false;
    }

    /**
     * All receivers go to the application-wide LocalBroadcastManager. The view fields must already
     * be set by onCreateView, or setting the click listeners fails.
     */
    private void attachListeners(){
        Logger2.log(TAG, "ageRangeDebug:    _attachListeners");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedProfilesReceiver, new IntentFilter("NOTIF_CACHED_RADAR_PROFILES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(radarUsersListReceiver, new IntentFilter("NOTIF_API_GET_RADAR_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(apiErrorReceiver, new IntentFilter("NOTIF_API_Request_Error_Radar"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationCanceledReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_CANCELED"));
        // The same receiver is registered for a second action. The single unregister in
        // detachListeners removes both registrations.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationCanceledReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(avatarUpdateReceiver, new IntentFilter("NOTIF_API_POST_OWN_USER_PROFILE_DETAILS_UPDATE_REQUEST_FINISHED"));

        setAgeRangeButton.setOnClickListener(clickListener);

        allowLocationButton.setOnClickListener(clickListener);
    }

    /**
     * Decides what the screen shows. If the fragment is leaving or the views are missing, it does
     * nothing. When location is usable and there is no API error, a missing or stale list triggers
     * a request. A fresh list of at least six profiles shows the radar. A smaller list shows the
     * no-users panel. Otherwise the allow-location panel is shown. Example: with 10 fresh profiles
     * and notifyRadarView true, the radar fades in and updateUserProfiles(true) runs. With 4
     * profiles, the no-users panel appears and the radar is not notified.
     */
    private void checkForListUpdate(boolean notifyRadarView){
        Logger2.log(TAG, "radarViewDebug:    _checkForListUpdate - notifyRadarView? "+notifyRadarView);
        if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
            return;
        }

        if(radarView == null || noUsersContainer == null){
            return;
        }

        if(ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && MainActivity.getInstance().getBillingManager().isLocationEnabled()
                && SharedPreferencesManager.getInstance().isLocationToggleOn()
                &&  !hasApiError
        ){
            if(DataCachingManager.getInstance().getRadarProfiles() == null || DataCachingManager.getInstance().isListNeedsRefresh(Identifiers.UserListTypeIdentifier.RADAR)) { //list is null or needs refresh
                Logger2.log(TAG, "radarViewDebug:    _checkForListUpdate - list is null or needs refresh");

                // The loading symbol appears only when nothing is cached, so a refresh over an
                // existing list does not block the screen.
                if(DataCachingManager.getInstance().getRadarProfiles() == null || DataCachingManager.getInstance().getRadarProfiles().size() <= 0) {
                    ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
                }
                DataService.getInstance().requestRadarProfiles(100,0);
                noUsersContainer.setVisibility(View.GONE);
                // The radar is not notified yet, because the new list arrives later through
                // radarUsersListReceiver.
                notifyRadarView = false;


            }
            else if(DataCachingManager.getInstance().getRadarProfiles().size() >= 6){
                Logger2.log(TAG, "radarViewDebug:     _checkForListUpdate() - list is not null and must not be refreshed() - radarView should be visible");
                // Posted to the radar's message queue, so the fields are null-checked again when
                // it runs.
                radarView.post(new Runnable() {
                    @Override
                    public void run() {
                        //if view is not visible - fade in
                        if(radarView != null && (radarView.getVisibility() != View.VISIBLE || radarView.getAlpha() != 1f)){
                            radarView.setAlpha(0f);
                            radarView.setVisibility(View.VISIBLE);
                            radarView.animate()
                                    .alpha(1f)
                                    .setStartDelay(50)
                                    .setDuration(200)
                                    .setInterpolator(new AccelerateInterpolator());


                            InternalNotificationManager.getInstance().dismissForTag("allow_location_services");
                        }

                        if(noUsersContainer != null) {
                            noUsersContainer.setVisibility(View.GONE);
                        }
                    }
                });
            }else{
                Logger2.log(TAG, "RadarListDebug:     _checkForListUpdate() - list is not null and must not be refreshed() - calling _initListAdapter()");
                // The radar is hidden at once, without animation.
                if(radarView.getVisibility() != View.GONE || radarView.getAlpha() != 0f) {
                    radarView.setAlpha(0f);
                    radarView.setVisibility(View.GONE);
                }
                // The check on visibility keeps the fade-in from replaying when the panel is
                // already shown.
                if(noUsersContainer.getVisibility() != View.VISIBLE){
                    noUsersContainer.setAlpha(0f);
                    noUsersContainer.setVisibility(View.VISIBLE);
                    noUsersContainer.animate()
                            .alpha(1f)
                            .setDuration(200)
                            .setInterpolator(new AccelerateDecelerateInterpolator())
                            .start();
                }

                // With fewer than six profiles, the radar is never told to update.
                notifyRadarView = false;

            }
            if(allowLocationContainer != null) {
                allowLocationContainer.setVisibility(View.GONE);
                selfImageLayout.setVisibility(View.VISIBLE);

            }
        }//if can use list/location enabled
        else{
            Logger2.log(TAG, "RadarListDebug:     _checkForListUpdate() - hiding views");
            // Location is unusable or the last request failed, so the radar and no-users panel are
            // hidden. The avatar becomes INVISIBLE rather than GONE, which keeps its place in the
            // layout.
            if(radarView.getVisibility() != View.GONE || radarView.getAlpha() != 0f) {
                radarView.setAlpha(0f);
                radarView.setVisibility(View.GONE);
            }

            noUsersContainer.setVisibility(View.GONE);
            if(allowLocationContainer != null) {
                allowLocationContainer.setVisibility(View.VISIBLE);
                selfImageLayout.setVisibility(View.INVISIBLE);
            }

            notifyRadarView = false;
        }

        // Reached as true only from the branch with six or more fresh profiles, because every
        // other branch sets it to false.
        if(notifyRadarView ) {
            radarView.updateUserProfiles(true);
        }
    }

    /**
     * Undoes attachListeners. locationStateReceiver stays registered until onDestroyView.
     */
    private void detachListeners(){
        Logger2.log(TAG, "ageRangeDebug:    _detachListeners");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedProfilesReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(radarUsersListReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(apiErrorReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationCanceledReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(avatarUpdateReceiver);

        setAgeRangeButton.setOnClickListener(null);

        allowLocationButton.setOnClickListener(null);

    }

    /**
     * Builds the user's avatar in code and adds it above the radar. The container is anchored
     * bottom-centre with a bottom margin of the radar's self-circle margin minus the shadow
     * spread. The image is a square of the self-circle width, inset by the spread on every side.
     * Example: a 100 px margin and a 12.4 px dimension give a spread of 13 and a bottom margin of
     * 87. Nothing is added when there is no context.
     */
    private void addSelfImageView(){
        if(getContext() == null) {
            return;
        }
        //selfImageView Layout init
        selfImageLayout = new CustomBackgroundConstraintLayout(getContext());
        selfImageLayout.applyStyle(R.style.radar_self_image_shadow_style);
        // Starts transparent, and onViewCreated fades it in.
        selfImageLayout.setAlpha(0);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
        RelativeLayout.LayoutParams.WRAP_CONTENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        int shadowSpread = (int)Math.ceil( getResources().getDimension(R.dimen.universal_margin_padding_medium_small));
        params.setMargins(0,0,0, Math.round(RadarView.selfCircleBottomMargin-shadowSpread));
        selfImageLayout.setLayoutParams(params);
        // Lets children draw beyond the container's bounds.
        selfImageLayout.setClipChildren(false);

        //selfImageView init
        selfImageUrl = null;
        selfImageView = new MyImageView(MainActivity.getInstance());

        selfImageView.setForeground(ResourcesCompat.getDrawable(MyApplication.getInstance().getResources(), R.drawable.ripple_light_circle, MainActivity.getInstance().getTheme()));


        UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
        if(currentUser != null && currentUser.getAvatarImage() !=null){
            loadSelfImage(selfImageView, currentUser.getAvatarImage().getUrl());

        }
        ConstraintLayout.LayoutParams imgParams = new ConstraintLayout.LayoutParams(
                Math.round(RadarView.selfCircleWidth),
                Math.round(RadarView.selfCircleWidth));
        imgParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
        imgParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
        imgParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;
        imgParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;

        imgParams.setMargins(shadowSpread, shadowSpread, shadowSpread, shadowSpread);
        selfImageView.setLayoutParams(imgParams);

        selfImageView.setOnClickListener((View view) -> { onSelfImageClick(view); });

        selfImageLayout.addView(selfImageView);
        // Added after radarView in onCreateView, so it is drawn on top of the radar.
        rootLayout.addView(selfImageLayout);
    }

    /**
     * Only clears the reference, without detaching the view. The next onCreateView then builds a
     * new RadarView.
     */
    public static void resetRadarView(){
        radarView = null;
    }

    public static boolean isRadarViewAttached(){
        return radarView != null;
    }

    /**
     * Opens the user's own profile only when a user is cached and the radar is missing,
     * interactive or has no profiles. In any other case the tap does nothing, and there is no
     * haptic feedback.
     */
    private static void onSelfImageClick(View view){
        UserProfile currentUser = DataCachingManager.getInstance().getCurrentUser();
        if(currentUser != null && (radarView == null || radarView.isInteractive() || radarView.hasNoProfiles() )) {
            view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            Utils.showUserProfile(currentUser.getSlug(), currentUser.getUsername(), true);
        }
    }

    /**
     * getAndSet(false) reads and clears the busy flag in one step, so provider and permission
     * handling re-runs once for each time the flag was set. If it does not run and all location
     * conditions hold, the allow-location banner is dismissed instead. The list is checked with
     * notification in every case.
     */
    private void refreshIfNeeded() {
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }

        if(MainActivity.getInstance().getBillingManager().isLocationEnabled() && MainActivity.getInstance().isBusy.getAndSet(false)){
            MainActivity.getInstance().handleLocationProviderAndPermission2();
        }else if(ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && MainActivity.getInstance().getBillingManager().isLocationEnabled()
                && SharedPreferencesManager.getInstance().isLocationToggleOn()
        ){
            InternalNotificationManager.getInstance().dismissForTag("allow_location_services");
        }
        checkForListUpdate(true);
    }

    /**
     * Skips a null view, a null URL or a repeat of the last URL. Otherwise it records the URL and
     * loads the image at half the display width.
     */
    private void loadSelfImage(MyImageView imageView, String url){
        if(imageView == null || url == null || url.equals(selfImageUrl)){
            return;
        }
        selfImageUrl = url;
        int minImgWidth = ImageHelper.getInstance().getDisplayWidth(Identifiers.ImageWidthIdentifier.HALF_DISPLAY_WIDTH);

        Logger2.log(TAG, "imageCacheDebug:    setSelfUserImageInView() - minImgWidth = "+minImgWidth);
        ImageHelper.getInstance().loadImageIntoView(
                url,
                minImgWidth,
                0,
                true,
                imageView,
                0
        );
    }

    /**
     * Inflates the layout and places the shared radar view and the avatar into it. A reused radar
     * is first removed from its old parent, because a view can have only one parent and addView
     * throws otherwise. A new radar starts transparent so checkForListUpdate can fade it in.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Logger2.log(TAG, "onCreateView");
        rootLayout = (RelativeLayout) inflater.inflate(R.layout.fragment_flirt_radar_as_circle_view, container, false);

        noUsersContainer = rootLayout.findViewById(R.id.flirtradar_fragment_no_users_found_container);
        setAgeRangeButton = rootLayout.findViewById(R.id.flirtradar_fragment_btn_set_age_range);

        ImageView backgroundImageView = rootLayout.findViewById(R.id.flirtradar_fragment_radar_background_imgview);
        backgroundImageView.setImageResource(R.color.lov_color_redesign_accent_one);

        allowLocationContainer = rootLayout.findViewById(R.id.flirtradar_fragment_container_allow_location_services);
        allowLocationButton = rootLayout.findViewById(R.id.flirtradar_fragment_btn_allow_location_services);
        // Stays hidden until checkForListUpdate decides which panel to show.
        allowLocationContainer.setVisibility(View.INVISIBLE);

        //radar view
        if(radarView == null) {
            radarView = new RadarView(MyApplication.getInstance());

            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            radarView.setLayoutParams(lp);
            radarView.setAlpha(0);
        }else {
            //view already initialized

            if(radarView.getParent() instanceof ViewGroup){
                ((ViewGroup)radarView.getParent()).removeView(radarView);
            }
        }
        rootLayout.addView(radarView);

        addSelfImageView();

        // Registered here, not in attachListeners, so location changes are handled even while the
        // fragment is paused.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationStateReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED"));


        return rootLayout;
    }

    /**
     * Detaches the shared radar so it can be added to the next view hierarchy. Errors during
     * cleanup are reported instead of thrown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        try {
            if (radarView != null && radarView.getParent() instanceof ViewGroup) {
                ((ViewGroup) radarView.getParent()).removeView(radarView);
            }
            rootLayout = null;
            noUsersContainer = null;
            setAgeRangeButton = null;

            if (ageRangeDialog != null) {
                ageRangeDialog.dismissIfType(-1);
                ageRangeDialog.release();
            }
            LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationStateReceiver);


        }catch (Throwable throwable){
            ErrorReporter.report(throwable);
        }
    }

    /**
     * The radar's state is saved before the receivers are removed.
     */
    @Override
    public void onPause() {
        Logger2.log(TAG, "ageRangeDebug:    onPause");
        if(radarView!= null) {
            radarView.saveState();
        }

        detachListeners();
        super.onPause();
    }

    /**
     * Receivers are attached before anything else, so responses to the refresh posted at the end
     * are received. Clearing the error flag lets a previous failure stop blocking the radar.
     */
    @Override
    public void onResume() {
        Logger2.log(TAG, "ageRangeDebug:    onResume");
        attachListeners();
        super.onResume();
        hasApiError =false;

        // The welcome-tile steps run only when no welcome tile is shown or pending.
        if(!WelcomeTileController.isShown && !WelcomeTileController.pending) {


            if (!SharedPreferencesManager.getInstance().hasSeenRadarPage()) {
                SharedPreferencesManager.getInstance().setHasSeenRadarPage(true);
            }

            if (MainActivity.getInstance().statusBarHolder != null &&
                    SharedPreferencesManager.getInstance().shouldShowWelcomeTile()) {

                // When the status-bar holder finishes, it broadcasts a fragment reload.
                MainActivity.getInstance().statusBarHolder.show(new Runnable() {
                    @Override
                    public void run() {
                        Intent i = new Intent("NOTIF_Reload_Fragment");
                        LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(i);
                    }
                }, true);

            }
        }

        //handle location provider
        int delay =0;
        // When location is usable, the refresh waits 500 ms. Otherwise it runs at once, so the
        // allow-location panel appears without delay.
        if (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
            && MainActivity.getInstance().getBillingManager().isLocationEnabled()
            && SharedPreferencesManager.getInstance().isLocationToggleOn()
        ){
            delay = 500;
        }
        new Handler(Looper.getMainLooper()).postDelayed(refreshRunnable, delay);
    }

    /**
     * Fades the avatar in from zero over 200 ms. This assumes addSelfImageView created
     * selfImageLayout, which it skips when there is no context.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        selfImageLayout.animate()
                .alpha(1f)
                .setStartDelay(0)
                .setDuration(200)
                .setInterpolator(new DecelerateInterpolator());
    }
}
