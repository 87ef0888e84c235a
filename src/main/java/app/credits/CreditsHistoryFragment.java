/*
 * Shows the user's credit balance history as a lazily loaded list. onResume prepares the adapter,
 * registers local broadcast receivers and, if a current user exists, posts a request for the first
 * 60 entries 200 ms later; DataService answers by broadcast, and creditsReceiver hands the entries
 * to the adapter, fades the list in and clears the spinners. Scrolling near the end asks for the
 * next 60 entries from the adapter's loaded count, pull-to-refresh goes through refreshHistory,
 * and credit request errors stop the refresh spinner. onPause unregisters everything, so results
 * only reach the fragment while it is resumed, and onCreateView must run before onResume because
 * both use its views.
 */
package app.credits;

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
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.util.Logger2;

import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataAdapter.Responses.BalanceReportResponse;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;

import dating.tindoo.app.R;

public class CreditsHistoryFragment extends BaseFragment implements View.OnClickListener
{
    //region > Private Variables
    private View rootView;
    /**
     * Starts fully transparent in onCreateView and is faded in by the first successful credits
     * broadcast.
     */
    private MyRecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private View backButton;
    private LinearLayoutManager layoutManager;
    /**
     * Bottom-most visible row seen by the last handled scroll event, used to skip events that did
     * not change it.
     */
    private int lastVisiblePosition = 0;
    /**
     * Item count reported by the last credits broadcast; the scroll listener only requests more
     * while this differs from the adapter's own loaded count.
     */
    private int loadedCount = 0;
    private ChatSessionHolder adapter;
    //endregion




    //region > Broadcast Receivers
    //----------------------------------------------------------------------------------------
    private final BroadcastReceiver creditsReceiver = new BroadcastReceiver()
    {
        // Ignores broadcasts once the fragment is leaving. A payload fills the adapter and records
        // the reported count; with or without a payload, the refresh spinner and the loading
        // symbol are cleared afterwards.
        @Override
        public void onReceive(Context context, Intent i)
        {
            //Make sure fragment is in a state to receive broadcasts.
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                return;


            if (i.hasExtra("FLIRTDS_NOTIF_Param_Data"))
            {
                BalanceReportResponse ir = (BalanceReportResponse)i.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");
                int loadedItems = i.getIntExtra("FLIRTDS_NOTIF_Param_Data_Extra", 0);

                if (ir != null && adapter != null)
                {
                    // Only the first load finds the list transparent, so later pages update it
                    // without another fade; the delay is 100 ms on low-memory devices and 150 ms
                    // otherwise.
                    if (recyclerView.getAlpha() != 1)
                    {
                        recyclerView.animate()
                                .alpha(1f)
                                .setStartDelay(MyApplication.getInstance().isLowMemoryDevice() ? 100 : 150)
                                .setDuration(200);
                    }

                    adapter.setCreditsData(ir.getCredits(), loadedItems);
                    loadedCount = loadedItems;

                    recyclerView.refreshScrollIndicators(true);
                }
            }

            if (adapter != null)
                Logger2.log("CreditsDetailedHistoryFragment", "lazyLoadingDebug:     _handleBalanceReportLoaded() - itemsCount = " + adapter.getItemCount());

            refreshLayout.setRefreshing(false);
            ViewManager.getInstance().hideLoadingSymbol2();
        }
    };

    private final BroadcastReceiver errorReceiver = new BroadcastReceiver()
    {
        // Only errors tagged with the Credits request id stop the refresh spinner; errors from
        // other requests are left alone.
        @Override
        public void onReceive(Context context, Intent i)
        {
            //Make sure fragment is in a state to receive broadcasts.
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                return;

            DataServiceGlobals.RequestIdentifier requestIdentifier = (DataServiceGlobals.RequestIdentifier)i.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");

            if (requestIdentifier == DataServiceGlobals.RequestIdentifier.Credits && refreshLayout != null)
                refreshLayout.setRefreshing(false);
        }
    };
    //----------------------------------------------------------------------------------------
    //endregion




    //region > Adapter Related Setup
    //----------------------------------------------------------------------------------------
    private void setupAdapter()
    {
        // The adapter is built once and kept across pause and resume, so its data and the observer
        // below are registered only once.
        if (adapter == null)
        {
            adapter = new ChatSessionHolder(getActivity(), null);

            // RecyclerView refuses setHasStableIds once observers are registered, so this must
            // come before the observer is added.
            if (!adapter.hasObservers())
            {
                adapter.setHasStableIds(true);
            }

            //Any change of the adapter data refreshes the scroll indicators
            adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
            {
                @Override
                public void onChanged()
                {
                    recyclerView.refreshScrollIndicators(true);
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount)
                {
                    recyclerView.refreshScrollIndicators(true);
                }

                @Override
                public void onItemRangeInserted(int positionStart, int itemCount)
                {
                    recyclerView.refreshScrollIndicators(true);
                }

                @Override
                public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount)
                {
                    recyclerView.refreshScrollIndicators(true);
                }

                @Override
                public void onItemRangeRemoved(int positionStart, int itemCount)
                {
                    recyclerView.refreshScrollIndicators(true);
                }

                @Override
                public void onStateRestorationPolicyChanged()
                {
                    super.onStateRestorationPolicyChanged();
                }

                @Override
                public void onItemRangeChanged(int positionStart, int itemCount, @Nullable Object payload)
                {
                    recyclerView.refreshScrollIndicators(true);
                }
            });
        }

        // Sets the adapter when the list has none or a different one, as happens after
        // onCreateView builds a fresh list.
        if (recyclerView.getAdapter() == null || recyclerView.getAdapter() != adapter)
        {
            recyclerView.setAdapter(adapter);
            recyclerView.refreshScrollIndicators(true);
        }
    }
    //----------------------------------------------------------------------------------------
    //endregion




    //region > Lifecycle
    //----------------------------------------------------------------------------------------
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.fragment_hearts_back, container, false);

        refreshLayout = (SwipeRefreshLayout)rootView.findViewById(R.id.hearts_fragment_back_hearts_history_swipe_to_refresh_widget);
        recyclerView = (MyRecyclerView)rootView.findViewById(R.id.hearts_fragment_back_hearts_history_recyclerlistview);
        backButton = rootView.findViewById(R.id.hearts_fragment_back_hearts_history_btn_back);

        recyclerView.setAlpha(0f);//prevent "flash" at startup. Alpha is reenable when first load is complete.
        recyclerView.setIndicators(R.id.hearts_fragment_back_hearts_history_scroll_indicator_top,
                R.id.hearts_fragment_back_hearts_history_scroll_indicator_bottom);

        //Move the refresh spinner's start position up by the smallest margin.
        refreshLayout.setProgressViewOffset(false,
                refreshLayout.getProgressViewStartOffset() - MyApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.universal_margin_padding_smallest),
                refreshLayout.getProgressViewEndOffset());

        //Recycler
        layoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        // No item animator, so replacing the data does not play change animations.
        recyclerView.setItemAnimator(null);

        //Lazy loading: when the last visible row comes near the end of the loaded items,
        //request the next page of 60 items.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()//OnScrollListener
        {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy)
            {
                super.onScrolled(recyclerView, dx, dy);

                if (CreditsHistoryFragment.this.recyclerView == null || layoutManager == null || adapter == null)
                    return;

                // Despite its name this holds the position of the bottom-most visible row.
                int firstVisiblePosition = layoutManager.findLastVisibleItemPosition();
                int newItemCount = adapter.getItemCount();
                // The threshold is Math.round(40.2) = 40 rows while 60 or fewer items are loaded,
                // and 30 rows after that.
                int triggerLoaderPointHeart = (int)(newItemCount <= 60 ? Math.round(60d * 0.67d) : Math.round(60d * 0.5d));

                // Repeated scroll events with the same bottom row are dropped before any request
                // logic runs.
                if (lastVisiblePosition == firstVisiblePosition)
                    return;
                else
                    lastVisiblePosition = firstVisiblePosition;

                // With 120 items and the bottom row at 90, 90 >= 120 - 30 fires a request for 60
                // more starting at the adapter's loaded count.
                if (firstVisiblePosition >= newItemCount - triggerLoaderPointHeart && loadedCount != adapter.getLoadedCount())
                {
                    ViewManager.getInstance().showLoadingSymbol2(false);
                    DataService.getInstance().requestBalanceReport2(60, adapter.getLoadedCount());
                }
            }
        });

        return rootView;
    }

    /**
     * Receivers and listeners are removed before the superclass pause runs.
     */
    @Override
    public void onPause()
    {
        detachListeners();
        super.onPause();
    }

    /**
     * setupAdapter needs the views from onCreateView; listeners are attached after it so
     * broadcasts are received from here until onPause.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        setupAdapter();
        attachListeners();

        if (DataCachingManager.getInstance().getCurrentUser() != null)
        {
            Handler handler = new Handler(Looper.getMainLooper());
            // A static method reference, so the posted task keeps no reference to this fragment;
            // it checks instead that the activity is still alive.
            handler.postDelayed(CreditsHistoryFragment::requestCreditsHistory, 200);
        }
    }//end method




    /**
     * Keeps the superclass toolbar setup but clears its title.
     */
    @Override
    public void initToolbar()
    {
        super.initToolbar();

        CenteredTitleToolbar toolbar = this.toolbar;
        if (toolbar != null)
            toolbar.setTitle("");
    }

    /**
     * The back button goes back one screen; haptic feedback runs for every clicked view, not only
     * the back button.
     */
    @Override
    public void onClick(View v)
    {
        if (v.getId() == R.id.hearts_fragment_back_hearts_history_btn_back)
        {
            ViewManager.getInstance().goBackOnce();
        }

        v.performHapticFeedback(1);
    }//end method




    /**
     * Pairs with detachListeners: each receiver, click, scroll and refresh hook added here is
     * removed there.
     */
    private void attachListeners()
    {
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(creditsReceiver, new IntentFilter("NOTIF_API_Credits_Finished"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(errorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));

        backButton.setOnClickListener(this);

        recyclerView.attachScrollListener();

        // A pull-to-refresh gesture calls refreshHistory.
        refreshLayout.setOnRefreshListener(this::refreshHistory);
    }

    /**
     * Also stops the refresh spinner so it is not left showing while paused.
     */
    private void detachListeners()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(creditsReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(errorReceiver);

        backButton.setOnClickListener(null);

        recyclerView.detachScrollListener();

        if (refreshLayout != null)
        {
            refreshLayout.setOnRefreshListener(null);

            refreshLayout.setRefreshing(false);
        }
    }




    //region > Backend Wrappers
    //----------------------------------------------------------------------------------------
    private void refreshHistory()
    {
        // When hasCompletedFirstRun is true the pull only stops the spinner without a request;
        // otherwise the first 60 entries are requested again from offset 0.
        if (MainActivity.getInstance().hasCompletedFirstRun())
            refreshLayout.setRefreshing(false);
        else
            DataService.getInstance().requestBalanceReport2(60, 0);
    }
    //----------------------------------------------------------------------------------------
    //endregion




    //region > Backend Wrappers
    //----------------------------------------------------------------------------------------
    private static void requestCreditsHistory()
    {
        // Skipped when the activity is no longer alive; otherwise asks for the first 60 entries
        // from offset 0.
        if(!MainActivity.getInstance().isActivityAlive()) return;

        DataService.getInstance().requestBalanceReport2(60, 0);
    }

    //----------------------------------------------------------------------------------------
    //endregion
}//end class
