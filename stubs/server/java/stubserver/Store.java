/*
 * Stand-in for the app's server (stubs/server): its in-memory state. Profiles with their images,
 * settings, credits and keys; likes, visits, blocks, gallery access; conversations; casino games,
 * coupons, sticker groups, products, payment processes and upload tickets. A few profiles are
 * seeded at start so the lists have content. All access goes through the server's one lock.
 */
package stubserver;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Store {

    static final long DAY = 24L * 60 * 60 * 1000;

    static final class Image {
        int id;
        String url;
        boolean hidden;
        boolean checked = true;
    }

    static final class User {
        int id;
        String slug;
        String username;
        String email;
        String password;
        boolean active = true;
        boolean emailConfirmed;
        String confirmToken;
        String resetToken;
        int gender;
        int searchGender = -1;
        String birthday;
        String city;
        String country;
        String zip;
        Double lat;
        Double lon;
        String description;
        String slogan;
        boolean premium;
        boolean fbConnected;
        String facebookId;
        long registrationAt;
        long lastActionAt;
        /** UserProfileProperties fields by JSON name */
        final Map<String, Object> properties = new LinkedHashMap<>();
        final LinkedHashMap<String, Integer> preferences = new LinkedHashMap<>();
        final Map<String, Object> settings = new LinkedHashMap<>();
        final List<Image> images = new ArrayList<>();
        int avatarId = -1;
        int hiddenGalleryPrice = 20;
        int credits;
        int sales;
        final List<ObjectNode> creditLog = new ArrayList<>();
        final Set<String> deviceTokens = new HashSet<>();
        String adId;
        String adjustToken;
        final List<ObjectNode> adjustAttributions = new ArrayList<>();
        /** own logins besides username/password: type -> {identifier, auth} */
        final Map<String, String[]> logins = new LinkedHashMap<>();
        /** profiles this user unlocked for credits */
        final Set<String> unlocked = new HashSet<>();
        final Set<String> stickerGroups = new HashSet<>();
        final Set<String> redeemedCoupons = new HashSet<>();
        long lastDailyCredit;
        long lastFreeGame;
        boolean eyecatcher;
        long eyecatcherAt;
        final List<ObjectNode> debugReports = new ArrayList<>();
        String marketingConsent;
    }

    /** a one-way relation with its time and whether the target has seen it */
    static final class Edge {
        final long at;
        boolean seen;

        Edge(long at) {
            this.at = at;
        }
    }

    static final class Message {
        int id;
        String from;
        int type;
        /** MessageContent fields by JSON name */
        final Map<String, Object> content = new LinkedHashMap<>();
        long at;
        boolean read;
    }

    static final class Conversation {
        int id;
        String a;
        String b;
        final List<Message> messages = new ArrayList<>();

        String other(String slug) {
            return slug.equals(a) ? b : a;
        }
    }

    static final class CasinoGame {
        int id;
        String slug;
        int cost;
        int profit;
        int[] coils;
        boolean confirmed;
    }

    static final class Coupon {
        String code;
        int amount;
        long validFrom;
        long validTo;
    }

    static final class StickerGroup {
        String name;
        int credits;
        String[] stickers;
        int characters;
    }

    static final class Product {
        int id;
        String name;
        String caption;
        String description;
        boolean featured;
        String price;
        int credits;
        String type;
        String group;
    }

    static final class PaymentProcess {
        String paymentId;
        String slug;
        int product;
        String status;
        String method;
        boolean paid;
        boolean credited;
        final List<ObjectNode> reports = new ArrayList<>();
    }

    static final class UploadTicket {
        String token;
        String slug;
        String type;
        int count;
        int used;
    }

    final SecureRandom random = new SecureRandom();
    final Map<String, User> usersBySlug = new LinkedHashMap<>();
    final Map<String, String> apiKeys = new HashMap<>();
    /** likes.get(a).get(b): a liked b (bookmark / hot-or-not yes) */
    final Map<String, Map<String, Edge>> likes = new HashMap<>();
    /** hot-or-not "no" votes: a voted b down */
    final Map<String, Set<String>> dislikes = new HashMap<>();
    /** visits.get(b).get(a): a visited b's profile (last time) */
    final Map<String, Map<String, Edge>> visits = new HashMap<>();
    final Map<String, Set<String>> blocks = new HashMap<>();
    final Map<String, Set<String>> reports = new HashMap<>();
    /** galleryAccess.get(owner): viewers the owner let see the hidden images */
    final Map<String, Map<String, Edge>> galleryAccess = new HashMap<>();
    /** galleryRequests.get(owner).get(requester): open request, value = message id */
    final Map<String, Map<String, Integer>> galleryRequests = new HashMap<>();
    final Map<String, Conversation> conversations = new LinkedHashMap<>();
    final Map<Integer, CasinoGame> casinoGames = new HashMap<>();
    final Map<String, Coupon> coupons = new LinkedHashMap<>();
    final Map<String, StickerGroup> stickerGroups = new LinkedHashMap<>();
    final List<Product> products = new ArrayList<>();
    final Map<String, PaymentProcess> payments = new LinkedHashMap<>();
    final Map<String, UploadTicket> uploads = new HashMap<>();
    final List<ObjectNode> marketingMessages = new ArrayList<>();
    final Map<String, byte[]> media = new HashMap<>();
    /**
     * casino table: index = symbol on a coil (0-4, as the app's SlotMachineGameResultIdentifier
     * reads them); weight and profit when three are equal. Symbol 0 also pays on one (3) or two (6).
     */
    final int[] casinoLabels = {10, 60, 120, 300, 999};
    final int[] casinoWeights = {20, 30, 25, 15, 10};
    final int casinoPrice = 5;
    final int dailyCredit = 10;
    final int unlockPrice = 10;
    final int messagePrice = 1;
    final int maxImages = 10;
    /** a new e-mail registration gets no api key until its mailed link is confirmed (a test switch) */
    boolean confirmEmailBeforeLogin;
    /** api/config offers the Facebook, Google and Apple logins (a test switch; off by default) */
    boolean socialLogins;

    private int nextUserId = 1;
    private int nextImageId = 1;
    private int nextMessageId = 1;
    private int nextConversationId = 1;
    private int nextGameId = 1;

    Store() {
        seed();
    }

    // ---- ids and keys

    String token() {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    int nextMessageId() {
        return nextMessageId++;
    }

    int nextGameId() {
        return nextGameId++;
    }

    User userForKey(String key) {
        if (key == null) {
            return null;
        }
        String slug = apiKeys.get(key);
        User u = slug == null ? null : usersBySlug.get(slug);
        return u != null && u.active ? u : null;
    }

    String newApiKey(User u) {
        String key = token();
        apiKeys.put(key, u.slug);
        return key;
    }

    User bySlug(String slug) {
        return slug == null ? null : usersBySlug.get(slug);
    }

    /** an active profile by username or email (case-insensitive), or null */
    User byLogin(String usernameOrEmail) {
        if (usernameOrEmail == null) {
            return null;
        }
        for (User u : usersBySlug.values()) {
            if (usernameOrEmail.equalsIgnoreCase(u.username) || usernameOrEmail.equalsIgnoreCase(u.email)) {
                return u;
            }
        }
        return null;
    }

    User newUser(String username, String email, String password, int gender, String birthday) {
        User u = new User();
        u.id = nextUserId++;
        u.username = username;
        String base = username.toLowerCase().replaceAll("[^a-z0-9]", "");
        String slug = (base.isEmpty() ? "user" : base) + "-" + u.id;
        u.slug = slug;
        u.email = email;
        u.password = password;
        u.gender = gender;
        u.searchGender = gender == 0 ? 1 : 2;
        u.birthday = birthday;
        u.registrationAt = System.currentTimeMillis();
        u.lastActionAt = u.registrationAt;
        u.properties.put("relationship", 0);
        u.properties.put("size", 0);
        u.properties.put("body", 0);
        u.properties.put("wants", 0);
        u.properties.put("profession", 0);
        u.properties.put("sport", 0);
        u.properties.put("housing", 0);
        u.properties.put("kids", 0);
        u.properties.put("adult_content", false);
        u.properties.put("marketing_permission", -1);
        u.properties.put("google_analytics_permission", -1);
        u.properties.put("facebook_analytics_permission", -1);
        u.properties.put("eea", -1);
        u.properties.put("client_dma_consent_state", -2);
        u.settings.put("search_gender", u.searchGender);
        u.settings.put("search_intention", -1);
        u.settings.put("search_age_from", 18);
        u.settings.put("search_age_to", 99);
        u.settings.put("search_radar", true);
        u.settings.put("auto_unlock_images", false);
        u.settings.put("notification_email_daily", true);
        u.settings.put("notification_email_message", true);
        u.settings.put("notification_email_bookmark", true);
        u.settings.put("notification_email_visit", true);
        usersBySlug.put(slug, u);
        return u;
    }

    Image addImage(User u, String url, boolean hidden) {
        Image i = new Image();
        i.id = nextImageId++;
        i.url = url;
        i.hidden = hidden;
        u.images.add(i);
        if (u.avatarId < 0 && !hidden) {
            u.avatarId = i.id;
        }
        return i;
    }

    Image image(User u, int id) {
        for (Image i : u.images) {
            if (i.id == id) {
                return i;
            }
        }
        return null;
    }

    // ---- relations

    boolean likes(String a, String b) {
        Map<String, Edge> m = likes.get(a);
        return m != null && m.containsKey(b);
    }

    boolean blocked(String a, String b) {
        Set<String> s = blocks.get(a);
        return s != null && s.contains(b);
    }

    /** either one blocked the other */
    boolean blockedEitherWay(String a, String b) {
        return blocked(a, b) || blocked(b, a);
    }

    boolean hasGalleryAccess(String owner, String viewer) {
        Map<String, Edge> m = galleryAccess.get(owner);
        return owner.equals(viewer) || (m != null && m.containsKey(viewer));
    }

    Conversation conversation(String a, String b, boolean create) {
        String key = a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        Conversation c = conversations.get(key);
        if (c == null && create) {
            c = new Conversation();
            c.id = nextConversationId++;
            c.a = a;
            c.b = b;
            conversations.put(key, c);
        }
        return c;
    }

    Conversation conversationById(int id) {
        for (Conversation c : conversations.values()) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    /** books amount (negative: spent) on u's balance and writes a credit log entry */
    ObjectNode book(User u, int amount, String reference) {
        u.credits += amount;
        ObjectNode e = Http.MAPPER.createObjectNode();
        e.put("amount", amount);
        e.put("reference_name", reference);
        e.put("date", Api.iso(System.currentTimeMillis()));
        u.creditLog.add(0, e);
        return e;
    }

    // ---- seed

    private void seed() {
        long now = System.currentTimeMillis();
        String[][] people = {
                // username, gender (0 male, 1 female), birthday, city, country, zip, lat, lon, slogan
                {"anna", "1", "1994-03-12", "Berlin", "DE", "10115", "52.5200", "13.4050", "Coffee first"},
                {"julia", "1", "1990-07-01", "Potsdam", "DE", "14467", "52.3906", "13.0645", "Lakes and books"},
                {"marie", "1", "1998-11-23", "Hamburg", "DE", "20095", "53.5511", "9.9937", "Say hi"},
                {"lena", "1", "1987-05-30", "Leipzig", "DE", "04109", "51.3397", "12.3731", "Running, cooking"},
                {"tom", "0", "1992-02-14", "Berlin", "DE", "10117", "52.5163", "13.3777", "Climbing on weekends"},
                {"max", "0", "1989-09-09", "Munich", "DE", "80331", "48.1351", "11.5820", "Mountains"},
        };
        int n = 0;
        for (String[] p : people) {
            User u = newUser(p[0], p[0] + "@example.org", "secret123", Integer.parseInt(p[1]), p[2]);
            u.city = p[3];
            u.country = p[4];
            u.zip = p[5];
            u.lat = Double.parseDouble(p[6]);
            u.lon = Double.parseDouble(p[7]);
            u.slogan = p[8];
            u.description = "Hello, I am " + p[0] + " from " + p[3] + ".";
            u.emailConfirmed = true;
            u.credits = 50;
            u.registrationAt = now - (30 + n * 7) * DAY;
            u.lastActionAt = now - n * 3600_000L;
            u.properties.put("email_confirmed", Api.iso(u.registrationAt));
            u.preferences.put("cuddle", 1);
            u.preferences.put("travel", n % 2 == 0 ? 1 : 2);
            addImage(u, "/media/seed/" + u.slug + "-1.jpg", false);
            addImage(u, "/media/seed/" + u.slug + "-2.jpg", false);
            addImage(u, "/media/seed/" + u.slug + "-3.jpg", true);
            n++;
        }
        // more profiles in Dresden, each a little further east, so the search and radar lists
        // have more than one page (30) of users by distance
        for (int i = 1; i <= 30; i++) {
            User u = newUser(String.format("guest%02d", i), "guest" + i + "@example.org", "secret123", 1, "1995-06-15");
            u.city = "Dresden";
            u.country = "DE";
            u.lat = 51.0504;
            u.lon = 13.7373 + i * 0.05;
            u.emailConfirmed = true;
            u.registrationAt = now - 60 * DAY;
            u.lastActionAt = now - DAY;
            addImage(u, "/media/seed/" + u.slug + "-1.jpg", false);
        }
        // some relations among the seeded profiles so every list has content
        User anna = usersBySlug.get("anna-1");
        User julia = usersBySlug.get("julia-2");
        User tom = usersBySlug.get("tom-5");
        User max = usersBySlug.get("max-6");
        likes.computeIfAbsent(tom.slug, k -> new LinkedHashMap<>()).put(anna.slug, new Edge(now - DAY));
        likes.computeIfAbsent(anna.slug, k -> new LinkedHashMap<>()).put(tom.slug, new Edge(now - DAY / 2));
        likes.computeIfAbsent(max.slug, k -> new LinkedHashMap<>()).put(julia.slug, new Edge(now - DAY));
        visits.computeIfAbsent(anna.slug, k -> new LinkedHashMap<>()).put(max.slug, new Edge(now - 3 * 3600_000L));
        Conversation c = conversation(tom.slug, anna.slug, true);
        Message m = new Message();
        m.id = nextMessageId();
        m.from = tom.slug;
        m.type = 0;
        m.content.put("text", "Hi Anna!");
        m.at = now - DAY / 3;
        c.messages.add(m);

        String[][] groups = {{"smileys", "0"}, {"hearts", "15"}, {"animals", "25"}};
        for (String[] g : groups) {
            StickerGroup sg = new StickerGroup();
            sg.name = g[0];
            sg.credits = Integer.parseInt(g[1]);
            sg.stickers = new String[]{g[0] + "_1", g[0] + "_2", g[0] + "_3", g[0] + "_4"};
            sg.characters = 10;
            stickerGroups.put(sg.name, sg);
        }

        Coupon welcome = new Coupon();
        welcome.code = "WELCOME10";
        welcome.amount = 10;
        welcome.validFrom = now - 30 * DAY;
        welcome.validTo = now + 365 * DAY;
        coupons.put(welcome.code, welcome);
        Coupon spring = new Coupon();
        spring.code = "SPRING20";
        spring.amount = 20;
        spring.validFrom = now - 30 * DAY;
        spring.validTo = now + 365 * DAY;
        coupons.put(spring.code, spring);
        Coupon old = new Coupon();
        old.code = "SUMMER2020";
        old.amount = 50;
        old.validFrom = now - 2000 * DAY;
        old.validTo = now - 1500 * DAY;
        coupons.put(old.code, old);

        String[][] prods = {
                // id, name, caption, credits, price, featured
                {"1", "credits_100", "100 Credits", "100", "4.99", "0"},
                {"2", "credits_300", "300 Credits", "300", "12.99", "1"},
                {"3", "credits_1000", "1000 Credits", "1000", "34.99", "0"},
        };
        for (String[] p : prods) {
            Product pr = new Product();
            pr.id = Integer.parseInt(p[0]);
            pr.name = p[1];
            pr.caption = p[2];
            pr.description = p[2] + " for your account";
            pr.credits = Integer.parseInt(p[3]);
            pr.price = p[4];
            pr.featured = p[5].equals("1");
            pr.type = "credits";
            pr.group = "default";
            products.add(pr);
        }

        ObjectNode mm = Http.MAPPER.createObjectNode();
        mm.put("messageID", 1);
        mm.put("title", "Welcome");
        mm.put("text", "Welcome to the app. Complete your profile to get more matches.");
        mm.put("button_text", "Profile");
        mm.put("link", "profile");
        mm.put("use_device_time", false);
        mm.put("campaign_active_from", Api.iso(now - 10 * DAY));
        mm.put("campaign_active_to", Api.iso(now + 365 * DAY));
        mm.put("notification_time", Api.iso(now - DAY));
        marketingMessages.add(mm);
    }
}
