/*
 * Shows the visitors profile list as a two-column grid, filled from the list that
 * DataCachingManager caches and reloaded through DataService requests. onCreateView builds the
 * recycler and a scroll listener that asks for the next page. onResume attaches the broadcast
 * receivers, the swipe listener and the tab-reselect hook, and onPause removes them again. The
 * receivers, swipe refresh and resume all meet in checkForListUpdate. That method either requests
 * the list from offset 0 or pushes cached data into the adapter, with or without a fade-in. The
 * fields adapter, recyclerView, isFadingIn, lastVisiblePosition and lastRequestedSize carry state
 * between these paths.
 */
package app.visitors;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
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

import app.contacts.ContactsContainerFragment;

import dating.tindoo.app.R;

import app.decoration.FooterActionListener;
import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;

import java.io.Serializable;

import app.util.Logger2;

/**
 * Fragment for the visitors tab; as the FooterActionListener it handles the adapter's footer
 * button by opening the search page.
 */
public class VisitorsListFragment
        extends BaseFragment
        implements FooterActionListener {

    private static final String TAG = "VisitorsListFragment";

    /**
     * Column count of the grid; the scroll listener also uses it for its smallest threshold, 3
     * rows = 6 items.
     */
    private static final int GRID_ITEMS_PER_ROW = 2;

    /**
     * Page size of every visitors request; it also sets the scroll thresholds and the offset (60)
     * from which the loading symbol shows.
     */
    private static final int ITEMS_FETCHED_COUNT = 30;

    /**
     * Key under which DataCachingManager holds the visitors list and reports whether it needs
     * refresh.
     */
    private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.VISITORS;

    private UserListAdapter visitorList;
    private UsersListAdapter adapter;
    private MyRecyclerView recyclerView;
    /**
     * True while a fade-in is pending or running, so checkForListUpdate does not snap alpha to 1
     * in the middle of the animation.
     */
    private boolean isFadingIn;

    private View rootView = null;

    /**
     * Last visible position seen by the scroll listener, so the threshold check runs once per
     * position change and not on every scroll pixel.
     */
    private int lastVisiblePosition = 0;
    /**
     * Size reported by the last finished request; the scroll listener skips a new request while
     * the adapter's body count still equals it.
     */
    private int lastRequestedSize = 0;

    /**
     * Reacts to changes of the cached visitors list by updating the view without animation.
     */
    private final BroadcastReceiver cachedListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
//            check as a preliminary safeguard to prevent crashes
            if (isDetached() || isRemoving() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            // If the extra is missing or of another type, the instanceof check below fails and the
            // update still runs.
            Serializable serializableExtra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");

            if (serializableExtra instanceof LastActionSourceIdentifier) {
                LastActionSourceIdentifier source = (LastActionSourceIdentifier) serializableExtra;

                // Changes caused only by the visitors list last-action date are ignored and
                // trigger no reload.
                if (source == LastActionSourceIdentifier.VISITORS_LIST_LAST_ACTION_DATE) {
                    return;
                }
            }

            checkForListUpdate(true);
        }
    };

    /**
     * Runs when a visitors list request finishes: it records the returned size, stops both loading
     * indicators and refreshes the list.
     */
    private final BroadcastReceiver listRequestFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
//            check as a preliminary safeguard to prevent crashes
            if (isDetached() || isRemoving() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            Logger2.debug(TAG, "lazyLoadingDebug:     _handleVisitorsProfileListReceived() - resetting refresher");

            // Falls back to 0 when the extra is missing; the scroll listener compares this value
            // with the adapter's body count.
            lastRequestedSize = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);

            // The field is read once into a local so the null check and the call use the same
            // reference.
            final SwipeRefreshLayout swipe = swipeRefreshLayout;

            if (swipe != null) {
                swipe.setRefreshing(false);
            }

            ViewManager.getInstance().hideLoadingSymbol2();

            // The cached data goes in immediately, with the fade path open, only when no adapter
            // exists yet or it has no body items; otherwise checkForListUpdate only makes sure the
            // adapter is attached.
            boolean updateNow = adapter == null || adapter.getBodyItemCount() == 0;

            checkForListUpdate(updateNow);
        }
    };

    /**
     * Stops the pull-to-refresh spinner when a visitors list request fails; errors of other
     * requests are ignored here.
     */
    private final BroadcastReceiver apiErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
//            check as a preliminary safeguard to prevent crashes
            if (isDetached() || isRemoving() || getActivity() == null || getActivity().isFinishing()) {
                return;
            }

            Logger2.debug(TAG, "ContactsDebug:     _handleApiError()");

            DataServiceGlobals.RequestIdentifier intentExtra = (DataServiceGlobals.RequestIdentifier) intent
                    .getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

            if (intentExtra == DataServiceGlobals.RequestIdentifier.VISITORS_PROFILES_LIST && (swipeRefreshLayout != null)) {
                Logger2.debug(TAG, "ContactsDebug:     _handleApiError() - resetting refresher");

                swipeRefreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * On tab reselect the list scrolls to the top, or, if it is already near the top, a rotation
     * to another fragment is requested.
     */
    private final BroadcastReceiver fragmentReselectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, "_handleFragmentReselected");

            // Bails out if the view, the activity or the layout manager is gone, or if the app is
            // not in the foreground.
            if (recyclerView == null
                    || getActivity() == null
                    || isDetached()
                    || isRemoving()
                    || !MainActivity.getInstance().isActivityAlive()
                    || !MainActivity.getInstance().isInForeground()
                    || getContext() == null
                    || recyclerView.getLayoutManager() == null) {
                return;
            }

            // Stays -1 when the layout manager is neither type or no item is fully visible, and -1
            // passes the "near top" check below.
            int firstCompletelyVisibleItemPosition = -1;

            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            }

            // Example: position 0, 1 or 2 (the first two grid rows partly shown) or -1 sends
            // NOTIF_FRAGMENT_ROTATION_DESIRED; position 10 scrolls to the top instead.
            if (firstCompletelyVisibleItemPosition <= 2) {
                Logger2.debug(TAG, "_handleFragmentReselected FRAGMENT_ROTATION_DESIRED");

                final Intent fragmentRotationDesiredIntent = new Intent("NOTIF_FRAGMENT_ROTATION_DESIRED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(fragmentRotationDesiredIntent);
            } else {
                scrollRecyclerToTop(recyclerView);
            }
        }
    };

    /**
     * Registered in onStart and not onResume, so scroll-to-top requests are still served while the
     * fragment is started but paused.
     */
    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.debug(TAG, "_handleScrollToTop");
            scrollRecyclerToTop(recyclerView);
        }
    };

    /**
     * Passed as the completion callback of every visitors request and posted 5 seconds after
     * resume; it fetches new visitors when the counter shows some.
     */
    private final Runnable delayedLoadRunnable = this::loadNewVisitorsIfNeeded;

    /**
     * Passed to adapter.updateList; it fades the recycler from its current alpha to fully visible
     * once the adapter has applied the list.
     */
    private final Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {

            final long recyclerDelay;

            // Low-memory devices wait 100 ms before the fade starts, others 50 ms; the fade itself
            // lasts 200 ms.
            if (MyApplication.getInstance().isLowMemoryDevice()) {
                recyclerDelay = 100;
            } else {
                recyclerDelay = 50;
            }

            if (recyclerView != null && MainActivity.getInstance().isActivityAlive()) {
                recyclerView.animate()
                        .alpha(1f)
                        .setStartDelay(recyclerDelay)
                        .setDuration(200)
                        .setListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationStart(@NonNull Animator animation) {
                                super.onAnimationStart(animation);
                                isFadingIn = true;
                            }

                            @Override
                            public void onAnimationEnd(@NonNull Animator animation) {
                                super.onAnimationEnd(animation);
                                isFadingIn = false;
                            }
                        });
            } else {
                // Without a live view the flag is cleared at once, so later updates in
                // checkForListUpdate are not held back waiting for a fade that never comes.
                isFadingIn = false;
            }
        }
    };

    // - Private

    private void attachListeners() {

        // Called from onResume and undone by detachListeners in onPause, so the four list
        // receivers only act while the fragment is resumed.
        Logger2.debug(TAG, "ContactsDebug:     _attachListeners()");

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(cachedListChangedReceiver,
                        new IntentFilter("NOTIF_CACHED_VISITORS_PROFILES_LIST_CHANGED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(listRequestFinishedReceiver,
                        new IntentFilter("NOTIF_API_GET_VISITORS_PROFILES_LIST_REQUEST_FINISHED"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(apiErrorReceiver,
                        new IntentFilter("NOTIF_API_REQUEST_ERROR"));

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(fragmentReselectedReceiver,
                        new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));

        // The hook is a static field, so only the resumed instance is reachable from the
        // container; a reselect of tab position 0 scrolls this list up.
        ContactsContainerFragment.tabReselectListener = this::onScrollPositionReset;

        final SwipeRefreshLayout swipe = swipeRefreshLayout;

        if (swipe != null) {
            // swipeRefreshLayout is set in onCreateView, which runs before onResume, so the
            // listener normally gets attached here.
            swipe.setOnRefreshListener(this::onSwipeRefresh);
        }
    }

    private void detachListeners() {

        Logger2.debug(TAG, "ContactsDebug:     _detachListeners()");

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(cachedListChangedReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(listRequestFinishedReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(apiErrorReceiver);

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(fragmentReselectedReceiver);

        // The static hook is cleared so the container no longer calls into a paused fragment.
        ContactsContainerFragment.tabReselectListener = null;

        final SwipeRefreshLayout swipe = swipeRefreshLayout;

        if (swipe != null) {
            swipe.setOnRefreshListener(null);
            // The spinner is stopped so it is not left turning when the fragment comes back.
            swipe.setRefreshing(false);
        }
    }

    /**
     * A missing or stale cache triggers a request from offset 0; a valid cache is applied to the
     * adapter only when this page is in front and bUpdateWithoutAnimation is true.
     */
    private void checkForListUpdate(boolean bUpdateWithoutAnimation) {

        Logger2.debug(TAG, "VisitorsListDebug:     _checkForListUpdate()");

        //check as a preliminary safeguard to prevent crashes
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving()) {
            return;
        }

        // Runs first so the adapter exists and is attached; it reads recyclerView, so this path
        // expects onCreateView to have run.
        initListAdapter();

        if (DataCachingManager.getInstance().getProfileList(listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(listType)) {

            Logger2.debug(TAG, "VisitorsListDebug:     _checkForListUpdate() - list is null or must be refreshed()");

            // When the page is not in front, requestVisitorProfiles(0) still sends the request
            // through its else branch, just without the loading symbol.
            requestVisitorProfiles(0);
        } else {
            if (!isCurrentForegroundPage()) {
                return;
            }

            Logger2.debug(TAG, "VisitorsListDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");

            // check as a preliminary safeguard to prevent crashes
            if (recyclerView != null && recyclerView.getAdapter() != null && bUpdateWithoutAnimation && adapter != null && adapter == recyclerView.getAdapter()) {

                // fade the list in again if it is fully hidden or fully shown while nothing is completely visible,
                // or while cached profiles have not reached the adapter yet
                int firstCompletelyVisibleItemPosition = -1;

                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
                    firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    firstCompletelyVisibleItemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
                }

                Logger2.debug(TAG, "firstCompletelyVisibleItemPosition: " + firstCompletelyVisibleItemPosition
                        + " alpha: " + recyclerView.getAlpha()
                        + " isFadingIn? " + isFadingIn
                        + " size: " + DataCachingManager.getInstance().getProfileList(listType).size()
                        + " size2: " + adapter.getBodyItemCount()
                        + " refresh? " + DataCachingManager.getInstance().isListNeedsRefresh(listType));

                // A fresh fade runs only when alpha is exactly 0 or 1 (not mid-animation) and
                // either no item is fully visible or the cache has profiles the adapter lacks.
                // Example: right after onCreateView alpha is 0, the adapter has 0 body items and
                // the cache holds 30, so the list is hidden and faded in.
                if ((recyclerView.getAlpha() == 0 || recyclerView.getAlpha() == 1) && (firstCompletelyVisibleItemPosition < 0
                        || (DataCachingManager.getInstance().getProfileList(listType).size() > 0 && (adapter.getBodyItemCount() == 0)))) {
                    isFadingIn = true;
                    recyclerView.setAlpha(0f);
                    adapter.updateList(fadeInRunnable);
                } else {
                    // Otherwise the list is shown at once unless a fade is running, and the
                    // adapter applies the cache immediately.
                    if (!isFadingIn) {
                        recyclerView.setAlpha(1f);
                    }
                    adapter.updateNow();
                }

            }

        }
    }

    /**
     * Creates the adapter once per fragment instance with its search footer. It then attaches it
     * to the current recycler, which is new after each onCreateView while the adapter survives.
     */
    private void initListAdapter() {

        Logger2.debug(TAG, "VisitorsListDebug:     _initListAdapter()");

        if (adapter == null) {

            Logger2.debug(TAG, "VisitorsListDebug:     - _initListAdapter() - _usersListAdapter == null");

            adapter = new UsersListAdapter(listType, true);
            adapter.setListTag(TAG);
            adapter.setFooter(getString(R.string.search_list_footer_button), this);

            // A non-empty cache is applied through the fade-in callback; an empty or missing one
            // is applied at once.
            if (DataCachingManager.getInstance().getProfileList(listType) != null
                    && DataCachingManager.getInstance().getProfileList(listType).size() > 0) {
                adapter.updateList(fadeInRunnable);
            } else {
                adapter.updateNow();
            }
        }

        // Needed after the view is recreated, because the new recycler starts without an adapter.
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter() != adapter) {

            Logger2.debug(TAG, "VisitorsListDebug:     _initListAdapter() - _usersListAdapter was not set correctly");

            recyclerView.setAdapter(adapter);
        }
    }

    private boolean isCurrentForegroundPage() {
        // The ViewManager's current page decides whether UI work such as the loading symbol and
        // list updates may run.
        boolean isCurrentForegroundPage = ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_VISITORS_LIST;

        Logger2.debug(TAG, "ContactsDebug:     _isFragmentCurrentForegroundPage() - isCurrentForegroundPage = " + isCurrentForegroundPage);

        return isCurrentForegroundPage;
    }

    // - Request Helpers

    private void requestVisitorProfiles(int offset) {
        // Sends a visitors page request of 30 items from the given offset; offset 0 in the
        // foreground is the first page, larger offsets come from the scroll listener. Both
        // branches read swipeRefreshLayout without a null check, so the view must already be
        // created.
        Logger2.debug(TAG, "lazyLoadingDebug:     _requestVisitorProfiles(offset = " + offset + ")");

        final DataService dataService = DataService.getInstance();

        if (offset == 0 && isCurrentForegroundPage()) {
            // The central loading symbol is skipped while the pull-to-refresh spinner already
            // shows progress.
            if (!swipeRefreshLayout.isRefreshing()) {
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }

            dataService.requestVisitorsList2(ITEMS_FETCHED_COUNT, offset, false,
                    delayedLoadRunnable
            );
        } else {
            // No request is sent past offset 1010, so paging stops there. Example: offset 30 loads
            // silently, offset 60 shows the loading symbol, offset 1020 sends nothing.
            if ((offset <= 1010)) {
                if (!swipeRefreshLayout.isRefreshing() && offset >= 2 * ITEMS_FETCHED_COUNT) {
                    ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
                }

                dataService.requestVisitorsList2(ITEMS_FETCHED_COUNT, offset, false,
                        delayedLoadRunnable
                );
            }
        }
    }

    // - View Event Handlers (Interface Implementations)

    @Override
    public void openSearchPage() {
        // Handler for the adapter's footer button; it switches to the search page without
        // arguments.
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
    }

    // - Helpers

    private void onScrollPositionReset(int selectedSectionPosition) {
        // Only section 0 (this list's tab in the container) scrolls the list up.
        if (selectedSectionPosition == 0) scrollRecyclerToTop(recyclerView);
    }


    private void onSwipeRefresh() {
        // Once the first run has completed, a pull only stops the spinner and sends no request;
        // before that it reloads from offset 0 if the adapter exists.
        if (MainActivity.getInstance().hasCompletedFirstRun()) {
            swipeRefreshLayout.setRefreshing(false);
        } else {
            if (adapter != null) {
                requestVisitorProfiles(0);
            }
        }
    }

    /**
     * Runs after every request and 5 seconds after resume; if the new-visitors counter is above
     * zero, it sends one more visitors request with count 0, offset 0, the flag set and no
     * callback.
     */
    private void loadNewVisitorsIfNeeded() {
//        check as a preliminary safeguard to prevent crashes
        if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached()) {
            return;
        }

        // Null until onCreateView has run, and there is no list to update before then.
        if (rootView == null) {
            return;
        }

        if (!isCurrentForegroundPage()) {
            return;
        }

        if (DataService.getInstance().getCounterLikeNew() != null && DataService.getInstance().getCounterLikeNew().getNewVisitors() > 0) {
            DataService.getInstance().requestVisitorsList2(0, 0, true, null);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The adapter outlives the view, so its update flag is reset for the newly created
        // recycler.
        super.onCreateView(inflater, container, savedInstanceState);

        isFadingIn = false;

        if (adapter != null) {
            adapter.resetUpdateFlag();
        }

        Logger2.debug(TAG, "VisitorsListDebug:     onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_visitors_list, container, false);

        recyclerView = rootView.findViewById(R.id.visitors_list_recyclerview);
        // Starts invisible; the fade-in callback or the direct path in checkForListUpdate makes it
        // visible.
        recyclerView.setAlpha(0);

        final MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), GRID_ITEMS_PER_ROW,
                RecyclerView.VERTICAL, false);

        // The bottom bar's height is read now; if it has not been laid out yet, Android reports 0.
        int bottomNavHeight = MainActivity.getInstance().altBottomNavigation.getHeight();
        RecyclerView.ItemDecoration itemDecoration = new UsersListItemDecoration(MyApplication.getInstance(), bottomNavHeight);
        UsersListItemDecoration decoration = (UsersListItemDecoration) itemDecoration;

        // Top margin = tab layout height minus the smallest universal margin, so the first row
        // starts just under the tabs.
        int topMargin = MyApplication.getInstance().getResources()
                .getDimensionPixelOffset(R.dimen.lov_dimens_tab_layout_height)
                - MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.universal_margin_padding_smallest);
        decoration.setTopMargin(topMargin);

        recyclerView.addItemDecoration(decoration);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        // Loads the next page once the last visible position crosses a threshold that grows with
        // the list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                if (adapter != null) {
                    int currentLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int itemsCount = adapter.getItemCount();

                    int loadingThreshold;

                    // itemsCount is the adapter's full count, while the offset below uses the body
                    // count. Thresholds: 20 items gives 6, 45 gives 31, 100 gives round(80.0) =
                    // 80.
                    if (itemsCount <= ITEMS_FETCHED_COUNT) {
                        loadingThreshold = 3 * GRID_ITEMS_PER_ROW;
                    } else if (itemsCount <= 2 * ITEMS_FETCHED_COUNT) {
                        loadingThreshold = ITEMS_FETCHED_COUNT + 1;
                    } else {
                        loadingThreshold = (int) Math.round(itemsCount * 0.8);
                    }

                    if (lastVisiblePosition != currentLastVisibleItemPosition) {
                        lastVisiblePosition = currentLastVisibleItemPosition;

                        int visitorListSize = adapter.getBodyItemCount();

                        // The check lastRequestedSize != visitorListSize keeps the same page from
                        // being asked for again while the list has not grown.
                        if (currentLastVisibleItemPosition >= loadingThreshold && (lastRequestedSize != visitorListSize)) {

                            Logger2.debug(TAG, "lazyLoadingDebug:     onScrolled() - currentLastVisibleItemPosition "
                                    + currentLastVisibleItemPosition + " with itemsCount = " + itemsCount + " loadingThreshold = " + loadingThreshold);

                            // a list that must be refreshed is requested again from the start
                            if (DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
                                requestVisitorProfiles(0);
                            } else {
                                int firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition();

                                // findFirstVisibleItemPosition returns -1 when nothing is laid
                                // out; no page is requested then.
                                if (firstVisibleItemPosition >= 0) {
                                    requestVisitorProfiles(visitorListSize);
                                }
                            }
                        }
                    }
                }
            }
        });
        // Assigned after the recycler setup; attachListeners in the later onResume relies on it
        // being set.
        swipeRefreshLayout = rootView.findViewById(R.id.visitors_list_swipe_to_refresh_widget);

        return rootView;
    }

    @Override
    public void onPause() {

        Logger2.debug(TAG, "ContactsDebug:     onPause()");

        // Receivers and hooks are removed before super so no broadcast reaches a paused fragment.
        detachListeners();

        // A running fade may not end while paused, so the flag is cleared to keep the next
        // checkForListUpdate from waiting for it.
        isFadingIn = false;

        if (adapter != null) {
            adapter.resetUpdateFlag();
        }
        super.onPause();
    }

    @Override
    public void onResume() {

        Logger2.debug(TAG, "ContactsDebug:     onResume()");

        // Receivers are attached before checkForListUpdate so the answer to any request it sends
        // is caught.
        attachListeners();
        super.onResume();

        int bodyItemCount = 0;

        if (adapter != null) {
            // Cached data is applied at once so the body count below reflects it.
            adapter.updateNow();
            bodyItemCount = adapter.getBodyItemCount();
        }

        // With items already shown and new visitors pending, a reload is posted 5 seconds later on
        // the main thread. loadNewVisitorsIfNeeded checks the fragment state again when it runs.
        if (bodyItemCount > 0) {
            // reload the list after a delay while new visitors are pending
            if (DataService.getInstance().getCounterLikeNew() != null && DataService.getInstance().getCounterLikeNew().getNewVisitors() > 0) {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.postDelayed(delayedLoadRunnable, 5000);
            }
        }

        // Also sends the first request when the cache is empty or stale.
        checkForListUpdate(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Paired with the unregister in onStop.
        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .registerReceiver(scrollToTopReceiver,
                        new IntentFilter("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED"));
    }

    @Override
    public void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(MyApplication.getInstance())
                .unregisterReceiver(scrollToTopReceiver);
    }

}
