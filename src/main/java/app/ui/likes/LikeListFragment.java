/*
 * Shows the cached list of liked profiles in a two-column grid and keeps it in step with the data
 * layer through local broadcasts. Receivers registered in onResume and removed in onPause react to
 * cache changes, finished list requests, API errors and tab reselection; the scroll-to-top
 * receiver lives from onStart to onStop. checkForListUpdate binds the adapter, requests the first
 * page when the cache is empty or stale, and otherwise refreshes the adapter, fading the grid in
 * when nothing is shown yet. Scrolling past a threshold requests further pages of 30 starting at
 * the adapter's body count.
 */
package app.ui.likes;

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

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.constants.Identifiers;

import app.contacts.ContactsContainerFragment;
import app.decoration.FooterActionListener;
import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

import dating.tindoo.app.R;

import java.io.Serializable;

public class LikeListFragment extends BaseFragment implements FooterActionListener {

    private View rootView = null;
    private MyRecyclerView recyclerView = null;
    private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.LIKE;

    /**
     * Last visible grid position seen by the scroll listener; a page request is only considered
     * when this changes, so repeated scroll events at the same position do nothing.
     */
    private int lastVisiblePosition = 0;
    /**
     * Offset carried by the last finished-request broadcast; the scroll listener sends no request
     * while it equals the adapter's body count.
     */
    private int loadedOffset = 0;

    /**
     * True while the fade-in is pending or running, so checkForListUpdate does not force the
     * grid's alpha back to 1 in the middle of the animation.
     */
    private boolean isFadingIn;
    private UsersListAdapter adapter;
    private UserListAdapter dataSource;


    /*--------------------    BROADCAST RECEIVERS    --------------------*/

    private final BroadcastReceiver likeProfilesChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeListFragment", "favoritesDebug:     _handleCachedLikeProfilesListChanged()");
            // Broadcasts are ignored once the fragment is detached or being removed, or its
            // activity is gone or finishing, so no view or adapter work runs for a screen that is
            // going away.
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            // A change whose source is the like list's last-action date is ignored; any other
            // source, or an extra of another type or none, forces a list update.
            Serializable serial = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
            if (serial instanceof LastActionSourceIdentifier) {
                LastActionSourceIdentifier lastActionSource = (LastActionSourceIdentifier) serial;
                if (lastActionSource == LastActionSourceIdentifier.LIKE_LIST_LAST_ACTION_DATE) {
                    Logger2.log("LikeListFragment", "favoritesDebug:     _handleCachedLikeProfilesListChanged() - LastActionSourceIdentifier.LIKE_LIST_LAST_ACTION_DATE");
                    return;
                }
            }

            Logger2.log("LikeListFragment", "favoritesDebug:     _handleCachedLikeProfilesListChanged() - calling _checkForListUpdate(true)");
            checkForListUpdate(true);
        }
    };

    private final BroadcastReceiver likeListReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeListFragment", "favoritesDebug:     _handleLikeListReceived()");
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            // Stores the offset sent with the finished request, 0 when the extra is absent, for
            // the scroll listener's duplicate check.
            loadedOffset = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);
            if (swipeRefreshLayout != null) {
                swipeRefreshLayout.setRefreshing(false);
            }

            ViewManager.getInstance().hideLoadingSymbol2();

            // The update is forced when dataSource is null or holds no items; without force,
            // checkForListUpdate still binds the adapter and may request, but skips the adapter
            // refresh.
            final boolean forceUpdate = dataSource == null || dataSource.getDataItemCount() == 0;
            checkForListUpdate(forceUpdate);
        }
    };

    private final BroadcastReceiver fragmentReselectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeListFragment", "_handleFragmentReselected");
            // Any of these means the screen is not shown or not ready, so the reselection is
            // ignored.
            if (recyclerView == null
                    || getActivity() == null
                    || isDetached()
                    || isRemoving()
                    || !MainActivity.getInstance().isActivityAlive()
                    || !MainActivity.getInstance().isInForeground()
                    || getContext() == null
                    || (recyclerView.getLayoutManager() == null)) {
                return;
            }

            // Only grid and linear layout managers report a position; any other manager leaves
            // NO_POSITION.
            int firstCompletelyVisibleItemPosition = RecyclerView.NO_POSITION;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                firstCompletelyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                firstCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }

            // Positions 0 to 2 and NO_POSITION (-1) all count as at the top and broadcast a
            // rotation request; further down, the grid is scrolled to the top instead.
            if (firstCompletelyVisibleItemPosition <= 2) {
                Logger2.log("LikeListFragment", "_handleFragmentReselected FRAGMENT_ROTATION_DESIRED");
                Intent newIntent = new Intent("NOTIF_FRAGMENT_ROTATION_DESIRED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(newIntent);
            } else {
                scrollRecyclerToTop(recyclerView);
            }
        }
    };

    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeListFragment", "_handleScrollToTop");
            // Unlike the other receivers this one is registered from onStart to onStop, so it also
            // acts while the fragment is paused.
            scrollRecyclerToTop(recyclerView);
        }
    };

    private final BroadcastReceiver apiErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeListFragment", "favoritesDebug:     _handleApiError()");
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
                return;
            }

            DataServiceGlobals.RequestIdentifier reqId = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

            // Only a failure of the like-list request stops the pull-to-refresh spinner; errors
            // for other requests leave it alone.
            if (reqId == DataServiceGlobals.RequestIdentifier.LIKE_PROFILES_LIST) {
                Logger2.log("LikeListFragment", "favoritesDebug:     _handleApiError() error on loading users");
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    };

    /*--------------------    END BROADCAST RECEIVERS     --------------------*/

    private final Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.log("LikeListFragment", "rblPostUpdate");
            // Example: a low-memory device waits 100 ms before the 200 ms fade to full opacity,
            // other devices 50 ms.
            final long startDelay = (MyApplication.getInstance().isLowMemoryDevice()) ? 100 : 50;

            // With no grid or no live activity no animation starts, so the flag is cleared here;
            // left set, it would keep checkForListUpdate from restoring alpha.
            if (recyclerView == null || !MainActivity.getInstance().isActivityAlive()) {
                isFadingIn = false;
                return;
            }

            isFadingIn = true;
            recyclerView.animate().alpha(1.0f).setStartDelay(startDelay)
                    .setDuration(200).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(@NonNull Animator animation) {
                    super.onAnimationEnd(animation);
                    isFadingIn = false;
                }

                @Override
                public void onAnimationStart(@NonNull Animator animation) {
                    super.onAnimationStart(animation);
                    isFadingIn = true;
                }
            });
        }
    };

    /**
     * Called from onResume and undone by detachListeners in onPause; the pull-to-refresh hookup
     * needs swipeRefreshLayout, which onCreateView assigns.
     */
    private void attachListeners() {
        Logger2.log("LikeListFragment", "favoritesDebug:     _attachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(likeProfilesChangedReceiver, new IntentFilter("NOTIF_CACHED_LIKE_PROFILES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(likeListReceivedReceiver, new IntentFilter("NOTIF_API_GET_LIKE_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(apiErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentReselectedReceiver, new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this::refreshLikeList);
        }
    }

    private void detachListeners() {
        Logger2.log("LikeListFragment", "favoritesDebug:     _detachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(likeListReceivedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(likeProfilesChangedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(apiErrorReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(fragmentReselectedReceiver);

        // When hosted in ContactsContainerFragment, its static reselect listener is cleared.
        if (getParentFragment() instanceof ContactsContainerFragment) {
            ContactsContainerFragment.tabReselectListener = null;
        }

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Needs recyclerView from onCreateView, since initListAdapter dereferences it. A null or stale
     * cached list only triggers a request for offset 0; a usable list is re-shown only when the
     * like-list page is current, forceUpdate is set and the grid holds this fragment's adapter.
     */
    private void checkForListUpdate(final boolean forceUpdate) {
        Logger2.log("LikeListFragment", "favoritesDebug:     _checkForListUpdate()");
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }

        initListAdapter();
        if (DataCachingManager.getInstance().getProfileList(listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(listType)) {

            Logger2.log("LikeListFragment", "favoritesDebug:     _checkForListUpdate() - list is null or must be refreshed()");
            requestLikeProfiles(0);
        } else if (isOnLikeListPage()) {
            Logger2.log("LikeListFragment", "favoritesDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
            if (recyclerView != null && recyclerView.getAdapter() != null && forceUpdate) {
                if (adapter == null || adapter != recyclerView.getAdapter()) {
                    return;
                }

                adapter.updateNow();
                // NO_POSITION stays when no item is completely visible, which below counts as
                // nothing shown yet.
                int firstCompletelyVisibleItemPosition = RecyclerView.NO_POSITION;
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    firstCompletelyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    firstCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                }

                Logger2.log("LikeListFragment", "firstCompletelyVisibleItemPosition: " + firstCompletelyVisibleItemPosition + " alpha: " + recyclerView.getAlpha() + " isFadingIn? " + isFadingIn);
                // Fade the list in again when it is not mid-animation and nothing is shown yet
                if ((recyclerView.getAlpha() == 1.0f || recyclerView.getAlpha() == 0.0f)
                        && (firstCompletelyVisibleItemPosition < 0 || (DataCachingManager.getInstance().getProfileList(listType).size() > 0 && adapter.getBodyItemCount() == 0))) {
                    // Example: alpha 0 and the cache holds 12 profiles while the adapter body is
                    // empty, so alpha is set to 0 and fadeInRunnable is passed to updateList; with
                    // alpha at 0.5 a fade is in progress, so the else branch just refreshes.
                    isFadingIn = true;
                    recyclerView.setAlpha(0.0f);
                    adapter.updateList(fadeInRunnable);
                } else {
                    // Setting alpha to 1 during a fade would cut the animation short, so it
                    // happens only when no fade is pending.
                    if (!isFadingIn) {
                        recyclerView.setAlpha(1.0f);
                    }
                    adapter.updateNow();
                }
            }
        }
    }

    /**
     * The adapter is created once per fragment instance and outlives onCreateView; the grid of a
     * recreated view starts without it, so the check below binds it again.
     */
    private void initListAdapter() {
        Logger2.log("LikeListFragment", "favoritesDebug:     _initListAdapter()");
        if (adapter == null) {
            Logger2.log("LikeListFragment", "favoritesDebug:     - _initListAdapter() - _usersListAdapter == null");
            adapter = new UsersListAdapter(listType, true);
            adapter.setListTag("LikeListFragment");
            // The footer button calls back into openSearchPage through FooterActionListener.
            adapter.setFooter(getString(R.string.search_list_footer_button), this);
            // With cached items the list is filled through updateList, which receives
            // fadeInRunnable to reveal the grid that onCreateView left transparent; with no items
            // it updates at once.
            if (DataCachingManager.getInstance().getProfileList(listType) != null && DataCachingManager.getInstance().getProfileList(listType).size() > 0) {
                adapter.updateList(fadeInRunnable);
            } else {
                adapter.updateNow();
            }
        }
        if ((recyclerView.getAdapter() == null) || (recyclerView.getAdapter() != adapter)) {
            Logger2.log("LikeListFragment", "favoritesDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
            recyclerView.setAdapter(adapter);
        }
    }

    private boolean isOnLikeListPage() {
        return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LIKE_LIST;
    }

    /**
     * Expects swipeRefreshLayout assigned, since it is read without a null check. Offsets above
     * 1010 send nothing. Example: offset 0 or 30 shows the delayed loading symbol unless
     * pull-to-refresh is already spinning; offset 15 requests without it.
     */
    private void requestLikeProfiles(int offset) {
        Logger2.log("LikeListFragment", "favoritesDebug:     _requestLikeProfiles(offset = " + offset + ")");
        if (offset > 1010) {
            return;
        }

        final DataService dataService = DataService.getInstance();
        final int requestCount = 30;
        if (!swipeRefreshLayout.isRefreshing() && (offset == 0 || offset >= requestCount)) {
            ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
        }

        // Asks for a page of requestCount (30) profiles starting at offset.
        dataService.requestLikeList2(requestCount, offset);
    }

    /**
     * Pull-to-refresh handler: once the first run has completed it only stops the spinner; before
     * that, with an adapter present, it reloads from offset 0.
     */
    private void refreshLikeList() {
        if (MainActivity.getInstance().hasCompletedFirstRun()) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (adapter != null) {
            requestLikeProfiles(0);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Fade and adapter update state are reset here because the adapter can survive from an
        // earlier view of this fragment.
        this.isFadingIn = false;
        if (adapter != null) {
            adapter.resetUpdateFlag();
        }
        Logger2.log("LikeListFragment", "favoritesDebug:     onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_like_list, container, false);
        recyclerView = rootView.findViewById(R.id.like_list_recyclerview);
        // The grid starts transparent; the fade-in runnable or checkForListUpdate raise its alpha
        // later.
        recyclerView.setAlpha(0.0f);
        final MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false);

        final int bottomNavigationHeight = MainActivity.getInstance().altBottomNavigation.getHeight();
        final UsersListItemDecoration itemDecoration = new UsersListItemDecoration(MyApplication.getInstance(), bottomNavigationHeight);
        // Top margin is the tab layout height minus the smallest universal margin.
        itemDecoration.setTopMargin(MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.lov_dimens_tab_layout_height) - MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.universal_margin_padding_smallest));

        recyclerView.addItemDecoration(itemDecoration);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final RecyclerView.Adapter adapter = LikeListFragment.this.adapter;
                if (adapter == null) {
                    return;
                }

                final int currentLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                final int itemsCount = adapter.getItemCount();
                // Example: 25 items give threshold 6, 50 give 31, 100 give round(80.0) = 80.
                final int loadingThreshold = (itemsCount <= 30) ? 6 : (itemsCount <= 60) ? 31 : (int) Math.round(itemsCount * 0.8);

                if (lastVisiblePosition == currentLastVisibleItemPosition) {
                    return;
                }

                lastVisiblePosition = currentLastVisibleItemPosition;
                // Shadows the field: this is the adapter's body count, used as the next request
                // offset and compared with the offset from the last finished request.
                final int loadedOffset = LikeListFragment.this.adapter.getBodyItemCount();
                if (lastVisiblePosition >= loadingThreshold && LikeListFragment.this.loadedOffset != loadedOffset) {
                    Logger2.log("LikeListFragment", "favoritesDebug:     onScrolled() - currentLastVisibleItemPosition " + currentLastVisibleItemPosition
                            + " with itemsCount = " + itemsCount + " loadingThreshold = " + loadingThreshold);

                    // A stale cache restarts from offset 0; otherwise the next page is requested
                    // only once the layout reports a visible item.
                    if (DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
                        requestLikeProfiles(0);
                    } else {
                        if (layoutManager.findFirstVisibleItemPosition() >= 0) {
                            requestLikeProfiles(loadedOffset);
                        }
                    }
                }
            }
        });

        // Assigned last; attachListeners and requestLikeProfiles read it later.
        swipeRefreshLayout = rootView.findViewById(R.id.like_list_swipe_to_refresh_widget);
        return rootView;
    }

    @Override
    public void onPause() {
        Logger2.log("LikeListFragment", "favoritesDebug:     onPause()");
        // Receivers come off before super.onPause, so broadcasts stop touching the list once the
        // fragment is paused.
        detachListeners();
        this.isFadingIn = false;
        if (adapter != null) {
            adapter.resetUpdateFlag();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        Logger2.log("LikeListFragment", "favoritesDebug:     onResume()");
        // Listeners go on first, then the adapter refreshes and a forced update either shows the
        // cache or requests the first page.
        attachListeners();
        super.onResume();
        if (adapter != null) {
            adapter.updateNow();
        }
        checkForListUpdate(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(scrollToTopReceiver, new IntentFilter("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED"));
    }

    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(scrollToTopReceiver);
    }

    @Override
    public void openSearchPage() {
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
    }
}
