/*
 * Stand-in for the app's server (stubs/server): the REST endpoints, one handler per entry of the
 * app's DataServices/ApiEndpoints (same method, path, query and body fields), each doing its work
 * on the in-memory Store and answering with the JSON field names the app's response classes read.
 * Status codes follow what the app's request classes expect (e.g. login 403 on a wrong password,
 * 402 when credits are short, 409 when something already exists).
 */
package stubserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Answers the app's REST calls from in-memory state. register() binds each method and path to a
 * handler. Each handler reads the request through Http.Req (path, query, JSON body and, on routes
 * bound with add, the calling user q.user), changes Store and returns JSON or a Raw body. Failures
 * leave a handler as Http.ApiError, whose status and body form the answer; Status and the thrown
 * 202 and 307 answers reach the client the same way. Changes the app sees live are pushed through
 * Events by slug, and the base field, set through setBase before each handler, prefixes every
 * media and payment URL built during that request.
 */
final class Api {

    private static final Pattern EMAIL = Pattern.compile("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$");
    /**
     * Registration usernames: 3 to 20 letters, digits, underscores, dots or hyphens.
     */
    private static final Pattern USERNAME = Pattern.compile("^[A-Za-z0-9_.-]{3,20}$");
    /**
     * A profile counts as online when its lastActionAt lies within the last 15 minutes (900000
     * ms); only searchPreferences with onlineOnly applies this.
     */
    private static final long ONLINE_MILLIS = 15 * 60 * 1000L;
    /** the property keys a profile has (UserProfileProperties) */
    private static final Set<String> PROPERTY_KEYS = new HashSet<>(List.of("relationship", "size", "body", "wants",
            "profession", "sport", "housing", "kids", "adult_content", "marketing_permission",
            "google_analytics_permission", "facebook_analytics_permission", "eea", "client_dma_consent_state"));
    /**
     * The keys assignPreference accepts; any other key answers 404.
     */
    private static final Set<String> PREFERENCE_KEYS = new HashSet<>(List.of("cuddle", "travel", "sport", "music",
            "cooking", "movies", "reading", "dancing", "nature", "animals", "party", "gaming", "art", "fashion"));
    /**
     * A preference's stored value is its index here: 1 is LIKE and 2 is DISLIKE, while 0
     * (NOT_STATED) deletes the key instead of storing it.
     */
    private static final String[] PREFERENCE_NAMES = {"NOT_STATED", "LIKE", "DISLIKE"};
    /** exchange rates to EUR, local data */
    private static final Map<String, Double> EUR_RATES = new LinkedHashMap<>();
    /** ip info: country code -> privacy policy variant (1 = GDPR, sent as "gdpr"; others 0, sent as "default") */
    private static final Map<String, Integer> COUNTRIES = new LinkedHashMap<>();
    /**
     * Every two-letter code the JVM knows; ipInfoFor answers 404 for any other code and check
     * marks such a country invalid.
     */
    private static final Set<String> ISO_COUNTRIES = new HashSet<>(List.of(Locale.getISOCountries()));

    static {
        // Each rate is units of that currency per 1 EUR, so currencyRate divides the target's rate
        // by the source's.
        EUR_RATES.put("EUR", 1.0);
        EUR_RATES.put("USD", 1.08);
        EUR_RATES.put("GBP", 0.85);
        EUR_RATES.put("CHF", 0.96);
        EUR_RATES.put("PLN", 4.32);
        EUR_RATES.put("SEK", 11.5);
        EUR_RATES.put("TRY", 35.0);
        // These codes get privacy_policy "gdpr" from ipInfoFor; every other known code gets
        // "default".
        for (String c : new String[]{"DE", "AT", "CH", "FR", "IT", "ES", "NL", "BE", "PL", "SE", "DK", "PT", "IE", "GB"}) {
            COUNTRIES.put(c, 1);
        }
    }

    private final Store store;
    private final Events events;
    /**
     * Used only by register(), which binds every route onto it.
     */
    private final Http.Router router;
    /** "http://host:port/" of the request being answered (absolute media URLs) */
    private String base = "http://127.0.0.1/";

    Api(Store store, Events events, Http.Router router) {
        this.store = store;
        this.events = events;
        this.router = router;
    }

    // ---- helpers

    static String iso(long millis) {
        // A new formatter on each call, because a SimpleDateFormat keeps state while it formats.
        // The output has second precision in Berlin time and ends in that zone's offset, +01:00 or
        // +02:00 depending on daylight saving.
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("Europe/Berlin"));
        return f.format(new Date(millis));
    }

    private static ObjectNode obj() {
        return Http.MAPPER.createObjectNode();
    }

    private static ArrayNode arr() {
        return Http.MAPPER.createArrayNode();
    }

    /** a chain element: {"status": s, "data": d} (status first: the app finds the first "status") */
    private static ObjectNode chainPart(int status, JsonNode data) {
        ObjectNode o = obj();
        o.put("status", status);
        // A null data leaves the key out rather than writing JSON null, so an error that has no
        // body yields just its status.
        if (data != null) {
            o.set("data", data);
        }
        return o;
    }

    private static ObjectNode ok() {
        // The {"status":200} object that most answers start from; handlers add their fields to it.
        return obj().put("status", 200);
    }

    private JsonNode run(Http.Handler h, Http.Req r) {
        // Handlers may also return plain Java values such as Raw or maps; those are turned into a
        // JSON tree with the shared mapper, so a chain part always holds JSON.
        Object out = h.handle(r);
        return out instanceof JsonNode ? (JsonNode) out : Http.MAPPER.valueToTree(out);
    }

    /** runs h as a part of a chain answer: its status and data */
    private ObjectNode part(Http.Handler h, Http.Req r) {
        // Only Http.ApiError is caught. A failing sub-call becomes {status, data: its body} inside
        // an answer that still succeeds, while any other exception still aborts the whole request.
        try {
            return chainPart(200, run(h, r));
        } catch (Http.ApiError e) {
            return chainPart(e.status, e.body);
        }
    }

    /** a body field under either of two names (the DTO's JSON name and its camel-case form) */
    private static JsonNode field(Http.Req r, String... names) {
        // Names are tried in order and the first non-null value wins, so when both spellings are
        // sent only the first listed counts. An explicit JSON null counts as not sent.
        for (String n : names) {
            JsonNode v = r.json().get(n);
            if (v != null && !v.isNull()) {
                return v;
            }
        }
        return null;
    }

    private static String text(Http.Req r, String... names) {
        JsonNode v = field(r, names);
        // asText renders numbers and booleans as text, so {"gender":1} reads as "1".
        return v == null ? null : v.asText();
    }

    private Store.User target(String slug) {
        Store.User u = store.bySlug(slug);
        // A deactivated profile answers the same 404 as an unknown slug.
        if (u == null || !u.active) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated");
        }
        return u;
    }

    private static int age(String birthday) {
        try {
            // Whole years between an ISO yyyy-MM-dd birthday and today: a birthday 25 years and
            // one day ago gives 25, and one a day short of that gives 24. Unparseable text and
            // null both give -1, which every age check here rejects.
            return Period.between(LocalDate.parse(birthday), LocalDate.now()).getYears();
        } catch (DateTimeParseException | NullPointerException e) {
            return -1;
        }
    }

    private static double distanceKm(Store.User a, Store.User b) {
        // Any missing coordinate gives -1, and callers read a negative distance as unknown:
        // searchDistance drops such profiles, searchPreferences sorts them last and profileJson
        // leaves distance out.
        if (a.lat == null || a.lon == null || b.lat == null || b.lon == null) {
            return -1;
        }
        // Haversine distance on a sphere with the mean Earth radius of 6371 km.
        double r = 6371.0;
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Rounded to one decimal place: 12.345 km is 123.45 tenths, which rounds to 123 and
        // returns 12.3.
        return Math.round(2 * r * Math.asin(Math.sqrt(h)) * 10) / 10.0;
    }

    private String url(String path) {
        // Absolute http(s) values pass through unchanged. Relative paths are joined to base after
        // one leading slash is dropped, so "/media/a.jpg" and "media/a.jpg" both become base +
        // "media/a.jpg". null stays null.
        return path == null ? null : path.startsWith("http") ? path : base + (path.startsWith("/") ? path.substring(1) : path);
    }

    private ObjectNode imageJson(Store.Image i, Store.User owner, Store.User viewer) {
        ObjectNode o = obj();
        o.put("id", i.id);
        // The real URL is given when the image is not hidden, when there is no viewer, when the
        // owner granted the viewer gallery access, or when the viewer unlocked the owner's
        // profile; otherwise the locked placeholder is given. The hidden flag is sent in every
        // case, so the app can tell a locked image from a public one.
        boolean visible = !i.hidden || viewer == null || store.hasGalleryAccess(owner.slug, viewer.slug) || viewer.unlocked.contains(owner.slug);
        o.put("url", url(visible ? i.url : "media/locked.png"));
        // This is true only for the image whose id equals owner.avatarId; this class uses -1 for
        // "no avatar".
        o.put("avatar", i.id == owner.avatarId);
        o.put("hidden", i.hidden);
        o.put("checked", i.checked);
        return o;
    }

    private ObjectNode avatarJson(Store.User u, Store.User viewer) {
        // When no image is found, callers leave the avatar key out of profile and conversation
        // JSON.
        Store.Image a = store.image(u, u.avatarId);
        return a == null ? null : imageJson(a, u, viewer);
    }

    private String relationship(Store.User viewer, Store.User u) {
        // Both directions are read from the like graph: "out" means viewer likes u, "in" means u
        // likes viewer, and "both" is a match.
        boolean out = store.likes(viewer.slug, u.slug);
        boolean in = store.likes(u.slug, viewer.slug);
        return out && in ? "both" : out ? "out" : in ? "in" : "none";
    }

    private String galleryStatus(Store.User owner, Store.User viewer) {
        // Access takes precedence over an open request, so a viewer with both sees "visible". A
        // pending entry under the owner in galleryRequests gives "request".
        if (store.hasGalleryAccess(owner.slug, viewer.slug) || viewer.unlocked.contains(owner.slug)) {
            return "visible";
        }
        Map<String, Integer> req = store.galleryRequests.get(owner.slug);
        return req != null && req.containsKey(viewer.slug) ? "request" : "hidden";
    }

    /** a profile as viewer sees it (UserProfile's JSON names); the own profile has more fields */
    ObjectNode profileJson(Store.User u, Store.User viewer) {
        // own is also true for a null viewer, so the other branch, which reads viewer's slug,
        // preferences and location, only ever runs with a real viewer.
        boolean own = viewer == null || viewer.slug.equals(u.slug);
        ObjectNode o = obj();
        o.put("slug", u.slug);
        o.put("username", u.username);
        o.put("gender", u.gender);
        o.put("birthday", u.birthday);
        o.put("city", u.city);
        o.put("country", u.country);
        o.put("zip_code", u.zip);
        o.put("description", u.description);
        o.put("slogan", u.slogan);
        o.put("premium", u.premium);
        o.put("registration_at", iso(u.registrationAt));
        o.put("created_at", iso(u.registrationAt));
        o.put("last_action_at", iso(u.lastActionAt));
        // Marked new when registered less than seven days (7 × Store.DAY) ago.
        o.put("new", System.currentTimeMillis() - u.registrationAt < 7 * Store.DAY);
        o.put("hidden_gallery_price", u.hiddenGalleryPrice);
        ObjectNode avatar = avatarJson(u, viewer);
        if (avatar != null) {
            o.set("avatar", avatar);
        }
        ArrayNode gallery = arr();
        for (Store.Image i : u.images) {
            gallery.add(imageJson(i, u, viewer));
        }
        o.set("gallery", gallery);
        // Properties, preferences and settings are serialized from the user's live maps at call
        // time; propertiesChain relies on this to show each step.
        o.set("properties", Http.MAPPER.valueToTree(u.properties));
        o.set("preferences", Http.MAPPER.valueToTree(u.preferences));
        // Only the profile's own view carries e-mail, login and settings data. In that view
        // relationship is fixed to "none" and the hidden gallery is reported as visible, without
        // consulting Store.
        if (own) {
            o.put("email", u.email);
            o.put("email_anonymous", u.email == null);
            o.put("fb_connected", u.fbConnected);
            o.set("settings", Http.MAPPER.valueToTree(u.settings));
            o.put("is_unlocked", true);
            o.put("hidden_gallery_status", "visible");
            o.put("relationship", "none");
        } else {
            o.put("relationship", relationship(viewer, u));
            o.put("is_unlocked", viewer.unlocked.contains(u.slug));
            o.put("hidden_gallery_status", galleryStatus(u, viewer));
            double d = distanceKm(viewer, u);
            if (d >= 0) {
                o.put("distance", d);
            }
            // store.visits maps a visited slug to its visitors, so this reads when u last visited
            // the viewer, not when the viewer last visited u.
            Map<String, Store.Edge> v = store.visits.get(viewer.slug);
            if (v != null && v.containsKey(u.slug)) {
                o.put("last_visit", iso(v.get(u.slug).at));
            }
            ArrayNode sim = arr();
            // similarities lists the preference keys that both profiles hold as LIKE (1). A
            // DISLIKE on both sides does not count, and the order follows u's preference map.
            for (Map.Entry<String, Integer> p : u.preferences.entrySet()) {
                if (p.getValue() == 1 && Integer.valueOf(1).equals(viewer.preferences.get(p.getKey()))) {
                    sim.add(p.getKey());
                }
            }
            o.set("similarities", sim);
        }
        return o;
    }

    /** UserProfileListResponse: {list, total}, the page of limit entries from offset */
    private ObjectNode page(List<Store.User> all, Http.Req r, Store.User viewer) {
        // Defaults are 20 entries from the start. A limit of 0, or an offset past the end, gives
        // an empty list with the full total. Example: 45 profiles with limit 20 and offset 40
        // return the last 5 with total 45.
        int limit = r.qInt("limit", 20);
        int offset = r.qInt("offset", 0);
        if (limit < 0 || offset < 0) {
            throw new Http.ApiError(400, "limit and offset must not be negative");
        }
        ArrayNode list = arr();
        for (int i = offset; i < all.size() && i < offset + limit; i++) {
            list.add(profileJson(all.get(i), viewer));
        }
        ObjectNode o = ok();
        o.set("list", list);
        o.put("total", all.size());
        return o;
    }

    /** active profiles except me and those blocked either way */
    private List<Store.User> others(Store.User me) {
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : store.usersBySlug.values()) {
            // Follows usersBySlug's own iteration order; callers that need another order sort
            // afterwards.
            if (u.active && !u.slug.equals(me.slug) && !store.blockedEitherWay(me.slug, u.slug)) {
                out.add(u);
            }
        }
        return out;
    }

    /** the profiles of an edge map, newest first; markSeen marks them seen */
    private List<Store.User> fromEdges(Map<String, Store.Edge> edges, Store.User me, boolean markSeen) {
        // A null map (no likes or visits yet) is treated as empty. The entries are copied, so the
        // sort does not reorder the store's maps.
        List<Map.Entry<String, Store.Edge>> entries = new ArrayList<>(edges == null ? Map.<String, Store.Edge>of().entrySet() : edges.entrySet());
        // Newest edge first; comparing b before a gives descending time.
        entries.sort((a, b) -> Long.compare(b.getValue().at, a.getValue().at));
        List<Store.User> out = new ArrayList<>();
        for (Map.Entry<String, Store.Edge> e : entries) {
            Store.User u = store.bySlug(e.getKey());
            // Unknown, deactivated and blocked profiles are skipped and are not marked seen.
            if (u != null && u.active && !store.blockedEitherWay(me.slug, u.slug)) {
                out.add(u);
                if (markSeen) {
                    // This sets the flag on the Edge object itself, so it sticks in whichever map
                    // owns that edge: the liker's likes map for likedBy, the visited profile's
                    // visits map, or matchEdges for matches.
                    e.getValue().seen = true;
                }
            }
        }
        return out;
    }

    private Map<String, Store.Edge> likedBy(Store.User me) {
        // For each profile that likes me, collects the Edge of that like by scanning every
        // profile's like map, in the iteration order of likes.
        Map<String, Store.Edge> m = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Store.Edge>> e : store.likes.entrySet()) {
            Store.Edge edge = e.getValue().get(me.slug);
            if (edge != null) {
                m.put(e.getKey(), edge);
            }
        }
        return m;
    }

    /** mutual likes; the edge is the other one's like of me (its seen flag = match seen) */
    private Map<String, Store.Edge> matches(Store.User me) {
        Map<String, Store.Edge> m = new LinkedHashMap<>();
        for (Map.Entry<String, Store.Edge> e : likedBy(me).entrySet()) {
            if (store.likes(me.slug, e.getKey())) {
                Store.Edge mine = store.likes.get(me.slug).get(e.getKey());
                // The match edge is created once per (me, other) pair, using the later of the two
                // like times, which is when the match happened. matchSeen returns the same Edge on
                // later calls, so its seen flag survives even though this map is rebuilt on every
                // request.
                m.put(e.getKey(), matchSeen(me.slug, e.getKey(), Math.max(mine.at, e.getValue().at)));
            }
        }
        return m;
    }

    /**
     * Maps me to other to a match Edge. This is the only per-match state, and deleteBookmark
     * clears it in both directions.
     */
    private final Map<String, Map<String, Store.Edge>> matchEdges = new HashMap<>();

    private Store.Edge matchSeen(String me, String other, long at) {
        // computeIfAbsent keeps the first Edge; at is ignored on every later call.
        return matchEdges.computeIfAbsent(me, k -> new HashMap<>()).computeIfAbsent(other, k -> new Store.Edge(at));
    }

    /**
     * Counts unseen edges whose profile would still be listed, using the same filter as fromEdges,
     * so each counter agrees with its list.
     */
    private int unseen(Map<String, Store.Edge> edges, Store.User me) {
        int n = 0;
        for (Map.Entry<String, Store.Edge> e : edges.entrySet()) {
            Store.User u = store.bySlug(e.getKey());
            if (!e.getValue().seen && u != null && u.active && !store.blockedEitherWay(me.slug, u.slug)) {
                n++;
            }
        }
        return n;
    }

    private void creditEvent(Store.User u, ObjectNode entry) {
        events.send(u.slug, "credit", entry);
    }

    /**
     * Zero or negative prices are free and book nothing. Otherwise a short balance throws 402
     * before anything changes, and a successful booking (a negative amount) is pushed to the user
     * as a credit event. Callers change their own state only after spend returns, so a 402 leaves
     * that state untouched.
     */
    private void spend(Store.User u, int amount, String reference, String shortMessage) {
        if (amount <= 0) {
            return;
        }
        if (u.credits < amount) {
            throw new Http.ApiError(402, shortMessage);
        }
        creditEvent(u, store.book(u, -amount, reference));
    }

    /** likes from a to b; sends "bookmark" to b and "match" to both when it became mutual */
    private void like(Store.User a, Store.User b) {
        // A repeated like is ignored: it gets no new timestamp and sends no events.
        Map<String, Store.Edge> m = store.likes.computeIfAbsent(a.slug, k -> new LinkedHashMap<>());
        if (m.containsKey(b.slug)) {
            return;
        }
        m.put(b.slug, new Store.Edge(System.currentTimeMillis()));
        // Liking undoes an earlier hot-or-not dislike of the same profile.
        Set<String> d = store.dislikes.get(a.slug);
        if (d != null) {
            d.remove(b.slug);
        }
        // b is told of the like with a's profile as b sees it. If b already liked a, both sides
        // get a match event carrying the other's profile.
        events.send(b.slug, "bookmark", profileJson(a, b));
        if (store.likes(b.slug, a.slug)) {
            events.send(b.slug, "match", profileJson(a, b));
            events.send(a.slug, "match", profileJson(b, a));
        }
    }

    private static int intField(Http.Req r, int dflt, String... names) {
        JsonNode v = field(r, names);
        if (v == null) {
            return dflt;
        }
        // Accepts JSON numbers and numeric text, so 7 and "-7" are read, while "7.5" or "abc"
        // answer 400 naming the first field name. A JSON 7.9 passes isNumber, and asInt truncates
        // it to 7.
        if (v.isNumber() || v.asText().matches("-?\\d+")) {
            return v.asInt();
        }
        throw new Http.ApiError(400, "not a number: " + names[0]);
    }

    private static boolean boolField(Http.Req r, boolean dflt, String... names) {
        JsonNode v = field(r, names);
        // A JSON boolean is read directly. Any other value is true only for the text "1" or "true"
        // in any case, so 0, "yes" and "false" give false. An absent field gives dflt.
        return v == null ? dflt : v.isBoolean() ? v.asBoolean() : v.asText().equals("1") || v.asText().equalsIgnoreCase("true");
    }

    // ---- registration of every endpoint

    void register() {
        // Handlers bound with add read q.user; handlers bound with open do not, and validate looks
        // up its caller from X-API-KEY itself. Segments in braces are read with q.path or
        // q.pathInt.
        Http.Router r = router;

        // app config, time, status
        r.open("GET", "api/config", q -> config());
        // servertime is in unix seconds.
        r.open("GET", "api/time", q -> ok().put("servertime", System.currentTimeMillis() / 1000));
        r.open("GET", "api/status", q -> ok().put("option", 0).put("title", "").put("description", ""));
        r.open("GET", "api/products", q -> products());
        r.add("GET", "api/products/item", this::productItems);
        r.add("GET", "api/initial", this::initialAppData);
        r.open("GET", "api/ipinfo", this::ipInfo);
        r.open("GET", "api/ipinfo/country", this::ipInfoByCountry);
        r.open("GET", "api/currency/rate", this::currencyRate);
        r.add("POST", "api/device/attribution", q -> {
            // Each attribution body is kept exactly as sent; anything other than a JSON object
            // answers 400.
            if (!q.json().isObject()) {
                throw new Http.ApiError(400, "attribution object expected");
            }
            q.user.adjustAttributions.add((ObjectNode) q.json());
            return generic(true, "stored");
        });

        // login, registration
        r.open("POST", "api/auth/password", this::loginPassword);
        r.open("POST", "api/auth/login", this::loginTyped);
        r.open("POST", "api/auth/facebook", this::loginFacebook);
        r.add("GET", "api/auth/autologin", this::autoLogin);
        r.open("POST", "api/register", q -> register(q, false));
        r.open("POST", "api/register/facebook", q -> register(q, true));
        r.open("POST", "api/register/confirm", this::registerConfirm);
        r.add("POST", "api/register/email", this::registerEmail);
        r.open("POST", "api/register/validate", this::validate);
        r.open("POST", "api/password/reset", this::passwordReset);

        // own profile and settings
        r.add("GET", "api/profile", q -> profileJson(q.user, q.user));
        r.add("GET", "api/profile/{slug}", this::profile);
        r.add("PUT", "api/profile", this::updateProfile);
        r.add("DELETE", "api/profile", this::deactivate);
        r.add("PUT", "api/profile/password", this::updatePassword);
        r.add("POST", "api/profile/email", this::changeEmail);
        r.add("POST", "api/profile/location", this::location);
        r.add("POST", "api/profile/property", this::property);
        r.add("POST", "api/profile/properties", this::propertiesChain);
        r.add("POST", "api/profile/preference", this::assignPreference);
        // Answers with the emptied map serialized, that is {}.
        r.add("DELETE", "api/profile/preference", q -> {
            q.user.preferences.clear();
            return Http.MAPPER.valueToTree(q.user.preferences);
        });
        r.add("GET", "api/settings", q -> settings(q.user));
        r.add("PUT", "api/settings", this::updateSettings);
        r.add("GET", "api/profile/logins", this::profileLogins);
        r.add("POST", "api/profile/logins", q -> createLogin(q, 201));
        r.add("POST", "api/profile/logins/connect", q -> createLogin(q, 200));
        r.add("DELETE", "api/profile/logins", this::deleteLogin);
        r.add("POST", "api/profile/debug", q -> {
            // A non-object body is stored as {}; the answer is a bodiless 204.
            q.user.debugReports.add(q.json().isObject() ? (ObjectNode) q.json() : obj());
            throw new Status(204);
        });
        r.add("POST", "api/device/notification", q -> {
            String token = q.required("token");
            q.user.deviceTokens.add(token);
            return ok().put("token", token);
        });
        r.add("DELETE", "api/device/notification/{token}", q -> {
            // remove reports whether the token was present, so an unknown token answers 404
            // instead of 204.
            if (!q.user.deviceTokens.remove(q.path("token"))) {
                throw new Http.ApiError(404, "token not found");
            }
            throw new Status(204);
        });
        r.add("POST", "api/device/adid", q -> {
            q.user.adId = q.required("adId");
            return generic(true, "stored");
        });
        r.add("POST", "api/device/adjust", q -> {
            q.user.adjustToken = q.required("token");
            return generic(true, "stored");
        });

        // images and media
        r.add("POST", "api/profile/images/{imageId}/avatar", this::setAvatar);
        r.add("DELETE", "api/profile/avatar", q -> {
            // -1 means no avatar, so clearing an avatar that is already cleared answers 409.
            if (q.user.avatarId < 0) {
                throw new Http.ApiError(409, "no avatar-image set");
            }
            q.user.avatarId = -1;
            return profileJson(q.user, q.user);
        });
        r.add("POST", "api/profile/images/{imageId}/hidden", q -> setHidden(q, true));
        r.add("DELETE", "api/profile/images/{imageId}/hidden", q -> setHidden(q, false));
        r.add("DELETE", "api/profile/images/{imageId}", this::deleteImage);
        r.add("POST", "api/media/prepare", this::prepareUpload);
        r.open("POST", "api/media/upload/{token}", this::upload);
        // Media paths have one or two segments after media/, for example media/x.jpg or
        // media/seed/x.png; both forms are rebuilt into the stored key.
        r.open("GET", "media/{a}", q -> media("media/" + q.path("a")));
        r.open("GET", "media/{a}/{b}", q -> media("media/" + q.path("a") + "/" + q.path("b")));

        // legal pages the app shows in web views (Utils.getTermsUrl / getPrivacyUrl / getImprintUrl)
        r.open("GET", "terms", q -> legalPage("Terms and Conditions"));
        r.open("GET", "privacy", q -> legalPage("Privacy Policy"));
        r.open("GET", "imprint", q -> legalPage("Imprint"));

        // people
        r.add("GET", "api/search/distance", this::searchDistance);
        r.add("GET", "api/search", this::searchPreferences);
        r.add("GET", "api/hotornot", this::hotOrNotList);
        r.add("POST", "api/hotornot/{slug}", this::hotOrNotVote);
        r.add("GET", "api/likes", q -> page(fromEdges(store.likes.get(q.user.slug), q.user, false), q, q.user));
        r.add("GET", "api/likes/me", q -> page(fromEdges(likedBy(q.user), q.user, q.qBool("markAsRead")), q, q.user));
        r.add("GET", "api/matches", q -> page(fromEdges(matches(q.user), q.user, q.qBool("markAsRead")), q, q.user));
        r.add("GET", "api/visits/me", q -> page(fromEdges(store.visits.get(q.user.slug), q.user, q.qBool("markAsRead")), q, q.user));
        r.add("GET", "api/bookmarks", q -> page(fromEdges(store.likes.get(q.user.slug), q.user, false), q, q.user));
        r.add("GET", "api/bookmarks/me", q -> page(fromEdges(likedBy(q.user), q.user, q.qBool("markAsRead")), q, q.user));
        r.add("POST", "api/bookmarks/{slug}", this::createBookmark);
        r.add("DELETE", "api/bookmarks/{slug}", this::deleteBookmark);
        r.add("GET", "api/counters/likes/all", q -> counterLikeAll(q.user));
        r.add("GET", "api/counters/likes/new", q -> counterLikeNew(q.user));
        // These totals count only listed profiles (active and not blocked), because fromEdges
        // filters before size is taken.
        r.add("GET", "api/counters/favorites/all", q -> ok()
                .put("bookmark", fromEdges(store.likes.get(q.user.slug), q.user, false).size())
                .put("bookmark_me", fromEdges(likedBy(q.user), q.user, false).size()));
        r.add("GET", "api/counters/favorites/new", q -> ok().put("bookmark_me", unseen(likedBy(q.user), q.user)));
        r.add("GET", "api/blocks", q -> blockedList(q));
        r.add("POST", "api/blocks/{slug}", this::block);
        r.add("DELETE", "api/blocks/{slug}", this::unblock);
        r.add("POST", "api/report/{slug}", this::report);
        r.add("POST", "api/profile/{slug}/unlock", this::unlock);
        r.add("GET", "api/gallery/access", q -> page(fromEdges(store.galleryAccess.get(q.user.slug), q.user, false), q, q.user));
        r.add("DELETE", "api/gallery/access/{slug}", this::deleteGalleryAccess);
        r.add("GET", "api/gallery/requests", this::galleryRequestList);
        r.add("POST", "api/gallery/requests/{slug}", this::createGalleryRequest);
        r.add("POST", "api/gallery/requests/{slug}/handle", this::handleGalleryRequest);
        r.add("GET", "api/eyecatchers", this::eyecatchers);
        r.add("POST", "api/eyecatchers", this::createEyecatcher);

        // chat
        r.add("GET", "api/conversations", this::conversations);
        // Two results in one answer, each wrapped as a chain part, so a failure in one leaves the
        // other intact.
        r.add("GET", "api/conversations/with-marketing", q -> {
            ObjectNode o = ok();
            o.set("conversations", part(this::conversations, q));
            o.set("marketing_messages", part(x -> marketing(), q));
            return o;
        });
        r.add("GET", "api/conversations/proposals", this::proposals);
        r.add("GET", "api/conversations/{slug}/messages", this::messages);
        r.add("POST", "api/conversations/{slug}/messages", this::sendMessage);
        r.add("POST", "api/conversations/{slug}/read", this::markRead);
        r.add("GET", "api/conversations/{slug}/proposal", this::messageProposal);
        r.add("GET", "api/marketing/messages", q -> marketing());
        r.add("GET", "api/stickers", q -> stickers(q.user));
        r.add("POST", "api/stickers/{name}/buy", q -> buySticker(q.user, q.path("name")));
        r.add("POST", "api/stickers/buy-free", this::buyFreeStickers);

        // credits, casino, coupons, payments
        r.add("GET", "api/credits/balance", q -> ok().put("credits", q.user.credits).put("sales", q.user.sales));
        r.add("GET", "api/credits/history", this::creditHistory);
        r.add("POST", "api/credits/daily", q -> dailyCredit(q.user));
        r.add("GET", "api/casino", q -> casinoState(q.user));
        r.add("POST", "api/casino/start", q -> casinoStart(q.user));
        r.add("POST", "api/casino/{gameId}/confirm", q -> casinoConfirm(q.user, q.pathInt("gameId")));
        // Confirms the game first and then takes the daily credit. Each part carries its own
        // status, so a 409 for a daily credit already taken does not undo the confirmation.
        r.add("POST", "api/casino/{gameId}/confirm-daily", q -> {
            ObjectNode o = ok();
            o.set("casino_play_confirmation", part(x -> casinoConfirm(x.user, x.pathInt("gameId")), q));
            o.set("daily_credit", part(x -> dailyCredit(x.user), q));
            return o;
        });
        r.add("GET", "api/coupons/{code}", q -> coupon(q.user, q.path("code"), false));
        r.add("POST", "api/coupons/{code}/redeem", q -> coupon(q.user, q.path("code"), true));
        r.add("POST", "api/payments/process", this::paymentProcess);
        r.add("POST", "api/payments/report", this::paymentReport);
        r.add("GET", "api/payments/methods", this::paymentMethods);
        r.add("POST", "api/payments/validate", this::purchaseValidate);
        // The payment page only reports the process state; none of the routes here sets paid.
        r.open("GET", "pay/{paymentId}", q -> {
            Store.PaymentProcess p = store.payments.get(q.path("paymentId"));
            if (p == null) {
                throw new Http.ApiError(404, "pay process not found");
            }
            return ok().put("paymentID", p.paymentId).put("status", p.status)
                    .put("message", "no payment provider is connected to this server");
        });
        // where the payment page ends (ok / error); no provider took a payment, so error fails it
        r.open("GET", "pay/{paymentId}/endpoint/{result}", q -> {
            Store.PaymentProcess p = store.payments.get(q.path("paymentId"));
            if (p == null) {
                throw new Http.ApiError(404, "pay process not found");
            }
            // Only an unpaid process can fail through this endpoint. The ok result, or an error
            // result on a paid process, leaves the status unchanged.
            if (!p.paid && "error".equals(q.path("result"))) {
                p.status = "failed";
            }
            return ok().put("paymentID", p.paymentId).put("status", p.status);
        });
    }

    /** an answer with a status and no body (204) */
    static final class Status extends Http.ApiError {
        /**
         * Used for answers that have a status and no body, such as the 204s here and the 201 from
         * createLogin. It is thrown like any ApiError so that its status reaches the answer.
         */
        Status(int status) {
            super(status, (JsonNode) null);
        }
    }

    /** called by the server before each handler */
    void setBase(String host) {
        base = "http://" + (host == null ? "127.0.0.1" : host) + "/";
    }

    // ---- config, products, ip, currency

    private ObjectNode config() {
        ObjectNode c = obj();
        // The single switch store.socialLogins both disables and hides every social login.
        c.put("googleLoginDisabled", !store.socialLogins);
        c.put("facebookLoginDisabled", !store.socialLogins);
        c.put("appleLoginDisabled", !store.socialLogins);
        c.put("googleLoginHidden", !store.socialLogins);
        c.put("facebookLoginHidden", !store.socialLogins);
        c.put("appleLoginHidden", !store.socialLogins);
        if (store.socialLogins) {
            // Apple's web login sends its answer to this address; the app's web view catches it
            c.put("appleClientId", "example.dating.signin");
            c.put("appleRedirectUri", "https://dating.example/auth/apple/callback.json");
            c.put("tokenRedirectUrl", "https://dating.example/auth/apple/callback.json");
        }
        c.put("errorReportingEnabled", false);
        // 60 × 24 × 30 = 43200 minutes, which is 30 days; the date-of-birth cooldown below uses
        // the same figure.
        c.put("birthdayLockMinutes", 60 * 24 * 30);
        c.put("bonusCreditGameIntroductionMinutes", 0);
        c.put("dobChangeCooldownMinutes", 60 * 24 * 30);
        c.put("regCooldownMinutes", 0);
        c.put("bonusWelcomeCouponCode", "WELCOME10");
        c.put("enableImageMessages", true);
        c.put("usePaymentMethodSelector", true);
        c.put("updateInfoShowUntil", -1);
        c.put("updateForceFrom", -1);
        c.set("eventWhitelist", arr());
        return c;
    }

    private ObjectNode productJson(Store.Product p, String provider) {
        ObjectNode o = obj();
        o.put("id", p.id);
        o.put("product", p.name);
        o.put("provider", provider);
        // contingent is the product's credit count. Price and msrp both come from the product's
        // price text, and discount is always 0.
        o.put("contingent", p.credits);
        o.put("price", Double.parseDouble(p.price));
        o.put("currency", "EUR");
        o.put("msrp", Double.parseDouble(p.price));
        o.put("discount", 0);
        // The decimal point becomes a comma for display, so "9.99" becomes "9,99 €"; price_text
        // keeps the original text.
        o.put("price_formatted", p.price.replace('.', ',') + " €");
        o.put("price_text", p.price);
        o.put("featured", p.featured);
        o.put("for_females", false);
        o.put("for_males", false);
        return o;
    }

    private ObjectNode products() {
        ObjectNode o = obj();
        // Every provider key holds the whole product list; the entries differ only in their
        // provider field.
        for (String provider : new String[]{"google", "paypal", "creditcard", "sofort", "paysafecard"}) {
            ArrayNode a = arr();
            for (Store.Product p : store.products) {
                a.add(productJson(p, provider));
            }
            o.set(provider, a);
        }
        return o;
    }

    private ArrayNode productItems(Http.Req q) {
        String type = q.q("type");
        String group = q.q("group");
        ArrayNode a = arr();
        boolean groupSeen = false;
        for (Store.Product p : store.products) {
            // An empty or missing group or type means no filter. groupSeen records whether any
            // product is in the group at all, so a known group with no product of the requested
            // type answers an empty list, while an unknown group answers 404.
            if (group != null && !group.isEmpty() && !group.equals(p.group)) {
                continue;
            }
            groupSeen = true;
            if (type != null && !type.isEmpty() && !type.equals(p.type)) {
                continue;
            }
            ObjectNode o = obj();
            o.put("id", p.id);
            o.put("name", p.name);
            o.put("caption", p.caption);
            o.put("description", p.description);
            o.put("featured", p.featured);
            o.put("price", p.price);
            o.put("credits", p.credits);
            ObjectNode pay = obj();
            pay.put("google", p.name);
            pay.put("paypal", true);
            pay.put("creditcard", true);
            pay.put("instant", true);
            pay.put("paysafecard", true);
            o.set("payments", pay);
            a.add(o);
        }
        if (!groupSeen) {
            throw new Http.ApiError(404, "group does not exist");
        }
        return a;
    }

    private ObjectNode ipInfoFor(String country) {
        // The code is upper-cased first, so "de" and "DE" both answer DE with "gdpr". A valid code
        // outside COUNTRIES gives "default", and a code Java does not know gives 404.
        String code = country.toUpperCase(Locale.US);
        if (!ISO_COUNTRIES.contains(code)) {
            throw new Http.ApiError(404, "country not found");
        }
        return ok().put("country_code", code).put("privacy_policy", COUNTRIES.getOrDefault(code, 0) == 1 ? "gdpr" : "default");
    }

    private ObjectNode ipInfo(Http.Req q) {
        String ip = q.q("ip");
        // "request_ip" is how the app asks about the address the request comes from
        if (ip != null && !ip.isEmpty() && !ip.equals("request_ip") && !ip.matches("[0-9a-fA-F:.]+")) {
            throw new Http.ApiError(400, "not an ip address");
        }
        // local data only: loopback and private addresses are placed in Germany
        return ipInfoFor("DE");
    }

    private ObjectNode ipInfoByCountry(Http.Req q) {
        String c = q.q("country");
        // Exactly two characters are required before the ISO lookup; other lengths answer 400
        // rather than 404.
        if (c == null || c.length() != 2) {
            throw new Http.ApiError(400, "country code expected");
        }
        return ipInfoFor(c);
    }

    private ObjectNode currencyRate(Http.Req q) {
        String s = q.q("source");
        String t = q.q("target");
        if (s == null || t == null || s.isEmpty() || t.isEmpty()) {
            throw new Http.ApiError(400, "parameter problem");
        }
        Double from = EUR_RATES.get(s.toUpperCase(Locale.US));
        Double to = EUR_RATES.get(t.toUpperCase(Locale.US));
        // An unknown source answers 400 and an unknown target answers 404.
        if (from == null) {
            throw new Http.ApiError(400, "parameter problem");
        }
        if (to == null) {
            throw new Http.ApiError(404, "target_currency not found");
        }
        // The rate is target per source, rounded to four places. USD to GBP is 0.85 / 1.08 =
        // 0.78703…, which times 10000 rounds to 7870 and gives 0.787.
        return ok().put("source", s.toUpperCase(Locale.US)).put("target", t.toUpperCase(Locale.US))
                .put("rate", Math.round(to / from * 10000) / 10000.0);
    }

    private static ObjectNode generic(boolean success, String message) {
        // result_code is a string, "200" or "400", next to the numeric status 200 that every
        // generic answer carries, even on failure.
        return ok().put("success", success).put("result_code", success ? "200" : "400").put("message", message);
    }

    // ---- login, registration

    private ObjectNode auth(Store.User u) {
        // Every login updates lastActionAt, so the profile shows as online, and asks Store for a
        // new api key. persist_id is derived from the numeric user id.
        u.lastActionAt = System.currentTimeMillis();
        ObjectNode o = ok();
        o.put("api_key", store.newApiKey(u));
        o.put("slug", u.slug);
        o.put("username", u.username);
        o.put("persist_id", "persist-" + u.id);
        return o;
    }

    private ObjectNode loginPassword(Http.Req q) {
        String login = q.str("usernameOrEmail");
        String password = q.str("password");
        Store.User u = store.byLogin(login);
        // An unknown login, a deactivated profile, a profile with no password and a wrong password
        // all answer the same 403.
        if (u == null || !u.active || u.password == null || !u.password.equals(password)) {
            throw new Http.ApiError(403, "profile does not exist, is deactivated or username and password mismatch");
        }
        return auth(u);
    }

    private ObjectNode loginTyped(Http.Req q) {
        String type = q.str("type");
        String identifier = q.str("identifier");
        String authValue = q.str("auth");
        if (type == null || identifier == null || type.isEmpty() || identifier.isEmpty()) {
            throw new Http.ApiError(400, "parameter error");
        }
        // For the username and email types, a matching password logs in at once. A mismatch does
        // not fail here but falls through to the stored logins below, so the answer is then 404
        // unless a stored login of that type matches.
        if (type.equals("username") || type.equals("email")) {
            // the login form sends username or e-mail with the password as auth
            Store.User u = store.byLogin(identifier);
            if (u != null && u.active && u.password != null && u.password.equals(authValue)) {
                return auth(u);
            }
        }
        // logins maps a type to {identifier, auth}. A null auth accepts the identifier alone;
        // otherwise auth must equal the value sent.
        for (Store.User u : store.usersBySlug.values()) {
            String[] l = u.logins.get(type);
            if (l != null && l[0].equals(identifier)) {
                if (l[1] != null && !l[1].equals(authValue)) {
                    throw new Http.ApiError(404, "login method not found or auth does not match or profile not found");
                }
                // The auth check runs before the active check, so a deactivated profile with the
                // right auth answers 410 and one with the wrong auth answers 404.
                if (!u.active) {
                    throw new Http.ApiError(410, "profile is deactivated");
                }
                return auth(u);
            }
        }
        throw new Http.ApiError(404, "login method not found or auth does not match or profile not found");
    }

    private ObjectNode loginFacebook(Http.Req q) {
        String id = q.str("facebookId");
        if (id == null || id.isEmpty()) {
            throw new Http.ApiError(400, "parameter error");
        }
        for (Store.User u : store.usersBySlug.values()) {
            String[] l = u.logins.get("facebook");
            if (l != null && l[0].equals(id)) {
                // Here a deactivated profile answers 401 and an unknown id answers 403, unlike the
                // 410 and 404 of the typed login.
                if (!u.active) {
                    throw new Http.ApiError(401, "profile is deactivated");
                }
                return auth(u);
            }
        }
        throw new Http.ApiError(403, "profile does not exist or is deactivated");
    }

    private ObjectNode autoLogin(Http.Req q) {
        ObjectNode o = ok();
        ObjectNode login = ok();
        login.put("slug", q.user.slug);
        login.put("username", q.user.username);
        // The key is echoed from the request header and not issued anew, so autologin keeps the
        // current key.
        login.put("api_key", q.header("X-API-KEY"));
        o.set("auto_login", chainPart(200, login));
        o.set("profile", chainPart(200, profileJson(q.user, q.user)));
        return o;
    }

    /** the registration checks: field name -> "invalid" / "conflict" / "valid" for the fields sent */
    private Map<String, String> check(Http.Req q) {
        // Only fields present in the body are checked, in a fixed order that validate's arrays
        // keep. Each result is one of invalid, conflict or valid.
        Map<String, String> out = new LinkedHashMap<>();
        String username = text(q, "username");
        if (username != null) {
            // A well-formed username that any profile already uses is a conflict; an ill-formed
            // one is invalid without a lookup.
            out.put("username", !USERNAME.matcher(username).matches() ? "invalid"
                    : store.byLogin(username) != null ? "conflict" : "valid");
        }
        String email = text(q, "email", "mail");
        if (email != null) {
            Store.User owner = store.byLogin(email);
            // An e-mail owned by another profile is a conflict. One owned by the caller (q.user,
            // set by validate) is valid, so a signed-in user can re-validate their own address.
            out.put("email", !EMAIL.matcher(email).matches() ? "invalid"
                    : owner != null && (q.user == null || owner != q.user) ? "conflict" : "valid");
        }
        String password = text(q, "password");
        if (password != null) {
            out.put("password", password.length() < 6 ? "invalid" : "valid");
        }
        String dob = text(q, "dob");
        if (dob != null) {
            int a = age(dob);
            // Age must lie between 18 and 99 inclusive; an unparseable dob gives age -1 and so is
            // invalid.
            out.put("dob", a < 18 || a > 99 ? "invalid" : "valid");
        }
        // the app's validation request sends -1 for a gender it does not ask about
        JsonNode gender = field(q, "gender");
        // asInt(-1) also yields -1 for non-numeric text, so such a gender is skipped rather than
        // marked invalid.
        if (gender != null && gender.asInt(-1) != -1) {
            out.put("gender", gender.asInt(-1) == 0 || gender.asInt(-1) == 1 ? "valid" : "invalid");
        }
        JsonNode searchGender = field(q, "search_gender");
        if (searchGender != null && searchGender.asInt(-1) != -1) {
            int s = searchGender.asInt(-1);
            // 0 to 2 are valid searched genders (see genderParam's numbering).
            out.put("search_gender", s >= 0 && s <= 2 ? "valid" : "invalid");
        }
        String country = text(q, "country");
        if (country != null) {
            out.put("country", ISO_COUNTRIES.contains(country.toUpperCase(Locale.US)) ? "valid" : "invalid");
        }
        String city = text(q, "city");
        if (city != null) {
            out.put("city", city.trim().length() >= 2 ? "valid" : "invalid");
        }
        String zip = text(q, "zip_code", "zipCode");
        if (zip != null) {
            // 3 to 10 letters, digits, spaces or hyphens.
            out.put("zip_code", zip.matches("[0-9A-Za-z -]{3,10}") ? "valid" : "invalid");
        }
        for (String latlon : new String[]{"reg_latlon", "last_latlon"}) {
            String v = text(q, latlon);
            if (v != null) {
                out.put(latlon, parseLatLon(v) != null ? "valid" : "invalid");
            }
        }
        return out;
    }

    private static double[] parseLatLon(String v) {
        // Expects "lat,lon": "52.5, 13.4" gives {52.5, 13.4}, while "91,0", "1,2,3" and "a,b" give
        // null. Values out of range are rejected, not clamped.
        String[] p = v.split(",");
        if (p.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(p[0].trim());
            double lon = Double.parseDouble(p[1].trim());
            return lat >= -90 && lat <= 90 && lon >= -180 && lon <= 180 ? new double[]{lat, lon} : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private ObjectNode validate(Http.Req q) {
        // validate is bound with open: the caller is looked up from X-API-KEY and may stay null,
        // which check treats as an anonymous registration.
        Store.User caller = store.userForKey(q.header("X-API-KEY"));
        q.user = caller;
        Map<String, String> result = check(q);
        ObjectNode o = ok();
        ArrayNode invalid = arr();
        ArrayNode conflict = arr();
        ArrayNode valid = arr();
        for (Map.Entry<String, String> e : result.entrySet()) {
            (e.getValue().equals("invalid") ? invalid : e.getValue().equals("conflict") ? conflict : valid).add(e.getKey());
        }
        o.set("invalid", invalid);
        o.set("conflict", conflict);
        o.set("valid", valid);
        o.put("result_code", "200");
        return o;
    }

    private ObjectNode register(Http.Req q, boolean facebook) {
        Map<String, String> result = check(q);
        // username, dob and gender only have to be present here; whether they are valid is decided
        // below along with the other fields.
        for (String required : new String[]{"username", "dob", "gender"}) {
            if (!result.containsKey(required)) {
                throw new Http.ApiError(400, "missing " + required);
            }
        }
        String type = text(q, "type");
        String identifier = text(q, "identifier");
        if (facebook) {
            if (identifier == null || identifier.isEmpty()) {
                throw new Http.ApiError(400, "missing identifier");
            }
            // A social registration always uses the "facebook" type with the identifier sent.
            // E-mail style types become null instead, which makes email and password required and
            // skips the scan for conflicting login identifiers.
            type = "facebook";
        } else if (type == null || type.isEmpty() || type.equals("email") || type.equals("password")) {
            type = null;
            if (!result.containsKey("password") || !result.containsKey("email")) {
                throw new Http.ApiError(400, "missing email or password");
            }
        }
        // Failures come in this order: missing fields 400, any conflict 409, an identifier already
        // bound to a login 409, and only then invalid fields 412. A request that is both
        // conflicting and invalid therefore reports the conflict.
        if (result.containsValue("conflict")) {
            throw new Http.ApiError(409, "identifier is already in use");
        }
        if (type != null) {
            for (Store.User u : store.usersBySlug.values()) {
                String[] l = u.logins.get(type);
                if (l != null && l[0].equals(identifier)) {
                    throw new Http.ApiError(409, facebook ? "profile or facebook-id is already connected" : "identifier is already in use");
                }
            }
        }
        if (result.containsValue("invalid")) {
            ObjectNode err = obj();
            err.put("status", 412);
            err.put("message", "invalid parameter(s)");
            ArrayNode inv = arr();
            result.forEach((k, v) -> {
                if (v.equals("invalid")) {
                    inv.add(k);
                }
            });
            err.set("invalid", inv);
            // The 412 body lists the names of the invalid fields under "invalid".
            throw new Http.ApiError(412, err);
        }
        // gender was required above, and check only records a numeric gender other than -1, so the
        // default of 0 is not reached.
        Store.User u = store.newUser(text(q, "username"), text(q, "email"), text(q, "password"),
                intField(q, 0, "gender"), text(q, "dob"));
        // search_gender falls back to lookingFor and then to the value newUser set, and is
        // mirrored into settings.
        u.searchGender = intField(q, u.searchGender, "search_gender", "lookingFor");
        u.settings.put("search_gender", u.searchGender);
        u.country = text(q, "country");
        u.city = text(q, "city");
        u.zip = text(q, "zip_code");
        // last_latlon takes precedence over reg_latlon. When neither is sent, String.valueOf(null)
        // gives "null", which parseLatLon rejects, so the location stays unset.
        double[] ll = parseLatLon(String.valueOf(text(q, "last_latlon") != null ? text(q, "last_latlon") : text(q, "reg_latlon")));
        if (ll != null) {
            u.lat = ll[0];
            u.lon = ll[1];
        }
        if (type != null) {
            // The stored auth is what loginTyped later compares against.
            u.logins.put(type, new String[]{identifier, text(q, "auth")});
            u.fbConnected = facebook;
        }
        u.credits = 0;
        // An e-mail registration gets a confirm token and an empty email_confirmed property until
        // registerConfirm fills in the confirmation time. With confirmEmailBeforeLogin the answer
        // has slug and username but no api_key.
        if (u.email != null) {
            u.confirmToken = store.token();
            u.properties.put("email_confirmed", "");
            if (store.confirmEmailBeforeLogin) {
                return ok().put("slug", u.slug).put("username", u.username);
            }
        }
        return auth(u);
    }

    private ObjectNode registerConfirm(Http.Req q) {
        String token = q.str("token");
        if (token == null || token.isEmpty()) {
            throw new Http.ApiError(400, "parameter error");
        }
        for (Store.User u : store.usersBySlug.values()) {
            // One token field serves two flows. A confirm token marks the e-mail confirmed and
            // logs in; a reset token only logs in. Each is cleared when used, so it works once.
            if (token.equals(u.confirmToken)) {
                u.confirmToken = null;
                u.emailConfirmed = true;
                u.properties.put("email_confirmed", iso(System.currentTimeMillis()));
                return auth(u);
            }
            if (token.equals(u.resetToken)) {
                u.resetToken = null;
                return auth(u);
            }
        }
        throw new Http.ApiError(404, "no profile found for this token");
    }

    private ObjectNode registerEmail(Http.Req q) {
        String email = q.str("email");
        String password = q.str("password");
        // Same rules as at registration: a well-formed address and a password of at least six
        // characters.
        if (email == null || !EMAIL.matcher(email).matches() || password == null || password.length() < 6) {
            throw new Http.ApiError(400, "parameter error");
        }
        // Only a profile without an e-mail can add one here; changeEmail replaces an existing one.
        if (q.user.email != null) {
            throw new Http.ApiError(409, "profile is already linked to an email");
        }
        Store.User owner = store.byLogin(email);
        if (owner != null) {
            throw new Http.ApiError(409, "email is already in use");
        }
        q.user.email = email;
        q.user.password = password;
        q.user.confirmToken = store.token();
        q.user.properties.put("email_confirmed", "");
        return profileJson(q.user, q.user);
    }

    private ObjectNode changeEmail(Http.Req q) {
        String email = q.str("email");
        if (email == null || !EMAIL.matcher(email).matches()) {
            throw new Http.ApiError(400, "parameter error");
        }
        Store.User owner = store.byLogin(email);
        if (owner != null && owner != q.user) {
            throw new Http.ApiError(409, "email is already in use");
        }
        // A change of case only keeps the address and its confirmation; any other change requires
        // a new confirmation.
        if (!email.equalsIgnoreCase(q.user.email)) {
            q.user.email = email;
            q.user.emailConfirmed = false;
            q.user.confirmToken = store.token();
            q.user.properties.put("email_confirmed", "");
        }
        return profileJson(q.user, q.user);
    }

    private ObjectNode passwordReset(Http.Req q) {
        String login = q.str("usernameOrEmail");
        if (login == null || login.isEmpty()) {
            throw new Http.ApiError(400, "parameter problem or email does not exist");
        }
        Store.User u = store.byLogin(login);
        if (u == null || !u.active) {
            // A login containing @ is taken as an e-mail and answers 400; otherwise it answers 404
            // as an unknown username.
            throw new Http.ApiError(login.contains("@") ? 400 : 404, login.contains("@") ? "email does not exist" : "username does not exist");
        }
        if (u.email == null) {
            throw new Http.ApiError(400, "profile has no email");
        }
        // The reset token is only stored; registerConfirm accepts it as a one-time login.
        u.resetToken = store.token();
        return ok();
    }

    // ---- profile

    private ObjectNode profile(Http.Req q) {
        Store.User u = target(q.path("slug"));
        // A target that blocked the caller looks nonexistent (the same 404), while the caller can
        // still view profiles that they blocked themselves.
        if (u != q.user && store.blocked(u.slug, q.user.slug)) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated");
        }
        // A visit is recorded only when createVisit asks for it, never on the caller's own profile
        // and never on a profile the caller blocked. A repeat visit replaces the edge with one
        // stamped now, and the visited profile gets a visit event.
        if (u != q.user && q.qBool("createVisit") && !store.blocked(q.user.slug, u.slug)) {
            Map<String, Store.Edge> v = store.visits.computeIfAbsent(u.slug, k -> new LinkedHashMap<>());
            v.put(q.user.slug, new Store.Edge(System.currentTimeMillis()));
            events.send(u.slug, "visit", profileJson(q.user, u));
        }
        return profileJson(u, q.user);
    }

    private ObjectNode updateProfile(Http.Req q) {
        Store.User u = q.user;
        String dob = text(q, "dob");
        if (dob != null) {
            int a = age(dob);
            // Same 18 to 99 range as at registration.
            if (a < 18 || a > 99) {
                throw new Http.ApiError(400, "dob out of range");
            }
            u.birthday = dob;
        }
        // -1, the default when gender is absent, leaves it unchanged; 0 or 1 sets it; any other
        // number answers 400.
        int gender = intField(q, -1, "gender");
        if (gender == 0 || gender == 1) {
            u.gender = gender;
        } else if (gender != -1) {
            throw new Http.ApiError(400, "gender");
        }
        String v;
        if ((v = text(q, "country")) != null) {
            u.country = v;
        }
        if ((v = text(q, "city")) != null) {
            u.city = v;
        }
        // Here the camel-case name is listed first, so when both spellings are sent the camel-case
        // value is taken.
        if ((v = text(q, "zipCode", "zip_code")) != null) {
            u.zip = v;
        }
        if ((v = text(q, "regLatLon", "reg_latlon")) != null) {
            double[] ll = parseLatLon(v);
            if (ll == null) {
                throw new Http.ApiError(400, "regLatLon");
            }
            u.lat = ll[0];
            u.lon = ll[1];
        }
        if ((v = text(q, "slogan")) != null) {
            u.slogan = v;
        }
        if ((v = text(q, "description")) != null) {
            u.description = v;
        }
        return profileJson(u, u);
    }

    private ObjectNode deactivate(Http.Req q) {
        q.user.active = false;
        // apiKeys maps a key to a slug, so removing every entry with this slug invalidates all of
        // the profile's keys at once.
        store.apiKeys.values().removeIf(s -> s.equals(q.user.slug));
        return ok();
    }

    private ObjectNode updatePassword(Http.Req q) {
        String p = q.str("password");
        if (p == null || p.length() < 6) {
            throw new Http.ApiError(400, "password too short");
        }
        q.user.password = p;
        return profileJson(q.user, q.user);
    }

    private ObjectNode location(Http.Req q) {
        JsonNode lat = field(q, "latitude");
        JsonNode lon = field(q, "longitude");
        // Both values must be JSON numbers (text such as "52.5" is refused) and lie within ±90 and
        // ±180.
        if (lat == null || lon == null || !lat.isNumber() || !lon.isNumber()
                || Math.abs(lat.asDouble()) > 90 || Math.abs(lon.asDouble()) > 180) {
            throw new Http.ApiError(400, "latitude and longitude expected");
        }
        q.user.lat = lat.asDouble();
        q.user.lon = lon.asDouble();
        return profileJson(q.user, q.user);
    }

    private ObjectNode property(Http.Req q) {
        String key = q.required("key");
        if (!PROPERTY_KEYS.contains(key)) {
            throw new Http.ApiError(404, "key does not exist");
        }
        int value = intField(q, 0, "value");
        // adult_content is stored as a boolean, true for any nonzero value; every other key keeps
        // the integer.
        q.user.properties.put(key, key.equals("adult_content") ? (Object) (value != 0) : (Object) value);
        return profileJson(q.user, q.user);
    }

    private ObjectNode propertiesChain(Http.Req q) {
        boolean marketing = boolField(q, false, "consentedMarketing");
        boolean analytics = boolField(q, false, "consentedAnalytics");
        boolean eea = boolField(q, false, "isUserInEEA");
        ObjectNode o = ok();
        // Both analytics properties follow the single consentedAnalytics flag.
        String[][] parts = {{"marketing_permission", marketing ? "1" : "0"},
                {"google_analytics_permission", analytics ? "1" : "0"},
                {"facebook_analytics_permission", analytics ? "1" : "0"},
                {"eea", eea ? "1" : "0"}};
        for (String[] p : parts) {
            q.user.properties.put(p[0], Integer.parseInt(p[1]));
            // Each part takes a snapshot of the profile right after its own property is set, so
            // the first part shows only marketing_permission updated and the last shows all four.
            o.set(p[0], chainPart(200, profileJson(q.user, q.user)));
        }
        return o;
    }

    private JsonNode assignPreference(Http.Req q) {
        String key = q.required("key");
        if (!PREFERENCE_KEYS.contains(key)) {
            throw new Http.ApiError(404, "key does not exist");
        }
        JsonNode id = field(q, "identifier");
        int value = -1;
        // identifier may be the index (1) or a name ("like" in any case). An unknown name leaves
        // -1 and answers 400.
        if (id != null && id.isNumber()) {
            value = id.asInt();
        } else if (id != null) {
            for (int i = 0; i < PREFERENCE_NAMES.length; i++) {
                if (PREFERENCE_NAMES[i].equalsIgnoreCase(id.asText())) {
                    value = i;
                }
            }
        }
        if (value < 0 || value >= PREFERENCE_NAMES.length) {
            throw new Http.ApiError(400, "identifier");
        }
        if (value == 0) {
            q.user.preferences.remove(key);
        } else {
            q.user.preferences.put(key, value);
        }
        return Http.MAPPER.valueToTree(q.user.preferences);
    }

    private ObjectNode settings(Store.User u) {
        ObjectNode o = ok();
        // The settings are flattened into the top level, next to status.
        o.setAll((ObjectNode) Http.MAPPER.valueToTree(u.settings));
        return o;
    }

    private ObjectNode updateSettings(Http.Req q) {
        Map<String, Object> s = q.user.settings;
        String[][] bools = {{"auto_unlock_images", "autoUnlockImages"}, {"search_radar", "searchRadar"},
                {"notification_email_daily", "notificationEmailDaily"}, {"notification_email_message", "notificationEmailMessage"},
                {"notification_email_bookmark", "notificationEmailBookmark"}, {"notification_email_visit", "notificationEmailVisit"}};
        for (String[] b : bools) {
            // A flag is changed only when one of its two names is sent; an absent flag keeps its
            // stored value.
            if (field(q, b) != null) {
                s.put(b[0], boolField(q, false, b));
            }
        }
        // Each search value keeps its stored setting when it is not sent.
        int gender = intField(q, (Integer) s.get("search_gender"), "search_gender", "searchGender");
        int intention = intField(q, (Integer) s.get("search_intention"), "search_intention", "searchIntention");
        int from = intField(q, (Integer) s.get("search_age_from"), "search_age_from", "searchAgeFrom");
        int to = intField(q, (Integer) s.get("search_age_to"), "search_age_to", "searchAgeTo");
        // All four values are checked together before any is stored, so one bad value changes
        // nothing; for example, from 30 with to 25 answers 400.
        if (gender < -1 || gender > 2 || intention < -1 || intention > 5 || from < 18 || to > 99 || from > to) {
            throw new Http.ApiError(400, "settings out of range");
        }
        s.put("search_gender", gender);
        s.put("search_intention", intention);
        s.put("search_age_from", from);
        s.put("search_age_to", to);
        // searchPreferences and hotOrNotList read the user's searchGender field rather than the
        // settings map, so the field is kept in step here.
        q.user.searchGender = gender;
        return settings(q.user);
    }

    private ArrayNode profileLogins(Http.Req q) {
        String type = q.q("type");
        ArrayNode a = arr();
        // The e-mail is listed first as a login of type email; a type filter applies to it and to
        // the stored logins alike.
        if (q.user.email != null && (type == null || type.isEmpty() || type.equals("email"))) {
            a.add(obj().put("type", "email").put("identifier", q.user.email));
        }
        for (Map.Entry<String, String[]> e : q.user.logins.entrySet()) {
            if (type == null || type.isEmpty() || type.equals(e.getKey())) {
                a.add(obj().put("type", e.getKey()).put("identifier", e.getValue()[0]));
            }
        }
        return a;
    }

    private ObjectNode createLogin(Http.Req q, int status) {
        String type = q.str("type");
        String identifier = q.str("identifier");
        if (type == null || identifier == null || type.isEmpty() || identifier.isEmpty()) {
            throw new Http.ApiError(400, "parameter error");
        }
        // A profile has at most one login per type, and an identifier may belong to only one
        // profile; both cases answer 409.
        if (q.user.logins.containsKey(type)) {
            throw new Http.ApiError(409, "login method already exist");
        }
        for (Store.User u : store.usersBySlug.values()) {
            String[] l = u.logins.get(type);
            if (l != null && l[0].equals(identifier)) {
                throw new Http.ApiError(409, "login method already exist");
            }
        }
        q.user.logins.put(type, new String[]{identifier, q.str("auth")});
        if (type.equals("facebook")) {
            q.user.fbConnected = true;
        }
        // The create route answers a bodiless 201; the connect route answers 200 with status.
        if (status == 201) {
            throw new Status(201);
        }
        return ok();
    }

    private ObjectNode deleteLogin(Http.Req q) {
        String type = q.q("type");
        if (type == null || type.isEmpty()) {
            throw new Http.ApiError(400, "parameter error");
        }
        String[] l = q.user.logins.get(type);
        String identifier = q.q("identifier");
        // When an identifier is sent, it must match the stored one.
        if (l == null || (identifier != null && !identifier.isEmpty() && !identifier.equals(l[0]))) {
            throw new Http.ApiError(404, "login method not found");
        }
        q.user.logins.remove(type);
        if (type.equals("facebook")) {
            q.user.fbConnected = false;
        }
        return ok();
    }

    // ---- images and media

    private Store.Image ownImage(Http.Req q) {
        int id = q.pathInt("imageId");
        Store.Image i = store.image(q.user, id);
        if (i == null) {
            // An id found under another profile answers 403 rather than 404, which tells the two
            // cases apart.
            for (Store.User u : store.usersBySlug.values()) {
                if (store.image(u, id) != null) {
                    throw new Http.ApiError(403, "image does not belong to calling profile (api-key)");
                }
            }
            throw new Http.ApiError(404, "image not found");
        }
        return i;
    }

    private ObjectNode setAvatar(Http.Req q) {
        Store.Image i = ownImage(q);
        // A hidden image can never be the avatar; setHidden and upload keep the same rule.
        if (i.hidden) {
            throw new Http.ApiError(400, "a hidden image can not be the avatar");
        }
        q.user.avatarId = i.id;
        return profileJson(q.user, q.user);
    }

    private ObjectNode setHidden(Http.Req q, boolean hidden) {
        Store.Image i = ownImage(q);
        if (i.hidden == hidden) {
            throw new Http.ApiError(409, hidden ? "image is already set as hidden" : "image is not set as hidden");
        }
        i.hidden = hidden;
        // Hiding the avatar image clears the avatar rather than leaving it in place.
        if (hidden && q.user.avatarId == i.id) {
            q.user.avatarId = -1;
        }
        return imageJson(i, q.user, q.user);
    }

    private ObjectNode deleteImage(Http.Req q) {
        Store.Image i = ownImage(q);
        q.user.images.remove(i);
        store.media.remove(i.url);
        // Deleting the avatar moves it to the first remaining visible image in gallery order, or
        // to -1 when no such image is left.
        if (q.user.avatarId == i.id) {
            q.user.avatarId = -1;
            for (Store.Image other : q.user.images) {
                if (!other.hidden) {
                    q.user.avatarId = other.id;
                    break;
                }
            }
        }
        return ok();
    }

    private ObjectNode prepareUpload(Http.Req q) {
        String type = q.required("type");
        if (!type.equals("profile_image") && !type.equals("chat_media")) {
            throw new Http.ApiError(400, "type must be profile_image or chat_media");
        }
        int count = intField(q, 1, "count");
        // Profile images are limited by the room left in the gallery, so maxImages 6 with 4 images
        // allows 2; chat media are limited to 5 per ticket.
        int allowed = type.equals("profile_image") ? store.maxImages - q.user.images.size() : 5;
        if (count < 1 || count > allowed) {
            throw new Http.ApiError(403, "project-config is faulty or count-value is higher than allowed");
        }
        Store.UploadTicket t = new Store.UploadTicket();
        t.token = store.token();
        t.slug = q.user.slug;
        t.type = type;
        t.count = count;
        // The ticket is stored under its token, which is also the last path segment of the upload
        // URL that upload reads.
        store.uploads.put(t.token, t);
        // the app takes a prepared upload as 307 (or 409) with the upload url
        throw new Http.ApiError(307, obj().put("status", 307).put("media_upload_url", base + "api/media/upload/" + t.token));
    }

    /** the upload the prepared URL takes: a JSON array of MediaUploadItem, answered per item */
    private ObjectNode upload(Http.Req q) {
        Store.UploadTicket t = store.uploads.get(q.path("token"));
        Store.User u = t == null ? null : store.bySlug(t.slug);
        // Here errors are reported in the returned body's status field instead of being thrown.
        if (u == null || !u.active) {
            return obj().put("status", 401).put("message", "upload url unknown or used");
        }
        JsonNode items = q.json();
        // An upload takes at most the items left on its ticket: a ticket for 3 with 1 used takes 1
        // or 2 items.
        if (!items.isArray() || items.size() == 0 || items.size() > t.count - t.used) {
            return obj().put("status", 400).put("message", "an array of at most " + (t.count - t.used) + " items expected");
        }
        ArrayNode results = arr();
        for (JsonNode item : items) {
            // Each item may use the short or the long field names (src or mediaEncodedDataString,
            // type or mediaMimeType); a missing type is taken as image/jpeg.
            String src = item.path("src").asText(item.path("mediaEncodedDataString").asText(""));
            String mime = item.path("type").asText(item.path("mediaMimeType").asText("image/jpeg"));
            byte[] data;
            try {
                // The MIME decoder tolerates line breaks; data it cannot decode counts as empty
                // and is rejected below.
                data = Base64.getMimeDecoder().decode(src);
            } catch (IllegalArgumentException e) {
                data = new byte[0];
            }
            // A rejected item gets a 403 part but does not use up the ticket. The gallery cap is
            // checked again for each item because earlier items in the same call add images.
            if (data.length == 0 || !mime.startsWith("image/")
                    || (t.type.equals("profile_image") && u.images.size() >= store.maxImages)) {
                results.add(chainPart(403, obj().put("message", "max image count reached or image file not valid")));
                continue;
            }
            t.used++;
            // Only png keeps its own extension; every other image type is stored as .jpg, and
            // media later picks the content type from the extension.
            String ext = mime.endsWith("png") ? "png" : "jpg";
            String path = "media/" + store.token() + "." + ext;
            store.media.put(path, data);
            ObjectNode r = obj();
            if (t.type.equals("profile_image")) {
                boolean hidden = item.path("hidden").asBoolean(item.path("isHidden").asBoolean(false));
                Store.Image img = store.addImage(u, path, hidden);
                // An item that asks to be the avatar becomes it only if it is not hidden.
                if (item.path("avatar").asBoolean(item.path("isAvatar").asBoolean(false)) && !hidden) {
                    u.avatarId = img.id;
                }
                r.put("id", img.id);
            } else {
                // Chat media get no image id, only a name and a URL.
                r.put("id", 0);
            }
            r.put("name", path.substring("media/".length()));
            r.put("url", url(path));
            results.add(chainPart(200, r));
        }
        // The ticket is removed once all its uploads are used; until then the same URL accepts the
        // rest.
        if (t.used >= t.count) {
            store.uploads.remove(t.token);
        }
        ObjectNode o = obj();
        o.put("status", 200);
        o.set("data", results);
        return o;
    }

    /** raw bytes for GET media/...: uploads as stored, seeded and locked images as a placeholder */
    static final class Raw {
        final byte[] bytes;
        final String contentType;

        Raw(byte[] bytes, String contentType) {
            this.bytes = bytes;
            this.contentType = contentType;
        }
    }

    /** a plain placeholder page with the document's title */
    private static Raw legalPage(String title) {
        // The title is one of three fixed strings and fills both the page title and the heading.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head>"
                + "<body><h1>" + title + "</h1><p>Placeholder text served by the local server stand-in.</p></body></html>";
        return new Raw(html.getBytes(java.nio.charset.StandardCharsets.UTF_8), "text/html; charset=UTF-8");
    }

    private static final byte[] PLACEHOLDER_PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    private Raw media(String path) {
        // Stored bytes come first, with the content type taken from the path's ending.
        byte[] data = store.media.get(path);
        if (data != null) {
            return new Raw(data, path.endsWith("png") ? "image/png" : "image/jpeg");
        }
        // Seed, sticker and locked paths that have no stored bytes all get the same placeholder
        // image; any other unknown path answers 404.
        if (path.startsWith("media/seed/") || path.startsWith("media/stickers/") || path.equals("media/locked.png")) {
            return new Raw(PLACEHOLDER_PNG, "image/png");
        }
        throw new Http.ApiError(404, "no such media");
    }

    // ---- people

    private ObjectNode searchDistance(Http.Req q) {
        List<Store.User> all = others(q.user);
        // Profiles without coordinates drop out, and so does everyone when the caller has none;
        // the rest are sorted nearest first.
        all.removeIf(u -> distanceKm(q.user, u) < 0);
        all.sort(Comparator.comparingDouble(u -> distanceKm(q.user, u)));
        return page(all, q, q.user);
    }

    private ObjectNode searchPreferences(Http.Req q) {
        // A missing searchedGender falls back to the caller's searchGender.
        int searched = genderParam(q.q("searchedGender"), q.user.searchGender);
        // the app sends -1 for an age bound its search filter has not filled yet
        int minAge = Math.max(q.qInt("minAge", 18), 18);
        // Any negative maxAge means 99.
        int maxAge = q.qInt("maxAge", 99) < 0 ? 99 : q.qInt("maxAge", 99);
        double radius;
        try {
            // A missing radius, or 0, means no distance limit.
            radius = q.q("radius") == null ? 0 : Double.parseDouble(q.q("radius"));
        } catch (NumberFormatException e) {
            throw new Http.ApiError(400, "radius");
        }
        boolean onlineOnly = q.qBool("onlineOnly");
        Store.User from = q.user;
        // latitude and longitude both 0 mean no location is chosen (app.search.SearchPreferences)
        if (q.q("latitude") != null && q.q("longitude") != null
                && !(q.q("latitude").matches("-?0(\\.0*)?") && q.q("longitude").matches("-?0(\\.0*)?"))) {
            // A chosen point replaces the caller as the origin for distances, through a fresh User
            // that holds only those coordinates. "0", "0.0" and "-0" in both fields mean no point
            // was chosen.
            from = new Store.User();
            try {
                from.lat = Double.parseDouble(q.q("latitude"));
                from.lon = Double.parseDouble(q.q("longitude"));
            } catch (NumberFormatException e) {
                throw new Http.ApiError(400, "latitude/longitude");
            }
        }
        // This is checked after the defaults apply, so minAge 40 with maxAge -1 compares 40 with
        // 99 and passes.
        if (minAge > maxAge) {
            throw new Http.ApiError(400, "minAge > maxAge");
        }
        long now = System.currentTimeMillis();
        List<Store.User> out = new ArrayList<>();
        for (Store.User u : others(q.user)) {
            int a = age(u.birthday);
            // searched 1 keeps profiles of gender 1, searched 2 keeps gender 0 (2 - 2), and 0 or
            // any other value keeps everyone.
            if ((searched == 1 || searched == 2) && u.gender != 2 - searched) {
                continue;
            }
            if (a < minAge || a > maxAge) {
                continue;
            }
            if (onlineOnly && now - u.lastActionAt > ONLINE_MILLIS) {
                continue;
            }
            double d = distanceKm(from, u);
            // With a radius, profiles at an unknown distance are excluded; without one they stay
            // and sort last.
            if (radius > 0 && (d < 0 || d > radius)) {
                continue;
            }
            out.add(u);
        }
        final Store.User origin = from;
        // Unknown distances sort as Double.MAX_VALUE, after every known one.
        out.sort(Comparator.comparingDouble(u -> {
            double d = distanceKm(origin, u);
            return d < 0 ? Double.MAX_VALUE : d;
        }));
        return page(out, q, q.user);
    }

    /** a searched gender as a number (0 both, 1 female, 2 male: app.search.SearchConfigViewHolder) or as its name */
    private static int genderParam(String v, int dflt) {
        if (v == null || v.isEmpty()) {
            return dflt;
        }
        // Names are case-insensitive. Numeric text passes through unchecked, so "5" returns 5, and
        // the gender filter then keeps everyone.
        switch (v.toUpperCase(Locale.US)) {
            case "MALE":
                return 2;
            case "FEMALE":
                return 1;
            case "BOTH":
                return 0;
            default:
                try {
                    return Integer.parseInt(v);
                } catch (NumberFormatException e) {
                    throw new Http.ApiError(400, "gender");
                }
        }
    }

    private ArrayNode hotOrNotList(Http.Req q) {
        int limit = q.qInt("limit", 10);
        int offset = q.qInt("offset", 0);
        // dislikes holds the slugs the caller voted against; those and the profiles already liked
        // are never offered again.
        Set<String> disliked = store.dislikes.getOrDefault(q.user.slug, Collections.emptySet());
        List<Store.User> candidates = new ArrayList<>();
        for (Store.User u : others(q.user)) {
            int sg = q.user.searchGender;
            if ((sg == 1 || sg == 2) && u.gender != 2 - sg) {
                continue;
            }
            if (store.likes(q.user.slug, u.slug) || disliked.contains(u.slug)) {
                continue;
            }
            candidates.add(u);
        }
        ArrayNode a = arr();
        // Paged after filtering, by default 10 from the start; unlike page() there is no total.
        for (int i = offset; i < candidates.size() && i < offset + limit; i++) {
            a.add(profileJson(candidates.get(i), q.user));
        }
        return a;
    }

    private ObjectNode hotOrNotVote(Http.Req q) {
        Store.User u = target(q.path("slug"));
        if (u == q.user || store.blockedEitherWay(q.user.slug, u.slug)) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated");
        }
        // A hot vote likes the profile, with its events. Any other vote withdraws an existing like
        // without events and records the profile as disliked. Either way the answer is the
        // target's profile as the caller now sees it.
        if (boolField(q, false, "hot")) {
            like(q.user, u);
        } else {
            Map<String, Store.Edge> m = store.likes.get(q.user.slug);
            if (m != null) {
                m.remove(u.slug);
            }
            store.dislikes.computeIfAbsent(q.user.slug, k -> new HashSet<>()).add(u.slug);
        }
        return profileJson(u, q.user);
    }

    private ObjectNode createBookmark(Http.Req q) {
        Store.User u = target(q.path("slug"));
        if (u == q.user || store.blockedEitherWay(q.user.slug, u.slug)) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated");
        }
        // Unlike a hot vote, bookmarking a profile that is already liked answers 409.
        if (store.likes(q.user.slug, u.slug)) {
            throw new Http.ApiError(409, "profile is already bookmarked");
        }
        like(q.user, u);
        return profileJson(u, q.user);
    }

    private ObjectNode deleteBookmark(Http.Req q) {
        Store.User u = target(q.path("slug"));
        Map<String, Store.Edge> m = store.likes.get(q.user.slug);
        // Removing the like also forgets the match edge in both directions, so a later mutual like
        // gets a fresh match edge.
        if (m == null || m.remove(u.slug) == null) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated or bookmark was not found");
        }
        Map<String, Store.Edge> seen = matchEdges.get(q.user.slug);
        if (seen != null) {
            seen.remove(u.slug);
        }
        Map<String, Store.Edge> theirs = matchEdges.get(u.slug);
        if (theirs != null) {
            theirs.remove(q.user.slug);
        }
        return profileJson(u, q.user);
    }

    private ObjectNode counterLikeAll(Store.User me) {
        return ok().put("like", fromEdges(store.likes.get(me.slug), me, false).size())
                .put("like_me", fromEdges(likedBy(me), me, false).size())
                .put("matches", fromEdges(matches(me), me, false).size());
    }

    private int unreadMessages(Store.User me) {
        int n = 0;
        for (Store.Conversation c : store.conversations.values()) {
            // Counts messages from others in my conversations, skipping those with a block in
            // either direction; unlike unseen, it does not check whether the other profile is
            // active.
            if (c.a.equals(me.slug) || c.b.equals(me.slug)) {
                if (store.blockedEitherWay(c.a, c.b)) {
                    continue;
                }
                for (Store.Message m : c.messages) {
                    if (!m.read && !m.from.equals(me.slug)) {
                        n++;
                    }
                }
            }
        }
        return n;
    }

    private ObjectNode counterLikeNew(Store.User me) {
        // visitors reads the visits map keyed by me, that is, the profiles that visited me.
        return ok().put("like_me", unseen(likedBy(me), me))
                .put("matches", unseen(matches(me), me))
                .put("visitors", unseen(store.visits.getOrDefault(me.slug, Map.of()), me))
                .put("messages", unreadMessages(me));
    }

    private ObjectNode blockedList(Http.Req q) {
        List<Store.User> out = new ArrayList<>();
        // Only my own blocks are listed; blocks made by others do not appear.
        for (String s : store.blocks.getOrDefault(q.user.slug, Collections.emptySet())) {
            Store.User u = store.bySlug(s);
            if (u != null && u.active) {
                out.add(u);
            }
        }
        return page(out, q, q.user);
    }

    private ObjectNode block(Http.Req q) {
        Store.User u = target(q.path("slug"));
        if (u == q.user) {
            throw new Http.ApiError(400, "a profile can not block itself");
        }
        // Blocks are stored one way (blocker to a set of blocked slugs), and the checks elsewhere
        // use blockedEitherWay. add returns false when the slug was already there.
        if (!store.blocks.computeIfAbsent(q.user.slug, k -> new java.util.LinkedHashSet<>()).add(u.slug)) {
            throw new Http.ApiError(409, "profile to block is already blocked");
        }
        return profileJson(u, q.user);
    }

    private ObjectNode unblock(Http.Req q) {
        Store.User u = store.bySlug(q.path("slug"));
        Set<String> s = store.blocks.get(q.user.slug);
        // A deactivated profile cannot be unblocked here.
        if (u == null || !u.active || s == null || !s.remove(u.slug)) {
            throw new Http.ApiError(404, "profile (slug) does not exist, is deactivated or is already unblocked");
        }
        return profileJson(u, q.user);
    }

    private ObjectNode report(Http.Req q) {
        Store.User u = target(q.path("slug"));
        int reason = intField(q, -1, "reasonId");
        if (reason < 0) {
            throw new Http.ApiError(400, "reasonId");
        }
        // A report is kept as "reporter:reason:text" in a set for each reported profile, so an
        // identical repeated report counts once.
        store.reports.computeIfAbsent(u.slug, k -> new HashSet<>()).add(q.user.slug + ":" + reason + ":" + q.str("text"));
        return profileJson(u, q.user);
    }

    private ObjectNode unlock(Http.Req q) {
        Store.User u = target(q.path("slug"));
        if (u == q.user) {
            throw new Http.ApiError(400, "own profile");
        }
        if (q.user.unlocked.contains(u.slug)) {
            throw new Http.ApiError(409, "profile (slug) is already unlocked");
        }
        // Credits are spent before the unlock is recorded, so a 402 leaves the profile locked.
        spend(q.user, store.unlockPrice, "profile_unlocked", "not enough credits to unlock the profile");
        q.user.unlocked.add(u.slug);
        return profileJson(u, q.user);
    }

    private ObjectNode deleteGalleryAccess(Http.Req q) {
        Store.User u = store.bySlug(q.path("slug"));
        Map<String, Store.Edge> m = store.galleryAccess.get(q.user.slug);
        if (u == null || m == null || m.remove(u.slug) == null) {
            throw new Http.ApiError(404, "gallery access not found");
        }
        return profileJson(u, q.user);
    }

    private ObjectNode galleryRequestList(Http.Req q) {
        Map<String, Store.Edge> edges = new LinkedHashMap<>();
        Store.Conversation c;
        // galleryRequests maps owner to requester to the id of the request message. The listed
        // time is that message's time, or now when the message is not found.
        for (Map.Entry<String, Integer> e : store.galleryRequests.getOrDefault(q.user.slug, Map.of()).entrySet()) {
            c = store.conversation(q.user.slug, e.getKey(), false);
            long at = System.currentTimeMillis();
            if (c != null) {
                for (Store.Message m : c.messages) {
                    if (m.id == e.getValue()) {
                        at = m.at;
                    }
                }
            }
            edges.put(e.getKey(), new Store.Edge(at));
        }
        return page(fromEdges(edges, q.user, false), q, q.user);
    }

    private Store.Message addMessage(Store.User from, Store.User to, int type, Map<String, Object> content) {
        // The conversation is created on demand; each message gets the next id from Store and the
        // current time.
        Store.Conversation c = store.conversation(from.slug, to.slug, true);
        Store.Message m = new Store.Message();
        m.id = store.nextMessageId();
        m.from = from.slug;
        m.type = type;
        m.content.putAll(content);
        m.at = System.currentTimeMillis();
        c.messages.add(m);
        // Each side receives the message rendered from its own view, so master is true only in the
        // sender's copy.
        events.send(to.slug, "message_added", messageJson(m, c, to));
        // the sender's app shows its own message when the socket brings it back
        events.send(from.slug, "message_added", messageJson(m, c, from));
        return m;
    }

    private ObjectNode createGalleryRequest(Http.Req q) {
        Store.User owner = target(q.path("slug"));
        if (owner == q.user || store.blockedEitherWay(owner.slug, q.user.slug)) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated");
        }
        Map<String, Integer> open = store.galleryRequests.computeIfAbsent(owner.slug, k -> new LinkedHashMap<>());
        // Only one open request per pair is allowed, and none once access has been granted.
        if (open.containsKey(q.user.slug) || store.hasGalleryAccess(owner.slug, q.user.slug)) {
            throw new Http.ApiError(409, "gallery access is already requested or granted");
        }
        // A request needs at least one hidden image; without one it answers 404.
        boolean hasHidden = owner.images.stream().anyMatch(i -> i.hidden);
        if (!hasHidden) {
            throw new Http.ApiError(404, "profile has no hidden images");
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("text", q.user.username + " asks to see your hidden photos");
        content.put("annotation", 0);
        content.put("confirmed", false);
        // The request travels as a chat message of type 4. Its id is stored as the open request's
        // value, so handleGalleryRequest can find the request by message id as well as by slug.
        Store.Message m = addMessage(q.user, owner, 4, content);
        open.put(q.user.slug, m.id);
        return messageJson(m, store.conversation(q.user.slug, owner.slug, false), q.user);
    }

    private ObjectNode handleGalleryRequest(Http.Req q) {
        Map<String, Integer> open = store.galleryRequests.getOrDefault(q.user.slug, new HashMap<>());
        String key = q.path("slug");
        String requester = null;
        for (Map.Entry<String, Integer> e : open.entrySet()) {
            // The path value may be the requester's slug or the id of the request message; when
            // several entries match, the last one in the map wins.
            if (e.getKey().equals(key) || String.valueOf(e.getValue()).equals(key)) {
                requester = e.getKey();
            }
        }
        Store.User u = store.bySlug(requester);
        if (u == null || !u.active) {
            throw new Http.ApiError(404, "profile (slug) does not exist or is deactivated or no open gallery-request was found");
        }
        // The request is closed whether it is accepted or declined. Only acceptance grants access,
        // stored under the owner with the time of the grant.
        open.remove(requester);
        boolean accept = boolField(q, false, "accept");
        if (accept) {
            store.galleryAccess.computeIfAbsent(q.user.slug, k -> new LinkedHashMap<>()).put(u.slug, new Store.Edge(System.currentTimeMillis()));
        }
        Map<String, Object> content = new LinkedHashMap<>();
        content.put("text", accept ? "Gallery request accepted" : "Gallery request declined");
        // The reply is a type-5 message with annotation 1 when accepted and 2 when declined.
        content.put("annotation", accept ? 1 : 2);
        content.put("confirmed", accept);
        Store.Message m = addMessage(q.user, u, 5, content);
        return messageJson(m, store.conversation(q.user.slug, u.slug, false), q.user);
    }

    private ArrayNode eyecatchers(Http.Req q) {
        long now = System.currentTimeMillis();
        List<Store.User> list = new ArrayList<>();
        for (Store.User u : others(q.user)) {
            // An eyecatcher lasts one day from purchase, and the list is newest first.
            if (u.eyecatcher && now - u.eyecatcherAt < Store.DAY) {
                list.add(u);
            }
        }
        list.sort((a, b) -> Long.compare(b.eyecatcherAt, a.eyecatcherAt));
        ArrayNode a = arr();
        for (Store.User u : list) {
            a.add(profileJson(u, q.user));
        }
        return a;
    }

    private ObjectNode createEyecatcher(Http.Req q) {
        long now = System.currentTimeMillis();
        // A running eyecatcher cannot be bought again; after a day it can, and its time restarts.
        if (q.user.eyecatcher && now - q.user.eyecatcherAt < Store.DAY) {
            throw new Http.ApiError(409, "eyecatcher is already set");
        }
        // The 20 credits are taken before the flag is set, so a 402 leaves no eyecatcher.
        spend(q.user, 20, "eyecatcher_bought", "not enough credits to create eyecatcher");
        q.user.eyecatcher = true;
        q.user.eyecatcherAt = now;
        return profileJson(q.user, q.user);
    }

    // ---- chat

    private ObjectNode messageJson(Store.Message m, Store.Conversation c, Store.User viewer) {
        ObjectNode o = obj();
        o.put("id", m.id);
        o.put("conversation_id", c.id);
        o.put("type", m.type);
        o.put("date", iso(m.at));
        // master marks the viewer's own messages.
        o.put("master", m.from.equals(viewer.slug));
        o.put("read", m.read);
        ObjectNode content = Http.MAPPER.valueToTree(m.content);
        if (content.has("media_url")) {
            // Stored media paths are relative and are made absolute against this request's base.
            content.put("media_url", url(content.get("media_url").asText()));
        }
        String sticker = content.path("sticker").asText(null);
        if (sticker != null) {
            // A sticker message gets four URLs, @1x to @4x, built from the sticker name.
            for (int i = 1; i <= 4; i++) {
                content.put("sticker_url_" + i + "x", base + "media/stickers/" + sticker + "@" + i + "x.png");
            }
        }
        o.set("content", content);
        return o;
    }

    private ObjectNode conversationJson(Store.Conversation c, Store.User me) {
        // c.other(me) gives the other participant's slug; callers pass only conversations that me
        // belongs to.
        Store.User other = store.bySlug(c.other(me.slug));
        ObjectNode o = obj();
        o.put("id", c.id);
        o.put("conversation_id", c.id);
        o.put("slug", other.slug);
        o.put("username", other.username);
        ObjectNode avatar = avatarJson(other, me);
        if (avatar != null) {
            o.set("avatar", avatar);
        }
        o.put("last_action_at", iso(other.lastActionAt));
        o.put("messages", c.messages.size());
        int unread = 0;
        for (Store.Message m : c.messages) {
            if (!m.read && !m.from.equals(me.slug)) {
                unread++;
            }
        }
        o.put("unread", unread);
        o.put("writing", false);
        Store.Message last = c.messages.isEmpty() ? null : c.messages.get(c.messages.size() - 1);
        // timestamp is the last message's time in seconds, or 0 for an empty conversation.
        o.put("timestamp", last == null ? 0 : last.at / 1000);
        if (last != null) {
            o.set("last_message", messageJson(last, c, me));
        }
        return o;
    }

    private ObjectNode conversations(Http.Req q) {
        List<Store.Conversation> mine = new ArrayList<>();
        for (Store.Conversation c : store.conversations.values()) {
            // Empty conversations are skipped, which also spares the sort below from reading the
            // last message of an empty list.
            if ((c.a.equals(q.user.slug) || c.b.equals(q.user.slug)) && !c.messages.isEmpty()) {
                Store.User other = store.bySlug(c.other(q.user.slug));
                if (other != null && other.active && !store.blockedEitherWay(c.a, c.b)) {
                    mine.add(c);
                }
            }
        }
        mine.sort((a, b) -> Long.compare(b.messages.get(b.messages.size() - 1).at, a.messages.get(a.messages.size() - 1).at));
        // Paged like page(), but with a default limit of 50 and no total.
        int limit = q.qInt("limit", 50);
        int offset = q.qInt("offset", 0);
        ArrayNode list = arr();
        for (int i = offset; i < mine.size() && i < offset + limit; i++) {
            list.add(conversationJson(mine.get(i), q.user));
        }
        ObjectNode o = ok();
        o.set("list", list);
        return o;
    }

    private ObjectNode proposals(Http.Req q) {
        List<Store.User> out = new ArrayList<>();
        Map<String, Store.Edge> matched = matches(q.user);
        List<Store.User> candidates = fromEdges(matched, q.user, false);
        candidates.addAll(fromEdges(likedBy(q.user), q.user, false));
        for (Store.User u : candidates) {
            Store.Conversation c = store.conversation(q.user.slug, u.slug, false);
            if ((c == null || c.messages.isEmpty()) && !out.contains(u)) {
                out.add(u);
            }
        }
        return page(out, q, q.user);
    }

    private ObjectNode messages(Http.Req q) {
        Store.User other = target(q.path("slug"));
        // Opening the messages of a pair creates an empty conversation when none exists, so the
        // answer always has a conversation id.
        Store.Conversation c = store.conversation(q.user.slug, other.slug, true);
        int limit = q.qInt("limit", 30);
        int offset = q.qInt("offset", 0);
        List<Store.Message> list = new ArrayList<>(c.messages);
        // offset: a unix time in seconds (messages before it), or a count of newest ones to skip
        if (offset > 100000) {
            long before = offset * 1000L;
            list.removeIf(m -> m.at >= before);
            offset = 0;
        }
        // Pages count back from the newest message. With 100 messages and limit 30, offset 0 gives
        // indexes 70 to 99 in stored order, offset 30 gives 40 to 69, and an offset of 100 or more
        // gives an empty page.
        int end = Math.max(0, list.size() - offset);
        int start = Math.max(0, end - limit);
        // Messages are not marked read while a block exists in either direction.
        boolean markRead = q.qBool("markAsRead") && !store.blockedEitherWay(q.user.slug, other.slug);
        ArrayNode a = arr();
        for (Store.Message m : list.subList(start, end)) {
            a.add(messageJson(m, c, q.user));
        }
        // markAllRead runs after the page has been rendered, so the returned messages still show
        // their earlier read state.
        if (markRead) {
            markAllRead(c, q.user);
        }
        ObjectNode o = ok();
        o.put("id", c.id);
        o.put("message_length", 1000);
        // message_length 1000 is the limit that sendMessage applies to plain text.
        o.put("message_price", store.messagePrice);
        // the oldest message of this page: the app asks for the next (older) page from it
        o.put("lastdate", start < end ? list.get(start).at / 1000 : 0);
        ObjectNode p = obj();
        p.put("slug", other.slug);
        p.put("username", other.username);
        ObjectNode avatar = avatarJson(other, q.user);
        if (avatar != null) {
            p.set("avatar", avatar);
        }
        o.set("profile", p);
        o.set("messages", a);
        return o;
    }

    /** marks the messages the other one sent as read; tells the sender with messages_read */
    private void markAllRead(Store.Conversation c, Store.User reader) {
        boolean changed = false;
        for (Store.Message m : c.messages) {
            // Only messages from the other side are marked. The sender gets one messages_read
            // event per call that changed something, and none otherwise.
            if (!m.read && !m.from.equals(reader.slug)) {
                m.read = true;
                changed = true;
            }
        }
        if (changed) {
            events.send(c.other(reader.slug), "messages_read",
                    obj().put("conversation_id", c.id).put("date", iso(System.currentTimeMillis())));
        }
    }

    private ObjectNode sendMessage(Http.Req q) {
        Store.User to = target(q.path("slug"));
        if (to == q.user) {
            throw new Http.ApiError(400, "a profile can not write to itself");
        }
        if (store.blockedEitherWay(q.user.slug, to.slug)) {
            throw new Http.ApiError(403, "sending message not possible (maybe block)");
        }
        String text = q.str("text");
        String sticker = q.str("sticker");
        String mediaUrl = q.str("mediaUrl");
        Map<String, Object> content = new LinkedHashMap<>();
        int type;
        // A sticker takes precedence over media, and media over text; any text sent is still
        // stored with a sticker or media message.
        if (sticker != null && !sticker.isEmpty()) {
            boolean known = false;
            for (Store.StickerGroup g : store.stickerGroups.values()) {
                for (String s : g.stickers) {
                    if (s.equals(sticker)) {
                        known = true;
                        // A sticker from a paid group needs that group bought; a free group (0
                        // credits) needs nothing. The name is searched in every group.
                        if (g.credits > 0 && !q.user.stickerGroups.contains(g.name)) {
                            throw new Http.ApiError(402, "sticker group not bought");
                        }
                    }
                }
            }
            if (!known) {
                throw new Http.ApiError(400, "unknown sticker");
            }
            type = 1;
            content.put("sticker", sticker);
        } else if (mediaUrl != null && !mediaUrl.isEmpty()) {
            type = 2;
            // A media URL on this server's base is stored relative, so it follows the base of
            // later requests; the media type is guessed from a png ending.
            String local = mediaUrl.startsWith(base) ? mediaUrl.substring(base.length()) : mediaUrl;
            content.put("media_url", local);
            content.put("media_type", local.endsWith("png") ? "image/png" : "image/jpeg");
        } else if (text != null && !text.trim().isEmpty()) {
            // The 1000-character cap applies only to plain text messages.
            if (text.length() > 1000) {
                throw new Http.ApiError(400, "text too long");
            }
            type = 0;
        } else {
            throw new Http.ApiError(400, "text, sticker or mediaUrl expected");
        }
        if (text != null && !text.isEmpty()) {
            content.put("text", text);
        }
        // Payment comes after every check and before the message exists, so a 402 sends nothing.
        spend(q.user, store.messagePrice, "message_sent", "not enough credits to send message");
        Store.Message m = addMessage(q.user, to, type, content);
        Store.Conversation c = store.conversation(q.user.slug, to.slug, false);
        // Writing into a conversation also marks everything the other side sent there as read.
        markAllRead(c, q.user);
        return messageJson(m, c, q.user);
    }

    private ObjectNode markRead(Http.Req q) {
        Store.User other = target(q.path("slug"));
        if (store.blockedEitherWay(q.user.slug, other.slug)) {
            throw new Http.ApiError(403, "marking messages as read not possible (maybe block)");
        }
        Store.Conversation c = store.conversation(q.user.slug, other.slug, false);
        if (c != null) {
            markAllRead(c, q.user);
        }
        // The answer is a bodiless 204, even when no conversation exists.
        throw new Status(204);
    }

    private ObjectNode messageProposal(Http.Req q) {
        Store.User other = target(q.path("slug"));
        List<String> proposals = new ArrayList<>();
        proposals.add("Hi " + other.username + ", how are you?");
        if (other.city != null) {
            proposals.add("What do you like most about " + other.city + "?");
        }
        // Only the first liked preference, in map order, yields a proposal.
        for (Map.Entry<String, Integer> p : other.preferences.entrySet()) {
            if (p.getValue() == 1) {
                proposals.add("I see you like " + p.getKey() + " too!");
                break;
            }
        }
        ObjectNode o = ok();
        o.put("slug", other.slug);
        o.set("proposals", Http.MAPPER.valueToTree(proposals));
        return o;
    }

    private ArrayNode marketing() {
        ArrayNode a = arr();
        for (ObjectNode m : store.marketingMessages) {
            // Deep copies, so a change to an answer never reaches the stored messages.
            a.add(m.deepCopy());
        }
        return a;
    }

    private ArrayNode stickers(Store.User u) {
        ArrayNode a = arr();
        for (Store.StickerGroup g : store.stickerGroups.values()) {
            ObjectNode o = obj();
            o.put("name", g.name);
            // Group and sticker images are URLs under media/stickers/, which media answers with
            // the placeholder unless bytes are stored there.
            o.put("image_on", base + "media/stickers/" + g.name + "_on.png");
            o.put("image_off", base + "media/stickers/" + g.name + "_off.png");
            o.put("credits", g.credits);
            o.put("is_owned", u.stickerGroups.contains(g.name));
            ArrayNode stickers = arr();
            for (String s : g.stickers) {
                stickers.add(obj().put("name", s)
                        .put("image_2x", base + "media/stickers/" + s + "@2x.png")
                        .put("image_4x", base + "media/stickers/" + s + "@4x.png"));
            }
            o.set("stickers", stickers);
            o.put("characters", g.characters);
            a.add(o);
        }
        return a;
    }

    private ObjectNode buySticker(Store.User u, String name) {
        Store.StickerGroup g = store.stickerGroups.get(name);
        if (g == null) {
            throw new Http.ApiError(404, "sticker group does not exist");
        }
        // A group already bought answers 409. Free groups go through spend's zero-price path and
        // book nothing.
        if (u.stickerGroups.contains(name)) {
            throw new Http.ApiError(409, "sticker group already bought");
        }
        spend(u, g.credits, "stickers_bought", "not enough credits to buy sticker group");
        u.stickerGroups.add(name);
        return ok().put("name", name).put("credits", u.credits);
    }

    private ObjectNode buyFreeStickers(Http.Req q) {
        JsonNode names = q.json();
        if (!names.isArray()) {
            throw new Http.ApiError(400, "an array of sticker group names expected");
        }
        ObjectNode o = ok();
        for (JsonNode n : names) {
            String name = n.asText();
            Store.StickerGroup g = store.stickerGroups.get(name);
            // This route takes only free groups: a paid group gets a 402 part and nothing is
            // spent, and an unknown name gets buySticker's 404 part. Each name is answered under
            // its own key.
            if (g != null && g.credits > 0) {
                o.set(name, chainPart(402, obj().put("message", "sticker group is not free")));
                continue;
            }
            try {
                o.set(name, chainPart(200, buySticker(q.user, name)));
            } catch (Http.ApiError e) {
                o.set(name, chainPart(e.status, e.body));
            }
        }
        return o;
    }

    // ---- credits, casino, coupons, payments

    private ObjectNode creditHistory(Http.Req q) {
        int limit = q.qInt("limit", 20);
        int offset = q.qInt("offset", 0);
        ArrayNode a = arr();
        // The log is paged from its first entry, and entries are copied so the answer cannot
        // change the log.
        List<ObjectNode> log = q.user.creditLog;
        for (int i = offset; i < log.size() && i < offset + limit; i++) {
            a.add(log.get(i).deepCopy());
        }
        ObjectNode o = ok();
        o.set("credits", a);
        o.put("total", log.size());
        return o;
    }

    private static long dayStart(long millis) {
        // Gives the start of an instant's calendar day in Berlin time. Two instants fall on the
        // same day exactly when their day starts are equal, whatever the daylight-saving offset.
        return LocalDate.ofInstant(new Date(millis).toInstant(), TimeZone.getTimeZone("Europe/Berlin").toZoneId())
                .atStartOfDay(TimeZone.getTimeZone("Europe/Berlin").toZoneId()).toInstant().toEpochMilli();
    }

    private boolean dailyCreditTaken(Store.User u) {
        // A value of 0 means never taken. The credit can be taken once per Berlin calendar day, so
        // one taken just before midnight allows another right after it.
        return u.lastDailyCredit > 0 && dayStart(u.lastDailyCredit) == dayStart(System.currentTimeMillis());
    }

    private ObjectNode dailyCredit(Store.User u) {
        if (dailyCreditTaken(u)) {
            throw new Http.ApiError(409, "daily credits were already credited");
        }
        u.lastDailyCredit = System.currentTimeMillis();
        creditEvent(u, store.book(u, store.dailyCredit, "daily_login"));
        return ok().put("credits", store.dailyCredit);
    }

    private ObjectNode casinoState(Store.User u) {
        ObjectNode o = ok();
        o.put("id", 1);
        o.put("price", store.casinoPrice);
        int max = 0;
        // max_win is the largest label.
        for (int l : store.casinoLabels) {
            max = Math.max(max, l);
        }
        o.put("max_win", max);
        o.set("labels", Http.MAPPER.valueToTree(store.casinoLabels));
        o.put("free_game", freeGameOpen(u));
        return o;
    }

    private int drawSymbol() {
        int total = 0;
        for (int w : store.casinoWeights) {
            total += w;
        }
        // Weighted draw: with weights {5, 3, 2} the total is 10, and x = 7 loses 5 (leaving 2) and
        // then 3 (leaving -1), so symbol 1 is returned. Each symbol's chance is its weight over
        // the total.
        int x = store.random.nextInt(total);
        for (int i = 0; i < store.casinoWeights.length; i++) {
            x -= store.casinoWeights[i];
            if (x < 0) {
                return i;
            }
        }
        return 0;
    }

    /** one free game a day */
    private boolean freeGameOpen(Store.User u) {
        // A value of 0 means no free game has been played yet.
        return u.lastFreeGame == 0 || dayStart(u.lastFreeGame) != dayStart(System.currentTimeMillis());
    }

    /** a game: three coils drawn from the server's weighted table; three equal pay that label, zeros pay 3 / 6 */
    private ObjectNode casinoStart(Store.User u) {
        boolean free = freeGameOpen(u);
        // The day's free game costs nothing, and spend books nothing for it; later games cost
        // casinoPrice.
        int cost = free ? 0 : store.casinoPrice;
        spend(u, cost, "credits_lost", "not enough credits to play");
        if (free) {
            u.lastFreeGame = System.currentTimeMillis();
        }
        Store.CasinoGame g = new Store.CasinoGame();
        g.id = store.nextGameId();
        g.slug = u.slug;
        g.cost = cost;
        g.coils = new int[]{drawSymbol(), drawSymbol(), drawSymbol()};
        // In one game out of four, the second and third coils are forced equal to the first, on
        // top of any triple that occurs naturally.
        if (store.random.nextInt(4) == 0) {
            g.coils[1] = g.coils[0];
            g.coils[2] = g.coils[0];
        }
        // Exactly one zero pays 3 and exactly two pay 6. Otherwise three equal symbols pay that
        // symbol's label, so three zeros pay casinoLabels[0], and anything else pays 0. Example:
        // coils {0, 4, 4} pay 3.
        int zeros = (g.coils[0] == 0 ? 1 : 0) + (g.coils[1] == 0 ? 1 : 0) + (g.coils[2] == 0 ? 1 : 0);
        g.profit = zeros == 1 ? 3 : zeros == 2 ? 6
                : g.coils[0] == g.coils[1] && g.coils[1] == g.coils[2] ? store.casinoLabels[g.coils[0]] : 0;
        // The win is not credited yet; casinoConfirm books it.
        store.casinoGames.put(g.id, g);
        return gameJson(g);
    }

    /** a game as start and confirm answer it: id, cost, profit and the three coils */
    private ObjectNode gameJson(Store.CasinoGame g) {
        ObjectNode o = ok();
        o.put("id", g.id);
        o.put("cost", g.cost);
        o.put("profit", g.profit);
        ObjectNode result = obj();
        result.put("coil_one", g.coils[0]);
        result.put("coil_two", g.coils[1]);
        result.put("coil_three", g.coils[2]);
        o.set("result", result);
        return o;
    }

    private ObjectNode casinoConfirm(Store.User u, int gameId) {
        Store.CasinoGame g = store.casinoGames.get(gameId);
        // Another user's game and a second confirmation both answer 404, so a win is credited at
        // most once.
        if (g == null || !g.slug.equals(u.slug) || g.confirmed) {
            throw new Http.ApiError(404, "gameID not found");
        }
        g.confirmed = true;
        if (g.profit > 0) {
            creditEvent(u, store.book(u, g.profit, "credits_won"));
        }
        return gameJson(g);
    }

    private ObjectNode coupon(Store.User u, String code, boolean redeem) {
        // Codes are trimmed and upper-cased, so " welcome10" finds WELCOME10.
        Store.Coupon c = code == null ? null : store.coupons.get(code.trim().toUpperCase(Locale.US));
        if (c == null) {
            throw new Http.ApiError(404, "coupon code is invalid / does not exist");
        }
        // The checks run in order: unknown 404, already used by this user 409, outside its
        // validity window 410. The GET route runs the same checks without redeeming.
        if (u.redeemedCoupons.contains(c.code)) {
            throw new Http.ApiError(409, "coupon code was already used");
        }
        long now = System.currentTimeMillis();
        if (now < c.validFrom || now > c.validTo) {
            throw new Http.ApiError(410, "coupon code has expired");
        }
        if (redeem) {
            u.redeemedCoupons.add(c.code);
            creditEvent(u, store.book(u, c.amount, "voucher_redeemed"));
        }
        return ok().put("code", c.code).put("amount", c.amount)
                .put("valid_from", iso(c.validFrom)).put("valid_to", iso(c.validTo));
    }

    private Store.Product productOf(JsonNode p) {
        if (p == null || p.isNull()) {
            return null;
        }
        // The product may be sent as an object ({id, product}) or as a bare id or name; the first
        // product that matches either the id or the name is used.
        int id = p.isObject() ? p.path("id").asInt(-1) : p.asInt(-1);
        String name = p.isObject() ? p.path("product").asText("") : p.asText("");
        for (Store.Product pr : store.products) {
            if (pr.id == id || pr.name.equals(name)) {
                return pr;
            }
        }
        return null;
    }

    /**
     * Opens or polls a payment process. No payment provider and no store is connected here, so a
     * process is never paid: a store purchase (google) stays pending (202) until the app names
     * its order, which the store never recorded (403); a process for another method stays open
     * (307) with the url of the payment page.
     */
    private ObjectNode paymentProcess(Http.Req q) {
        JsonNode body = q.json();
        Store.Product product = productOf(body.get("product"));
        String id = body.path("paymentID").asText("0");
        Store.PaymentProcess p = store.payments.get(id);
        if (p == null) {
            // a process the app opens carries a paymentID of its own below 1
            if (body.path("paymentID").asInt(0) > 0) {
                throw new Http.ApiError(404, "pay process not found");
            }
            if (product == null) {
                throw new Http.ApiError(405, "pay process not allowed");
            }
            p = new Store.PaymentProcess();
            // Ids are the number of processes plus one, so with 3 processes the next is "4".
            p.paymentId = String.valueOf(store.payments.size() + 1);
            p.slug = q.user.slug;
            p.product = product.id;
            // is_google_payment selects the store flow; every other process is marked "other".
            p.method = body.path("is_google_payment").asBoolean(false) ? "google" : "other";
            p.status = "open";
            store.payments.put(p.paymentId, p);
        } else if (!p.slug.equals(q.user.slug)) {
            throw new Http.ApiError(404, "pay process not found");
        }
        // A paid process is credited only once: credited is set, the product's credits are booked,
        // sales goes up and a purchase event is pushed.
        if (p.paid && !p.credited) {
            Store.Product pr = null;
            for (Store.Product x : store.products) {
                if (x.id == p.product) {
                    pr = x;
                }
            }
            p.credited = true;
            q.user.sales++;
            ObjectNode entry = store.book(q.user, pr == null ? 0 : pr.credits, "payment_successful");
            creditEvent(q.user, entry);
            events.send(q.user.slug, "purchase", obj().put("id", Integer.parseInt(p.paymentId))
                    .put("product", pr == null ? "" : pr.name).put("amount", pr == null ? 0 : pr.credits)
                    .put("sale_count", q.user.sales).put("source", p.method));
        }
        ObjectNode o = obj();
        o.put("paymentID", Integer.parseInt(p.paymentId));
        o.put("status", p.status);
        o.put("is_new", false);
        // A credited process answers 200 with its state; every state below is thrown with this
        // same body.
        if (p.credited) {
            return o;
        }
        if ("failed".equals(p.status)) {
            o.put("message", "the payment failed");
            throw new Http.ApiError(403, o);
        }
        if (p.method.equals("google") && !body.hasNonNull("google_order_id")) {
            // opened before the store's purchase flow: no store purchase yet
            throw new Http.ApiError(202, o);
        }
        // Once the app names its order the process fails for good, and later polls answer 403 from
        // the failed check above.
        if (p.method.equals("google")) {
            p.status = "failed";
            o.put("status", p.status);
            o.put("message", "the store has no record of this purchase");
            throw new Http.ApiError(403, o);
        }
        // Other methods answer 307 with the URL of the payment page, and the process stays open.
        o.put("url", base + "pay/" + p.paymentId);
        // the app opens the url (a redirect to the payment page) only on 307
        throw new Http.ApiError(307, o);
    }

    private ObjectNode paymentReport(Http.Req q) {
        JsonNode process = q.json().get("process");
        // The report is filed under the process named in its body; a process of another user
        // answers 404, as if unknown.
        String id = process == null ? "0" : process.path("paymentID").asText("0");
        Store.PaymentProcess p = store.payments.get(id);
        if (p == null || !p.slug.equals(q.user.slug)) {
            throw new Http.ApiError(404, "process not found");
        }
        ObjectNode r = obj();
        r.set("process", process);
        r.put("details", q.str("details"));
        p.reports.add(r);
        return ok();
    }

    private ObjectNode paymentMethods(Http.Req q) {
        String type = q.q("type");
        int product = q.qInt("product", -1);
        if (type == null || type.isEmpty()) {
            throw new Http.ApiError(400, "type expected");
        }
        Store.Product pr = null;
        for (Store.Product x : store.products) {
            if (x.id == product) {
                pr = x;
            }
        }
        if (pr == null) {
            throw new Http.ApiError(404, "productID not found");
        }
        // Each call opens a new process for the chosen method and product and returns the URL of
        // its payment page.
        Store.PaymentProcess p = new Store.PaymentProcess();
        p.paymentId = String.valueOf(store.payments.size() + 1);
        p.slug = q.user.slug;
        p.product = pr.id;
        p.method = type;
        p.status = "open";
        store.payments.put(p.paymentId, p);
        return ok().put("url", base + "pay/" + p.paymentId);
    }

    /** a store purchase: the store stand-in paid nothing, so no purchase token is known here */
    private ObjectNode purchaseValidate(Http.Req q) {
        int productId = intField(q, -1, "productId");
        String token = q.str("purchaseToken");
        if (productId < 0 || token == null || token.isEmpty()) {
            throw new Http.ApiError(400, "productId and purchaseToken expected");
        }
        // Input that passes the checks always ends in 404.
        throw new Http.ApiError(404, "productID or purchase_token not found");
    }

    // ---- initial data

    private ObjectNode initialAppData(Http.Req q) {
        ObjectNode o = ok();
        // Each piece runs as its own chain part, so one failing piece does not fail the whole
        // initial-data call.
        o.set("blocked_profiles_list", part(this::blockedList, q));
        o.set("sticker_groups", part(x -> stickers(x.user), q));
        o.set("counter_credit_balance", part(x -> ok().put("credits", x.user.credits).put("sales", x.user.sales), q));
        o.set("profile_settings", part(x -> settings(x.user), q));
        o.set("counter_like_new", part(x -> counterLikeNew(x.user), q));
        o.set("counter_like_all", part(x -> counterLikeAll(x.user), q));
        return o;
    }
}
