/*
 * Stand-in for the app's server (stubs/server): its socket.io side. A client names itself with
 * the "apikey" event and then gets the events meant for its profile (message_added,
 * messages_read, bookmark, match, visit, credit, purchase, profile_wakeup, profile_writing), sent
 * when the matching REST call happens. "profile_wakeup" {slugs:[...]} and "profile_writing"
 * {slug} from a client are passed on to the named profiles, carrying the sender's slug.
 */
package stubserver;

import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

final class Events {

    private static final String SLUG = "slug";

    private final Store store;
    private volatile SocketIOServer server;

    Events(Store store) {
        this.store = store;
    }

    /** binds to a new socket server (null when stopped) and registers the listeners on it */
    void attach(SocketIOServer s) {
        server = s;
        if (s == null) {
            return;
        }
        s.addEventListener("apikey", Object.class, (client, data, ack) -> {
            String key = data == null ? null : String.valueOf(data);
            String slug;
            synchronized (store) {
                Store.User u = store.userForKey(key);
                slug = u == null ? null : u.slug;
            }
            String old = client.get(SLUG);
            if (old != null) {
                client.leaveRoom(room(old));
            }
            if (slug != null) {
                client.set(SLUG, slug);
                client.joinRoom(room(slug));
            } else {
                client.del(SLUG);
            }
        });
        s.addEventListener("profile_wakeup", Object.class, (client, data, ack) -> {
            String from = client.get(SLUG);
            if (from == null) {
                return;
            }
            for (String to : slugs(data)) {
                boolean blocked;
                synchronized (store) {
                    blocked = store.blockedEitherWay(from, to);
                }
                if (!blocked) {
                    send(to, "profile_wakeup", Collections.singletonMap("slugs", Collections.singletonList(from)));
                }
            }
        });
        s.addEventListener("profile_writing", Object.class, (client, data, ack) -> {
            String from = client.get(SLUG);
            if (from == null) {
                return;
            }
            String to = null;
            if (data instanceof Map) {
                Object v = ((Map<?, ?>) data).get("slug");
                to = v == null ? null : v.toString();
            } else if (data instanceof String) {
                to = (String) data;
            }
            boolean blocked;
            synchronized (store) {
                blocked = to == null || store.blockedEitherWay(from, to);
            }
            if (!blocked) {
                send(to, "profile_writing", Collections.singletonMap("slug", from));
            }
        });
    }

    private static List<String> slugs(Object data) {
        List<String> out = new ArrayList<>();
        Object list = data instanceof Map ? ((Map<?, ?>) data).get("slugs") : data;
        if (list instanceof List) {
            for (Object o : (List<?>) list) {
                if (o != null) {
                    out.add(o.toString());
                }
            }
        }
        return out;
    }

    private static String room(String slug) {
        return "profile:" + slug;
    }

    /** whether a socket has named itself as the profile slug, so that it gets its events */
    boolean hasSocket(String slug) {
        SocketIOServer s = server;
        return s != null && slug != null && !s.getRoomOperations(room(slug)).getClients().isEmpty();
    }

    /** sends event with a JSON object payload to every socket of the profile slug */
    void send(String slug, String event, Object payload) {
        SocketIOServer s = server;
        if (s == null || slug == null) {
            return;
        }
        Object p = payload instanceof JsonNode ? Http.MAPPER.convertValue(payload, Map.class) : payload;
        s.getRoomOperations(room(slug)).sendEvent(event, p);
    }
}
