/*
 * Wraps a socket.io client socket that carries live chat and profile events between the app and
 * its server. The constructor builds a Jackson mapper that ignores unknown JSON fields, stores the
 * event handler and creates the socket with all listeners registered, but opens nothing. connect
 * opens the manager with openCallback; on success it marks the app ready and emits "apikey", and
 * onReconnect re-emits the key after every reconnection. Each incoming server event is parsed from
 * its first argument into a model object and passed to IFlirtSocketEventHandler, with parse and
 * cast failures reported to ErrorReporter instead of thrown. Outgoing profile events are sent only
 * while the socket reports connected, and are dropped otherwise.
 */
package com.example.myapp.DataServices.DataAdapter;

import android.content.Context;
import android.net.ConnectivityManager;

import app.util.Logger2;
import app.util.Utils;

import com.example.myapp.Analytics.AnalyticsService;
import com.example.myapp.Analytics.ErrorReporter;
import com.example.myapp.DataServices.ApiClient;
import com.example.myapp.DataServices.DataCachingManager;
import com.example.myapp.DataServices.DataAdapter.Responses.PurchaseResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataService;
import com.example.myapp.MyApplication;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.socket.emitter.Emitter;

import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.client.IO;

import java.net.URISyntaxException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlirtSocketClient implements ISocketClient
{
    /**
     * Receives every parsed event. The listeners call it without a null check, so a handler must
     * be set before the socket can deliver events; the constructor does this before creating the
     * socket.
     */
    private IFlirtSocketEventHandler _eventHandler;
    private Socket _socket;
    public final String TAG = "FlirtSocketClient";

    /**
     * Sent with the "apikey" event after the first successful open and after each reconnect.
     * connect overwrites it with any value, even null, while setApiKey ignores null or empty keys.
     */
    private String _apiKey;

    /**
     * Looked up in the constructor and looked up again in connect if it is still null.
     */
    private ConnectivityManager connectivityManager;


    /**
     * This listener and the connect timeout listener below only log; unlike onConnect and
     * onDisconnect, they do not notify the handler.
     */
    private final Emitter.Listener onConnectError = args -> {
        Logger2.log(TAG, "connect error");
    };

    private final Emitter.Listener onConnectTimeOut = args -> {
        Logger2.log(TAG, "connect timeout");
    };

    private final Emitter.Listener onConnect = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            _eventHandler.onSocketConnect();
            Logger2.log(TAG, "connect");
        }
    };

    private final Emitter.Listener onDisconnect = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            _eventHandler.onSocketDisconnect();
            Logger2.log(TAG, "disconnect");
        }
    };

    private final Emitter.Listener onReconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args)
        {
            _eventHandler.onSocketReconnect();
            Logger2.log(TAG, "reconnect");
            // Emits the stored key again after the manager reconnects, matching what openCallback
            // does after the first open. Whatever _apiKey holds at that moment is sent.
            _socket.emit("apikey",_apiKey);
        }
    };

    private final Emitter.Listener onReconnectError = args -> {
        Logger2.log(TAG, "reconnect error");
    };

    private final Emitter.Listener onReconnectFailed = args -> {
        Logger2.log(TAG, "reconnect failed");
    };


    private final Emitter.Listener onChatMessageReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            Logger2.log(TAG, "socketDebug -    [SOCKET] onChatMessageReceived received");
            try
            {
                // A payload that is not a JSONObject throws ClassCastException, which is reported
                // with the payload's class name. An empty argument list fails on the index and is
                // handled by the general catch.
                JSONObject obj = (JSONObject) args[0];
                Logger2.log(TAG, "socketDebug -    [SOCKET] onChatMessageReceived received - data = " + obj.toString());
                Logger2.log(TAG, "[SOCKET] ChatMessage received");
                Logger2.log(TAG, obj.toString());

                // The JSONObject is serialized back to text and parsed by Jackson into
                // MessageStructure. Fields that the model lacks are ignored because of the
                // constructor's mapper setting.
                MessageStructure message = _objectMapper.readValue(obj.toString(), MessageStructure.class);
                _eventHandler.socketOnChatMessageReceived(message);
            }
            catch (ClassCastException ex)
            {
                if (args!=null && args.length>0 && args[0] != null)
                {
                    ErrorReporter.reportWithMessage(ex, "wrong object class: " + args[0].getClass().getCanonicalName());
                }
                else
                {
                    ErrorReporter.reportWithMessage(ex, "object null!");
                }
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };

    private final Emitter.Listener onChatMessageReadReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            Logger2.log(TAG, "[SOCKET] onChatMessageReadReceived received");
            try
            {
                JSONObject obj = (JSONObject) args[0];
                Logger2.log(TAG, obj.toString());

                // Same parse path as chat messages, into SocketMessageReadReceivedResponse. Any
                // failure, including a wrong payload type, is reported only through the general
                // catch.
                SocketMessageReadReceivedResponse message = _objectMapper.readValue(obj.toString(), SocketMessageReadReceivedResponse.class);
                _eventHandler.socketOnChatMessageReadReceived(message);
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };

    private final Emitter.Listener onUserProfileVisitReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            Logger2.log(TAG, "socketDebug -    [SOCKET] onUserProfileVisitReceived received");
            try
            {
                JSONObject obj = (JSONObject)args[0];
                Logger2.log(TAG, "socketDebug -    [SOCKET] onUserProfileVisitReceived received - data = " + obj.toString());
                Logger2.log(TAG, "[SOCKET] UserProfileVisit received");

                // A profile visit is parsed into UserProfile, the same model used for the bookmark
                // and match events below.
                UserProfile profile = _objectMapper.readValue(obj.toString(), UserProfile.class);

                _eventHandler.socketOnVisitReceived(profile);
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };

    private final Emitter.Listener onBalanceCreditEntryMessage = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            try
            {
                JSONObject obj = (JSONObject) args[0];

                Logger2.log(TAG, "purchaseDebug:     [SOCKET] CreditEntry received");

                // The credit entry is passed to the handler as a credits-spent event. Wrong
                // payload classes are reported with the class name, as for chat messages.
                BalanceReportCreditEntry message = _objectMapper.readValue(obj.toString(), BalanceReportCreditEntry.class);
                _eventHandler.socketOnCreditsSpentEventReceived(message);
            }
            catch (ClassCastException ex)
            {
                if (args!=null && args.length>0 && args[0] != null)
                {
                    ErrorReporter.reportWithMessage(ex, "wrong object class: " + args[0].getClass().getCanonicalName());
                }
                else
                {
                    ErrorReporter.reportWithMessage(ex, "object null!");
                }
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };



    private final Emitter.Listener onProfileBookmarkedReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            try
            {
                JSONObject obj = (JSONObject) args[0];

                Logger2.log(TAG, "[SOCKET] onProfileBookmarkedReceived received");
                Logger2.log(TAG, obj.toString());

                UserProfile profile = _objectMapper.readValue(obj.toString(), UserProfile.class);

                // A bookmark from the server is passed to the handler as a "like me" event.
                _eventHandler.socketOnLikeMeReceived(profile);
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };


    private final Emitter.Listener onProfileMatchedReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args) {
            try
            {
                JSONObject obj = (JSONObject) args[0];

                Logger2.log(TAG, "MatchDebug -    [SOCKET] onProfileMatchedReceived received - data = " + obj.toString());

                UserProfile profile = _objectMapper.readValue(obj.toString(), UserProfile.class);

                // A match is parsed into the same UserProfile model as bookmarks and visits, but
                // goes to a separate handler method.
                _eventHandler.socketOnMatchReceived(profile);
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };


    private final Emitter.Listener onProfileWakeupReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            try {
                Logger2.log(TAG, "newSocketEventsDebug:     [SOCKET] onProfileWakeupReceived");
                // Two payload shapes are accepted: an object with a "slugs" array, or a bare
                // array. For example, {"slugs":["a","b"]} and ["a","b"] both yield {"a","b"}. Any
                // other type leaves jsonArray null, and nothing is passed on.
                Object obj = args[0];
                JSONArray jsonArray = null;
                if (obj instanceof JSONObject)
                {
                    jsonArray = ((JSONObject) obj).getJSONArray("slugs");
                }
                else if (obj instanceof JSONArray)
                {
                    jsonArray = (JSONArray)obj;
                }

                String[] slugsArray = null;
                if (jsonArray != null) {
                    int length = jsonArray.length();
                    slugsArray = new String[length];

                    for (int i = 0; i < length; i++) {
                        // optString does not throw for a missing or non-string entry, so one odd
                        // entry does not abort the loop.
                        String slug = jsonArray.optString(i);
                        slugsArray[i] = slug;
                    }
                }

                // An empty slug array is not passed to the handler.
                if (slugsArray != null && slugsArray.length>0)
                {
                    _eventHandler.socketOnProfileWakeupReceived(slugsArray);
                }
            }
            catch (Exception e)
            {
                Logger2.log(TAG, "newSocketEventsDebug:     [SOCKET] onProfileWakeupReceived - exception = " + e.getMessage());
                ErrorReporter.report(e);
            }
        }
    };

    private final Emitter.Listener onProfileWritingReceived = new Emitter.Listener()
    {
        @Override
        public void call(Object... args)
        {
            try {
                Logger2.log(TAG, "writingAnimationDebug:     [SOCKET] onProfileWritingReceived");
                Object obj = args[0];

                String slug = null;
                // The slug is read from the object's "slug" field or taken as a plain string. Any
                // other payload type leaves slug null, and the handler is still called with that
                // null.
                if (obj instanceof JSONObject)
                {
                    slug = ((JSONObject) obj).getString("slug");
                }
                else if (obj instanceof String)
                {
                    slug = (String)obj;
                }

                _eventHandler.socketOnProfileWritingReceived(slug);
            }
            catch (Exception e)
            {
                Logger2.log(TAG, "writingAnimationDebug:     [SOCKET] onProfileWritingReceived - exception = " + e.getMessage());
                ErrorReporter.report(e);
            }
        }
    };

    private final Emitter.Listener onPurchaseReceived = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try
            {
                JSONObject obj = (JSONObject) args[0];

                Logger2.log(TAG, "purchaseDebug:     [SOCKET] onCreditsBuyConfirmationEventReceived");

                // A purchase confirmation is parsed into PurchaseResponse. Any failure is reported
                // and the handler is not called.
                PurchaseResponse message = _objectMapper.readValue(obj.toString(), PurchaseResponse.class);
                _eventHandler.socketOnCreditsBuyConfirmationEventReceived(message);
            }
            catch (Exception ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };


    // Result of opening the connection: a null exception means the socket is connected
    private final Manager.OpenCallback openCallback = new Manager.OpenCallback()
    {
        @Override
        public void call(Exception args)
        {
            try
            {
                // The manager reports success as a null exception. Any non-null exception takes
                // the failure branch.
                boolean socketConnected = (args == null);
                if (socketConnected)
                {
                    // The app is marked ready before the key is emitted, so readiness follows the
                    // open itself, not any reply to the key.
                    MyApplication.getInstance().setReady(true);
                    _socket.emit("apikey",_apiKey);
                    Logger2.log(TAG, "socket connected, but still emitting api_key");
                }
                else
                {
                    // On failure the app is marked not ready, and the failure time is stored in
                    // DataService.lastDisconnectTime, as onSocketDisconnect does.
                    MyApplication.getInstance().setReady(false);
                    com.google.firebase.crashlytics.FirebaseCrashlytics fc = AnalyticsService.getCrashlytics();
                    if (fc != null)
                    {
                        fc.log(TAG);
                    }
                    DataService ds = DataService.getInstance();
                    ds.lastDisconnectTime = ApiClient.getInstance().getServerTime(true);
                    Logger2.log(TAG, "socket connect failed");
                }
            }
            catch (Throwable ex)
            {
                ErrorReporter.report(ex);
            }
        }
    };

    private ObjectMapper _objectMapper;

    public FlirtSocketClient(String api,  IFlirtSocketEventHandler handler)
    {
        Logger2.log(TAG, "FlirtSocketClient - constructor");
        // The mapper is configured before _initSocket so that listeners can parse as soon as the
        // socket delivers events.
        _objectMapper = new ObjectMapper();
        _objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

        connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // The handler is stored before the socket exists, so no event can find _eventHandler unset
        // when the constructor passes a non-null handler.
        setEventHandler(handler);
        // If socket creation fails, for example on a malformed URI, the error is reported and
        // _socket stays null. connect and both send methods then do nothing, because they check
        // _socket.
        try
        {
            _initSocket(api);
        }
        catch (Throwable ex)
        {
            ErrorReporter.report(ex);
        }
    }

    protected void _initSocket(String apiUrl) throws URISyntaxException
    {
        Logger2.log(TAG, "_initSocket");

        // Every "/socket.io" occurrence is removed from the URL before the client builds its
        // socket. For example, "host/socket.io" becomes "host".
        _socket = IO.socket(apiUrl.replace("/socket.io",""));

        // Registration only attaches listeners. The connection itself is started later by connect.
        _socket.on("connect", onConnect);
        _socket.on("connect_error", onConnectError);
        _socket.on("connect_timeout", onConnectTimeOut);
        _socket.on("disconnect", onDisconnect);
        // socket.io-client 2 emits the reconnect events on the socket's manager, not on the socket
        _socket.io().on(Manager.EVENT_RECONNECT, onReconnect);
        _socket.io().on(Manager.EVENT_RECONNECT_ERROR, onReconnectError);
        _socket.io().on(Manager.EVENT_RECONNECT_FAILED, onReconnectFailed);
        // Each server event name below maps to one parsing listener. Adding an event means adding
        // both a listener field and its registration here.
        _socket.on("profile_wakeup", onProfileWakeupReceived);
        _socket.on("profile_writing", onProfileWritingReceived);
        _socket.on("message_added", onChatMessageReceived);
        _socket.on("messages_read", onChatMessageReadReceived);
        _socket.on("bookmark", onProfileBookmarkedReceived);
        _socket.on("match", onProfileMatchedReceived);
        _socket.on("visit", onUserProfileVisitReceived);
        _socket.on("credit", onBalanceCreditEntryMessage);
        _socket.on("purchase", onPurchaseReceived);
    }

    @Override
    public void connect(String apiKey)
    {
        // The key is stored before any check, so a null key replaces a previous one and then stops
        // the connection attempt below.
        _apiKey = apiKey;

        if (connectivityManager == null)
        {
            connectivityManager = (ConnectivityManager) MyApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        }

        // A connection is attempted only when a key and a socket exist, the socket is not already
        // connected and the network is up. Otherwise the call returns silently, and nothing
        // retries it.
        if (_apiKey != null && _socket != null)
        {
            if (!_socket.connected())
            {
                if (Utils.isNetworkConnected())
                {
                    // The manager is opened with openCallback first, so the "apikey" emission and
                    // the readiness flag follow the open result. connect() is then called on the
                    // socket.
                    _socket.io().open(openCallback);
                    _socket.connect();
                }
            }
        }
    }

    @Override
    public void disconnect()
    {
        try
        {
            if (_socket != null)
            {
                Logger2.log(TAG, "socket trying to disconnect");
                // After the disconnect request the app is marked not ready. The stored key is
                // kept, but connect replaces it with its own argument anyway.
                _socket.disconnect();
                MyApplication.getInstance().setReady(false);
            }
        }
        catch (Throwable ex)
        {
            ErrorReporter.report(ex);
        }
    }


    @Override
    public void sendProfileWakeupEvent(String slug)
    {
        // Nothing is queued. The event is dropped when the slug is empty or the socket is down.
        if (slug == null || slug.isEmpty() || _socket == null || !_socket.connected())
        {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            JSONArray slugs = new JSONArray();
            slugs.put(slug);
            // Sends {"slugs":[slug]}, the same object shape that onProfileWakeupReceived accepts.
            obj.put("slugs", slugs);
            Logger2.log(TAG, "wakeupSocketDebug = " + obj.toString());
            _socket.emit("profile_wakeup", obj);
        } catch (JSONException e)
        {
            ErrorReporter.report(e);
        }
    }

    /**
    *   Sends the "profile_writing" event for the given slug to the socket.
    * */
    @Override
    public void sendProfileWritingEvent(String slug)
    {
        if (slug == null || slug.isEmpty() || _socket == null || !_socket.connected())
        {
            return;
        }

        // The event is sent only when DataCachingManager.tryThrottle(slug) returns true; otherwise
        // it is dropped without an error.
        if (!DataCachingManager.getInstance().tryThrottle(slug))
        {
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("slug", slug);
            _socket.emit("profile_writing", obj);
        } catch (JSONException e)
        {
            ErrorReporter.report(e);
        }

    }

    @Override
    public void setApiKey(String apiKey)
    {
        // A new key takes effect at the next open or reconnect; this method does not emit it or
        // reconnect.
        if (apiKey!=null && !apiKey.isEmpty())
        {
            this._apiKey = apiKey;
        }
    }

    @Override
    public void setEventHandler(IFlirtSocketEventHandler handler)
    {
        // The listeners read this field on each event, so replacing the handler redirects events
        // that arrive later.
        this._eventHandler = handler;
    }
}
