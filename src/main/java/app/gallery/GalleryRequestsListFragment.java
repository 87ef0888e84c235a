/*
 * Shows gallery request profiles from a cached list in a two-column grid, and loads more pages
 * from the data service as the user scrolls or pulls to refresh. Three local broadcast receivers
 * are registered in onResume and removed in onPause. One re-checks the list when the cache
 * changes, one records the finished request's offset and stops the spinners, and one stops
 * pull-to-refresh on this list's errors. Each path ends in checkForListUpdate3, which attaches the
 * adapter and then either fetches the first page or refreshes the grid, either at once or with a
 * fade-in. The animating flag is shared by that method, the fade runnable and its animation
 * listener.
 */
package app.gallery;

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
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.MyGridLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.constants.Identifiers;

import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

import dating.tindoo.app.R;

import java.io.Serializable;

public class GalleryRequestsListFragment extends BaseFragment
{
    /**
     * True while the grid is hidden for a rebuild or fading in; while it is set,
     * checkForListUpdate3 does not snap alpha to 1, so a running fade is not cut short.
     */
    private boolean animating;

    /**
     * Fixed list type that keys every cache lookup and the adapter, so this fragment only ever
     * shows gallery requests.
     */
    @NonNull private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.GALLERY_REQUEST;
    @Nullable private View rootView = null;

    @Nullable private UserListAdapter listData;
    @Nullable private UsersListAdapter requestsAdapter;
    @Nullable private MyRecyclerView recyclerView;

    /**
     * Last index reported by findLastVisibleItemPosition; onScrolled acts only when this changes,
     * so repeated scroll events at one position send no duplicate page requests.
     */
    private int lastVisiblePosition = 0;
    /**
     * Offset carried by the last finished-request broadcast; scroll paging is skipped while it
     * equals the adapter's body item count.
     */
    private int lastRequestOffset = 0;

    /**
     * Re-checks the list with a forced refresh whenever the cached list changes, unless the
     * broadcast names the last-action-date source.
     */
    @NonNull private final BroadcastReceiver cachedListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            // checkForListUpdate3 touches the views, so broadcasts that arrive while the activity
            // finishes or the fragment is detaching are dropped.
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) return;

            final Serializable dataExtra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
            // A missing or non-identifier extra also triggers the check; only that one source
            // identifier is ignored.
            if(!(dataExtra instanceof LastActionSourceIdentifier) ||(LastActionSourceIdentifier) dataExtra != LastActionSourceIdentifier.GALLERY_REQUEST_LIST_LAST_ACTION_DATE) {

                checkForListUpdate3(true);
            }

        }
    };
    /**
     * Stores the offset of the finished request, stops both loading indicators and re-checks the
     * list; the re-check forces a refresh only when listData is null or empty.
     */
    @NonNull private final BroadcastReceiver listFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) return;
            // Falls back to 0 when the broadcast carries no offset.
            lastRequestOffset = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);
            if (swipeRefreshLayout != null) {

                swipeRefreshLayout.setRefreshing(false);
            }
            ViewManager.getInstance().hideLoadingSymbol2();
            checkForListUpdate3(listData == null || listData.getDataItemCount() == 0);
        }
    };
    /**
     * Reacts only to errors for this list's request code, and only stops the pull-to-refresh
     * spinner; errors from other requests are ignored.
     */
    @NonNull private final BroadcastReceiver errorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) return;

            final DataServiceGlobals.RequestIdentifier requestCode = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
            if(requestCode == DataServiceGlobals.RequestIdentifier.GALLERY_REQUEST_PROFILES_LIST) {
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // The adapter outlives the view, so a rebuilt view starts with no fade flagged and the
        // adapter's update flag reset.
        animating = false;
        if (requestsAdapter != null)
        {
            requestsAdapter.resetUpdateFlag();
        }

        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     onCreateView()");

        this.rootView = inflater.inflate(R.layout.fragment_gallery_requests_list, container, false);

        recyclerView = this.rootView.findViewById(R.id.gallery_requests_list_recyclerview);
        // The grid starts invisible; checkForListUpdate3 later shows it directly or fades it in
        // through scrollAnimationRunnable.
        recyclerView.setAlpha(0);
        MyGridLayoutManager gridLayoutManager = new MyGridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
        recyclerView.addItemDecoration(new UsersListItemDecoration(MyApplication.getInstance(), 0));
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(gridLayoutManager);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            /**
             * Callback method to be invoked when the RecyclerView has been scrolled. This will be
             * called after the scroll has completed.
             *
             * @param recyclerView The RecyclerView which scrolled.
             * @param dx           The amount of horizontal scroll.
             * @param dy           The amount of vertical scroll.
             */
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                final RecyclerView.Adapter requestsAdapter = GalleryRequestsListFragment.this.requestsAdapter;
                if(requestsAdapter != null)
                {
                    int currentLastVisibleItemPosition = gridLayoutManager.findLastVisibleItemPosition();
                    final int itemsCount = requestsAdapter.getItemCount();
                    // Index the last visible item must reach before the next page is requested: 20
                    // items gives 6, 45 items gives 31, and 100 items gives round(80.0) = 80.
                    final int loadingThreshold
                        = itemsCount <= 30
                        ? 6
                        : itemsCount <= 60
                            ? 31
                            : (int) Math.round(itemsCount*0.8);

                    if(lastVisiblePosition != currentLastVisibleItemPosition)
                    {
                        lastVisiblePosition = currentLastVisibleItemPosition;
                        final int bodyItemCount = GalleryRequestsListFragment.this.requestsAdapter.getBodyItemCount();
                        if(currentLastVisibleItemPosition >= loadingThreshold && lastRequestOffset != bodyItemCount)
                        {
                            Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "lazyLoadingDebug:     onScrolled() - currentLastVisibleItemPosition " + currentLastVisibleItemPosition + " with itemsCount = " + itemsCount + " loadingThreshold = " + loadingThreshold);
                            // A stale cache restarts from offset 0 instead of appending; otherwise
                            // the next page starts at the body item count, but only once the
                            // layout manager reports a laid-out first item (it returns -1 when
                            // there is none).
                            if (DataCachingManager.getInstance().isListNeedsRefresh(listType))
                            {
                                requestList3(0);
                            }
                            else if (gridLayoutManager.findFirstVisibleItemPosition() >= 0)
                            {
                                requestList3(bodyItemCount);
                            }
                        }
                    }
                }
            }
        });

        // The refresh listener is set in attachListeners4, so pull-to-refresh is live only between
        // onResume and onPause.
        swipeRefreshLayout = rootView.findViewById(R.id.gallery_requests_list_swipe_to_refresh_widget);

        return rootView;
    }

    @Override
    public void onPause() {

        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     onPause()");

        // Receivers and callbacks go first, so no broadcast reaches this fragment while it is
        // paused.
        detachListeners4();
        animating = false;
        if (requestsAdapter != null)
        {
            requestsAdapter.resetUpdateFlag();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     onResume()");

        // Receivers are registered before the check below, so the finished broadcast of any
        // request it starts can be received.
        attachListeners4();
        super.onResume();
        if (requestsAdapter != null)
        {
            requestsAdapter.updateNow();
        }
        checkForListUpdate3(true);
    }

    /**
     * Registers the same receiver instances that detachListeners4 removes, so the two must stay
     * paired. It needs onCreateView to have run, because swipeRefreshLayout is used without a null
     * check.
     */
    private void attachListeners4() {
        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     attachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedListReceiver, new IntentFilter("NOTIF_CACHED_GALLERY_REQUESTS_PROFILES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(listFinishedReceiver, new IntentFilter("NOTIF_API_GET_GALLERY_REQUEST_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        // The container holds a single static callback, so this assignment replaces whatever
        // listener was set before.
        GalleryAccessAndRequestsContainerFragment.galleryRequestsListListener = this::onCachedListChanged;
        swipeRefreshLayout.setOnRefreshListener(this::onRefreshRequested);
    }

    /**
     * Called from the container fragment; the parameter shadows the field, and only the value 0
     * scrolls the grid to the top.
     */
    private void onCachedListChanged(int listType) {
        if(listType == 0)
        {
            scrollRecyclerToTop(recyclerView);
        }
    }

    /**
     * Also stops the spinner; the null check covers a pause before the view exists.
     */
    private void detachListeners4() {
        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     detachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedListReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(listFinishedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(errorReceiver);
        GalleryAccessAndRequestsContainerFragment.galleryRequestsListListener = null;
        if(swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Central refresh path used by onResume and both receivers; forceRefresh decides whether an
     * up-to-date cached list is pushed into the grid again.
     */
    private void checkForListUpdate3(boolean forceRefresh) {

        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     checkForListUpdate()");
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) return;
        // Attaches the adapter before any branch runs; this needs recyclerView to be set, because
        // initListAdapter uses it without a null check.
        initListAdapter();

        // A missing or stale cache fetches the first page; requestList3 shows the loading symbol
        // only when this page is current.
        if(DataCachingManager.getInstance().getProfileList(listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(listType))
        {
            Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     _checkForListUpdate() - list is null or must be refreshed()");
            requestList3(0);
        }
        else if(isGalleryRequestsPageShown())
        {
            Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
            if(recyclerView != null && recyclerView.getAdapter() != null && forceRefresh
                    && requestsAdapter != null && requestsAdapter == recyclerView.getAdapter())
            {
                // -1 when no item is completely visible or the layout manager is of another type.
                int firstVisibleItemPosition = recyclerView.getLayoutManager() instanceof GridLayoutManager
                        ? ((GridLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition()
                        : recyclerView.getLayoutManager() instanceof LinearLayoutManager
                            ? ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition()
                            : -1;


                // Updates at once when a fade is midway (alpha strictly between 0 and 1), or when
                // an item is fully visible and either the cached list is empty or the adapter
                // already holds body items. Otherwise the grid is hidden and rebuilt with a fade.
                if((recyclerView.getAlpha() != 0 && recyclerView.getAlpha() != 1) || (firstVisibleItemPosition >= 0 && (DataCachingManager.getInstance().getProfileList(listType).size() <= 0 || requestsAdapter.getBodyItemCount() != 0)))
                {
                    // Alpha is forced to 1 only when no fade is running.
                    if(!animating) {

                        recyclerView.setAlpha(1);
                    }
                    requestsAdapter.updateNow();
                    return;
                }
                // Marks the fade before hiding the grid; the runnable passed to updateList fades
                // it back in and clears the flag through its listener or its else branch.
                animating = true;
                recyclerView.setAlpha(0);
                requestsAdapter.updateList(scrollAnimationRunnable);
            }
        }
    }

    /**
     * Creates the adapter once per fragment instance and reattaches it when the recycler has none
     * or a different one, as after the view is rebuilt.
     */
    private void initListAdapter() {

        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     _initListAdapter()");
        if(requestsAdapter == null) {
            Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     - _initListAdapter() - _usersListAdapter == null");
            requestsAdapter = new UsersListAdapter(listType, true);
            requestsAdapter.updateNow();
        }
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter() != requestsAdapter) {

            Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
            recyclerView.setAdapter(requestsAdapter);
        }
    }

    /**
     * Loads pages of 30. Offset 0 on the visible page always loads and shows the loading symbol;
     * any other offset up to 1010 loads, showing the symbol only from 60. Examples: 30 loads
     * silently, 60 shows it, 1020 loads nothing, and 0 while the page is hidden loads silently.
     */
    private void requestList3(int requestsOffset) {

        Logger2.log(GalleryRequestsListFragment.class.getSimpleName(), "GalleryRequestsListDebug:     requestList(offset = "+requestsOffset+")");

        final DataService dataService = DataService.getInstance();
        if(requestsOffset == 0 && isGalleryRequestsPageShown())
        {
            ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            dataService.loadGalleryRequestUsers(30, requestsOffset);
        }
        else if(requestsOffset <= 1010)
        {
            if(requestsOffset >= 60)
            {
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }
            dataService.loadGalleryRequestUsers(30, requestsOffset);
        }
    }

    private boolean isGalleryRequestsPageShown() {
        return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_GALLERY_REQUESTS_LIST;
    }

    /**
     * Stops the spinner without loading once the main activity reports a completed first run;
     * otherwise reloads from offset 0, but only if an adapter exists.
     */
    private void onRefreshRequested() {

        if(MainActivity.getInstance().hasCompletedFirstRun())
        {
            swipeRefreshLayout.setRefreshing(false);
        }
        else
        {
            if(requestsAdapter != null) {requestList3(0);}
        }
    }

    /**
     * Fades the grid in over 200 ms after a 100 ms delay on low-memory devices, or 50 ms
     * otherwise. When there is no view or the activity is gone, it clears animating directly so
     * that later updates are not held back.
     */
    private final Runnable scrollAnimationRunnable = new Runnable() {
        @Override
        public void run() {
            long delay = MyApplication.getInstance().isLowMemoryDevice() ? 100 : 50;
            if(recyclerView != null && MainActivity.getInstance().isActivityAlive()) {
                recyclerView.animate().alpha(1).setStartDelay(delay).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(@NonNull Animator animation)
                    {
                        super.onAnimationEnd(animation);
                        animating = false;
                    }

                    @Override
                    public void onAnimationStart(@NonNull Animator animation) {
                        super.onAnimationStart(animation);
                        animating = true;
                    }
                });
            }
            else
            {
                animating = false;
            }
        }
    };
}
