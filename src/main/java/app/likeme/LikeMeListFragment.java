/*
 * Shows the profiles in the LIKE_ME list as a two-column grid. The data comes from
 * DataCachingManager's cached list, and pages are requested through DataService. Local broadcast
 * receivers are attached in onResume and detached in onPause; the scroll-to-top receiver lives
 * from onStart to onStop instead. Broadcasts about cache changes and finished requests lead to
 * checkForListUpdate. That method either requests the first page or pushes cached data into the
 * adapter, fading the recycler in from alpha 0. Scrolling past a threshold requests the next page,
 * and the fadingIn flag is shared by checkForListUpdate, fadeInRunnable and the lifecycle methods.
 */
package app.likeme;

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

import com.example.myapp.DataServices.DataModel.NumericIdentifier.LastActionSourceIdentifier;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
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

/**
 * Acts as the footer listener of its own adapter: initListAdapter passes this to setFooter, so the
 * footer button calls openSearchPage.
 */
public class LikeMeListFragment extends BaseFragment implements FooterActionListener {
    private View rootView = null;
    /**
     * Created in onCreateView. initListAdapter uses it without a null check, so list updates must
     * run only after the view exists.
     */
    private MyRecyclerView recyclerView;
    /**
     * Created lazily by initListAdapter and kept when the view is recreated, so onCreateView only
     * resets its update flag.
     */
    private UsersListAdapter usersListAdapter;
    private UserListAdapter dataAdapter;
    private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.LIKE_ME;
    /**
     * lastVisiblePosition lets onScrolled act only when the last visible item changes.
     * lastRequestedOffset holds the offset reported by the finished-request broadcast, and paging
     * skips a request whose offset equals it.
     */
    private int lastVisiblePosition = 0, lastRequestedOffset = 0;
    /**
     * True while a fade-in is scheduled or running, so the fade is not posted twice. It is cleared
     * on pause, on view creation and when the animation ends.
     */
    private boolean fadingIn;

    /**
     * Undoes attachListeners and is called from onPause. The static tabReselectListener of
     * ContactsContainerFragment is cleared only when this fragment's parent is of that type.
     */
    private void detachListeners() {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     _detachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedListChangedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(listReceivedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(apiErrorReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(fragmentReselectedReceiver);

        if (getParentFragment() instanceof ContactsContainerFragment) {
            ContactsContainerFragment.tabReselectListener = null;
        }

        // Stops a running spinner so it is not left showing while the fragment is paused.
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Registers the same four receivers that detachListeners removes. swipeRefreshLayout is null
     * until onCreateView assigns it, hence the guard.
     */
    private void attachListeners() {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     _attachListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedListChangedReceiver, new IntentFilter("NOTIF_CACHED_LIKE_ME_PROFILES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(listReceivedReceiver, new IntentFilter("NOTIF_API_GET_LIKE_ME_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(apiErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentReselectedReceiver, new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(this::refreshList);
        }
    }

    // Passed along with list requests and posted on resume to refresh the new likes state
    private final Runnable newLikesRunnable = () -> refreshNewLikes();

    /**
     * Re-checks the list after any cache change, unless the extra names
     * LIKE_ME_LIST_LAST_ACTION_DATE as the source.
     */
    private final BroadcastReceiver cachedListChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (getActivity() != null && !getActivity().isFinishing() && !LikeMeListFragment.this.isDetached() && !LikeMeListFragment.this.isRemoving()) {
                Object lkpData = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                // A missing or non-identifier extra is not an instance, so the check is true and a
                // vital update runs; only the exact LIKE_ME_LIST_LAST_ACTION_DATE value suppresses
                // it.
                if (!(lkpData instanceof LastActionSourceIdentifier) || ((LastActionSourceIdentifier) lkpData) != LastActionSourceIdentifier.LIKE_ME_LIST_LAST_ACTION_DATE) {
                    checkForListUpdate(true);
                }
            }
        }
    };

    /**
     * Handles a finished like-me request: it stores the reported offset (0 if absent), stops both
     * the swipe spinner and the loading symbol, and then re-checks the list.
     */
    private final BroadcastReceiver listReceivedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     _handleLikeMeListReceived()");
            if (getActivity() != null && !getActivity().isFinishing() && !LikeMeListFragment.this.isDetached() && !LikeMeListFragment.this.isRemoving()) {
                lastRequestedOffset = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);
                if (swipeRefreshLayout != null) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                ViewManager.getInstance().hideLoadingSymbol2();

                // The update counts as vital only when dataAdapter is missing or has no data
                // items, so a filled list is not pushed again here.
                checkForListUpdate(dataAdapter == null || dataAdapter.getDataItemCount() == 0);
            }
        }
    };

    /**
     * Only errors tagged LIKE_ME_PROFILES_LIST stop the refresh spinner; errors from other
     * requests are ignored.
     */
    private final BroadcastReceiver apiErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     _handleApiError()");
            if (getActivity() != null && !getActivity().isFinishing() && !LikeMeListFragment.this.isDetached() && !LikeMeListFragment.this.isRemoving()) {
                DataServiceGlobals.RequestIdentifier errCode = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
                if (errCode == DataServiceGlobals.RequestIdentifier.LIKE_ME_PROFILES_LIST) {
                    Logger2.log("LikeMeListFragment", "favoritesDebug:     _handleApiError() error on loading users");
                    if (swipeRefreshLayout != null) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }
            }
        }
    };

    /**
     * On tab reselection, a list already near its top asks for a fragment rotation; otherwise the
     * list is scrolled to the top.
     */
    private final BroadcastReceiver fragmentReselectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeMeListFragment", "_handleFragmentReselected");
            if (recyclerView == null || getActivity() == null || LikeMeListFragment.this.isDetached() || LikeMeListFragment.this.isRemoving() ||
                    !MainActivity.getInstance().isActivityAlive() || !MainActivity.getInstance().isInForeground() ||
                    getContext() == null || recyclerView.getLayoutManager() == null) {
                return;
            }
            // Stays -1 when the layout manager is neither grid nor linear, or when no item is
            // fully visible.
            int firstCompletelyVisibleItem = -1;
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                firstCompletelyVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                firstCompletelyVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            }
            // For example, with item 5 first fully visible the list scrolls up, while 0, 2 or -1
            // sends the rotation broadcast instead.
            if (firstCompletelyVisibleItem <= 2) {
                Logger2.log("LikeMeListFragment", "_handleFragmentReselected FRAGMENT_ROTATION_DESIRED");
                Intent intent1 = new Intent("NOTIF_FRAGMENT_ROTATION_DESIRED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(intent1);
            } else {
                scrollRecyclerToTop(recyclerView);
            }
        }
    };

    /**
     * Registered in onStart and removed in onStop, so it keeps working while the fragment is
     * paused but still started.
     */
    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("LikeMeListFragment", "_handleScrollToTop");
            scrollRecyclerToTop(recyclerView);
        }
    };

    /**
     * Used as the completion callback of updateList and also posted on the recycler. It fades
     * alpha from 0 to 1 over 200 ms after a 50 ms delay, or 100 ms on low-memory devices.
     */
    private final Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     rblPostUpdate. isFadingIn? " + fadingIn + recyclerView.getAlpha());
            long startDelay = 50L;
            if (MyApplication.getInstance().isLowMemoryDevice()) {
                startDelay = 100L;
            }

            // A missing recycler, an alpha that is already non-zero or a dead activity means
            // nothing to fade, so the flag is simply cleared.
            if (recyclerView == null || recyclerView.getAlpha() != 0 || !MainActivity.getInstance().isActivityAlive()) {
                fadingIn = false;
            } else {
                fadingIn = true;
                // The listener keeps fadingIn true until the animation ends, which blocks
                // checkForListUpdate from posting another fade.
                recyclerView.animate().alpha(1.0f).setStartDelay(startDelay).setDuration(200).setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(@NonNull Animator animation) {
                        super.onAnimationEnd(animation);
                        fadingIn = false;
                    }

                    @Override
                    public void onAnimationStart(@NonNull Animator animation) {
                        super.onAnimationStart(animation);
                        fadingIn = true;
                    }
                }).start();
            }
        }
    };

    /**
     * isVital decides whether already cached data is pushed into the adapter; a missing or stale
     * cache triggers a first-page request either way.
     */
    private void checkForListUpdate(boolean isVital) {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     _checkForListUpdate()");
        if (getActivity() == null || getActivity().isFinishing() || LikeMeListFragment.this.isDetached() || LikeMeListFragment.this.isRemoving()) {
            return;
        }

        // Makes sure the adapter exists and is set on the recycler before any of the branches
        // below use it.
        initListAdapter();

        // Without a cached list, or when the cache asks for a refresh, the first page is requested
        // from offset 0.
        if (DataCachingManager.getInstance().getProfileList(listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     _checkForListUpdate() - list is null or must be refreshed()");
            requestLikeMeProfiles(0);
        } else if (isLikeMePageActive()) {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
            // Non-vital calls end here, so only vital calls refresh the visible adapter.
            if (recyclerView == null || recyclerView.getAdapter() == null || !isVital) {
                return;
            }
            // Skipped when the recycler holds some other adapter.
            if (usersListAdapter != null && usersListAdapter == recyclerView.getAdapter()) {
                usersListAdapter.updateNow();

                int firstCompletelyVisibleItem = -1;
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    firstCompletelyVisibleItem = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                } else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager) {
                    firstCompletelyVisibleItem = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                }
                Logger2.log("LikeMeListFragment", "firstCompletelyVisibleItemPosition: " + firstCompletelyVisibleItem + " alpha: " + recyclerView.getAlpha() + " isFadingIn? " + fadingIn);

                // Alpha at exactly 0 or 1 means no fade is in progress, so resetting the alpha
                // cannot cut one short.
                if (recyclerView.getAlpha() == 0 || recyclerView.getAlpha() == 1) {
                    // The list is rebuilt invisibly when nothing is fully visible, or when the
                    // cache has profiles but the adapter body is empty. For example, 12 cached
                    // profiles and a body count of 0 set alpha to 0, and updateList runs with
                    // fadeInRunnable as its callback before returning.
                    if (firstCompletelyVisibleItem < 0 || (DataCachingManager.getInstance().getProfileList(listType).size() > 0 && usersListAdapter.getBodyItemCount() == 0)) {
                        fadingIn = true;
                        recyclerView.setAlpha(0);
                        usersListAdapter.updateList(fadeInRunnable);
                        return;
                    }
                }

                // A fade is posted only if none is pending; fadeInRunnable itself does nothing
                // unless alpha is 0.
                if (!fadingIn) {
                    recyclerView.post(fadeInRunnable);
                }
                usersListAdapter.updateNow();
            }
        }
    }

    /**
     * The like-me page counts as active only when it is ViewManager's current page.
     */
    private boolean isLikeMePageActive() {
        return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_LIKE_ME_LIST;
    }

    /**
     * Requests pages of 30 and expects swipeRefreshLayout to be set. Offset 0 on the active page
     * shows the loading symbol unless the swipe spinner is already visible. Other offsets up to
     * 1010 show the symbol only from offset 60 on; an inactive page at offset 0 takes this path
     * without it. Offsets above 1010 request nothing.
     */
    private void requestLikeMeProfiles(int offset) {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     _requestLikeMeProfiles(offset = " + offset + ")");
        DataService dataService = DataService.getInstance();
        if (offset == 0 && isLikeMePageActive()) {
            // single first request
            if (!swipeRefreshLayout.isRefreshing()) {
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }

            dataService.requestLikeMeList2(30, offset, false, newLikesRunnable);
        } else if (offset <= 1010) {
            if (!swipeRefreshLayout.isRefreshing() && offset >= 60) {
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }

            dataService.requestLikeMeList2(30, offset, false, newLikesRunnable);
        }
    }

    /**
     * Swipe-to-refresh callback: after the first run has completed it only stops the spinner;
     * before that it reloads from offset 0 once the adapter exists.
     */
    private void refreshList() {
        if (MainActivity.getInstance().hasCompletedFirstRun()) {
            swipeRefreshLayout.setRefreshing(false);
        } else if (usersListAdapter != null) {
            requestLikeMeProfiles(0);
        }
    }

    /**
     * Runs delayed or after a list request, so it checks again that the view exists and the
     * like-me page is current. It issues the extra request only when the new-likes counter is
     * above zero.
     */
    private void refreshNewLikes() {
        if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached()
                || rootView == null || !isLikeMePageActive()) {
            return;
        }
        if (DataService.getInstance().getCounterLikeNew() != null && DataService.getInstance().getCounterLikeNew().getNewLikes() > 0) {
            DataService.getInstance().requestLikeMeList2(0, 0, true, null);
        }
    }

    /**
     * Builds the adapter once, with its footer button tied to this fragment. A non-empty cache
     * fills it through updateList with the fade-in callback; otherwise it updates immediately.
     */
    private void initListAdapter() {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     _initListAdapter()");
        if (usersListAdapter == null) {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     - _initListAdapter() - _usersListAdapter == null");
            usersListAdapter = new UsersListAdapter(listType, true);
            usersListAdapter.setListTag("LikeMeListFragment");
            usersListAdapter.setFooter(getString(R.string.search_list_footer_button), this);
            if (DataCachingManager.getInstance().getProfileList(listType).size() > 0) {
                usersListAdapter.updateList(fadeInRunnable);
            } else {
                usersListAdapter.updateNow();
            }
        }
        // Needed after onCreateView replaces the recycler: the kept adapter must be attached to
        // the new view.
        if (recyclerView.getAdapter() == null ||
                recyclerView.getAdapter() != usersListAdapter) {
            Logger2.log("LikeMeListFragment", "favoritesDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
            recyclerView.setAdapter(usersListAdapter);
        }
    }

    /**
     * Each call builds a fresh view, so the fade state and the adapter's update flag are reset.
     * The recycler starts at alpha 0, so the first display fades in.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        fadingIn = false;
        if (usersListAdapter != null) {
            usersListAdapter.resetUpdateFlag();
        }

        Logger2.log("LikeMeListFragment", "favoritesDebug:     onCreateView()");
        rootView = inflater.inflate(R.layout.fragment_like_me_list, container, false);

        recyclerView = rootView.findViewById(R.id.like_me_list_recyclerview);
        recyclerView.setAlpha(0);
        // Two columns, vertical scrolling, not reversed.
        final MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, LinearLayoutManager.VERTICAL, false);
        int bottomNavHeight = MainActivity.getInstance().altBottomNavigation.getHeight();
        final UsersListItemDecoration usersListDivider = new UsersListItemDecoration(MyApplication.getInstance(), bottomNavHeight);
        // The top margin is the tab layout height minus the smallest universal margin.
        usersListDivider.setTopMargin(MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.lov_dimens_tab_layout_height) -
                MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.universal_margin_padding_smallest));
        recyclerView.addItemDecoration(usersListDivider);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        // Lazy paging: once the last visible position passes a threshold, the next page is
        // requested at an offset equal to the adapter's body item count.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                super.onScrolled(rv, dx, dy);

                RecyclerView.Adapter adapter = usersListAdapter;

                if (adapter != null) {
                    int currentLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                    int adapterItemCount = adapter.getItemCount();
                    // With 30 or fewer items the threshold is 6; from 31 to 60 it is 31; above 60
                    // it is 80% of the count, so 90 items give 72.
                    int loadingThreshold = (adapterItemCount <= 30) ? 30 / 5 : 30 + 1;
                    if (adapterItemCount > 30 * 2) {
                        loadingThreshold = (int) Math.round(0.8 * adapterItemCount);
                    }
                    // Repeated scroll events at the same last position cause no request.
                    if (lastVisiblePosition != currentLastVisibleItemPosition) {
                        lastVisiblePosition = currentLastVisibleItemPosition;

                        int itemCount = usersListAdapter.getBodyItemCount();

                        // For example, with 30 body items and a last reported offset of 0, offset
                        // 30 is requested; once the reply reports 30, further scrolling requests
                        // nothing until the body grows.
                        if (currentLastVisibleItemPosition >= loadingThreshold && lastRequestedOffset != itemCount) {
                            Logger2.log("LikeMeListFragment", "lazyLoadingDebug:     onScrolled() - currentLastVisibleItemPosition " + currentLastVisibleItemPosition + " with itemsCount = " + adapterItemCount + " loadingThreshold = " + loadingThreshold);
                            // append data
                            if (DataCachingManager.getInstance().isListNeedsRefresh(listType)) {
                                requestLikeMeProfiles(0);
                            }
                            else if (layoutManager.findFirstVisibleItemPosition() >= 0) {
                                requestLikeMeProfiles(itemCount);
                            }
                        }
                    }
                }
            }
        });

        // Assigned here, so the listener set in onResume by attachListeners finds it.
        swipeRefreshLayout = rootView.findViewById(R.id.like_me_list_swipe_to_refresh_widget);

        return rootView;
    }

    /**
     * The view may be hidden mid-fade, so the fade state and the adapter flag are reset together
     * with detaching the receivers.
     */
    @Override
    public void onPause() {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     onPause()");
        detachListeners();

        fadingIn = false;
        if (usersListAdapter != null) {
            usersListAdapter.resetUpdateFlag();
        }

        super.onPause();
    }

    /**
     * Receivers are attached first, so broadcasts during the update below are not missed. The
     * closing vital check then shows cached data or requests the first page.
     */
    @Override
    public void onResume() {
        Logger2.log("LikeMeListFragment", "favoritesDebug:     onResume()");
        attachListeners();

        super.onResume();

        int itemCount = 0;
        if (usersListAdapter != null) {
            usersListAdapter.updateNow();
            itemCount = usersListAdapter.getBodyItemCount();
        }

        // The delayed runnable is not cancelled on pause; refreshNewLikes repeats its own
        // activity, view and page checks when it runs 4 s later.
        if (itemCount > 0) {
            // only request new likes if we have a likes list to display
            if (DataService.getInstance().getCounterLikeNew() != null && DataService.getInstance().getCounterLikeNew().getNewLikes() > 0) {
                new Handler(Looper.getMainLooper()).postDelayed(newLikesRunnable, 4000);
            }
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

    /**
     * Footer button action set through setFooter; it navigates to the search page.
     */
    @Override
    public void openSearchPage() {
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
    }
}
