/*
 * Shows the user's matched profiles in a two-column grid fed from DataCachingManager, and fetches
 * more pages from DataService as the user scrolls. onResume registers local broadcast receivers
 * and onPause removes them; the scroll-to-top receiver lives from onStart to onStop instead.
 * Broadcasts for a changed cache or a finished request lead into checkForListUpdate. That method
 * either asks for the first page or refreshes the adapter, fading the grid in when it was empty.
 * The receivers, the scroll listener and the fade animation share lastVisiblePosition,
 * lastRequestedCount and isFadingIn. Once new matches have been shown, markListAsRead asks the
 * service to mark them as read.
 */
package app.matches;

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

import app.contacts.ContactsContainerFragment;
import app.decoration.FooterActionListener;
import app.decoration.UsersListItemDecoration;
import app.ui.adapter.UserListAdapter;
import app.ui.adapter.UsersListAdapter;
import app.util.Logger2;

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

import dating.tindoo.app.R;

import java.io.Serializable;

/**
 * Implements FooterActionListener so the adapter's footer button, set up in initListAdapter, can
 * call openSearchPage.
 */
public class MatchesListFragment extends BaseFragment implements FooterActionListener
{
    private static final String TAG = "MatchesListFragment";
    
    /**
     * Fixed list type; it is the key for every cache lookup and for the adapter, so all reads and
     * refreshes here target the matches list.
     */
    private final Identifiers.UserListTypeIdentifier listType = Identifiers.UserListTypeIdentifier.MATCHES;
    
    private MyRecyclerView recyclerView;
    private UsersListAdapter usersListAdapter;
    
    // Never assigned in this class; while null the list counts as empty
    private UserListAdapter profilesListAdapter;
    
    private View rootView = null;
    
    /**
     * True while the fade-in animation runs; checkForListUpdate reads it so it does not snap alpha
     * to 1 during a fade.
     */
    private boolean isFadingIn;
    
    /**
     * Last visible index the scroll listener has acted on; if a scroll-state callback reports the
     * same index, no work is done.
     */
    private int lastVisiblePosition = 0;
    /**
     * Count carried by the last request-finished broadcast (0 if absent); paging is skipped while
     * the adapter body holds exactly this many items.
     */
    private int lastRequestedCount = 0;
    
    /* BROADCAST RECEIVERS */
    private final BroadcastReceiver cachedListReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Ignores broadcasts that arrive while the activity is finishing or the fragment is
            // detached or being removed.
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving())
            {
                final Serializable dataExtra = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Extra");
                
                // A change whose source is the matches last-action date is skipped; any other
                // cache change forces a refresh.
                if(dataExtra instanceof LastActionSourceIdentifier &&
                        (LastActionSourceIdentifier)dataExtra == LastActionSourceIdentifier.MATCHES_LIST_LAST_ACTION_DATE)
                    return;
                
                checkForListUpdate(true);
            }
        }
    };
    
    private final BroadcastReceiver requestFinishedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving())
            {
                // Stores the count so the scroll listener can tell whether another page request
                // would be redundant.
                lastRequestedCount = intent.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);
                
                if(swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
                
                ViewManager.getInstance().hideLoadingSymbol2();
                
                // Forces the refresh whenever profilesListAdapter is null or has no data items;
                // otherwise checkForListUpdate only fetches if the cache requires it.
                checkForListUpdate(profilesListAdapter == null || profilesListAdapter.getDataItemCount() == 0);
            }
        }
    };
    
    private final BroadcastReceiver requestErrorReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving())
            {
                // Only errors tagged with the matches request identifier stop the spinner; errors
                // from other requests leave it running.
                if(intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code") == DataServiceGlobals.RequestIdentifier.MATCHES_PROFILES_LIST && swipeRefreshLayout != null)
                    swipeRefreshLayout.setRefreshing(false);
            }
        }
    };
    
    private final BroadcastReceiver fragmentReselectedReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger2.log(TAG,"_handleFragmentReselected");
            
            // Reselection is acted on only when the view, layout manager, context and a
            // foregrounded live activity are all present.
            if(recyclerView == null || getActivity() == null || isDetached() || isRemoving() || !MainActivity.getInstance().isActivityAlive() ||
                    !MainActivity.getInstance().isInForeground() || getContext() == null || recyclerView.getLayoutManager() == null)
                return;
            
            int firstCompletelyVisibleItemPosition = -1;
            
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
                firstCompletelyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            
            else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                firstCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            
            // Near the top, meaning index 0 to 2 or -1 when no item is fully visible, a rotation
            // request is broadcast instead of scrolling. For example, index 1 broadcasts, while
            // index 10 scrolls to the top.
            if(firstCompletelyVisibleItemPosition <= 2)
            {
                Logger2.log(TAG,"_handleFragmentReselected FRAGMENT_ROTATION_DESIRED");
                
                final Intent rotationDesiredIntent = new Intent("NOTIF_FRAGMENT_ROTATION_DESIRED");
                LocalBroadcastManager.getInstance(MyApplication.getInstance()).sendBroadcast(rotationDesiredIntent);
                
                return;
            }
            
            scrollRecyclerToTop(recyclerView);
        }
    };
    
    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger2.log(TAG,"_handleScrollToTop");
            
            scrollRecyclerToTop(recyclerView);
        }
    };

    /* RUNNABLES */
    private final Runnable fadeInRunnable = new Runnable() {
        @Override
        public void run() {
            // The grid waits 100 ms on low-memory devices and 50 ms otherwise, then fades to full
            // alpha over 200 ms.
            final long startDelay;
            
            if(MyApplication.getInstance().isLowMemoryDevice())
                startDelay = 100;
            else
                startDelay = 50;
            
            // Clears the flag when there is nothing to animate, so later updates are not blocked
            // from resetting alpha.
            if(recyclerView == null || !MainActivity.getInstance().isActivityAlive())
            {
                isFadingIn = false;
                
                return;
            }
            
            // The listener sets the flag when the delayed animation actually starts and clears it
            // on end, so it covers the whole fade.
            recyclerView.animate().alpha(1f).setStartDelay(startDelay).setDuration(200).setListener(new AnimatorListenerAdapter()
            {
                @Override
                public void onAnimationEnd(@NonNull final Animator animation)
                {
                    super.onAnimationEnd(animation);
                    
                    isFadingIn = false;
                }
                
                @Override
                public void onAnimationStart(@NonNull final Animator animation)
                {
                    super.onAnimationStart(animation);
    
                    isFadingIn = true;
                }
            });
        }
    };
    
    /**
     * Kept as one instance so it can be handed to DataService as a callback and also posted with a
     * delay from onResume.
     */
    private final Runnable markListAsReadRunnable = () -> markListAsRead();
    
    /**
     * Paired with detachListeners: it is called from onResume, while detachListeners runs from
     * onPause.
     */
    private void attachListeners()
    {
        Logger2.log(TAG, "matchesListDebug:     _attachListeners()");
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedListReceiver, new IntentFilter("NOTIF_CACHED_MATCHES_PROFILES_LIST_CHANGED"));
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(requestFinishedReceiver, new IntentFilter("NOTIF_API_GET_MATCHES_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(requestErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(fragmentReselectedReceiver, new IntentFilter("NOTIF_FRAGMENT_RESELECTED"));
    
        // The tab-reselect hook is a static field; it points at this fragment only while resumed
        // and is cleared on pause.
        ContactsContainerFragment.tabReselectListener = this::onNavigationEvent;
    
        if(swipeRefreshLayout != null)
            swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
    }
    
    private void checkForListUpdate(final boolean forceRefresh)
    {
        Logger2.log(TAG, "matchesListDebug:     _checkForListUpdate()");
        
        if(getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
            return;
        
        // Runs first, so the grid is bound to the adapter even when the method only starts a fetch
        // below.
        initListAdapter();
        
        // If the cache has no list or it is stale, the method fetches from offset 0 and stops; the
        // request-finished or cache-change broadcast calls back in later.
        if (DataCachingManager.getInstance().getProfileList(listType) == null || DataCachingManager.getInstance().isListNeedsRefresh(listType))
        {
            Logger2.log(TAG, "matchesListDebug:     _checkForListUpdate() - list is null or must be refreshed()");
            
            requestMatchProfiles(0);
            
            return;
        }
        
        // With a usable cache but the matches page not showing, the adapter is left untouched.
        if(!isMatchesPageActive())
            return;
        
        Logger2.log(TAG, "matchesListDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");
        
        if(recyclerView == null || recyclerView.getAdapter() == null || !forceRefresh)
            return;
        
        if(usersListAdapter != null && usersListAdapter == recyclerView.getAdapter())
        {
            int firstCompletelyVisibleItemPosition = -1;
    
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager)
                firstCompletelyVisibleItemPosition = ((GridLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
    
            else if (recyclerView.getLayoutManager() instanceof LinearLayoutManager)
                firstCompletelyVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
            
            Logger2.log(TAG, "firstCompletelyVisibleItemPosition: " + firstCompletelyVisibleItemPosition + " alpha: " + recyclerView.getAlpha() + " isFadingIn? " + isFadingIn);
            
            // Fades only when alpha is at rest (0 or 1) and either no item is fully visible or the
            // cache has profiles while the adapter body is empty. With alpha 1, first index 0, 30
            // cached and 30 shown, it takes the plain update path.
            if ((recyclerView.getAlpha() == 0f || recyclerView.getAlpha() == 1f) && (firstCompletelyVisibleItemPosition < 0 || (DataCachingManager.getInstance().getProfileList(listType).size() > 0  && usersListAdapter.getBodyItemCount() == 0)))
            {
                // The flag is set before alpha drops to 0, so a concurrent check sees the fade in
                // progress and does not restore alpha.
                isFadingIn = true;
                recyclerView.setAlpha(0f);
                
                usersListAdapter.updateList(fadeInRunnable);
            }
            
            else
            {
                // During a fade the alpha is left to the animation; otherwise the grid is made
                // fully visible before updating.
                if(!isFadingIn)
                    recyclerView.setAlpha(1f);
                
                usersListAdapter.updateNow();
            }
        }
    }
    
    /**
     * Also stops the spinner, so a refresh still running at pause time does not leave it spinning.
     */
    private void detachListeners()
    {
        Logger2.log(TAG, "matchesListDebug:     _detachListeners()");
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedListReceiver);
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestFinishedReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestErrorReceiver);
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(fragmentReselectedReceiver);
    
        ContactsContainerFragment.tabReselectListener = null;
    
        if(swipeRefreshLayout != null)
        {
            swipeRefreshLayout.setOnRefreshListener(null);
            swipeRefreshLayout.setRefreshing(false);
        }
    }
    
    /**
     * Creates the adapter only once; it outlives view recreation. The first creation reads the
     * cached list's size to choose a faded update or an immediate one.
     */
    private void initListAdapter()
    {
        Logger2.log(TAG, "matchesListDebug:     _initListAdapter()");
        
        if(usersListAdapter == null)
        {
            Logger2.log(TAG, "matchesListDebug:     - _initListAdapter() - _usersListAdapter == null");
            
            usersListAdapter = new UsersListAdapter(listType, true);
    
            usersListAdapter.setListTag(TAG);
            usersListAdapter.setFooter(getString(R.string.search_list_footer_button), this);
            
            if(DataCachingManager.getInstance().getProfileList(listType).size() > 0)
                usersListAdapter.updateList(fadeInRunnable);
            
            else
                usersListAdapter.updateNow();
        }
        
        // A new RecyclerView from onCreateView starts without an adapter, so the retained one is
        // bound again here.
        if(recyclerView.getAdapter() == null || recyclerView.getAdapter() != usersListAdapter)
        {
            Logger2.log(TAG, "matchesListDebug:     _initListAdapter() - _usersListAdapter was not set correctly");
    
            recyclerView.setAdapter(usersListAdapter);
        }
    }
    
    private boolean isMatchesPageActive()
    {
        return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_MATCHES_LIST;
    }
    
    /**
     * Requests pages of 30 starting at the given offset. Offset 0 always requests, with the loader
     * shown only while the matches page is active and no swipe refresh runs. Other offsets up to
     * 1010 request too, with the loader from 60 upward; larger offsets request nothing. For
     * example, offset 90 shows the loader and loads items 90 onward, while offset 30 loads
     * silently.
     */
    private void requestMatchProfiles(final int profileListOffset)
    {
        Logger2.log(TAG, "matchesListDebug:     _requestMatchProfiles(offset = " + profileListOffset + ")");
        
        final DataService dataService = DataService.getInstance();
        
        if(profileListOffset == 0 && isMatchesPageActive())
        {
            if (!swipeRefreshLayout.isRefreshing())
                ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            
            dataService.requestMatchesForUserProfile2(30, profileListOffset, false, markListAsReadRunnable);
        }
        
        else if(profileListOffset <= 1010)
        {
            if (!swipeRefreshLayout.isRefreshing())
            {
                if(profileListOffset >= 60)
                    ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
            }
    
            dataService.requestMatchesForUserProfile2(30, profileListOffset, false, markListAsReadRunnable);
        }
    }
    
    /**
     * Only reselection events for index 2 scroll this list; other indexes are ignored.
     */
    private void onNavigationEvent(final int currentIndex)
    {
        if(currentIndex == 2)
            scrollRecyclerToTop(recyclerView);
    }
    
    /**
     * Once MainActivity reports its first run completed, a pull only stops the spinner. Before
     * that, it reloads from offset 0 if an adapter exists.
     */
    private void onRefresh()
    {
        if(MainActivity.getInstance().hasCompletedFirstRun())
            swipeRefreshLayout.setRefreshing(false);
        
        else if(usersListAdapter != null)
            requestMatchProfiles(0);
    }
    
    /**
     * Runs after loads and from onResume. It needs the fragment's view to exist, and it sends the
     * mark-read request only while the page is active and the counter shows new matches.
     */
    private void markListAsRead()
    {
        Logger2.log(TAG, "matchesListDebug:     markListAsReadRunnable");
    
        if(getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached() || rootView == null)
            return;
        
        Logger2.log(TAG, "matchesListDebug:     markListAsReadRunnable continue..");
        
        if(isMatchesPageActive() && DataService.getInstance().getCounterLikeNew() != null && DataService.getInstance().getCounterLikeNew().getNewMatches() > 0)
        {
            Logger2.log(TAG, "matchesListDebug:     markListAsReadRunnable request..");
            
            // A request with count 0, offset 0, the flag set to true and no callback;
            // markListAsReadRunnable is not passed again, so this does not trigger itself.
            DataService.getInstance().requestMatchesForUserProfile2(0, 0, true, null);
        }
    }
    
    /* LIFE CYCLE */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState)
    {
        // The adapter survives view recreation, so its update flag and the fade state are reset
        // for the new view.
        super.onCreateView(inflater, container, savedInstanceState);
    
        isFadingIn = false;
        
        if(usersListAdapter != null)
            usersListAdapter.resetUpdateFlag();
        
        Logger2.log(TAG, "matchesListDebug:     onCreateView()");
    
        rootView = inflater.inflate(R.layout.fragment_matches_list, container, false);
    
        /* RECYCLER VIEW */
        recyclerView = rootView.findViewById(R.id.matches_list_recyclerview);
        // Starts invisible; checkForListUpdate and fadeInRunnable bring it to full alpha.
        recyclerView.setAlpha(0f);
    
        // Two-column grid; the scroll listener below reads positions from this same layout
        // manager.
        final MyGridLayoutManager layoutManager = new MyGridLayoutManager(getActivity(), 2, 1, false);
    
        // Bottom padding equals the bottom navigation's height at this moment, which is 0 if that
        // view has not been laid out yet.
        final int bottomPadding = MainActivity.getInstance().altBottomNavigation.getHeight();
        final UsersListItemDecoration postListItemDecoration = new UsersListItemDecoration(MyApplication.getInstance(), bottomPadding);
        // Top margin is the tab layout height minus the smallest universal margin, so the first
        // row sits just under the tabs.
        postListItemDecoration.setTopMargin(MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.lov_dimens_tab_layout_height) - MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.universal_margin_padding_smallest));
    
        recyclerView.addItemDecoration(postListItemDecoration);
        
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(@NonNull final RecyclerView recyclerView, final int newState)
            {
                super.onScrollStateChanged(recyclerView, newState);
    
                if(usersListAdapter == null)
                    return;
            
                final int currentLastVisibleItemPosition = layoutManager.findLastVisibleItemPosition();
                final int itemsCount = usersListAdapter.getItemCount();
                final int loadingThreshold;
                
                // The threshold is taken from getItemCount, while the request offset uses
                // getBodyItemCount. For example, 20 items gives 6, 45 gives 31, and 100 gives
                // round(80.0) = 80.
                if(itemsCount <= 30)
                    loadingThreshold = 6;
                
                else if(itemsCount <= 60)
                    loadingThreshold = 31;
                
                else
                    loadingThreshold = (int) Math.round(itemsCount * 0.8);
                
                if(lastVisiblePosition == currentLastVisibleItemPosition)
                    return;
            
                lastVisiblePosition = currentLastVisibleItemPosition;
            
                final int currentItemsCount = usersListAdapter.getBodyItemCount();
            
                // Loads more only when the last visible index reaches the threshold and the body
                // count differs from the count of the last finished request.
                if (currentLastVisibleItemPosition >= loadingThreshold && lastRequestedCount != currentItemsCount)
                {
                    Logger2.log(TAG, "lazyLoadingDebug:     onScrolled() - currentLastVisibleItemPosition " + currentLastVisibleItemPosition + " with itemsCount = " + itemsCount + " loadingThreshold = " + loadingThreshold);
    
                    // A stale cache restarts from offset 0. Otherwise the next page starts at the
                    // current body count, but only if an item is visible at all.
                    if(DataCachingManager.getInstance().isListNeedsRefresh(listType))
                        requestMatchProfiles(0);
                
                    else if(layoutManager.findFirstVisibleItemPosition() >= 0)
                        requestMatchProfiles(currentItemsCount);
                }
            }
        });
    
        // Assigned here, before onResume runs attachListeners, which installs the refresh listener
        // on it.
        swipeRefreshLayout = rootView.findViewById(R.id.matches_list_swipe_to_refresh_widget);
        
        return rootView;
    }
    
    @Override
    public void onPause()
    {
        Logger2.log(TAG, "matchesListDebug:     onPause()");
        
        detachListeners();
    
        // Cleared so a fade cut short by pausing does not block alpha resets after resume.
        isFadingIn = false;
        
        if(usersListAdapter != null)
            usersListAdapter.resetUpdateFlag();
        
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        Logger2.log(TAG, "matchesListDebug:     onResume()");
    
        // Listeners are attached before the adapter refresh and the final checkForListUpdate, so
        // broadcasts from requests started there are received.
        attachListeners();
        
        super.onResume();
    
        final int itemCount;
        if(usersListAdapter != null)
        {
            usersListAdapter.updateNow();
    
            itemCount = usersListAdapter.getBodyItemCount();
        }
    
        else
            itemCount = 0;
    
        // Schedules markListAsRead 4000 ms later only if items are shown and new matches are
        // counted; it re-checks the fragment and page state when it runs.
        if(itemCount > 0 && DataService.getInstance().getCounterLikeNew() != null && DataService.getInstance().getCounterLikeNew().getNewMatches() > 0)
            new Handler(Looper.getMainLooper()).postDelayed(markListAsReadRunnable, 4000);
    
        else
            Logger2.log(TAG, "matchesListDebug:     onResume() - itemCount: " + itemCount);
        
        // Always forced, so resuming either fetches a stale list or redraws from the cache.
        checkForListUpdate(true);
    }
    
    @Override
    public void onStart()
    {
        super.onStart();
    
        // Registered from onStart to onStop, unlike the other receivers, so scroll-to-top requests
        // are still handled while paused but visible.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(scrollToTopReceiver, new IntentFilter("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED"));
    }
    
    @Override
    public void onStop()
    {
        super.onStop();
    
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(scrollToTopReceiver);
    }
    
    @Override
    public void openSearchPage()
    {
        // Called by the footer button to leave the matches list for the search page.
        ViewManager.getInstance().goToPage2(Identifiers.PageIdentifier.PAGE_SEARCH, null);
    }
}
