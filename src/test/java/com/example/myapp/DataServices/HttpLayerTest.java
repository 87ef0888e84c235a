/*
 * Exercises MyRestClient and FlirtSocketClient directly, without DataService. Each REST call
 * reports through a ResponseCallback whose override stores the result or the error in an
 * AtomicReference, and waitFor polls it. The error tests check that HTTP failures reach onError as
 * HttpClientErrorException with their status, both from the app's server and from a separate bare
 * server that sends no body. The socket test logs two users in, connects a client for each, and
 * sends a wakeup from one to the other. It then restarts the server on the same port and checks
 * that delivery resumes.
 */
package com.example.myapp.DataServices;

import com.example.myapp.DataServices.DataAdapter.FlirtSocketClient;
import com.example.myapp.DataServices.DataAdapter.IFlirtSocketEventHandler;
import com.example.myapp.DataServices.DataAdapter.MyRestClient;
import com.example.myapp.DataServices.DataAdapter.Responses.AuthenticationResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.CounterCreditBalanceResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.PurchaseResponse;
import com.example.myapp.DataServices.DataAdapter.Responses.SocketMessageReadReceivedResponse;
import com.example.myapp.DataServices.DataModel.BalanceReportCreditEntry;
import com.example.myapp.DataServices.DataModel.Chat.MessageStructure;
import com.example.myapp.DataServices.DataModel.UserProfile;
import com.example.myapp.DataServices.DataTransferObjects.UserAuthenticationDto;
import com.example.myapp.networking.ResponseCallback;

import org.junit.Test;
import org.springframework.http.HttpStatus;
import org.springframework.web.client.HttpClientErrorException;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;
import testsupport.AppTestBase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The HTTP layer and the socket client against the server stand-in, in the started app.
 */
public class HttpLayerTest extends AppTestBase {

    @Test
    public void requestReachesServerAndAnswerArrivesInCallback() {
        startApp();
        // An AtomicReference carries the callback's value to the polling test thread; null means
        // no answer yet.
        final AtomicReference<Long> result = new AtomicReference<>();
        new MyRestClient().requestGetServerTime(new ResponseCallback<Long>() {
            @Override
            protected void onServiceResult(Long serverTime) {
                result.set(serverTime);
            }
        }, false);

        waitFor("server time", 15000, () -> result.get() != null);
        // ApiClient must now also report the server time as available, so the request records it
        // as a side effect.
        assertTrue(result.get() > 0);
        assertTrue(ApiClient.getInstance().isServerTimeAvailable());
    }

    @Test
    public void httpErrorStatusReachesOnErrorAsMapped() {
        startApp();
        final AtomicReference<Exception> error = new AtomicReference<>();
        // an api key the server does not know: 401, which UserProfileGetAsyncRequest maps
        new MyRestClient().requestUserProfile("no-such-api-key", new ResponseCallback<UserProfile>() {
            @Override
            protected void onError(Exception exc) {
                error.set(exc);
            }
        });

        waitFor("error", 15000, () -> error.get() != null);
        // The message argument is the error's string form, so a failure shows which exception
        // actually arrived.
        assertTrue(String.valueOf(error.get()), error.get() instanceof HttpClientErrorException);
        assertEquals(HttpStatus.UNAUTHORIZED, ((HttpClientErrorException) error.get()).getStatusCode());
    }

    @Test
    public void badRequestWithoutBodyReachesOnErrorAsMapped() throws Exception {
        startApp();
        // a server that answers 400 with no body, which maps to no response type
        com.sun.net.httpserver.HttpServer bare = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress(StubServer.HOST, 0), 0);
        bare.createContext("/", exchange -> {
            // Length -1 in sendResponseHeaders sends no response body.
            exchange.sendResponseHeaders(400, -1);
            exchange.close();
        });
        bare.start();
        // Points the following ApiClient requests at the bare server. The finally block restores
        // server.getBaseUrl() and stops the bare server even when the wait fails.
        ApiClient.setBaseUrl("http://" + StubServer.HOST + ":" + bare.getAddress().getPort() + "/");
        final AtomicReference<Exception> error = new AtomicReference<>();
        try {
            new MyRestClient().requestCounterCreditBalance(new ResponseCallback<CounterCreditBalanceResponse>() {
                @Override
                protected void onError(Exception exc) {
                    error.set(exc);
                }
            });
            waitFor("error", 15000, () -> error.get() != null);
        } finally {
            ApiClient.setBaseUrl(server.getBaseUrl());
            bare.stop(0);
        }
        assertTrue(String.valueOf(error.get()), error.get() instanceof HttpClientErrorException);
        assertEquals(HttpStatus.BAD_REQUEST, ((HttpClientErrorException) error.get()).getStatusCode());
    }

    @Test
    public void socketClientConnectsAndReceivesEvent() {
        startApp();
        // Shared by both clients' handlers: a count of 2 means onSocketConnect ran for both.
        final AtomicInteger connected = new AtomicInteger();
        final AtomicReference<String[]> wokenBy = new AtomicReference<>();
        // Only anna's handler records wakeups; tom's keeps the empty handler from SocketEvents.
        FlirtSocketClient anna = new FlirtSocketClient(ApiClient.getBaseUrl(), new SocketEvents(connected) {
            @Override
            public void socketOnProfileWakeupReceived(String[] profileSlugs) {
                wokenBy.set(profileSlugs);
            }
        });
        FlirtSocketClient tom = new FlirtSocketClient(ApiClient.getBaseUrl(), new SocketEvents(connected));
        anna.connect(apiKeyOf("anna"));
        tom.connect(apiKeyOf("tom"));
        waitFor("sockets connected", 15000, () -> connected.get() == 2);

        // sent again until it arrives: the server may not have taken both api keys yet
        waitFor("wakeup event", 30000, () -> {
            tom.sendProfileWakeupEvent("anna-1");
            return wokenBy.get() != null;
        });
        // The event carries the sender's slug tom-5, not the target slug anna-1 that was passed to
        // sendProfileWakeupEvent.
        assertEquals("tom-5", wokenBy.get()[0]);

        // the connection drops (the server restarts): both clients reconnect and name themselves
        // again with their api keys, so the events still reach them
        int port = server.getPort();
        server.stop();
        server.start(port);
        // Clearing the reference makes the next wait count only an event that arrives after the
        // restart.
        wokenBy.set(null);
        waitFor("wakeup event after the reconnect", 30000, () -> {
            tom.sendProfileWakeupEvent("anna-1");
            return wokenBy.get() != null;
        });
        // Both clients are disconnected at the end so their connections do not outlive the test.
        anna.disconnect();
        tom.disconnect();
    }

    /**
     * Logs the user in over REST with the password secret123 and returns the api key from the
     * answer, waiting up to 15 seconds for it.
     */
    private String apiKeyOf(String username) {
        final AtomicReference<String> apiKey = new AtomicReference<>();
        UserAuthenticationDto auth = new UserAuthenticationDto("username");
        auth.setIdentifier(username);
        auth.setAuth("secret123");
        new MyRestClient().requestUserLogin(auth, new ResponseCallback<AuthenticationResponse>() {
            @Override
            protected void onServiceResult(AuthenticationResponse response) {
                apiKey.set(response.getApiKey());
            }
        });
        waitFor("login of " + username, 15000, () -> apiKey.get() != null);
        return apiKey.get();
    }

    /**
     * Counts connects in the shared counter and ignores every other event; tests override single
     * methods where they need one.
     */
    private static class SocketEvents implements IFlirtSocketEventHandler {
        private final AtomicInteger connected;
        SocketEvents(AtomicInteger connected) { this.connected = connected; }
        @Override public void onSocketConnect() { connected.incrementAndGet(); }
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
