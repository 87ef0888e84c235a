/*
 * Shows the cached conversation list and keeps it current. onCreateView builds the list with a new
 * layout manager, a reused adapter, a scroll listener for paging, and the swipe-refresh widget.
 * onResume registers the broadcast receivers and the refresh listener, and onPause removes them,
 * so results reach the fragment only while it is resumed. DataService requests fill the cache,
 * their broadcasts trigger adapter.refreshList, and the adapter reads the cache. requestFirstPage
 * resets the paging state. Scrolling down then asks for more conversations, using the count
 * already held as the offset.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations;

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
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ConversationsListAdapter;
import app.ui.dividers.ConversationsListItemDecoration;
import app.util.Logger2;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.ViewManager;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.UserInterface.Shared.MyLinearLayoutManager;
import com.example.myapp.constants.Identifiers;

import dating.tindoo.app.R;

/**
 * The conversations page (PAGE_CONVERSATIONS_LIST, shown under the tag "ChatConversationsFragment").
 * It lists the cached conversations and the marketing channel through ConversationsListAdapter,
 * loads the first page together with the marketing messages, pages further by scrolling and
 * redraws when the conversations cache changes. A tap on a row opens the chat (the adapter does
 * that).
 */
public class ChatConversationsFragment extends BaseFragment {
    private static final String TAG = "ChatConversationsFragment";
    /**
     * Conversations asked for per request.
     */
    private static final int PAGE_SIZE = 30;

    /**
     * rootView and recyclerView are cleared in onDestroyView. The adapter is kept and reattached
     * to the next view.
     */
    private View rootView;
    private RecyclerView recyclerView;
    private MyLinearLayoutManager layoutManager;
    private ConversationsListAdapter adapter;

    /**
     * Conversation count when the last page was asked for, so one offset is not asked for twice.
     */
    private int lastRequestedCount = -1;

    /* BROADCAST RECEIVERS */
    private final BroadcastReceiver cachedListReceiver = new BroadcastReceiver() {
        // Redraws from the cache on every change broadcast, but only while the activity is not
        // finishing and the fragment is attached and not being removed.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isUsable() && adapter != null) {
                adapter.refreshList();
            }
        }
    };

    private final BroadcastReceiver requestFinishedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isUsable()) return;
            // Handles both the single-page request and the chained first-page request. It stops
            // the swipe spinner and hides the loading symbol that requestFirstPage may have shown.
            if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
            ViewManager.getInstance().hideLoadingSymbol2();
            if (adapter != null) adapter.refreshList();
        }
    };

    private final BroadcastReceiver requestErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isUsable()) return;
            // The error broadcast is shared by all requests; errors of the two conversation
            // requests clear the indicators, and all others are ignored.
            Object requestCode = intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
            if (requestCode == DataServiceGlobals.RequestIdentifier.ChatConversations
                    || requestCode == DataServiceGlobals.RequestIdentifier.CONVERSATIONS_AND_MARKETING_MESSAGES_AS_CHAIN) {
                if (swipeRefreshLayout != null) swipeRefreshLayout.setRefreshing(false);
                ViewManager.getInstance().hideLoadingSymbol2();
            }
        }
    };

    private final BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log(TAG, "_handleScrollToTop");
            scrollRecyclerToTop(recyclerView);
        }
    };

    private boolean isUsable() {
        return getActivity() != null && !getActivity().isFinishing() && !isDetached() && !isRemoving();
    }

    private boolean isConversationsPageActive() {
        // Decides whether the loading overlay is worth showing: only when this page is the current
        // one.
        return ViewManager.getInstance().getCurrentPage2() == Identifiers.PageIdentifier.PAGE_CONVERSATIONS_LIST;
    }

    private void attachListeners() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
        // One receiver is registered for the two finished actions; a single unregisterReceiver
        // call in detachListeners removes both registrations.
        manager.registerReceiver(cachedListReceiver, new IntentFilter("NOTIF_CACHED_CHAT_CONVERSATIONS_LIST_CHANGED"));
        manager.registerReceiver(requestFinishedReceiver, new IntentFilter("NOTIF_API_GET_CHAT_CONVERSATIONS_LIST_REQUEST_FINISHED"));
        manager.registerReceiver(requestFinishedReceiver, new IntentFilter("NOTIF_API_GET_CONVERSATIONS_AND_MARKETING_MESSAGES_AS_CHAIN_REQUEST_FINISHED"));
        manager.registerReceiver(requestErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        manager.registerReceiver(scrollToTopReceiver, new IntentFilter("NOTIF_FRAGMENT_SCROLL_TO_TOP_DESIRED"));

        if (swipeRefreshLayout != null) {
            // Pull-to-refresh takes the same path as the first load.
            swipeRefreshLayout.setOnRefreshListener(this::requestFirstPage);
        }
    }

    private void detachListeners() {
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(MyApplication.getInstance());
        manager.unregisterReceiver(cachedListReceiver);
        manager.unregisterReceiver(requestFinishedReceiver);
        manager.unregisterReceiver(requestErrorReceiver);
        manager.unregisterReceiver(scrollToTopReceiver);

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
            // Also stops a running spinner, so it is not left turning when the fragment comes
            // back.
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * The first page comes with the marketing messages in one chained request.
     */
    private void requestFirstPage() {
        Logger2.log(TAG, "conversationsDebug:     requestFirstPage()");
        // Clearing the last requested count lets paging ask again from an offset it already used
        // before the reload.
        lastRequestedCount = -1;
        // Shows the overlay only when no swipe spinner is already showing, so the two indicators
        // never appear together.
        if (isConversationsPageActive() && (swipeRefreshLayout == null || !swipeRefreshLayout.isRefreshing())) {
            ViewManager.getInstance().showLoadingSymbolWithDelay(false, false);
        }
        DataService.getInstance().requestConversationsAndMarketingMessagesAsChain(PAGE_SIZE);
    }

    /**
     * Asks for the next page once the last visible row is within five of the end. Requests stop
     * at the conversation cache limit.
     */
    private void checkForNextPage() {
        if (adapter == null || layoutManager == null) return;
        final int conversationCount = adapter.getConversationCount();
        // Stops when nothing is loaded yet, when this count was already requested, or when the
        // cache limit is reached. Example: after a request at 30, nothing more is asked for until
        // the count changes from 30.
        if (conversationCount <= 0 || conversationCount == lastRequestedCount
                || conversationCount >= DataCachingManager.getInstance().getConversationCacheLimit()) {
            return;
        }
        // Example: with 30 rows, a last visible position of 25 meets 30 - 5 and requests the next
        // page from offset 30.
        if (layoutManager.findLastVisibleItemPosition() >= adapter.getItemCount() - 5) {
            Logger2.log(TAG, "lazyLoadingDebug:     requesting conversations from offset " + conversationCount);
            lastRequestedCount = conversationCount;
            // The offset is the number of conversations already held, so each page continues where
            // the cache ends.
            DataService.getInstance().requestConversations(PAGE_SIZE, conversationCount);
        }
    }

    /* LIFE CYCLE */
    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Logger2.log(TAG, "conversationsDebug:     onCreateView()");

        rootView = inflater.inflate(R.layout.fragment_chat_conversations, container, false);

        recyclerView = rootView.findViewById(R.id.chat_conversations_recyclerview);
        layoutManager = new MyLinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setHasFixedSize(false);
        // The last row keeps clear of the bottom navigation.
        recyclerView.addItemDecoration(new ConversationsListItemDecoration(MyApplication.getInstance(), MainActivity.getInstance().altBottomNavigation.getHeight()));

        // Reusing the adapter keeps its state across view recreation; only the first view builds
        // one.
        if (adapter == null) {
            adapter = new ConversationsListAdapter(getActivity(), false, 0, false, null, false, null, false, null);
        }
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling can reach the end of the list, so only it checks for the
                // next page.
                if (dy > 0) {
                    checkForNextPage();
                }
            }
        });

        // Set here so the onResume that follows can attach the refresh listener to it.
        swipeRefreshLayout = rootView.findViewById(R.id.chat_conversations_swipe_to_refresh_widget);

        return rootView;
    }

    @Override
    public void onResume() {
        Logger2.log(TAG, "conversationsDebug:     onResume()");
        attachListeners();
        super.onResume();

        if (adapter != null) {
            // Catches up on cache changes made while paused, because the receivers were not
            // registered then.
            adapter.refreshList();
        }
        // An empty or outdated cache asks the server; otherwise the cached list is shown as is.
        if (!DataCachingManager.getInstance().hasCachedConversations() || DataCachingManager.getInstance().isConversationsDirty()) {
            requestFirstPage();
        }
    }

    @Override
    public void onPause() {
        Logger2.log(TAG, "conversationsDebug:     onPause()");
        detachListeners();
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (recyclerView != null) {
            // Detaches the kept adapter from the old list, so the adapter does not hold on to
            // views of the destroyed layout.
            recyclerView.setAdapter(null);
        }
        recyclerView = null;
        rootView = null;
        super.onDestroyView();
    }
}
