/*
 * Shows the radar list of user profiles in a two-column grid and keeps it in step with the cached
 * RADAR profile list, location state and server errors. onCreateView builds the views and a scroll
 * listener that asks for further pages. onResume registers local broadcast receivers and onPause
 * removes them again. Cache changes, finished requests, API errors and location events all go
 * through checkForListUpdate. That method chooses between showing the list, showing the empty
 * container, hiding both, or requesting the first page. The flags hasServerError,
 * animationRunning, lastItemCount and lastVisibleItem carry state between these callbacks, the
 * scroll listener and the fade-in runnable.
 */
package radar2;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.SharedPreferencesManager;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Notifications.NotificationArgs;
import com.example.myapp.Shared.CustomBackgroundButton;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import app.decoration.FooterActionListener;
import app.decoration.UsersListItemDecoration;
import app.notifications.MyNotificationManager;
import app.chat.InternalNotificationManager;
import app.ui.PropertiesBottomSheet;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

import radar.RadarFragment;

import java.io.Serializable;
import java.util.HashMap;

public class RadarListFragment extends BaseFragment implements FooterActionListener  {

    /**
     * Fixed to RADAR by the constructor; it is the key for every DataCachingManager lookup and for
     * the adapter, so all data here belongs to that one list.
     */
    private final Identifiers.UserListTypeIdentifier listType;
	private View  rootView = null;


	// NOTE: The first list item visible is "0"
	private int lastVisibleItem = 0;


	/**
	 * Item count delivered by the last finished-request broadcast (0 if the extra is missing). The
	 * scroll listener fetches another page only when this differs from the adapter's body count or
	 * a refresh is due; for example, if the broadcast reported 40 and the body holds 40, scrolling
	 * requests nothing more.
	 */
	private int lastItemCount = 0;
	private UserListAdapter profileList;
	/**
	 * Set by apiErrorReceiver and cleared by the next finished request or by onResume. While true,
	 * checkForListUpdate hides the list and requests nothing.
	 */
	private boolean hasServerError = false;


	private MyRecyclerView radarRecyclerView;
	private PropertiesBottomSheet ageRangeDialog;
	private CustomBackgroundButton setAgeRangeButton;
	private UsersListAdapter usersListAdapter;
	private View noUsersFoundContainer;


	public RadarListFragment(){
        listType = Identifiers.UserListTypeIdentifier.RADAR;
	}


	/**
	 * True while a fade-in is pending or running, so checkForListUpdate does not snap alpha to 1
	 * in the middle of it; cleared in onPause and onCreateView so a stale value cannot survive a
	 * pause or view rebuild.
	 */
	private boolean animationRunning;


	/**
	 * Called from onResume and undone by detachListeners in onPause, so these receivers and click
	 * handlers only act while the fragment is resumed.
	 */
	private void attachListeners(){

		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _attachListeners()");
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedProfilesReceiver, new IntentFilter("NOTIF_CACHED_RADAR_PROFILES_LIST_CHANGED"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(listRequestReceiver, new IntentFilter("NOTIF_API_GET_RADAR_PROFILES_LIST_REQUEST_FINISHED"));

		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(apiErrorReceiver, new IntentFilter("NOTIF_API_Request_Error_Radar"));
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationCanceledReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_CANCELED"));
		// The same receiver is registered for a second action;
		// LocalBroadcastManager.unregisterReceiver removes all of its filters, so the single
		// unregister call in detachListeners covers both.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationCanceledReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_CANCELED_ON_RATIONALE"));

		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(scrollToTopReceiver, new IntentFilter("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED"));

		setAgeRangeButton.setOnClickListener(ageRangeClickListener);

		if(swipeRefreshLayout != null){
			swipeRefreshLayout.setOnRefreshListener(() -> {
				refreshList();
			});
		}
	}

	/**
	 * Also stops the refresh spinner, because the finished or error broadcast that would normally
	 * stop it can no longer arrive while detached.
	 */
	private void detachListeners(){

		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _detachListeners()");
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedProfilesReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(listRequestReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(apiErrorReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationCanceledReceiver);
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(scrollToTopReceiver);

		setAgeRangeButton.setOnClickListener(null);

		if(swipeRefreshLayout != null){
			swipeRefreshLayout.setOnRefreshListener(null);
			swipeRefreshLayout.setRefreshing(false);
		}
	}


	/**
	 * A single Runnable instance posted with a delay from onResume and the location receivers,
	 * which leads to handleLocationCheck.
	 */
	private final Runnable checkListUpdateTask = () -> handleLocationCheck();


	/**
	 * Any cache change triggers a list check with scroll reset, including an intent with no extra
	 * or an extra of another type; only changes tagged RADAR_LIST_LAST_ACTION_DATE are skipped.
	 */
	private final BroadcastReceiver cachedProfilesReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// The same guard opens every receiver: once the activity is gone or the fragment is
			// leaving, touching views or getString would fail.
			if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
				return;
			}

			Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _handleCachedRadarProfilesListChanged() - calling _checkForListUpdate");

			Serializable serializableData = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");

			if( serializableData instanceof LastActionSourceIdentifier ){

				LastActionSourceIdentifier sourceIdentifier = (LastActionSourceIdentifier) serializableData;

				if(sourceIdentifier == LastActionSourceIdentifier.RADAR_LIST_LAST_ACTION_DATE){
					// Changes of the radar list's last action date are ignored here
					return;
				}

				checkForListUpdate(true);

			}else{
			    checkForListUpdate(true);
			}
		}
	};

	private final BroadcastReceiver listRequestReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
				return;
			}

			// Remembered for the scroll listener's paging decision.
			lastItemCount = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);

			if(swipeRefreshLayout != null){
				swipeRefreshLayout.setRefreshing(false);
			}

			ViewManager.getInstance().hideLoadingSymbol2();

			Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _handleRadarUsersListReceived() - calling _checkForListUpdate");

			// The first success after an error dismisses the error banner and forces a full
			// re-check. Otherwise the scroll position is reset only when profileList is null or
			// holds no data items.
			if(hasServerError){
				hasServerError = false;

				InternalNotificationManager.getInstance().dismissForTag("elastic_down_server_error");
				checkForListUpdate(true);
			}else{
				checkForListUpdate((profileList == null) || (profileList.getDataItemCount() == 0));
			}

		}
	};

	/**
	 * Location was cancelled, possibly on the rationale screen; after 500 ms handleLocationCheck
	 * re-evaluates and may show the location prompt.
	 */
	private final BroadcastReceiver locationCanceledReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
				return;
			}

			toolbar.postDelayed(checkListUpdateTask, 500);
		}
	};


	/**
	 * Registered in onCreateView and unregistered in onDestroyView, so unlike the others it also
	 * receives provider changes while paused; the guard still applies. It updates the list at once
	 * and rechecks location after 500 ms.
	 */
	private final BroadcastReceiver locationStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
				return;
			}

			toolbar.postDelayed(checkListUpdateTask, 500);

			checkForListUpdate(true);
		}
	};


	/**
	 * All list updates end here. With location usable and no server error there are three cases:
	 * the cached list is fresh and non-empty, so it is shown; it is fresh but empty, so the empty
	 * container is shown; or it is missing or stale, so page 0 is requested. In every other case
	 * both views are hidden. The scroll and fade handling at the end runs only in the first case,
	 * and only when the caller asked for it.
	 */
	private void checkForListUpdate(boolean shouldResetScrollPosition){

		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _checkForListUpdate()");

		if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
			return;
		}

		boolean shouldSetScrollToTop = false;

		// Ensures the adapter exists and is attached before any branch reads usersListAdapter or
		// the recycler's adapter.
		initListAdapter();



		// Needs coarse location permission, location enabled, the in-app location toggle on, and
		// no pending server error; failing any of these hides both list and empty container.
		if( (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) && MainActivity.getInstance().getBillingManager().isLocationEnabled() && SharedPreferencesManager.getInstance().isLocationToggleOn()  && !hasServerError){

			if( (DataCachingManager.getInstance().getProfileList(listType) != null) && !DataCachingManager.getInstance().isListNeedsRefresh(listType) ){

				if(!DataCachingManager.getInstance().getProfileList(listType).isEmpty()){

					/*
						List is not null and must not be refreshed()
					*/

					Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _checkForListUpdate() - list is not null and must not be refreshed() - list should be visible");

					if(radarRecyclerView != null){

						// Captured before the post below changes visibility. When the list was
						// hidden, shouldSetScrollToTop skips the fade branch at the end, because
						// the posted runnable already fades the list in.
						boolean listIsHidden = radarRecyclerView.getVisibility() != View.VISIBLE || radarRecyclerView.getAlpha() == 0f;

						// Posted to run on a later turn of the message loop, so the recycler field
						// is checked again inside: onDestroyView may have set it to null by then.
						radarRecyclerView.post(new Runnable() {
							@Override
							public void run() {


								if(radarRecyclerView != null){

									if( (radarRecyclerView.getVisibility() != View.VISIBLE) || (radarRecyclerView.getAlpha() == 0f) ){

										radarRecyclerView.setAlpha(0f);
										radarRecyclerView.setVisibility(View.VISIBLE);
										radarRecyclerView.animate().alpha(1.0f).setDuration(200);

										InternalNotificationManager.getInstance().dismissForTag("allow_location_services");
									}
								}

								if(noUsersFoundContainer != null){
									noUsersFoundContainer.setVisibility(View.GONE);
								}
							}
						});

						shouldSetScrollToTop = listIsHidden;
					}

				}else{
					/*
						List is not null and must not be refreshed()
					*/

					Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _checkForListUpdate() - list is not null and must not be refreshed() - calling _initListAdapter()");


					if(radarRecyclerView != null){

						if( (radarRecyclerView.getVisibility() != View.GONE) ){

							radarRecyclerView.setAlpha(0f);
							radarRecyclerView.setVisibility(View.GONE);
						}

					}


					if(noUsersFoundContainer != null){
						// Show "No Users Found" container

						noUsersFoundContainer.setVisibility(View.VISIBLE);
					}


					// An empty list shows only the container, so there is nothing to scroll or
					// fade.
					shouldResetScrollPosition = false;
				}

			}else{
				/*
					List is null or must be refreshed()
				*/

				Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _checkForListUpdate() - list is null or must be refreshed()");


				// Offset 0 fetches the first page; the finished or error broadcast calls this
				// method again with the result.
				requestRadarProfiles(0);


				if(noUsersFoundContainer != null){
					// Hide "No Users Found" container

					noUsersFoundContainer.setVisibility(View.GONE);
				}


				shouldResetScrollPosition = false;
			}

		}else{

			if(radarRecyclerView != null){

				if( (radarRecyclerView.getVisibility() != View.GONE) ){

					radarRecyclerView.setAlpha(0f);
					radarRecyclerView.setVisibility(View.GONE);
				}
			}

			if(noUsersFoundContainer != null){
				// Hide "No Users Found" container

				noUsersFoundContainer.setVisibility(View.GONE);
			}


			shouldResetScrollPosition = false;
		}

		// Acts only if the recycler shows this fragment's adapter, so updates never target a
		// detached or foreign adapter.
		if(shouldResetScrollPosition){

			if( (radarRecyclerView != null) && (radarRecyclerView.getAdapter() != null) && (usersListAdapter != null) && (usersListAdapter == radarRecyclerView.getAdapter())  ){
				int firstVisibleItemPosition = -1;

				if (radarRecyclerView.getLayoutManager() instanceof GridLayoutManager){
					firstVisibleItemPosition = ((GridLayoutManager)radarRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				}else if(radarRecyclerView.getLayoutManager() instanceof LinearLayoutManager){
					firstVisibleItemPosition = ((LinearLayoutManager)radarRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
				}


				// Fades in only when the list was not just unhidden, its alpha is not
				// mid-animation (exactly 0 or 1), and either no item is completely visible (-1) or
				// the cache has items while the adapter body is still empty. Example: after a
				// fetch fills the cache with 100 profiles and the body count is 0, alpha drops to
				// 0 and fadeInRunnable runs once the adapter has updated.
				if(!shouldSetScrollToTop && (radarRecyclerView.getAlpha() == 0f || radarRecyclerView.getAlpha() == 1f) && (firstVisibleItemPosition < 0 || ( (DataCachingManager.getInstance().getProfileList(listType).size() > 0 ) && usersListAdapter.getBodyItemCount() == 0))  ){
					animationRunning = true;

					radarRecyclerView.setAlpha(0f);

					usersListAdapter.updateList(fadeInRunnable);

				}else{
					// Otherwise the list is refreshed in place; alpha is forced to 1 only if no
					// fade is running and none was just started by the posted runnable.
					if(!shouldSetScrollToTop && !animationRunning ){
						radarRecyclerView.setAlpha(1f);
					}

					usersListAdapter.updateNow();
				}

			}

		}

	}



	/**
	 * Creates the adapter lazily, once per view lifetime (onDestroyView clears it), with the
	 * search footer wired to openSearchPage. A new adapter with cached data fades in; with an
	 * empty cache it updates directly. It also reattaches the adapter whenever the recycler holds
	 * none or a different one.
	 */
	private void initListAdapter() {


		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _initListAdapter()");


		if(usersListAdapter == null){

			Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     - _initListAdapter() - _usersListAdapter == null");

			usersListAdapter = new UsersListAdapter(listType, true);
			usersListAdapter.setListTag("FlirtRadarAsListFragment");
			usersListAdapter.setFooter(getString(R.string.search_list_footer_button), this);

			if( DataCachingManager.getInstance().getProfileList(listType).size() > 0 ){
				usersListAdapter.updateList(fadeInRunnable);
			}else{
				usersListAdapter.updateNow();
			}
		}


		if( (radarRecyclerView != null) && ( (radarRecyclerView.getAdapter() == null) || (radarRecyclerView.getAdapter() != usersListAdapter)     ) ){

			Logger2.debug("FlirtRadarAsListFragment", "UsersListDebug:     _initListAdapter() - _usersListAdapter was not set correctly");



			radarRecyclerView.setAdapter(usersListAdapter);
		}

	}



	/**
	 * Offset 0 asks for 100 items. Offsets from 1 to 1010 ask for 20 items at that offset, and
	 * larger offsets request nothing. The loading symbol is skipped while the swipe spinner shows,
	 * and for paging it appears only from offset 20; for example, offset 100 shows it and requests
	 * items 100 to 119, while offset 1011 does nothing.
	 */
	private void requestRadarProfiles(int offset){

		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     _requestRadarProfiles(offset = "+offset+")");
		
		if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
			return;
		}

		final int LIST_PROFILE_EXPANDED_MAX_ITEM_LIMIT = 100;
		final int LIST_PROFILE_LISTED_DEFAULT_ITEM_LIMIT = 20;
		final int LIST_PROFILE_MAX_ITEM_LIMIT = 1010;


		// Same location preconditions as checkForListUpdate, but without the server-error test, so
		// a pull-to-refresh can retry after an error.
		if( (ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED ) && MainActivity.getInstance().getBillingManager().isLocationEnabled() && SharedPreferencesManager.getInstance().isLocationToggleOn()  ){

			DataService dataService = DataService.getInstance();


			if(offset == 0){
				// Requesting new profile list data

				if (!swipeRefreshLayout.isRefreshing()) {
					ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
				}


				dataService.requestRadarProfiles(LIST_PROFILE_EXPANDED_MAX_ITEM_LIMIT, offset);

			}else if( (offset > LIST_PROFILE_MAX_ITEM_LIMIT) ) {
				// Maximum number of results reached

			}else{
				// Requesting more profile list data, added to the end of the list

				if(!swipeRefreshLayout.isRefreshing()){

					if(offset >= LIST_PROFILE_LISTED_DEFAULT_ITEM_LIMIT){
						ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
					}

				}

				dataService.requestRadarProfiles(LIST_PROFILE_LISTED_DEFAULT_ITEM_LIMIT, offset);

			}

		}

	}




	/**
	 * Handles failures of RADAR_PROFILES_LIST requests only. It stops both progress indicators and
	 * sets hasServerError before checkForListUpdate, so that call hides the list instead of
	 * immediately requesting again.
	 */
	private final BroadcastReceiver apiErrorReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving() || intent == null){
				return;
			}



			DataServiceGlobals.RequestIdentifier dataServiceRequestIdentifier = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

			if(dataServiceRequestIdentifier == DataServiceGlobals.RequestIdentifier.RADAR_PROFILES_LIST) {

				Logger2.debug("FlirtRadarAsListFragment", "elasticSearchDebug:    RadarFragment - _handleApiRadarError(Broadcastreceiver) - hideLoadingSymbol");
				ViewManager.getInstance().hideLoadingSymbol2();



				if (swipeRefreshLayout != null) {
					swipeRefreshLayout.setRefreshing(false);
				}


				hasServerError = true;

				// Ensure that the list state/visibility is correct
				checkForListUpdate(true);

				HashMap<NotificationArgs, Object> tempMap = MyNotificationManager.getInstance().getArgsFactory().searchServiceDownArgs();


				// Bind the notification to the parent RadarFragment when it houses this fragment
				if(getParentFragment() instanceof RadarFragment){
					tempMap.put(NotificationArgs.Args_NotificationBoundToFragmentTag, "RadarFragment");
				}else{
					tempMap.put(NotificationArgs.Args_NotificationBoundToFragmentTag, "FlirtRadarAsListFragment");
				}


				MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, tempMap);
			}
		}
	};


	private final BroadcastReceiver reselectedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Logger2.debug("FlirtRadarAsListFragment", "_handleFragmentReselected");


			scrollRecyclerToTop(radarRecyclerView);

		}
	};


	private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			Logger2.debug("FlirtRadarAsListFragment", "_handleFragmentScrollToTop");


			// Bails out unless the view, activity and layout manager exist and the main activity
			// is alive and in the foreground.
			if ((radarRecyclerView == null) || (getActivity() == null || isDetached() || isRemoving()) || !MainActivity.getInstance().isInForeground() || !MainActivity.getInstance().isActivityAlive() || (getContext() == null) || (radarRecyclerView.getLayoutManager() == null)){
				return;
			}


			int firstCompletelyVisibleItemPosition = -1;

			if (radarRecyclerView.getLayoutManager() instanceof GridLayoutManager){
				firstCompletelyVisibleItemPosition = ((GridLayoutManager)radarRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			}else if(radarRecyclerView.getLayoutManager() instanceof LinearLayoutManager){
				firstCompletelyVisibleItemPosition = ((LinearLayoutManager)radarRecyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
			}


			// Position 0 means the list is already at the top; -1 means no item is completely
			// visible or the layout manager is of neither type. In both cases the event is passed
			// on as a rotation broadcast instead of scrolling.
			if( firstCompletelyVisibleItemPosition <= 0){



				Logger2.debug("FlirtRadarAsListFragment", "_handleFragmentScrollToTop FRAGMENT_ROTATION_DESIRED");

				Intent newIntent = new Intent("NOTIF_FRAGMENT_ROTATION_DESIRED");
				LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(newIntent);

			}else{
				scrollRecyclerToTop(radarRecyclerView);
			}


		}
	};


	/**
	 * Pull-to-refresh handler. Once MainActivity reports its first run complete, it only stops the
	 * spinner; before that it requests page 0, provided the adapter exists.
	 */
	private void refreshList(){
		if(MainActivity.getInstance().hasCompletedFirstRun()){
			swipeRefreshLayout.setRefreshing(false);
		}else{
			if(usersListAdapter != null){
				requestRadarProfiles(0);
			}
		}
	}

	private void onLocationServicesChecked(){

		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     checkLocationServices() - calling _checkForListUpdate");
		checkForListUpdate(true);
	}

	/**
	 * Action of the location prompt: it turns the in-app toggle on, lets MainActivity handle
	 * provider and permission, then rechecks the list after 100 ms.
	 */
	private void requestLocationAccess(){
		SharedPreferencesManager.getInstance().setLocationToggleState(true);

		MainActivity.getInstance().handleLocationProviderAndPermission2();

		toolbar.postDelayed(() -> onLocationServicesChecked(), 100);
	}

	private void handleLocationCheck(){

		if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()){
			return;
		}

		// getAndSet(false) clears MainActivity's busy flag atomically, so only one caller re-runs
		// provider and permission handling per set flag.
		if( MainActivity.getInstance().getBillingManager().isLocationEnabled() && MainActivity.getInstance().isBusy.getAndSet(false) ){

			MainActivity.getInstance().handleLocationProviderAndPermission2();

		}else if( !(ContextCompat.checkSelfPermission(MyApplication.getInstance(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) || !MainActivity.getInstance().getBillingManager().isLocationEnabled() || !SharedPreferencesManager.getInstance().isLocationToggleOn() ){

			// Error notification whose action turns location on
			HashMap<NotificationArgs, Object> tempMap = MyNotificationManager.getInstance().getArgsFactory().locationServicesPromptArgs(() -> {
				RadarListFragment.this.requestLocationAccess();
			});


			// Bind the notification to the parent RadarFragment when it houses this fragment
			if(getParentFragment() instanceof RadarFragment){
				tempMap.put(NotificationArgs.Args_NotificationBoundToFragmentTag, "RadarFragment");
			}else{
				tempMap.put(NotificationArgs.Args_NotificationBoundToFragmentTag, "FlirtRadarAsListFragment");
			}


			MyNotificationManager.getInstance().showNotification(Identifiers.NotificationIdentifier.Notification_General_Error, tempMap);
		}


		// Runs after either branch, so the list state always reflects the current location
		// conditions.
		checkForListUpdate(true);

	}


	/**
	 * Drops the receivers, clears the fade flag and resets the adapter's update flag, so the next
	 * resume starts from a clean state.
	 */
	@Override
	public void onPause() {
		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     onPause()");

		detachListeners();
		animationRunning = false;

		if(usersListAdapter != null){
			usersListAdapter.resetUpdateFlag();
		}

		super.onPause();
	}

	@Override
	public void onResume() {
		// Receivers are registered before super.onResume so broadcasts sent during resume are not
		// missed.
		attachListeners();
		super.onResume();


		Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     onResume()");

		// Clearing the error lets the checks below request data again instead of staying hidden.
		hasServerError = false;

		// The delayed location check gives location handling 500 ms to settle; the immediate
		// checkForListUpdate covers the cached state meanwhile.
		toolbar.postDelayed(checkListUpdateTask, 500);

		if(usersListAdapter != null){
			usersListAdapter.updateNow();
		}

		checkForListUpdate(true);
	}

	@Override
	public void initToolbar() {
		super.initToolbar();

		boolean isInsideRadarFragment = getParentFragment() instanceof RadarFragment;

	}

	/**
	 * Builds a new view each time. The adapter is created later by initListAdapter, and the
	 * recycler starts at alpha 0, so it only becomes visible through the fade paths in
	 * checkForListUpdate.
	 */
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);


		animationRunning = false;
		if(usersListAdapter != null){
			usersListAdapter.resetUpdateFlag();
		}

        Logger2.debug("FlirtRadarAsListFragment", "RadarListDebug:     onCreateView()");

		rootView = inflater.inflate(R.layout.fragment_flirt_radar_as_list, container, false);



		noUsersFoundContainer = rootView.findViewById(R.id.flirtradar_list_no_users_found_container);


		setAgeRangeButton = rootView.findViewById(R.id.flirtradar_list_btn_set_age_range);


		radarRecyclerView = rootView.findViewById(R.id.flirtradar_list_recyclerview);
		radarRecyclerView.setAlpha(0f);

		final MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);


		// Height of the main activity's bottom navigation, read once here and passed to the item
		// decoration.
		int bottomNavHeight = MainActivity.getInstance().altBottomNavigation.getHeight();


		radarRecyclerView.addItemDecoration(new UsersListItemDecoration(MyApplication.getInstance(), bottomNavHeight));
		radarRecyclerView.setHasFixedSize(true);
		radarRecyclerView.setLayoutManager(layoutManager);


		radarRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);


				final RecyclerView.Adapter adapterRef = usersListAdapter;
				if(adapterRef != null){

					final int lastCompletelyVisibleItem = layoutManager.findLastVisibleItemPosition();


					// Position from which more profiles are requested
					int typeLoadMore = -1;

					// Load-more threshold position: up to 30 items it is 6, up to 60 it is 31,
					// otherwise 80% rounded; for example, 75 items gives round(60.0) = 60.
					if(adapterRef.getItemCount() <= 30){
						typeLoadMore = 6;
					}else if( adapterRef.getItemCount() <= 60){
						typeLoadMore = 31;
					}else{
						typeLoadMore = (int) Math.round(adapterRef.getItemCount() * 0.8);
					}


					// Acts only when the last visible position changes, so small scrolls within
					// the same row do not repeat requests.
					if(lastVisibleItem != lastCompletelyVisibleItem){

						lastVisibleItem = lastCompletelyVisibleItem;



						int actualListItemCount  = usersListAdapter.getBodyItemCount();

						boolean mustRefreshList = DataCachingManager.getInstance().isListNeedsRefresh(listType);

						int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();

						if ( lastVisibleItem >= typeLoadMore && ((lastItemCount != actualListItemCount) || mustRefreshList) ) {


							// A stale cache reloads from offset 0; otherwise the next page starts
							// at the current body count, and only while some item is visible.
							if(mustRefreshList){
								requestRadarProfiles(0);
							}else{
								if(firstVisiblePosition >= 0){
									requestRadarProfiles(actualListItemCount);
								}
							}

						}

					}

				}
			}
		});

		// Assigned before onResume runs attachListeners and before any request reads it.
		swipeRefreshLayout = rootView.findViewById(R.id.flirtradar_swipe_to_refresh_widget);



		// Bound to the view's lifetime and unregistered in onDestroyView.
		LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(locationStateReceiver, new IntentFilter("DEVICE_LOCATION_MANAGER_LOCATION_PROVIDER_STATE_CHANGED"));


		return rootView;
	}

	/**
	 * Detaches adapter and scroll listeners and nulls the view fields, so posted runnables and
	 * receivers see null and skip. Nulling the adapter makes the next onCreateView build a fresh
	 * one. Any failure is reported through ErrorReporter instead of being thrown.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		try{

			radarRecyclerView.setAdapter(null);


			radarRecyclerView.clearOnScrollListeners();

			radarRecyclerView = null;


			rootView = null;

			noUsersFoundContainer = null;
			setAgeRangeButton = null;


			if(ageRangeDialog != null){
				ageRangeDialog.dismissIfType(-1);
				ageRangeDialog.release();
			}


			usersListAdapter = null;
			profileList = null;

			LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(locationStateReceiver);


		}catch (Throwable t){
			ErrorReporter.logException(t);
		}
	}

	/**
	 * Creates one PropertiesBottomSheet on first click and reuses it; onDestroyView dismisses and
	 * releases it.
	 */
	private final View.OnClickListener ageRangeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {

			if(view.getId() == R.id.flirtradar_list_btn_set_age_range){
				Logger2.debug("FlirtRadarAsListFragment", "ageRangeDebug:    _localOnClickListener - _setAgeRangeButton");

				if(ageRangeDialog == null){
					ageRangeDialog = new PropertiesBottomSheet();
				}

				ageRangeDialog.showSheetWithCallback(6, true, null);
			}

		}
	};

	/**
	 * Passed to the adapter's updateList. It waits 50 ms (100 on low-memory devices), then fades
	 * alpha to 1 over 200 ms, holding animationRunning true until the animation ends. If the view
	 * is gone or the app is in the background it only clears the flag.
	 */
	private final Runnable fadeInRunnable = new Runnable() {
		@Override
		public void run() {

			long animationOffset = 50;



			if (MyApplication.getInstance().isLowMemoryDevice()) {

				animationOffset = 100;


			}



			if(radarRecyclerView != null && MainActivity.getInstance().isInForeground()){



				radarRecyclerView.animate().alpha(1.0f).setStartDelay(animationOffset).setDuration(200).setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationStart(@NonNull Animator animation) {
						super.onAnimationStart(animation);

						animationRunning = true;
					}

					@Override
					public void onAnimationEnd(@NonNull Animator animation) {
						super.onAnimationEnd(animation);

						animationRunning = false;
					}
				});

			}else{

				animationRunning = false;
			}
		}
	};

	/**
	 * Footer callback set in initListAdapter: leaves the radar list for the search page.
	 */
	@Override
	public void openSearchPage(){

		ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
	}


}
