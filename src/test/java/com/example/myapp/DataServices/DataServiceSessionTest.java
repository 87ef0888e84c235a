/*
 * Drives DataService in the started app through three paths. A login stores the api key in
 * SharedPreferencesManager, and a restart restores the session and the current user from it. A
 * visitors list request ends in its local broadcast and fills the cache, and an HTTP 404 ends in
 * the error broadcast with the status and the request id. Each test calls listen before its
 * request, so the broadcast cannot arrive before a receiver is registered.
 */
package com.example.myapp.DataServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.example.myapp.DataServices.DataAdapter.Responses.UserProfileListResponse;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MyApplication;
import com.example.myapp.constants.Identifiers;

import org.junit.Test;
import org.springframework.http.HttpStatus;

import java.util.ArrayList;
import java.util.List;

import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;

/**
 * DataService joined to the session, the caches and the screens' broadcasts, against the server
 * stand-in.
 */
public class DataServiceSessionTest extends AppTestBase {

    /**
     * Filled by the receivers that listen registers. Each test gets a new instance, so the list
     * starts empty and !received.isEmpty() means a broadcast has arrived.
     */
    private final List<Intent> received = new ArrayList<>();

    @Test
    public void loginStoresApiKeyAndRestartRestoresSession() {
        startApp();
        logIn("anna");
        String apiKey = DataService.getInstance().getSession().getApiKey();
        // restoreApiKeyAndLoginStatus returns the stored key, so this checks that login saved the
        // key the restart later relies on.
        assertEquals(apiKey, SharedPreferencesManager.getInstance().restoreApiKeyAndLoginStatus());

        restartApp();

        // After the restart the user is loaded again asynchronously; waiting for it keeps the
        // session from being read before the restore finishes.
        waitFor("restored session", 15000, () -> DataCachingManager.getInstance().getCurrentUser() != null);
        assertEquals(apiKey, DataService.getInstance().getSession().getApiKey());
        assertEquals("anna-1", DataCachingManager.getInstance().getCurrentUser().getSlug());
    }

    @Test
    public void listRequestEndsInItsBroadcastWithTheUsersCached() {
        startApp();
        logIn("anna");
        listen("NOTIF_API_GET_VISITORS_PROFILES_LIST_REQUEST_FINISHED");

        DataService.getInstance().requestVisitorsList2(20, 0, false, null);

        waitFor("visitors broadcast", 15000, () -> !received.isEmpty());
        // The list response travels in the intent as a Serializable under
        // FLIRTDS_NOTIF_Param_Data. Its first visitor, max-6, must also be the first cached
        // VISITORS entry, so the broadcast and the cache hold the same answer.
        UserProfile[] visitors = ((UserProfileListResponse) received.get(0).getSerializableExtra("FLIRTDS_NOTIF_Param_Data")).getList();
        assertEquals("max-6", visitors[0].getSlug());
        assertEquals("max-6", DataCachingManager.getInstance().getProfileList(Identifiers.UserListTypeIdentifier.VISITORS).get(0).getSlug());
    }

    @Test
    public void httpErrorEndsInRequestErrorWithItsStatus() {
        startApp();
        logIn("anna");
        listen("NOTIF_API_REQUEST_ERROR");

        // The server does not know this slug and answers 404.
        DataService.getInstance().requestProfileDetails("no-such-profile", false);

        waitFor("error broadcast", 15000, () -> !received.isEmpty());
        assertEquals(HttpStatus.NOT_FOUND, received.get(0).getSerializableExtra("FLIRTDS_NOTIF_Param_Error_Code"));
        // The request code in the error broadcast tells a receiver which request failed.
        assertEquals(DataServiceGlobals.RequestIdentifier.UserProfileDetails, received.get(0).getSerializableExtra("FLIRTDS_NOTIF_Param_Data_Request_Code"));
    }

    private void logIn(String username) {
        DataService.getInstance().authorizeUserNormally2("username", username, "secret123", false, false);
        // The wait needs both the current user and the api key, since the two may not be set at
        // the same moment.
        waitFor("login", 15000, () -> DataCachingManager.getInstance().getCurrentUser() != null
                && DataService.getInstance().getSession().getApiKey() != null);
    }

    private void listen(String action) {
        // Registers on the application's LocalBroadcastManager, and listen does not unregister the
        // receiver.
        LocalBroadcastManager.getInstance(MyApplication.getInstance()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(action));
    }

    /** The app ends and starts again in a new process: only the stored preferences stay. */
    private void restartApp() {
        // The socket is closed before the activity ends in order pause, stop, destroy. newProcess
        // then begins the fresh process and startApp starts the app again.
        DataService.getInstance().disconnectSocket();
        controller.pause().stop().destroy();
        newProcess();
        startApp();
    }
}
