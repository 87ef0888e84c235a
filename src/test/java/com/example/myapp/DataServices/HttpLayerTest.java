package com.example.myapp.DataServices;

import android.os.Looper;

import com.example.myapp.DataServices.DataAdapter.FlirtSocketClient;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import com.example.myapp.DataServices.DataAdapter.Responses.PurchaseResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.MainActivity;
import com.example.myapp.networking.ResponseCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The HTTP layer and the socket client against the server stand-in on a free loopback port.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpLayerTest {

    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        server.start(0);
        ApiClient.setBaseUrl(server.getBaseUrl());
        // MyRestClient.getDefaultHeader reads the resources of the running MainActivity
        setMainActivity(Robolectric.buildActivity(MainActivity.class).get());
    }

    @After
    public void tearDown() throws Exception {
        setMainActivity(null);
        ApiClient.setBaseUrl(null);
        server.stop();
    }

    private static void setMainActivity(MainActivity activity) throws Exception {
        Field field = MainActivity.class.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, activity);
    }

    /** Runs the main looper (where callbacks arrive) until the value is set or 15 s passed. */
    private static <T> T await(AtomicReference<T> value) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (value.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return value.get();
    }

    @Test
    public void requestReachesServerAndAnswerArrivesInCallback() throws Exception {
        final AtomicReference<Long> result = new AtomicReference<>();
        new MyRestClient().requestGetServerTime(new ResponseCallback<Long>() {
            @Override
            protected void onServiceResult(Long serverTime) {
                result.set(serverTime);
            }
        }, false);

        Long serverTime = await(result);
        assertNotNull(serverTime);
        assertTrue(serverTime > 0);
        assertTrue(ApiClient.getInstance().isServerTimeAvailable());
    }

    @Test
    public void httpErrorStatusReachesOnErrorAsMapped() throws Exception {
        final AtomicReference<Exception> error = new AtomicReference<>();
        // an api key the server does not know: 401, which UserProfileGetAsyncRequest maps
        new MyRestClient().requestUserProfile("no-such-api-key", new ResponseCallback<UserProfile>() {
            @Override
            protected void onError(Exception exc) {
                error.set(exc);
            }
        });

        Exception exc = await(error);
        assertTrue(String.valueOf(exc), exc instanceof HttpClientErrorException);
        assertEquals(HttpStatus.UNAUTHORIZED, ((HttpClientErrorException) exc).getStatusCode());
    }

    @Test
    public void socketClientConnectsAndReceivesEvent() throws Exception {
        final AtomicReference<String> connected = new AtomicReference<>();
        FlirtSocketClient client = new FlirtSocketClient(ApiClient.getBaseUrl(), new SocketEvents() {
            @Override
            public void onSocketConnect() {
                connected.set("connect");
            }
        });
        client.connect("any-api-key");

        assertEquals("connect", await(connected));
        client.disconnect();
    }

    private static class SocketEvents implements IFlirtSocketEventHandler {
        @Override public void onSocketConnect() { }
        @Override public void onSocketDisconnect() { }
        @Override public void onSocketReconnect() { }
        @Override public void socketOnChatMessageReceived(MessageStructure message) { }
        @Override public void socketOnChatMessageReadReceived(SocketMessageReadReceivedResponse message) { }
        @Override public void socketOnVisitReceived(UserProfile visitor) { }
        @Override public void socketOnCreditsSpentEventReceived(BalanceReportCreditEntry creditEntry) { }
        @Override public void socketOnLikeMeReceived(UserProfile profile) { }
        @Override public void socketOnMatchReceived(UserProfile profile) { }
        @Override public void socketOnProfileWakeupReceived(String[] profileSlugs) { }
        @Override public void socketOnProfileWritingReceived(String profileSlug) { }
        @Override public void socketOnCreditsBuyConfirmationEventReceived(PurchaseResponse purchase) { }
    }
}
