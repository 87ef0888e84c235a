/*
 * Shows search results as a two-column grid of user profiles built from a cached list, and loads
 * more profiles from the data service as the user scrolls. onResume registers three local
 * broadcast receivers and checks whether the cache must be reloaded, and onPause unregisters them,
 * so broadcasts are handled only while the fragment is resumed. Each request sent by
 * requestSearchProfiles ends in a request-finished broadcast that stores the request's offset, and
 * the scroll listener compares that offset with the adapter's body item count before asking for
 * the next page. The adapter outlives the view and is set again on each new RecyclerView by
 * initListAdapter.
 */
package app.search;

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
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.RequestDataContainer.SearchPreferencesRequestContainer;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.ViewManager;
import com.example.myapp.constants.Identifiers;

import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

import dating.tindoo.app.R;

import java.io.Serializable;
import java.util.ArrayList;

public class SearchUsersListFragment extends BaseFragment {
    private static final String TAG = "SearchUsersListFragment";

    private MyRecyclerView recyclerView;
    private UsersListAdapter adapter;
    /**
     * Set to true when checkForListUpdate starts a first-page reload and on each request-finished
     * broadcast.
     */
    private boolean pendingRefresh;
    private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.SEARCH;
    private View rootView = null;
    /**
     * True while the fade-in of the list runs; cleared on each onCreateView and whenever the fade
     * cannot start.
     */
    private boolean isAnimating;

    /**
     * Last visible grid position seen by the scroll listener; paging is considered only when this
     * value changes.
     */
    private int lastVisiblePosition = 0;
    /**
     * Offset of the most recently finished search request, copied from the request-finished
     * broadcast and compared with the body item count before paging.
     */
    private int offset = 0;

    /**
     * Registers the three receivers with the application-wide LocalBroadcastManager;
     * unregisterReceivers in onPause undoes this, so broadcasts reach the fragment only between
     * onResume and onPause.
     */
    private void registerReceivers() {
        Logger2.log(TAG, "SearchUsersListDebug:     _attachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(cachedListChangedReceiver,
                        new IntentFilter("NOTIF_CACHED_SEARCH_PROFILES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(requestFinishedReceiver,
                        new IntentFilter("NOTIF_API_GET_SEARCH_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(reselectedReceiver,
                        new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));
    }

    /**
     * Decides whether the cached search list must be reloaded from the API, and otherwise
     * refreshes the attached adapter from the cache. It needs the view to exist, because
     * initListAdapter uses recyclerView, and it returns early when the activity is gone or the
     * fragment is leaving.
     */
    private void checkForListUpdate(boolean allowRefresh) {
        Logger2.log(TAG, "SearchUsersListDebug:     _checkForListUpdate()");

        if (getActivity() == null || getActivity().isFinishing() ||
                this.isDetached() || this.isRemoving()) {
            return;
        }

        boolean skipShowManageRefresh = false;

        // Makes sure the adapter exists and is set on the current RecyclerView before the cache is
        // read, so updateNow below acts on the visible list.
        initListAdapter();

        ArrayList<UserProfile> currentList = DataCachingManager.getInstance().getProfileList(listType);
        boolean isListNeedsRefresh = DataCachingManager.getInstance().isListNeedsRefresh(listType);

        if (currentList == null || isListNeedsRefresh) { // refresh list from api
            Logger2.log(TAG, "SearchUsersListDebug:     _checkForListUpdate()"
                    + " - list is null or must be refreshed()");

            // A reload is sent when allowRefresh is false, when a refresh is flagged and the
            // cached list already has items, when the search filter has a non-zero latitude or
            // longitude, when the data service has a location, or when coarse location is granted
            // and the billing manager reports location as enabled. With a null list, no location
            // source and allowRefresh true, nothing is requested and only the adapter update below
            // can run.
            if (!allowRefresh
                    || (isListNeedsRefresh && currentList != null && currentList.size() >= 1)
                    || (DataCachingManager.getInstance().getProductFilter() != null
                            && (DataCachingManager.getInstance().getProductFilter().getLatitude() != 0f
                                    || DataCachingManager.getInstance().getProductFilter().getLongitude() != 0f))
                    || DataService.getInstance().hasLocation()
                    || (ContextCompat.checkSelfPermission(MyApplication.getInstance(),
                            Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                            && MainActivity.getInstance().getBillingManager().isLocationEnabled()))
            {
                pendingRefresh = true;
                // the adapter is updated once the request has finished
                skipShowManageRefresh = true;
                requestSearchProfiles(0); // refresh list
            }
        }

        // The adapter is refreshed here only while search is the current page, and only if the
        // RecyclerView holds this fragment's own adapter instance.
        if (isSearchPage()) {
            if (recyclerView != null && recyclerView.getAdapter() != null) {
                 if (!skipShowManageRefresh) {
                     if (recyclerView != null &&
                             adapter != null &&
                             recyclerView.getAdapter() != null &&
                             adapter == recyclerView.getAdapter()) {
                         adapter.updateNow();
                     }
                }
            }
        }
    }

    /**
     * Removes the same three receivers that registerReceivers adds.
     */
    private void unregisterReceivers() {
        Logger2.log(TAG, "SearchUsersListDebug:     _detachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(cachedListChangedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(requestFinishedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(reselectedReceiver);
    }

    /**
     * Runs the full list check on each cache-change broadcast. When the extra is a
     * LastActionSourceIdentifier, it tells which part of the cache changed.
     */
    private final BroadcastReceiver cachedListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() == null || getActivity().isFinishing() ||
                    SearchUsersListFragment.this.isDetached() || SearchUsersListFragment.this.isRemoving()) {
                return;
            }

            // The extra may be absent or of another type; only LastActionSourceIdentifier values
            // are inspected, and anything else falls through to the list check.
            Serializable msg = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");

            // a change of the last action date alone needs no list update
            if (msg != null && msg instanceof LastActionSourceIdentifier) {
                 LastActionSourceIdentifier lastActionSourceIdentifier =
                         (LastActionSourceIdentifier) msg;
                 if (lastActionSourceIdentifier ==
                         LastActionSourceIdentifier.SEARCH_LIST_LAST_ACTION_DATE) {
                     return;
                 }
             }

            checkForListUpdate(true);
        }
    };

    /**
     * Handles the end of a search request. It clears the search flags, hides the loading symbol,
     * records the request's offset for the scroll listener and, after a search started by a button
     * press, scrolls the list slightly to reveal the new results.
     */
    private final BroadcastReceiver requestFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // These flags are cleared before the lifecycle check, so a search that finishes while
            // the fragment is detached or being removed still counts as done.
            if (SearchConfigViewHolder.searchRequested)  {
                SearchConfigViewHolder.searchRequested = false;
                SearchConfigViewHolder.changed = false;
            }

            pendingRefresh = true;
            if (getActivity() == null || getActivity().isFinishing() ||
                    SearchUsersListFragment.this.isDetached() || SearchUsersListFragment.this.isRemoving() ) {
                return;
            }

            ViewManager.getInstance().hideLoadingSymbol2();

            // Without the data extra or a grid layout manager there is no offset to record and
            // nothing to scroll.
            if (intent == null || !intent.hasExtra("FLIRTDS_NOTIF_Param_Data_Extra") ||
                    recyclerView == null || !(recyclerView.getLayoutManager() instanceof MyGridLayoutManager)) {
                return;
            }

            // The extra must be a SearchPreferencesRequestContainer; any other Serializable type
            // here throws ClassCastException.
            SearchPreferencesRequestContainer data = (SearchPreferencesRequestContainer) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
            if (data != null) {
                offset = data.getOffset();
                if (data.getByButtonPress()) {
                        int lastCompletelyVisibleItemPosition =
                                ((MyGridLayoutManager) recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                        Logger2.log(TAG, "auto scroll to result.. lastCompletelyVisibleItemPosition: " + lastCompletelyVisibleItemPosition);

                        int itemCount = -1;
                        if (adapter != null) {
                            itemCount = adapter.getItemCount();
                        }

                        // Auto-scroll happens only near the top of the list. For example, with the
                        // last fully visible item at position 3 and 12 items loaded, the list
                        // smooth-scrolls to position 1. At position 4, or with fewer than 5 items
                        // (or -1 when there is no adapter), it stays where it is.
                        if (lastCompletelyVisibleItemPosition <= 3) {
                            // Scrolling is attempted only when the activity is alive and in the
                            // foreground, and the RecyclerView is attached, idle and not in a
                            // layout pass.
                            if (MainActivity.getInstance().isActivityAlive() &&
                                    MainActivity.getInstance().isInForeground() &&
                                    getContext() != null &&
                                    recyclerView.getLayoutManager() != null && recyclerView.getLayoutManager().isAttachedToWindow() &&
                                    !recyclerView.getLayoutManager().isSmoothScrolling() &&
                                    !recyclerView.isInLayout() && !recyclerView.isComputingLayout()) {
                                if (itemCount >= 5) {
                                    recyclerView.smoothScrollToPositionCustom( 1);
                                    Logger2.log(TAG, "auto scroll to result..");
                                }
                            }
                        }
                }
            }
        }
    };

    /**
     * Scrolls the list to the top each time the fragment-reselected broadcast arrives; the
     * intent's contents are not read.
     */
    private final BroadcastReceiver reselectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger2.log(TAG, "_handleFragmentReselected");
            scrollRecyclerToTop(recyclerView);
        }
    };

    /**
     * Creates the adapter once for the SEARCH list type and fills it from the cache; later calls
     * reuse it. Because onCreateView builds a new RecyclerView when the view is recreated, the
     * adapter is set again whenever the RecyclerView holds none or a different one. recyclerView
     * must be non-null when this runs.
     */
    private void initListAdapter() {
        Logger2.log(TAG, "SearchUsersListDebug:     _initListAdapter()");
            if (adapter == null) {
                Logger2.log(TAG, "favoritesDebug:     - _initListAdapter() - _usersListAdapter == null");
                adapter = new UsersListAdapter(listType, true);
                adapter.setListTag(TAG);
                adapter.updateNow();
            }

            if (recyclerView.getAdapter() == null ||
                    recyclerView.getAdapter() != adapter) {
                Logger2.log(TAG, "favoritesDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
                recyclerView.setAdapter(adapter);
            }
    }

    /**
     * Compares the view manager's current page with PAGE_SEARCH.
     */
    private boolean isSearchPage() {
        return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_SEARCH;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        isAnimating = false;
        // The adapter field survives view recreation, so its update flag is reset for the new view
        // before initListAdapter sets it again.
        if (adapter != null) {
            adapter.resetUpdateFlag();
        }

        Logger2.log(TAG, "SearchUsersListDebug:     onCreateView()");
        setHasOptionsMenu(true);

        rootView = inflater.inflate(R.layout.fragment_search, container, false);

        recyclerView = rootView.findViewById(R.id.search_fragment_recyclerview);

        MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2,
                RecyclerView.VERTICAL, false);

        // The decoration receives the bottom bar's height as it is at this moment; View.getHeight
        // returns 0 if the bar has not been laid out yet.
        int bottomFooterHeight = MainActivity.getInstance().altBottomNavigation.getHeight();
        UsersListItemDecoration usersListItemDecoration = new UsersListItemDecoration(MyApplication.getInstance(),
                bottomFooterHeight);
        recyclerView.addItemDecoration(usersListItemDecoration);

        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);


        // Lazy loading: on each scroll, the last visible position is compared with a threshold
        // derived from the item count, and another page is requested once the user passes it.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                RecyclerView.Adapter adapter2 = SearchUsersListFragment.this.adapter;
                if (adapter2 != null) {
                    int currentLastVisibleItemPosition =
                            layoutManager
                                    .findLastVisibleItemPosition();
                    int itemsCount = adapter2.getItemCount();

                    // Threshold examples: 30 items gives 6, 45 items gives 31, and 100 items gives
                    // round(80.0) = 80. A short first page therefore starts loading early, while
                    // longer lists load at about 80 percent.
                    int loadingThreshold = 0;
                    if (itemsCount <= 30) {
                        loadingThreshold = 6;
                    } else if (itemsCount <= 60) {
                        loadingThreshold = 31;
                    } else {
                        loadingThreshold =
                                (int) Math.round(itemsCount * 0.8);
                    }

                    // Acting only when the last visible position changes keeps repeated onScrolled
                    // calls at the same position from sending repeated requests.
                    if (lastVisiblePosition != currentLastVisibleItemPosition) {
                        lastVisiblePosition = currentLastVisibleItemPosition;

                        // The next page starts at the body item count; for example, 30 loaded
                        // profiles request offset 30.
                        int bodyItemCount = adapter.getBodyItemCount();
                        // positions are i.e. 0,1 ...11 for item count 12
                        if (currentLastVisibleItemPosition >= loadingThreshold) {
                            // No page is requested while the last finished request's offset equals
                            // the body item count, so the same offset is not asked for again.
                            if (offset != bodyItemCount) {
                                Logger2.log(TAG,
                                        "lazyLoadingDebug:     onScrolled()"
                                                +
                                                " - currentLastVisibleItemPosition " +
                                                currentLastVisibleItemPosition + " with itemsCount = "
                                                + itemsCount + " loadingThreshold = " + loadingThreshold);

                                // If the cache was flagged for refresh in the meantime, the list
                                // is reloaded from offset 0 instead of appended to.
                                if (DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
                                    requestSearchProfiles(0);
                                } else {
                                    // findFirstVisibleItemPosition returns
                                    // RecyclerView.NO_POSITION (-1) when nothing is laid out, and
                                    // then no page is requested.
                                    int firstCompletelyVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();
                                    if (firstCompletelyVisibleItemPosition >= 0) {
                                        requestSearchProfiles(bodyItemCount);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        });

        return rootView;
    }

    /**
     * Asks the data service for profiles, passing 30, the offset and the current search filter;
     * the result arrives later through the request-finished broadcast. Offsets above 1000 are
     * ignored, so paging stops there: offset 990 is requested, but 1020 is not.
     */
    private void requestSearchProfiles(int offset) {
        Logger2.log(TAG, "SearchUsersListDebug:     _requestSearchProfiles(offset = " + offset + ")");
        DataService dataService = DataService.getInstance();
        if (offset <= 1000) {
            // The loading symbol appears only for a first page or a search the user started, not
            // for pages triggered by scrolling.
            if (offset == 0 || SearchConfigViewHolder.searchRequested) {
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }

            dataService.requestNearPeopleList2(30, offset, DataCachingManager.getInstance().getProductFilter(), false);
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        MainActivity.getInstance().getBillingManager().clearListener();
    }

    @Override
    public void onPause() {
        Logger2.log(TAG, "SearchUsersListDebug:     onPause()");

        // Receivers are removed before super.onPause, and onResume registers them before
        // super.onResume, so no broadcast is handled while the fragment is paused.
        unregisterReceivers();

        // The billing manager's receivers follow the same pause/resume pairing as this fragment's
        // own receivers.
        MainActivity.getInstance().getBillingManager().unregisterReceivers();

        super.onPause();
    }

    @Override
    public void onResume() {
        Logger2.log(TAG, "SearchUsersListDebug:     onResume()");

        registerReceivers();
        super.onResume();

        // The adapter is refreshed from the cache first, and then checkForListUpdate may start a
        // reload. On the first resume the adapter is still null and is created inside
        // checkForListUpdate.
        if (adapter != null) {
            adapter.updateNow();
        }

        MainActivity.getInstance().getBillingManager().registerReceivers();

        checkForListUpdate(true);
    }

    /**
     * Fades the RecyclerView to full opacity over 200 ms after a 50 ms delay, or 100 ms on
     * low-memory devices, and keeps isAnimating true from the start to the end of the fade. If the
     * view is gone or the activity is not alive, isAnimating is simply cleared.
     */
    private final Runnable fadeInRunnable = new Runnable() {
        @Override public void run() {
            long animationDelay;

            if (MyApplication.getInstance().isLowMemoryDevice()) {
                animationDelay = 100;
            } else {
                animationDelay = 50;
            }

            if (recyclerView != null &&
                    MainActivity.getInstance().isActivityAlive()) {
                recyclerView.animate().alpha(1f).setStartDelay(animationDelay).setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                super.onAnimationEnd(animation);
                                isAnimating = false;
                            }

                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                                super.onAnimationStart(animation);
                                isAnimating = true;
                            }
                        });
            } else {
                isAnimating = false;
            }
        }
    };
}
