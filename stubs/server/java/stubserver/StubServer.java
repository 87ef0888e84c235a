/*
 * Stand-in for the app's server (stubs/server). One port on loopback carries both the REST API
 * (paths as listed in the app's DataServices/ApiEndpoints) and the socket.io endpoint
 * (/socket.io/, netty-socketio, Engine.IO v3 and v4) that FlirtSocketClient connects to.
 * State is in memory (Store) and starts with a few seeded profiles.
 *
 * Standalone:  mvn -B -q test-compile exec:java -Dexec.classpathScope=test
 *              -Dexec.mainClass=stubserver.StubServer [-Dstubserver.port=8080]
 * In tests:    StubServer s = new StubServer(); int port = s.start(0); ... s.stop();
 */
package stubserver;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOChannelInitializer;
import com.corundumstudio.socketio.SocketIOServer;
import com.corundumstudio.socketio.Transport;
import com.corundumstudio.socketio.handler.ClientHead;
import com.corundumstudio.socketio.messages.PacketsMessage;
import com.corundumstudio.socketio.protocol.Packet;
import com.corundumstudio.socketio.protocol.PacketType;
import com.fasterxml.jackson.databind.JsonNode;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelPipeline;
import io.netty.handler.codec.http.DefaultFullHttpResponse;
import io.netty.handler.codec.http.FullHttpRequest;
import io.netty.handler.codec.http.FullHttpResponse;
import io.netty.handler.codec.http.HttpHeaderNames;
import io.netty.handler.codec.http.HttpResponseStatus;
import io.netty.handler.codec.http.HttpUtil;
import io.netty.handler.codec.http.HttpVersion;
import io.netty.util.ReferenceCountUtil;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class StubServer {

    /** the loopback address the stand-in binds to, and nothing else */
    public static final String HOST = "127.0.0.1";
    public static final int DEFAULT_PORT = 8080;

    private final Store store = new Store();
    private final Http.Router router = new Http.Router();
    private final Events events = new Events(store);
    private final Api api = new Api(store, events, router);
    private SocketIOServer socketServer;
    private int port = -1;

    public StubServer() {
        api.register();
    }

    /**
     * Starts the server on 127.0.0.1. port 0 takes a free port. Returns the bound port; the base
     * URL is getBaseUrl().
     */
    public synchronized int start(int port) {
        if (socketServer != null) {
            throw new IllegalStateException("already started");
        }
        RuntimeException last = null;
        for (int attempt = 0; attempt < 5; attempt++) {
            int p = port != 0 ? port : freePort();
            try {
                startOn(p);
                this.port = p;
                return p;
            } catch (RuntimeException e) {
                last = e;
                if (port != 0) {
                    break;
                }
            }
        }
        throw last;
    }

    /** "http://127.0.0.1:PORT/" (the REST paths are relative to it; the socket is at the same URL) */
    public String getBaseUrl() {
        return "http://" + HOST + ":" + port + "/";
    }

    public int getPort() {
        return port;
    }

    public synchronized void stop() {
        if (socketServer != null) {
            socketServer.stop();
            socketServer = null;
            events.attach(null);
            port = -1;
        }
    }

    /**
     * The token this server would have mailed to the profile (registration confirmation, else
     * password reset), or null: no mail leaves the stand-in, so tests read it here.
     */
    public String getMailedToken(String usernameOrEmail) {
        synchronized (store) {
            Store.User u = store.byLogin(usernameOrEmail);
            if (u == null) {
                return null;
            }
            return u.confirmToken != null ? u.confirmToken : u.resetToken;
        }
    }

    /** Books credits with a history entry, as the server's own services do (bonuses, support). */
    public void book(String usernameOrEmail, int amount, String reference) {
        synchronized (store) {
            store.book(store.byLogin(usernameOrEmail), amount, reference);
        }
    }

    /**
     * With true, a new e-mail registration is answered without an api key: the profile logs in
     * once the mailed confirmation link is opened, as on a server that requires it.
     */
    public void setConfirmEmailBeforeLogin(boolean on) {
        synchronized (store) {
            store.confirmEmailBeforeLogin = on;
        }
    }

    /** Adds a profile without an e-mail (an anonymous one), password secret123, for tests. */
    public void addAnonymousProfile(String username) {
        synchronized (store) {
            store.newUser(username, null, "secret123", 0, "1990-01-01");
        }
    }

    /** With true, api/config offers the Facebook, Google and Apple logins. */
    public void setSocialLogins(boolean on) {
        synchronized (store) {
            store.socialLogins = on;
        }
    }

    /** Whether a socket has named itself with the profile's api key and gets its events, for tests. */
    public boolean hasSocket(String usernameOrEmail) {
        String slug;
        synchronized (store) {
            Store.User u = store.byLogin(usernameOrEmail);
            slug = u == null ? null : u.slug;
        }
        return events.hasSocket(slug);
    }

    /** The push tokens the profile has registered (api/device/notification), for tests. */
    public Set<String> getDeviceTokens(String usernameOrEmail) {
        synchronized (store) {
            Store.User u = store.byLogin(usernameOrEmail);
            return u == null ? new HashSet<>() : new HashSet<>(u.deviceTokens);
        }
    }

    /** The profile debug reports the profile has sent (api/profile/debug), for tests. */
    public int getDebugReportCount(String usernameOrEmail) {
        synchronized (store) {
            Store.User u = store.byLogin(usernameOrEmail);
            return u == null ? 0 : u.debugReports.size();
        }
    }

    private void startOn(int p) {
        Configuration config = new Configuration();
        config.setHostname(HOST);
        config.setPort(p);
        // a stopped server can be started again on its port while its old connections wait out
        config.getSocketConfig().setReuseAddress(true);
        config.setHttpCompression(false);
        config.setMaxHttpContentLength(64 * 1024 * 1024);
        config.setMaxFramePayloadLength(1024 * 1024);
        config.setRandomSession(true);
        // REST requests never reach socket.io's authorize handler, so its first-data timeout (5 s)
        // would close the app's kept-alive REST connections under it (a PUT sent on one then fails)
        config.setFirstDataTimeout(Integer.MAX_VALUE);
        SocketIOServer server = new SocketIOServer(config);
        final RestHandler rest = new RestHandler();
        releaseDefaultPipeline(server);
        server.setPipelineFactory(new SocketIOChannelInitializer() {
            @Override
            protected void addSocketioHandlers(ChannelPipeline pipeline) {
                super.addSocketioHandlers(pipeline);
                // requests outside /socket.io/ are the REST API
                pipeline.addBefore(PACKET_HANDLER, "stubRest", rest);
                pipeline.addBefore(PACKET_HANDLER, "stubUpgrade", UPGRADE);
            }
        });
        events.attach(server);
        try {
            server.start();
        } catch (RuntimeException e) {
            server.stop();
            throw e;
        }
        socketServer = server;
    }

    /** the pipeline SocketIOServer made itself is replaced: its unused timer is released first */
    private static void releaseDefaultPipeline(SocketIOServer server) {
        try {
            java.lang.reflect.Field f = SocketIOServer.class.getDeclaredField("pipelineFactory");
            f.setAccessible(true);
            Object initializer = f.get(server);
            java.lang.reflect.Field s = SocketIOChannelInitializer.class.getDeclaredField("scheduler");
            s.setAccessible(true);
            ((com.corundumstudio.socketio.scheduler.CancelableScheduler) s.get(initializer)).shutdown();
        } catch (ReflectiveOperationException | RuntimeException e) {
            // only a leak warning at garbage collection follows
        }
    }

    private static int freePort() {
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName(HOST))) {
            return s.getLocalPort();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final UpgradeHandler UPGRADE = new UpgradeHandler();

    /**
     * netty-socketio ends a client's open poll once when the client probes the websocket. When
     * that poll had already ended, the client's next poll is left open, so the client never
     * finishes the upgrade and holds all it sends (its api key, its events) until the server
     * closes the probe. So the poll is ended again every 100 ms while the client is still on it.
     */
    @ChannelHandler.Sharable
    private static final class UpgradeHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (msg instanceof PacketsMessage && ((PacketsMessage) msg).getTransport() == Transport.WEBSOCKET
                    && "2probe".equals(((PacketsMessage) msg).getContent().toString(StandardCharsets.UTF_8))) {
                endPollWhileUpgrading(ctx, ((PacketsMessage) msg).getClient(), 100);
            }
            ctx.fireChannelRead(msg);
        }

        private static void endPollWhileUpgrading(ChannelHandlerContext ctx, ClientHead client, int times) {
            ctx.executor().schedule(() -> {
                if (times > 0 && client.isConnected() && client.getCurrentTransport() == Transport.POLLING) {
                    client.send(new Packet(PacketType.NOOP, client.getEngineIOVersion()), Transport.POLLING);
                    endPollWhileUpgrading(ctx, client, times - 1);
                }
            }, 100, TimeUnit.MILLISECONDS);
        }
    }

    /** Answers every HTTP request that is not for /socket.io/ from the route table. */
    @ChannelHandler.Sharable
    private final class RestHandler extends ChannelInboundHandlerAdapter {
        @Override
        public void channelRead(ChannelHandlerContext ctx, Object msg) {
            if (!(msg instanceof FullHttpRequest)) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpRequest req = (FullHttpRequest) msg;
            String uri = req.uri();
            int qm = uri.indexOf('?');
            String path = qm < 0 ? uri : uri.substring(0, qm);
            if (path.startsWith("/socket.io")) {
                ctx.fireChannelRead(msg);
                return;
            }
            FullHttpResponse res;
            try {
                Map<String, String> headers = new HashMap<>();
                req.headers().forEach(h -> headers.put(h.getKey().toLowerCase(), h.getValue()));
                byte[] body = ByteBufUtil.getBytes(req.content());
                Http.Req r = new Http.Req(req.method().name(), path,
                        Http.parseQuery(qm < 0 ? null : uri.substring(qm + 1)), headers, body);
                res = answer(r);
                boolean keepAlive = HttpUtil.isKeepAlive(req);
                HttpUtil.setKeepAlive(res, keepAlive);
                if (keepAlive) {
                    ctx.writeAndFlush(res);
                } else {
                    ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE);
                }
            } finally {
                ReferenceCountUtil.release(msg);
            }
        }
    }

    private FullHttpResponse answer(Http.Req r) {
        int status = 200;
        Object out;
        try {
            Http.Router.Match m = router.find(r.method, r.path);
            if (m == null) {
                throw new Http.ApiError(404, "no such path: " + r.path);
            }
            r.pathParams.putAll(m.params);
            synchronized (store) {
                api.setBase(r.header("Host"));
                if (m.needsKey) {
                    r.user = store.userForKey(r.header("X-API-KEY"));
                    if (r.user == null) {
                        throw new Http.ApiError(401, "profile (api-key) does not exist or is deactivated");
                    }
                    r.user.lastActionAt = System.currentTimeMillis();
                }
                out = m.handler.handle(r);
            }
        } catch (Http.ApiError e) {
            status = e.status;
            out = e.body;
        } catch (RuntimeException e) {
            e.printStackTrace();
            status = 500;
            out = Http.MAPPER.createObjectNode().put("status", 500).put("message", String.valueOf(e));
        }
        byte[] bytes;
        String contentType = "application/json; charset=UTF-8";
        if (out instanceof Api.Raw) {
            bytes = ((Api.Raw) out).bytes;
            contentType = ((Api.Raw) out).contentType;
        } else if (out == null) {
            bytes = new byte[0];
        } else {
            try {
                bytes = Http.MAPPER.writeValueAsBytes(out instanceof JsonNode ? out : Http.MAPPER.valueToTree(out));
            } catch (Exception e) {
                status = 500;
                bytes = ("{\"status\":500}").getBytes();
            }
        }
        FullHttpResponse res = new DefaultFullHttpResponse(HttpVersion.HTTP_1_1,
                HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes));
        if (bytes.length > 0) {
            res.headers().set(HttpHeaderNames.CONTENT_TYPE, contentType);
        }
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.length);
        return res;
    }

    /** Starts the stand-in on the port given as first argument, -Dstubserver.port, or 8080. */
    public static void main(String[] args) throws Exception {
        int port = DEFAULT_PORT;
        String prop = System.getProperty("stubserver.port");
        if (args.length > 0) {
            port = Integer.parseInt(args[0]);
        } else if (prop != null && !prop.isEmpty()) {
            port = Integer.parseInt(prop);
        }
        StubServer server = new StubServer();
        server.start(port);
        System.out.println("server stand-in listening on " + server.getBaseUrl());
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        Thread.currentThread().join();
    }
}
