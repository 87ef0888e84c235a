/*
 * Fires the app's first data requests and reports progress to a Handler as they finish.
 * startLoading registers one receiver for three local broadcast actions before it fires the
 * requests, so a finish broadcast sent while the requests are still going out is not missed. Each
 * distinct action sends a PROGRESS_STEP message carrying the running count, and the third distinct
 * action also sends FINISH_LOADING. dispose drops the handler and unregisters the receiver, and
 * after that no messages are sent.
 */
package com.example.myapp.Shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.util.HashSet;
import java.util.Set;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util.Logger2;

import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MyApplication;

public class BootstrapHelper {

    /**
     * Receives the progress and finish messages; dispose sets it to null, which makes both push
     * methods drop their messages.
     */
    private Handler handler;
    /**
     * Number of distinct actions received so far; with the set below and only three registered
     * actions it cannot pass 3.
     */
    private int loadedStepCount = 0;
    /**
     * Actions already counted; neither startLoading nor dispose clears it, so a second run on the
     * same instance counts no action again.
     */
    private final Set<String> loadedActions = new HashSet<>();
    private boolean running = false;

    public BootstrapHelper(Handler handler) {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - constructor");
        this.handler = handler;
    }

    public void startLoading() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - startLoading()");
        running = true;
        // Listeners go first so that a reply that arrives quickly still reaches the receiver.
        _attachBroadcastListeners();
        _loadAllFlirtData();
    }

    public boolean loadingWasFinished() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - loadingWasFinished()");
        // Each of the three actions counts once, so the count stops at 3.
        return loadedStepCount >= 3;
    }

    public boolean isRunning() {
        return running;
    }

    public void dispose() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - dispose()");
        running = false;
        this.handler = null;
        // One unregister call removes the single receiver from all three filters.
        _detachBroadcastListeners();
    }

    private void _loadAllFlirtData() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _loadAllFlirtData()");
        DataService dataService = DataService.getInstance();
        // With no cached current user, the connection is refreshed before any other request is
        // made.
        if (DataCachingManager.getInstance().getCurrentUser() == null) {
            dataService.refreshConnection();
        }

        _loadLightFlirtData();

        dataService.requestSettingsForCurrentUser2(true);

        dataService.refreshCounterBalance();

        dataService.requestServerState();

        // Conversations are requested only when none are cached or the cache is marked dirty.
        if ((DataCachingManager.getInstance().getConversationResponses() == null) || DataCachingManager.getInstance().isConversationsDirty()) {
            DataService.getInstance().requestConversations(30, 0);
        }
    }

    private void _loadLightFlirtData() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _loadLightFlirtData()");
        DataService dataService = DataService.getInstance();

        dataService.requestHotOrNotUserList(10, 0);

        dataService.requestLikeList2(30, 0);
        dataService.requestLikeMeList2(30, 0, false, null);

        dataService.requestVisitorsList2(90, 0, true, null);

        dataService.requestMatchesForUserProfile2(30, 0, true, null);

        dataService.requestBlockedUsersList(30, 0, false);
    }

    // Broadcast Listeners

    private void _attachBroadcastListeners() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _attachBroadcastListeners()");

        // Only these three actions advance progress; the other requests fired during loading are
        // not waited for here.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(receiver, new IntentFilter("NOTIF_API_Settings_Finished"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(receiver, new IntentFilter("NOTIF_API_GET_BLOCKED_PROFILES_LIST_REQUEST_FINISHED"));
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(receiver, new IntentFilter("API_API_COUNTER_CREDIT_BALANCE_REQUEST_FINISHED"));

    }

    private void _detachBroadcastListeners() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _detachBroadcastListeners()");
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).unregisterReceiver(receiver);
    }


    /**
     * One instance serves all three filters; LocalBroadcastManager delivers to it on the main
     * thread.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger2.log("BootstrapHelper", "intentionDebug:    _handleRequestFinished");
            // Each action counts once, so a duplicate of one action does not count as a separate
            // step.
            if (!loadedActions.add(intent.getAction())) {
                return;
            }
            loadedStepCount += 1;
            BootstrapHelper cbHelper = BootstrapHelper.this;
            // Progress is pushed before the finish check, so the handler gets step 3 first and the
            // finish message after it.
            cbHelper.pushProgressStep(cbHelper.loadedStepCount);
            BootstrapHelper helper = BootstrapHelper.this;
            // True only when the count is exactly 3, so the finish message goes out once, on the
            // third distinct action.
            if (helper.isLoadingJustFinished(helper.loadedStepCount)) {
                Logger2.log("BootstrapHelper", "intentionDebug:    _loadingJustFinished(" + BootstrapHelper.this.loadedStepCount + ") = true");
                BootstrapHelper.this.pushFinishMessage();
            }
        }
    };

    private boolean isLoadingJustFinished(int i) {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _loadingJustFinished()");
        return i == 3;
    }

    private void pushFinishMessage() {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _pushFinishMessage()");
        // The flag travels in the Bundle and the Message's own fields stay unset, so the handler
        // must read getData().
        Message obtain = new Message();
        Bundle bundle = new Bundle();
        bundle.putBoolean("FINISH_LOADING", true);
        obtain.setData(bundle);
        Handler handler = this.handler;
        // After dispose the handler is null and the message is dropped.
        if (handler != null) {
            handler.sendMessage(obtain);
        }
    }

    private void pushProgressStep(int i) {
        Logger2.log("BootstrapHelper", "startDebug:    BootstrapHelper - _pushProgressStep()");
        Message obtain = new Message();
        Bundle bundle = new Bundle();
        // Carries the current count, from 1 to 3.
        bundle.putInt("PROGRESS_STEP", i);
        obtain.setData(bundle);
        Handler handler = this.handler;
        if (handler != null) {
            handler.sendMessage(obtain);
        }
    }
}
