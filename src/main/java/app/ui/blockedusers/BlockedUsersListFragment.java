/*
 * Shows the cached blocked-profiles list in a two-column recycler grid, fetches it in pages of 90
 * through DataService, and reloads when local broadcasts report new data. onResume registers the
 * two receivers and runs checkForListUpdate. That method builds or reattaches the adapter, then
 * either requests page 0 when the DataCachingManager list is missing or stale, or refreshes the
 * adapter in place. The scroll listener requests the next page once the last visible position
 * passes a threshold. loadedOffset, stored from the request-finished broadcast, stops the same
 * offset being requested twice, and the animating flag decides whether a refresh may reset the
 * grid's alpha.
 */
package app.ui.blockedusers;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

import java.io.Serializable;

public class BlockedUsersListFragment extends BaseFragment {

    private View rootView;
    private MyRecyclerView recyclerView;
    private UsersListAdapter usersAdapter;
    private UserListAdapter usersList;

    /**
     * Key for every DataCachingManager lookup in this fragment and the list type given to the
     * adapter.
     */
    private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.BLOCKED;
    /**
     * Last visible position seen by the scroll listener; a page check runs only when this changes,
     * so repeated scroll callbacks at one position do nothing.
     */
    private int lastVisiblePosition = 0;
    /**
     * True while a fade-in is pending or running; while set, the direct-update path of
     * checkForListUpdate leaves the alpha alone instead of forcing it to 1.
     */
    private boolean animating;
    /**
     * Offset carried by the last request-finished broadcast (0 when the extra is absent); the
     * scroll listener sends no request while the adapter's body item count equals it.
     */
    private int loadedOffset = 0;

    /**
     * Reacts to cache-change broadcasts: an extra naming BLOCKED_LIST_LAST_ACTION_DATE as the
     * source is ignored, and any other extra or none triggers a refreshing list check.
     */
    private final BroadcastReceiver cachedProfilesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each receiver drops broadcasts once the activity is finishing or the fragment is
            // detached or being removed, so no view work runs on a dying screen.
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                Serializable extra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                if (extra instanceof LastActionSourceIdentifier && (LastActionSourceIdentifier) extra == LastActionSourceIdentifier.BLOCKED_LIST_LAST_ACTION_DATE) {
                } else {
                    checkForListUpdate(true);
                }
            }
        }
    };

    /**
     * Runs when a blocked-list API request finishes: stores the offset, stops the swipe spinner,
     * hides the overlay loader and re-checks the list.
     */
    private final BroadcastReceiver blockedListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("BlockedUsersListFragment", "blockedUsersListDebug:     _handleBlockedUsersListReceived()");

            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
                loadedOffset = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);

                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // Hide overlay loading
                ViewManager.getInstance().hideLoadingSymbol2();

                // The recycler update is forced only when the adapter is missing or empty; with
                // items already shown, refresh is false, so checkForListUpdate only redoes the
                // adapter binding and the stale-list check.
                checkForListUpdate(usersAdapter == null || usersAdapter.getBodyItemCount() == 0);
            }
        }
    };

    /**
     * Called from onResume and undone in onPause, so both receivers and the swipe listener are
     * active only while the fragment is resumed.
     */
    private void registerReceivers () {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedProfilesReceiver, new IntentFilter("NOTIF_CACHED_BLOCKED_PROFILES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(blockedListReceiver, new IntentFilter("NOTIF_API_GET_BLOCKED_PROFILES_LIST_REQUEST_FINISHED"));

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
        }
    }

    /**
     * refresh selects whether the recycler is updated after the cache check; with false, only the
     * adapter binding and a possible request for a missing or stale list happen.
     */
    private void checkForListUpdate(boolean refresh) {
        Logger2.log("BlockedUsersListFragment","blockedUsersListDebug:     _checkForListUpdate()");

        if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving()) {
            // 1) Lets get the lists and init the listAdapter.
            initListAdapter();

            // 2) Check if we have a valid and updated list available. If not
            // request it via the API. Else lets refresh the list
            if (DataCachingManager.getInstance().getProfileList(listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
                // Lets request the initial list via the API first.
                Logger2.log("BlockedUsersListFragment","blockedUsersListDebug:     _checkForListUpdate() - list is null or must be refreshed()");
                // Always restarts from offset 0, which also shows the loading symbol.
                requestBlockedProfiles(0);
            } else {
                // An empty cached list navigates back one screen, but the method still goes on to
                // update the adapter below.
                if (DataCachingManager.getInstance().getProfileList(listType).size() <= 0) {
                    ViewManager.getInstance().goBackOnce();
                }

                // 3) Update the recyclerview
                Logger2.log("BlockedUsersListFragment","blockedUsersListDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
                if (recyclerView != null && recyclerView.getAdapter() != null && refresh) {
                    // Only the adapter this fragment owns is updated; any other adapter on the
                    // recycler is left untouched.
                    if (usersAdapter != null && usersAdapter == recyclerView.getAdapter()) {
                        int currentFirstCompletelyVisibleItemPosition = -1;
                        if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                            currentFirstCompletelyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                            currentFirstCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                        }

                        // Prevent updating when we start with scrollPosition == 0 andOne item is only loaded.
                        if ((recyclerView.getAlpha() == 0.0f || recyclerView.getAlpha() == 1.0f) && (currentFirstCompletelyVisibleItemPosition < 0 ||
                                (DataCachingManager.getInstance().getProfileList(listType).size() > 0 && usersAdapter.getBodyItemCount() == 0))) {
                            // Set before updateList, so a refresh arriving meanwhile takes the
                            // else branch without forcing alpha back to 1 until the fade ends.
                            animating = true;
                            recyclerView.setAlpha(0.0f);
                            usersAdapter.updateList(fadeInRunnable);
                        } else {
                            if (!animating) {
                                recyclerView.setAlpha(1.0f);
                            }
                            usersAdapter.updateNow();
                        }
                    }
                }
            }
        }
    }

    @Override
    public void initToolbar() {
        super.initToolbar();

        if (toolbar != null) {
            String fragmentTitle = getString(R.string.settings_blocked_view_title);
            toolbar.setTitle(fragmentTitle);
        }
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // The view is recreated hidden at alpha 0, so the fade state is reset. The adapter
        // survives view recreation in its field, which is why its update flag is cleared here too.
        super.onCreateView(inflater, container, savedInstanceState);

        animating = false;
        if (usersAdapter != null) {
            usersAdapter.resetUpdateFlag();
        }

        // 1. Inflate the xml which gives you a root View
        rootView = inflater.inflate(R.layout.fragment_blocked_users_list, container, false);
        recyclerView = (MyRecyclerView) rootView.findViewById(R.id.blocked_users_list_recyclerview);
        // Starts invisible; fadeInRunnable or the direct-update path in checkForListUpdate makes
        // it visible later.
        recyclerView.setAlpha(0.0f);

        // 2. Get a reference to recycler view
        // 3. Choose the LayoutManager for recyclerView
        final MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        final UsersListItemDecoration itemDecoration = new UsersListItemDecoration(MyApplication.getInstance(), 0);
        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);

        // 4. Scroll Listener for Lazy Loading!
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (usersAdapter != null) {
                    int currentLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int itemsCount = usersAdapter.getItemCount();
                    int loadingThreshold;

                    // The threshold grows with the list. Up to 30 items, the next page loads past
                    // position 6; up to 60, past position 31; beyond that, at 80% of the count, so
                    // 100 items gives round(80.0) = 80.
                    if (itemsCount <= 30) {
                        loadingThreshold = 6;
                    } else if (itemsCount <= 60) {
                        loadingThreshold = 31;
                    } else {
                        loadingThreshold = (int) Math.round(itemsCount * 0.8);
                    }

                    if (lastVisiblePosition != currentLastVisibleItemPosition) {
                        lastVisiblePosition = currentLastVisibleItemPosition;

                        int loadingOffset = usersAdapter.getBodyItemCount();

                        // The body item count serves as the next page's offset; when it equals
                        // loadedOffset, the last finished request already reported that offset, so
                        // nothing is sent.
                        if ((currentLastVisibleItemPosition >= loadingThreshold) && (loadedOffset != loadingOffset)) {
                            Logger2.log("BlockedUsersListFragment","lazyLoadingDebug:     onScrolled() - currentLastVisibleItemPosition " + currentLastVisibleItemPosition + " with itemsCount = " + itemsCount + " loadingThreshold = " + loadingThreshold);
                            // A stale list reloads from offset 0 instead of appending; otherwise
                            // the next page is fetched only while the layout has a visible item.
                            if (DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
                                requestBlockedProfiles(0);
                            } else {
                                if (layoutManager.findFirstVisibleItemPosition() >= 0) {
                                    requestBlockedProfiles(loadingOffset);
                                }
                            }
                        }
                    }
                }
            }
        });

        // swipeRefreshLayout comes from BaseFragment; its refresh listener is attached in
        // registerReceivers on resume, not here.
        swipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.blocked_users_list_swipe_to_refresh_widget);

        // 5. return the root view
        return rootView;
    }

    /**
     * Also stops any spinner still running, so a paused fragment never shows one.
     */
    private void unregisterReceivers () {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedProfilesReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(blockedListReceiver);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onPause() {
        // Receivers go first so no broadcast reaches the fragment after it pauses; clearing
        // animating and the adapter's update flag lets the next resume start a fresh fade or
        // update.
        unregisterReceivers();
        animating = false;
        if (usersAdapter != null) {
            usersAdapter.resetUpdateFlag();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger2.log("BlockedUsersListFragment", "blockedUsersListDebug:     onResume()");
        // Registered before the first check, so the finish broadcast of a request started by
        // checkForListUpdate is not missed.
        registerReceivers();
        super.onResume();

        if (usersAdapter != null) {
            usersAdapter.updateNow();
        }
        checkForListUpdate(true);
    }

    /**
     * Creates the adapter once and keeps it across view recreation: a non-empty cache fills it
     * with a fade-in, and an empty or missing cache fills it with an immediate update.
     */
    private void initListAdapter() {
        Logger2.log("BlockedUsersListFragment", "blockedUsersListDebug:     _initListAdapter()");

        if (usersAdapter == null) {
            Logger2.log("BlockedUsersListFragment", "blockedUsersListDebug:     - _initListAdapter() - _usersListAdapter == null");
            usersAdapter = new UsersListAdapter(listType, true);
            usersAdapter.setListTag("BlockedUsersListFragment");

            if (DataCachingManager.getInstance().getProfileList(listType) != null && DataCachingManager.getInstance().getProfileList(listType).size() > 0) {
                usersAdapter.updateList(fadeInRunnable);
            } else {
                usersAdapter.updateNow();
            }
        }

        // Always assign the recycler (if updated again) to the adapter!
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter() != usersAdapter) {
            Logger2.log("BlockedUsersListFragment", "blockedUsersListDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
            recyclerView.setAdapter(usersAdapter);
        }
    }

    /**
     * Passed to UsersListAdapter.updateList. It fades the grid to alpha 1 over 200 ms after a 100
     * ms delay on low-memory devices, or 50 ms otherwise. If the view or activity is gone, it only
     * clears animating, so later refreshes can set the alpha directly.
     */
    private final Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            long mDelay = MyApplication.getInstance().isLowMemoryDevice() ? 100 : 50;

            if (recyclerView != null && MainActivity.getInstance().isActivityAlive()) {
                recyclerView.animate().alpha(1.0f)
                        .setStartDelay(mDelay)
                        .setDuration(200L)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                                super.onAnimationStart(animation);
                                animating = true;
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                super.onAnimationEnd(animation);
                                animating = false;
                            }
                        });
            } else {
                animating = false;
            }
        }
    };

    private void requestBlockedProfiles (int offset) {
        Logger2.log("BlockedUsersListFragment", "blockedUsersListDebug:     _requestBlockedProfiles(offset = " + offset +")");

        // Offsets above 1010 send no request, and each request asks for 90 profiles. The loading
        // symbol shows for offset 0 and for offsets of 90 or more, so an offset such as 45 loads
        // without it.
        if (offset <= 1010) {
            DataService dataService = DataService.getInstance();

            if (offset == 0 || offset >= 90) {
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }

            dataService.requestBlockedUsersList(90, offset, true);
        }
    }

    /**
     * Once the first run is completed, a swipe only stops the spinner; otherwise, and only when an
     * adapter exists, the list reloads from offset 0.
     */
    private void onRefreshRequested() {
        if (MainActivity.getInstance().hasCompletedFirstRun()) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (usersAdapter != null) {
                requestBlockedProfiles(0);
            }
        }
    }
}
