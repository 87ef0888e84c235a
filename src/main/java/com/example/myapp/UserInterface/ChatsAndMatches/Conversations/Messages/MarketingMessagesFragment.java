/*
 * Screen that lists cached marketing messages in a reversed vertical RecyclerView and asks the
 * data service for a fresh list when the cache is five minutes old or more. On resume it registers
 * local broadcast receivers, sets the toolbar title and runs checkForListUpdate. On pause it
 * unregisters them, so broadcasts only reach it while it is resumed. checkForListUpdate builds or
 * reattaches the adapter, then either requests a new list or pushes the cached one into the
 * adapter, and the cache-change broadcast runs the same method again. The list starts invisible,
 * and revealMessagesRunnable fades it in when the adapter is given a non-empty list.
 */
package com.example.myapp.UserInterface.ChatsAndMatches.Conversations.Messages;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.DataAdapter.Responses.ConversationMessagesResponse;
import com.example.myapp.DataServices.DataModel.Chat.MarketingMessageContent;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataServiceGlobals;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MainActivity;
import com.example.myapp.MyApplication;
import com.example.myapp.Shared.BasicRegistrationInformation;
import com.example.myapp.Shared.CenteredTitleToolbar;
import com.example.myapp.UserInterface.Shared.MyLinearLayoutManager;
import com.example.myapp.UserInterface.Shared.MyRecyclerView;
import com.example.myapp.UserInterface.Shared.BaseFragment;
import com.example.myapp.ViewManager;

import dating.tindoo.app.R;

import text.StringUtils;

import java.util.ArrayList;
import java.util.Date;

import app.util.Logger2;

import org.springframework.http.HttpStatus;

import app.ui.adapter.MarketingMessagesAdapter;

/**
 * Conversation Screen with Messages etc.
 */
public class MarketingMessagesFragment extends BaseFragment {

    /**
     * Fixed profile slug: passed to the adapter, compared with the slave profile of each list
     * response, and used to look up the cached conversation when sizing smooth-scroll speed.
     */
    private final String slug = "tindoo-help";
    private View rootView;
    private MyRecyclerView messagesRecyclerView;
    private MyLinearLayoutManager layoutManager;
    private TextView newMessageBadge;
    private MarketingMessagesAdapter messagesAdapter;
    /**
     * Set after the first jump to position 0 in checkForListUpdate; nothing here clears it on
     * pause or view destruction, so the jump happens once per fragment instance.
     */
    private boolean initialScrollDone = false;
    /**
     * Tracks whether attachListeners ran more recently than detachListeners.
     */
    private boolean listenersAttached = false;
    /**
     * Toolbar title, defaulted to the app-name string in onResume when still null and also handed
     * to a newly built adapter.
     */
    private String screenTitle;


    /**
     * BROADCAST RECEIVERS
     */

    private final BroadcastReceiver cachedMarketingListReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Cache-change broadcast: it is ignored while the activity is gone or finishing or
            // this fragment is detached or being removed. Otherwise it reruns the full list check,
            // which may start a new request if the cache is stale.
            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                return;

            Logger2.log("MarketingMessagesFragment", "marketingMessagesDebug:      - _handleCachedMarketingMessagesListChanged() - cached list was changed or cleared");

            checkForListUpdate();
        }
    };

    /**
     * Handles the finished marketing-list request, but for a matching response it only hides the
     * loading indicator and never reads the response's messages.
     */
    private final BroadcastReceiver conversationMessagesReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {

            if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
                return;

            Logger2.log("MarketingMessagesFragment", "messagesScrollDebug:      - _handleConversationMessagesListReceived()");
            Logger2.log("MarketingMessagesFragment", "ConversationMessagesDebug:      - _handleConversationMessagesListReceived()");

            // Drops intents that lack the data extra or whose extra is not a
            // ConversationMessagesResponse, so the cast below cannot fail.
            if (intent == null || !intent.hasExtra("FLIRTDS_NOTIF_Param_Data") ||
                    !(intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data") instanceof ConversationMessagesResponse))
                return;

            Logger2.log("MarketingMessagesFragment", "messagesScrollDebug:      - _handleConversationMessagesListReceived() - has extra");

            ConversationMessagesResponse conversationMessagesResponse = (ConversationMessagesResponse) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data");

            // only handle a response from the same profile
            if (conversationMessagesResponse.getSlaveProfile() == null || !slug.equals(conversationMessagesResponse.getSlaveProfile().getSlug()))
                return;

            Logger2.log("MarketingMessagesFragment", "messagesScrollDebug:      - _handleConversationMessagesListReceived() - is same profile");

            ViewManager.getInstance().hideLoadingSymbol2();
        }
    };

    /**
     * Hides the loading indicator when a ChatMessages or ChatConversation request fails; only the
     * request id decides, and errors for other requests leave the indicator as it is.
     */
    private final BroadcastReceiver requestErrorReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            DataServiceGlobals.RequestIdentifier requestCode = (DataServiceGlobals.RequestIdentifier) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code");
            HttpStatus errorCode = (HttpStatus) intent.getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code");

            if (requestCode == DataServiceGlobals.RequestIdentifier.ChatMessages || requestCode == DataServiceGlobals.RequestIdentifier.ChatConversation) {
                ViewManager.getInstance().hideLoadingSymbol2();
            }
        }
    };

    /**
     * LISTENERS
     */

    private final BroadcastReceiver couponValidateReceiver = new BroadcastReceiver() {
        // After a coupon validate request finishes, marks every adapter item changed so all rows
        // rebind; it checks that the activity is alive, not the fragment state.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MainActivity.getInstance().isActivityAlive())
                return;

            if (messagesAdapter != null) {
                messagesAdapter.notifyItemRangeChanged(0, messagesAdapter.getItemCount());
            }
        }
    };

    /**
     * Does the same full-range rebind as the validate receiver, for finished coupon redemptions.
     */
    private final BroadcastReceiver couponRedeemReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MainActivity.getInstance().isActivityAlive())
                return;

            if (messagesAdapter != null) {
                messagesAdapter.notifyItemRangeChanged(0, messagesAdapter.getItemCount());
            }
        }
    };
    /**
     * Passed as the callback of updateListAndNotifyWithCallback. It acts only while alpha is
     * exactly 0, the value set in onCreateView, so calls after the fade has run do nothing. The
     * start delay is 300 ms on low-memory devices and 200 ms otherwise, and the jump to position 0
     * shows the newest end because the layout is reversed.
     */
    private final Runnable revealMessagesRunnable = new Runnable() {
        @Override
        public void run() {
            final long animationStartDelay = MyApplication.getInstance().isLowMemoryDevice() ? 300 : 200;

            if (messagesRecyclerView == null || messagesRecyclerView.getAlpha() != 0f || !MainActivity.getInstance().isActivityAlive())
                return;

            messagesRecyclerView.animate()
                    .alpha(1f)
                    .setStartDelay(animationStartDelay)
                    .setDuration(200L)
                    .start();

            layoutManager.scrollToPosition(0);
        }
    };
    /**
     * Routes badge taps to onNewMessageBadgeClicked, which also checks the view id.
     */
    private final View.OnClickListener newMessageBadgeClickListener = v ->
            onNewMessageBadgeClicked(v);

    /**
     * Hides the new-message badge as soon as adapter position 0, the bottom item in the reversed
     * layout, is the first visible one.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {

        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            if (layoutManager != null) {
                Logger2.log("MarketingMessagesFragment", "scrollDebug:    _messagesListScrollListener - onScrolled");

                int currentFirstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                Logger2.log("MarketingMessagesFragment", "scrollDebug:    _messagesListScrollListener - onScrolled - currentFirstVisiblePosition = " + currentFirstVisiblePosition);

                if (currentFirstVisiblePosition == 0) {
                    if (newMessageBadge.getVisibility() != View.GONE) {
                        newMessageBadge.setVisibility(View.GONE);
                    }
                }
            }
        }
    };

    /**
     * Registers the five receivers with the application-context LocalBroadcastManager, plus the
     * scroll and badge listeners; it runs on each onResume and is undone by detachListeners in
     * onPause.
     */
    private void attachListeners() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(cachedMarketingListReceiver, new IntentFilter("NOTIF_CACHED_CHAT_MARKETING_MESSAGES_LIST_CHANGED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(conversationMessagesReceiver, new IntentFilter("NOTIF_API_GET_CHAT_MARKETING_MESSAGES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(requestErrorReceiver, new IntentFilter("NOTIF_API_REQUEST_ERROR"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(couponRedeemReceiver, new IntentFilter("NOTIF_API_Coupon_Code_Redeem_Request_Finished"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(couponValidateReceiver, new IntentFilter("NOTIF_API_Coupon_Code_Validate_Request_Finished"));

        if (messagesRecyclerView != null) {
            messagesRecyclerView.addOnScrollListener(scrollListener);
        }

        if (newMessageBadge != null) {
            newMessageBadge.setOnClickListener(newMessageBadgeClickListener);
        }

        listenersAttached = true;

        Logger2.log("MarketingMessagesFragment", "transitionDebug:      - _attachListeners() finished");
    }

    /**
     * Central update path, run from onResume and from the cache-change broadcast. It first makes
     * sure the adapter exists and is attached, then compares the cache timestamp with now. At
     * 300000 ms or more it requests a fresh list: a cache written 360000 ms ago triggers a
     * request, while one written 120000 ms ago is pushed to the adapter unchanged.
     */
    private void checkForListUpdate() {
        Logger2.log("MarketingMessagesFragment", "hidingNewestMessageDebug:      - _checkForListUpdate()");
        Logger2.log("MarketingMessagesFragment", "chatMessagesCachingDebug:      - _checkForListUpdate()");

        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
            return;

        initListAdapter();

        Date marketingMessagesUpdatedAt = DataCachingManager.getInstance().getMarketingMessagesUpdatedAt();

        if ((System.currentTimeMillis() - marketingMessagesUpdatedAt.getTime()) >= 300000) {
            Logger2.log("MarketingMessagesFragment", "chatMessagesCachingDebug:      - _checkForListUpdate() - list is older than 5 minutes and must be refreshed");

            requestConversationMessages();
        } else {
            Logger2.log("MarketingMessagesFragment", "chatMessagesCachingDebug:     _checkForListUpdate() - list is not null and must not be refreshed()");

            // Only this cached branch updates the adapter; the request branch leaves it untouched.
            if (messagesRecyclerView != null && messagesRecyclerView.getAdapter() != null) {

                // update adapter list (only needed, when not according to list yet - at this point it still might not be)
                if (messagesAdapter != null && messagesRecyclerView.getAdapter() == messagesAdapter) {
                    Logger2.log("MarketingMessagesFragment", "newMessageAdapterLoopDebug:      - _checkForListUpdate() | calling updateListAndNotify(false)");
                    // While the list is still invisible and the first active message exists, the
                    // update carries revealMessagesRunnable so the fade-in can follow. If the list
                    // is already shown or empty, a plain update is made and the list is not
                    // revealed here.
                    if (messagesRecyclerView.getAlpha() == 0.0f) {
                        ArrayList<MarketingMessageContent> coachMessages = DataCachingManager.getInstance().getActiveMarketingMessages();
                        if (coachMessages != null && coachMessages.size() > 0 && coachMessages.get(0) != null) {
                            messagesAdapter.updateListAndNotifyWithCallback(false, revealMessagesRunnable);
                        } else {
                            messagesAdapter.updateListAndNotify2(false);
                        }
                    } else {
                        messagesAdapter.updateListAndNotify2(false);
                    }
                }

                // One-time jump, without animation, to position 0, the newest end of the reversed
                // list.
                if (!initialScrollDone) {
                    scrollToEndOfMessages3(false);
                    initialScrollDone = true;
                }
            }

        }
    }

    /**
     * Undoes attachListeners and also clears the toolbar click listener.
     */
    private void detachListeners() {
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(cachedMarketingListReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(conversationMessagesReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(requestErrorReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(couponValidateReceiver);
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(couponRedeemReceiver);

        if (messagesRecyclerView != null) {
            messagesRecyclerView.removeOnScrollListener(scrollListener);
        }

        if (newMessageBadge != null) {
            newMessageBadge.setOnClickListener(null);
        }

        if (toolbar != null) {
            toolbar.setOnClickListener(null);
        }

        listenersAttached = false;

        Logger2.log("MarketingMessagesFragment", "transitionDebug:      - _detachListeners() finished");
    }

    /**
     * METHODS
     */

    private void initListAdapter() {
        Logger2.log("MarketingMessagesFragment", "hidingNewestMessageDebug:      - _initListAdapter()");
        Logger2.log("MarketingMessagesFragment", "chatMessagesCachingDebug:      - _initListAdapter()");

        // Builds the adapter only once per view, since onDestroyView nulls it and a recreated view
        // gets a fresh one. A non-empty cached list is loaded at once, with the reveal callback so
        // the list can fade in.
        if (messagesAdapter == null) {
            messagesAdapter = new MarketingMessagesAdapter(getActivity(), slug, screenTitle, null);
            // setHasStableIds throws once the adapter has observers, and a RecyclerView registers
            // one on setAdapter, hence the check before attaching.
            if (!messagesAdapter.hasObservers()) {
                messagesAdapter.setHasStableIds(true);
            }

            // fill the new adapter with the cached list
            if (DataCachingManager.getInstance().getMarketingMessages() != null && DataCachingManager.getInstance().getMarketingMessages().size() > 0) {
                messagesAdapter.updateListAndNotifyWithCallback(false, revealMessagesRunnable);
            }
        }

        // adapter on list attach
        if (messagesRecyclerView.getAdapter() == null || messagesRecyclerView.getAdapter() != messagesAdapter) {
            // This dereferences messagesRecyclerView, so the method must run after onCreateView;
            // the adapter is set only when it is missing or different, which avoids resetting the
            // list needlessly.
            messagesRecyclerView.setAdapter(messagesAdapter);
        }
    }

    /**
     * Shows the loading indicator before the marketing list request; the receivers above hide it
     * on finish or on a ChatMessages or ChatConversation error.
     */
    private void requestConversationMessages() {
        Logger2.log("MarketingMessagesFragment", "chatMessagesCachingDebug:      - _requestConversationMessages()");
        ViewManager.getInstance().showLoadingSymbol2(false);

        DataService.getInstance().requestMarketingPush(null);
    }

    private void onNewMessageBadgeClicked(View v) {
        if (getActivity() == null || getActivity().isFinishing() || isDetached() || isRemoving())
            return;

        // Only the badge view triggers the scroll; position 0 is the newest, bottom item in the
        // reversed layout.
        if (v.getId() == R.id.marketing_messages_fragment_new_message_badge) {
            messagesRecyclerView.scrollToPosition(0);
        }
    }

    /*
     * Refresh
     * */

    private void refreshConversationMessages() {
        // Posted two seconds after each resume, it only hides the loading indicator, and only
        // while the fragment is visible; any error is swallowed.
        try {
            if (!isDetached() && !isRemoving() && isVisible()) {
                ViewManager.getInstance().hideLoadingSymbol2();
            }
        } catch (Throwable ignored) {

        }
    }

    /*
     * UI
     * */

    private void scrollToEndOfMessages3(boolean animated) {
        Logger2.log("MarketingMessagesFragment", "userProfileDebug:      - scrollToEndOfMessages()");
        // Scrolls only when the list has items, the activity is alive and in the foreground, and
        // the layout manager is attached, not smooth-scrolling and not in a layout pass. Otherwise
        // it does nothing, and exceptions are swallowed.
        try {
            if (messagesRecyclerView != null && messagesRecyclerView.getAdapter() != null && messagesRecyclerView.getAdapter().getItemCount() > 0 && MainActivity.getInstance().isActivityAlive() && MainActivity.getInstance().isInForeground() && getContext() != null) {
                if (messagesRecyclerView.getLayoutManager() != null && messagesRecyclerView.getLayoutManager().isAttachedToWindow() && !messagesRecyclerView.getLayoutManager().isSmoothScrolling() && !messagesRecyclerView.isInLayout() && !messagesRecyclerView.isComputingLayout()) {
                    if (animated) {
                        if (messagesRecyclerView.getLayoutManager() != null) {
                            RecyclerView.SmoothScroller smoothScroller = new LinearSmoothScroller(MainActivity.getInstance()) {
                                @Override
                                protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                                    // calculateSpeedPerPixel returns milliseconds per pixel, so
                                    // the factor slows short conversations and speeds long ones.
                                    // It is 1.5 by default, 0.8 above 50 cached messages and 0.3
                                    // above 200; for example, 120 messages give 0.8.
                                    float scaleFactor = 1.5f;
                                    if (StringUtils.isNotEmpty(slug) && DataCachingManager.getInstance().getConversationMessagesResponse(slug) != null) {
                                        ArrayList<MessageStructure> messagesList = DataCachingManager.getInstance().getConversationMessagesResponse(slug).getMessagesList();
                                        if (messagesList != null) {
                                            if (messagesList.size() > 200) {
                                                scaleFactor = 0.3f;
                                            } else if (messagesList.size() > 50) {
                                                scaleFactor = 0.8f;
                                            }
                                        }
                                    }
                                    Logger2.log("MarketingMessagesFragment", "calculateSpeedPerPixel: " + scaleFactor);
                                    return super.calculateSpeedPerPixel(displayMetrics) * scaleFactor;
                                }
                            };
                            smoothScroller.setTargetPosition(0);
                            messagesRecyclerView.getLayoutManager().startSmoothScroll(smoothScroller);
                        } else {
                            messagesRecyclerView.smoothScrollToPosition(0);
                        }
                    } else {
                        messagesRecyclerView.scrollToPosition(0);
                    }
                }
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Writes screenTitle to the toolbar, or an empty string if it is null, and is skipped while
     * the fragment is leaving.
     */
    private void updateToolbarValues3() {
        Logger2.log("MarketingMessagesFragment", "toolbarSubtitlesDebug:      - updateToolbarValues()");

        if (getActivity() == null || getActivity().isFinishing() || isRemoving() || isDetached())
            return;

        if (toolbar != null) {
            toolbar.setTitle(screenTitle == null ? "" : screenTitle);
        }
    }

    /**
     * LIFECYCLE EVENTS
     */

    public MarketingMessagesFragment() {
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger2.log("MarketingMessagesFragment", "userProfileDebug:      - onCreate");

        // Needed for onCreateOptionsMenu to be called.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, @NonNull MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        inflater.inflate(R.menu.menu_marketing, menu);

        onMenuCreated(menu);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Logger2.log("MarketingMessagesFragment", "transitionDebug:      - onCreateView - imageMessagesEnabled? " + BasicRegistrationInformation.getInstance().isImageMessagesEnabled());

        rootView = inflater.inflate(R.layout.fragment_marketing_messages, container, false);

        messagesRecyclerView = rootView.findViewById(R.id.marketing_messages_fragment_messages_list_recyclerview);
        // Starts invisible; revealMessagesRunnable and checkForListUpdate both treat alpha 0 as
        // not yet revealed.
        messagesRecyclerView.setAlpha(0.0f);
        messagesRecyclerView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
        layoutManager = new MyLinearLayoutManager(getActivity());
        layoutManager.setAutoMeasureEnabled(true);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout puts adapter position 0 at the bottom, which is why every scroll to the
        // end in this class targets position 0.
        layoutManager.setReverseLayout(true);
        messagesRecyclerView.setItemAnimator(null);
        messagesRecyclerView.setHasFixedSize(true);
        messagesRecyclerView.setLayoutManager(layoutManager);

        newMessageBadge = rootView.findViewById(R.id.marketing_messages_fragment_new_message_badge);

        int toolbarHeight = MyApplication.getInstance().getResources().getDimensionPixelOffset(R.dimen.lov_dimens_toolbar_height);
        messagesRecyclerView.setPadding(messagesRecyclerView.getPaddingLeft(),
                toolbarHeight, messagesRecyclerView.getPaddingRight(),
                messagesRecyclerView.getPaddingBottom());

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Drops view references and the adapter, so the next view builds a new adapter in
        // initListAdapter; failures, such as a null list view, are reported instead of thrown.
        try {
            rootView = null;
            messagesRecyclerView.clearOnScrollListeners();
            messagesRecyclerView.setAdapter(null);
            messagesRecyclerView = null;
            newMessageBadge = null;
            messagesAdapter = null;
        } catch (Throwable e) {
            ErrorReporter.logException(e);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        this.toolbar.resetInnerLeftIcon2();

        detachListeners();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }

        Logger2.log("MarketingMessagesFragment", "doubleMessageDebug:      - onResume");

        // Listeners are attached before checkForListUpdate, so a request it starts can deliver its
        // finish or error broadcast to this fragment.
        attachListeners();

        // The title is defaulted before updateToolbarValues3 and before initListAdapter passes it
        // to a new adapter.
        if (screenTitle == null) {
            screenTitle = getString(R.string.my_app_name);
        }

        updateToolbarValues3();

        checkForListUpdate();

        // refresh conversation messages after 2 seconds
        new Handler(Looper.getMainLooper()).postDelayed(() -> refreshConversationMessages(), 2000);
    }

}
