/*
 * Stand-in for the app's server (stubs/server): the small HTTP vocabulary of the stand-in, one
 * request (Req), an error answer (ApiError) and the route table (Router) that picks a handler by
 * HTTP method and path pattern ("api/profile/{slug}").
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Http {

    static final ObjectMapper MAPPER = new ObjectMapper();

    private Http() {
    }

    /** An answer with a status other than 200, with an optional JSON body. */
    static class ApiError extends RuntimeException {
        final int status;
        final JsonNode body;

        ApiError(int status, String message) {
            super(message);
            this.status = status;
            ObjectNode b = MAPPER.createObjectNode();
            b.put("status", status);
            b.put("message", message);
            this.body = b;
        }

        ApiError(int status, JsonNode body) {
            super(String.valueOf(body));
            this.status = status;
            this.body = body;
        }
    }

    /** One request as the handlers see it. */
    static final class Req {
        final String method;
        final String path;
        final Map<String, String> query;
        final Map<String, String> headers;
        final byte[] body;
        final Map<String, String> pathParams = new HashMap<>();
        /** the profile the api key belongs to; set by the server for routes that need a key */
        Store.User user;
        private JsonNode json;

        Req(String method, String path, Map<String, String> query, Map<String, String> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        String header(String name) {
            return headers.get(name.toLowerCase());
        }

        String path(String name) {
            return pathParams.get(name);
        }

        /** the body as JSON (an empty object when there is none) */
        JsonNode json() {
            if (json == null) {
                if (body == null || body.length == 0) {
                    json = MAPPER.createObjectNode();
                } else {
                    try {
                        json = MAPPER.readTree(body);
                    } catch (Exception e) {
                        throw new ApiError(400, "body is not JSON");
                    }
                }
            }
            return json;
        }

        /** a body field as text, or null */
        String str(String field) {
            JsonNode n = json().get(field);
            return n == null || n.isNull() ? null : n.asText();
        }

        /** a body field that must be there (400 if not) */
        String required(String field) {
            String v = str(field);
            if (v == null || v.isEmpty()) {
                throw new ApiError(400, "missing " + field);
            }
            return v;
        }

        String q(String name) {
            return query.get(name);
        }

        int qInt(String name, int dflt) {
            String v = query.get(name);
            if (v == null || v.isEmpty()) {
                return dflt;
            }
            try {
                return Integer.parseInt(v);
            } catch (NumberFormatException e) {
                throw new ApiError(400, "not a number: " + name);
            }
        }

        boolean qBool(String name) {
            String v = query.get(name);
            return v != null && (v.equals("1") || v.equalsIgnoreCase("true"));
        }

        int pathInt(String name) {
            try {
                return Integer.parseInt(pathParams.get(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "not a number: " + name);
            }
        }
    }

    interface Handler {
        /** the answer (any object Jackson writes, or null for an empty 200) */
        Object handle(Req req);
    }

    /** Routes by method and path pattern; path parameters are written {name}. */
    static final class Router {
        private static final class Route {
            final String method;
            final String[] parts;
            final boolean needsKey;
            final Handler handler;

            Route(String method, String pattern, boolean needsKey, Handler handler) {
                this.method = method;
                this.parts = strip(pattern).split("/");
                this.needsKey = needsKey;
                this.handler = handler;
            }
        }

        /** a match: the route's handler, whether it needs an api key, and the path parameters */
        static final class Match {
            final Handler handler;
            final boolean needsKey;
            final Map<String, String> params;

            Match(Handler handler, boolean needsKey, Map<String, String> params) {
                this.handler = handler;
                this.needsKey = needsKey;
                this.params = params;
            }
        }

        private final List<Route> routes = new ArrayList<>();

        /** a route that needs a valid X-API-KEY (401 without) */
        void add(String method, String pattern, Handler handler) {
            routes.add(new Route(method, pattern, true, handler));
        }

        /** a route open to callers without an api key */
        void open(String method, String pattern, Handler handler) {
            routes.add(new Route(method, pattern, false, handler));
        }

        /**
         * The route for method and path: literal parts win over {parameters}, so
         * "api/likes/me" is not taken for "api/likes/{x}". Null when no path matches; an
         * ApiError 405 when the path matches under another method.
         */
        Match find(String method, String path) {
            String[] got = strip(path).split("/");
            Match best = null;
            int bestLiterals = -1;
            boolean pathSeen = false;
            for (Route r : routes) {
                if (r.parts.length != got.length) {
                    continue;
                }
                Map<String, String> params = new HashMap<>();
                int literals = 0;
                boolean ok = true;
                for (int i = 0; i < got.length && ok; i++) {
                    String p = r.parts[i];
                    if (p.startsWith("{") && p.endsWith("}")) {
                        params.put(p.substring(1, p.length() - 1), decode(got[i]));
                    } else if (p.equals(got[i])) {
                        literals++;
                    } else {
                        ok = false;
                    }
                }
                if (!ok) {
                    continue;
                }
                pathSeen = true;
                if (r.method.equals(method) && literals > bestLiterals) {
                    best = new Match(r.handler, r.needsKey, params);
                    bestLiterals = literals;
                }
            }
            if (best == null && pathSeen) {
                throw new ApiError(405, "method not allowed");
            }
            return best;
        }

        private static String strip(String p) {
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            return p;
        }
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** "a=1&b=2" as a map (later names win) */
    static Map<String, String> parseQuery(String raw) {
        Map<String, String> m = new HashMap<>();
        if (raw == null || raw.isEmpty()) {
            return m;
        }
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            if (eq < 0) {
                m.put(decode(pair), "");
            } else {
                m.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
        return m;
    }
}
