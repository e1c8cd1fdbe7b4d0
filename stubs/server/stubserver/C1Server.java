// Stand-in for the C1 sign-in, entitlement and purchase services (the C1 API and CIP hosts).
package stubserver;

import static com.prirovan.connector.sdk.remoting.C1ServicePaths.*;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The C1 API (host {@value #API_HOST}) and CIP API (host {@value #CIP_HOST}) on the routes of
 * C1ServicePaths, both served at the host root. It keeps users, sessions, tickets, tracking ids,
 * entitlements, user data and purchases in memory and answers from them. A request that carries
 * the signature header must be signed with the secret of a client of stubs/data/c1/store.json.
 * Nothing grants an entitlement but a test's own call (grantUserEntitlement,
 * grantTrackingEntitlement); tracking events are "open" only for a tracking id or a user that
 * holds one.
 */
public final class C1Server {

    public static final String API_HOST = "c1-api.example";
    public static final String CIP_HOST = "c1-cip.example";

    private static final C1Server INSTANCE = new C1Server();

    /** The running stand-in (its state lives as long as the process). */
    public static C1Server get() {
        return INSTANCE;
    }

    static void register(StubServers servers) {
        servers.register(API_HOST, exchange -> INSTANCE.handle(exchange, INSTANCE.apiRoutes));
        servers.register(CIP_HOST, exchange -> INSTANCE.handle(exchange, INSTANCE.cipRoutes));
    }

    // region state
    private static final class User {
        final String id;
        String login;
        String password;
        String alias;
        String state = "active";
        final Map<String, String> serviceStates = new HashMap<>();
        final Map<String, String> masterdata = new LinkedHashMap<>();
        final Map<String, Boolean> optins = new LinkedHashMap<>();
        final Map<String, String[]> properties = new LinkedHashMap<>();
        final List<Map<String, Object>> bookmarks = new ArrayList<>();
        final Map<String, String> readDocuments = new LinkedHashMap<>();
        final Set<String> contractors = new LinkedHashSet<>();
        final Set<String> entitlements = new LinkedHashSet<>();

        User(String id, String login, String password) {
            this.id = id;
            this.login = login;
            this.password = password;
        }
    }

    private static final class Session {
        final String id;
        final String kind; // global, service, sso
        final String userId;
        final String serviceId;
        final String parentId;

        Session(String id, String kind, String userId, String serviceId, String parentId) {
            this.id = id;
            this.kind = kind;
            this.userId = userId;
            this.serviceId = serviceId;
            this.parentId = parentId;
        }
    }

    private static final class Tracking {
        String serviceId;
        Map<String, Object> device;
        final Set<String> entitlements = new LinkedHashSet<>();
        final Map<String, String[]> properties = new LinkedHashMap<>();
        int events;
    }

    private static final class Purchase {
        final String id;
        final Map<String, Object> registration;
        final String trackingId;
        String userId;

        Purchase(String id, Map<String, Object> registration, String trackingId, String userId) {
            this.id = id;
            this.registration = registration;
            this.trackingId = trackingId;
            this.userId = userId;
        }
    }

    private final Map<String, String> clients = new HashMap<>();
    private final List<Object> inAppOffers = new ArrayList<>();
    private final List<Object> offers = new ArrayList<>();

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, String> googleUsers = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Session> serviceTickets = new HashMap<>();
    private final Map<String, String> loginTickets = new HashMap<>();
    private final Map<String, Tracking> trackings = new HashMap<>();
    private final Map<String, Purchase> purchases = new LinkedHashMap<>();
    private int nextId = 1;
    // endregion

    private final JsonAdapter<Object> json = new Moshi.Builder().build().adapter(Object.class);
    private final List<Route> apiRoutes = new ArrayList<>();
    private final List<Route> cipRoutes = new ArrayList<>();

    @SuppressWarnings("unchecked")
    private C1Server() {
        try {
            Map<String, Object> store = (Map<String, Object>) json.fromJson(new String(
                    Files.readAllBytes(Paths.get("stubs", "data", "c1", "store.json")), StandardCharsets.UTF_8));
            for (Map.Entry<String, Object> client : ((Map<String, Object>) store.get("clients")).entrySet()) {
                clients.put(client.getKey(), (String) client.getValue());
            }
            inAppOffers.addAll((List<Object>) store.get("inapp_offers"));
            offers.addAll((List<Object>) store.get("offers"));
        } catch (IOException e) {
            throw new IllegalStateException("stubs/data/c1/store.json: " + e, e);
        }
        authRoutes();
        trackingRoutes();
        userRoutes();
        cipRoutes();
    }

    // region test calls
    /** For tests: a user who can log in with login and password; returns the user id. */
    public synchronized String addUser(String login, String password, String firstName, String lastName) {
        User user = newUser(login, password);
        user.masterdata.put("email", login);
        user.masterdata.put("first_name", firstName);
        user.masterdata.put("last_name", lastName);
        return user.id;
    }

    /** For tests: the user holds the entitlement. */
    public synchronized void grantUserEntitlement(String userId, String entitlementId) {
        users.get(userId).entitlements.add(entitlementId);
    }

    /** For tests: the tracking id holds the entitlement. */
    public synchronized void grantTrackingEntitlement(String trackingId, String entitlementId) {
        trackings.get(trackingId).entitlements.add(entitlementId);
    }

    /** For tests: the device data last sent for the tracking id, null for an unknown id. */
    public synchronized Map<String, Object> device(String trackingId) {
        Tracking tracking = trackings.get(trackingId);
        return tracking == null ? null : tracking.device;
    }

    /** For tests: how many tracking ids were handed out. */
    public synchronized int trackingIdCount() {
        return trackings.size();
    }

    /** For tests: the registration of the purchase with the store's purchase token, or null. */
    public synchronized Map<String, Object> registeredPurchase(String purchaseToken) {
        Purchase purchase = purchaseByToken(purchaseToken);
        return purchase == null ? null : purchase.registration;
    }

    /** For tests: the user the purchase with the purchase token is assigned to, or null. */
    public synchronized String purchaseOwner(String purchaseToken) {
        Purchase purchase = purchaseByToken(purchaseToken);
        return purchase == null ? null : purchase.userId;
    }
    // endregion

    // region routes: auth and SSO
    private void authRoutes() {
        api("POST", AUTH_GLOBAL_SESSION, r -> {
            User user = checkLogin(r.string("username"), r.string("password"));
            Session session = newSession("global", user.id, null, null);
            return map("session", sessionJson(session, false));
        });
        api("GET", AUTH_GLOBAL_SESSION, r -> map("session", sessionJson(session(r.header(HEADER_SESSION), "global"), false)));
        api("DELETE", AUTH_GLOBAL_SESSION, r -> {
            terminate(r.header(HEADER_SESSION), "global", null);
            return null;
        });
        api("POST", AUTH_SERVICE_TICKET, r -> {
            Session global = session(r.header(HEADER_GLOBAL_SESSION), "global");
            String ticket = "st-" + UUID.randomUUID();
            serviceTickets.put(ticket, new Session(ticket, "ticket", global.userId, r.required("service_id"), global.id));
            return map("service_ticket", ticket);
        });
        api("POST", AUTH_SERVICE_SESSION, r -> {
            Session session;
            if (r.string("username") != null) {
                User user = checkLogin(r.string("username"), r.string("password"));
                session = newSession("service", user.id, r.required("client_id"), null);
            } else {
                Session ticket = serviceTickets.remove(String.valueOf(r.header(HEADER_SERVICE_TICKET)));
                if (ticket == null) {
                    throw new Fail(401, "Kein gültiges Service-Ticket");
                }
                session = newSession("service", ticket.userId, ticket.serviceId, ticket.parentId);
            }
            return map("session", sessionJson(session, false));
        });
        api("GET", AUTH_SERVICE_SESSION_ID, r -> {
            Session session = session(r.header(HEADER_SESSION), "service");
            if (!session.serviceId.equals(r.path("service_id"))) {
                throw new Fail(401, "Sitzung gehört nicht zum Dienst " + r.path("service_id"));
            }
            return map("session", sessionJson(session, true));
        });
        api("DELETE", AUTH_SERVICE_SESSION_ID, r -> {
            terminate(r.header(HEADER_SESSION), "service", r.path("service_id"));
            return null;
        });
        api("POST", AUTH_LOGIN_TICKET, r -> {
            Session global = session(r.header(HEADER_GLOBAL_SESSION), "global");
            String ticket = "lt-" + UUID.randomUUID();
            loginTickets.put(ticket, global.userId);
            return map("login_ticket", ticket);
        });
        api("POST", AUTH_OAUTH, r -> {
            if (!"google".equals(r.string("provider"))) {
                throw new Fail(400, "Unbekannter Anbieter " + r.string("provider"));
            }
            String idToken = r.required("id_token");
            String userId = googleUsers.get(idToken);
            if (userId == null) {
                Map<?, ?> claims = googleClaims(idToken);
                User user = newUser(claims.get("email") != null ? (String) claims.get("email") : "google:" + idToken, null);
                for (String[] key : new String[][]{{"email", "email"}, {"given_name", "first_name"}, {"family_name", "last_name"}}) {
                    if (claims.get(key[0]) != null) {
                        user.masterdata.put(key[1], (String) claims.get(key[0]));
                    }
                }
                userId = user.id;
                googleUsers.put(idToken, userId);
            }
            User user = user(userId);
            checkActive(user);
            Session session = newSession("global", userId, null, null);
            return map("user", userJson(user), "session", sessionJson(session, false));
        });
        api("POST", USER_REGISTER, r -> {
            String login = r.required("username");
            if (userByLogin(login) != null) {
                throw new Fail(409, "Benutzer " + login + " existiert bereits");
            }
            User user = newUser(login, r.required("password"));
            for (String key : new String[]{"title", "gender", "postal_code", "country", "language"}) {
                if (r.string(key) != null) {
                    user.masterdata.put(key, r.string(key));
                }
            }
            user.masterdata.put("email", login);
            return map("user", userJson(user));
        });

        api("POST", SSO_GLOBAL_SESSION, r -> {
            Session session = session(r.string("session"), null);
            r.required("sso_token");
            Session sso = newSession("sso", session.userId, r.string("service_id"), session.id);
            return map("session_id", sso.id, "service", r.string("service_id"));
        });
        api("POST", SSO_SERVICE_SESSION, r -> {
            Session session = session(r.header(HEADER_SESSION), null);
            if (r.query("sso_token") == null) {
                throw new Fail(400, "sso_token fehlt");
            }
            if (r.string("user_id") != null && !r.string("user_id").equals(session.userId)) {
                throw new Fail(403, "Sitzung gehört nicht zum Benutzer");
            }
            Session service = newSession("service", session.userId, r.required("service_id"), session.id);
            return map("session_id", session.id, "service", service.id);
        });
        api("GET", SSO_SERVICE_SESSION, r -> {
            Session service = sessions.get(String.valueOf(r.query("token")));
            if (service == null || !"service".equals(service.kind)) {
                throw new Fail(404, "Keine Service-Sitzung");
            }
            return null;
        });
        api("DELETE", SSO_GLOBAL_SESSION, r -> {
            terminate(r.header(HEADER_SESSION), "sso", null);
            return null;
        });
        api("DELETE", SSO_SERVICE_SESSION_ID, r -> {
            terminate(r.header(HEADER_SESSION), "service", r.path("service_id"));
            return null;
        });
    }
    // endregion

    // region routes: tracking, entitlements, documents
    private void trackingRoutes() {
        api("POST", TRACKING_ID, r -> map("tracking_id", newTracking(null, null)));
        api("POST", TRACKING_DEVICE, r -> map("tracking_id", newTracking(r.path("service_id"), r.body())));
        api("PUT", TRACKING_DEVICE_ID, r -> {
            Tracking tracking = tracking(r.path("tracking_id"));
            tracking.serviceId = r.path("service_id");
            tracking.device = r.body();
            return map("tracking_id", r.path("tracking_id"));
        });
        api("POST", TRACKING_EVENTS, r -> {
            Tracking tracking = tracking(r.path("tracking_id"));
            boolean open = !tracking.entitlements.isEmpty();
            for (Object item : r.bodyList()) {
                Map<?, ?> event = (Map<?, ?>) item;
                tracking.events++;
                Session session = sessions.get(String.valueOf(event.get("session_id")));
                User user = session == null ? null : users.get(session.userId);
                if (user != null) {
                    open |= !user.entitlements.isEmpty();
                    Object document = event.get("content_id");
                    if (document != null && !document.toString().isEmpty()) {
                        user.readDocuments.put(document.toString(), now());
                    }
                }
            }
            String streamStatus = tracking.device == null ? "created" : "active";
            return map("status", open ? "open" : "closed", "stream_status", streamStatus);
        });
        api("GET", TRACKING_ENTITLEMENTS, r -> map("entitlements", entitlementsJson(tracking(r.path("tracking_id")).entitlements)));
        api("POST", TRACKING_PROPERTY, r -> {
            tracking(r.path("tracking_id")).properties.put(r.required("name").toLowerCase(Locale.ROOT), new String[]{r.string("name"), r.string("value")});
            return null;
        });
        api("GET", TRACKING_PROPERTY_NAME, r -> property(tracking(r.path("tracking_id")).properties, r.path("property_name")));

        api("GET", USER_GROUP_ACTIONS, r -> {
            Set<String> groups = new LinkedHashSet<>();
            if (r.query("tracking_id") != null) {
                groups.addAll(tracking(r.query("tracking_id")).entitlements);
            }
            if (r.query("user_id") != null) {
                groups.addAll(user(r.query("user_id")).entitlements);
            }
            return map("user_groups", new ArrayList<>(groups));
        });
        api("GET", RECOMMENDATIONS, r -> {
            // what other readers read and the user has not
            User reader = r.query("user_id") != null ? user(r.query("user_id")) : null;
            Set<String> documents = new LinkedHashSet<>();
            for (User other : users.values()) {
                if (other != reader && (r.query("cms_id") == null || other.readDocuments.containsKey(r.query("cms_id")))) {
                    documents.addAll(other.readDocuments.keySet());
                }
            }
            if (reader != null) {
                documents.removeAll(reader.readDocuments.keySet());
            }
            documents.remove(r.query("cms_id"));
            return map("documents", new ArrayList<>(documents));
        });
        api("GET", OFFERS, r -> offers);
        api("GET", USER_ENTITLEMENTS, r -> map("entitlements", entitlementsJson(sessionUser(r).entitlements)));
    }
    // endregion

    // region routes: the user's data
    private void userRoutes() {
        api("GET", USERS_ID, r -> {
            User user = pathUser(r);
            return map("user", userJson(user), "masterdata", user.masterdata);
        });
        api("GET", USER_LOGIN, r -> {
            User user = sessionUser(r);
            return map("login", user.login, "alias", user.alias);
        });
        api("PUT", USER_LOGIN_NAME, r -> {
            User user = sessionUser(r);
            String login = r.required("user_name");
            User owner = userByLogin(login);
            if (owner != null && owner != user) {
                throw new Fail(409, "Benutzer " + login + " existiert bereits");
            }
            user.login = login;
            return null;
        });
        api("PUT", USER_LOGIN_ALIAS, r -> {
            sessionUser(r).alias = r.required("alias");
            return null;
        });
        api("PUT", USER_LOGIN_PASSWORD, r -> {
            User user = sessionUser(r);
            if (user.password == null || !user.password.equals(r.string("current_password"))) {
                throw new Fail(403, "Aktuelles Passwort falsch");
            }
            user.password = r.required("new_password");
            return null;
        });

        api("GET", USER_ACCOUNT_STATE, r -> map("state", sessionUser(r).state));
        api("GET", USER_SERVICE_STATE, r -> {
            User user = sessionUser(r);
            return map("state", user.serviceStates.getOrDefault(serviceOf(r, user), "active"));
        });
        for (String state : new String[]{"locked", "unlocked", "inactive", "active"}) {
            api("PUT", USER_ACCOUNT_STATE + "/" + state, r -> {
                User user = sessionUser(r);
                user.state = state;
                return map("state", state);
            });
            api("PUT", USER_SERVICE_STATE + "/" + state, r -> {
                User user = sessionUser(r);
                user.serviceStates.put(serviceOf(r, user), state);
                return map("state", state);
            });
        }
        api("DELETE", USER_ACCOUNT, r -> {
            User user = sessionUser(r);
            users.remove(user.id);
            googleUsers.values().remove(user.id);
            sessions.values().removeIf(session -> session.userId.equals(user.id));
            return null;
        });

        api("GET", USER_MASTERDATA, r -> map("masterdata", sessionUser(r).masterdata));
        api("GET", USER_MASTERDATA_KEY, r -> {
            User user = sessionUser(r);
            String value = user.masterdata.get(r.path("key"));
            if (value == null) {
                throw new Fail(404, "Keine Stammdaten " + r.path("key"));
            }
            return map("masterdata", map(r.path("key"), value));
        });
        api("PUT", USER_MASTERDATA, r -> {
            sessionUser(r).masterdata.putAll(r.form());
            return null;
        });
        api("DELETE", USER_MASTERDATA_KEY, r -> {
            if (sessionUser(r).masterdata.remove(r.path("key")) == null) {
                throw new Fail(404, "Keine Stammdaten " + r.path("key"));
            }
            return null;
        });

        api("GET", USER_OPTINS, r -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, Boolean> optin : sessionUser(r).optins.entrySet()) {
                if (r.query("key") == null || r.query("key").equals(optin.getKey())) {
                    out.add(map("key", optin.getKey(), "value", optin.getValue()));
                }
            }
            return out;
        });
        api("PUT", USER_OPTINS, r -> {
            User user = sessionUser(r);
            for (Object item : r.bodyList()) {
                Map<?, ?> optin = (Map<?, ?>) item;
                user.optins.put(String.valueOf(optin.get("key")), Boolean.TRUE.equals(optin.get("value")));
            }
            return null;
        });

        api("POST", USERS_PROPERTY, r -> addProperty(pathUser(r).properties, r.body()));
        api("POST", USERS_PROPERTIES, r -> {
            User user = pathUser(r);
            List<Object> out = new ArrayList<>();
            for (Object property : (List<?>) r.body().get("properties")) {
                out.add(addProperty(user.properties, (Map<?, ?>) property));
            }
            return out;
        });
        api("GET", USERS_PROPERTY_NAME, r -> property(pathUser(r).properties, r.path("property_name")));
        api("GET", USERS_PROPERTIES, r -> {
            List<Object> out = new ArrayList<>();
            for (String[] property : pathUser(r).properties.values()) {
                out.add(map("name", property[0], "value", property[1]));
            }
            return out;
        });
        api("DELETE", USERS_PROPERTY_NAME, r -> {
            if (pathUser(r).properties.remove(r.path("property_name").toLowerCase(Locale.ROOT)) == null) {
                throw new Fail(404, "Keine Eigenschaft " + r.path("property_name"));
            }
            return null;
        });

        api("POST", USERS_BOOKMARK, r -> {
            pathUser(r).bookmarks.add(map("document_id", r.path("document_id"), "bookmark_id", "bm-" + nextId++,
                    "type", r.string("type"), "created", now()));
            return null;
        });
        api("GET", USERS_BOOKMARKS, r -> {
            List<Object> out = new ArrayList<>();
            for (Map<String, Object> bookmark : pathUser(r).bookmarks) {
                if (r.query("type") == null || r.query("type").equals(bookmark.get("type"))) {
                    out.add(bookmark);
                }
            }
            return out;
        });
        api("GET", USERS_BOOKMARK_ID, r -> bookmark(r, false));
        api("DELETE", USERS_BOOKMARK_ID, r -> bookmark(r, true));
        api("GET", USERS_READ_DOCUMENTS, r -> {
            List<Object> out = new ArrayList<>();
            for (Map.Entry<String, String> read : pathUser(r).readDocuments.entrySet()) {
                out.add(map("document_id", read.getKey(), "read", read.getValue()));
            }
            return out;
        });

        api("GET", USER_CONTRACTORS, r -> map("contractors", new ArrayList<>(sessionUser(r).contractors)));
        api("PUT", USER_CONTRACTOR, r -> {
            sessionUser(r).contractors.add(r.path("contractor_id"));
            return null;
        });
        api("DELETE", USER_CONTRACTOR, r -> {
            if (!sessionUser(r).contractors.remove(r.path("contractor_id"))) {
                throw new Fail(404, "Kein Vertragspartner " + r.path("contractor_id"));
            }
            return null;
        });
        api("DELETE", USER_CONTRACTORS, r -> {
            sessionUser(r).contractors.clear();
            return null;
        });
    }
    // endregion

    // region routes: CIP
    private void cipRoutes() {
        cip("POST", CIP_PURCHASE_REGISTER, r -> {
            String token = r.required("transaction_id");
            r.required("product_reference_id");
            Purchase purchase = purchaseByToken(token);
            if (purchase == null) {
                String trackingId = r.header(HEADER_TRACKING_ID);
                String userId = r.string("user_id");
                if (r.string("session") != null) {
                    userId = session(r.string("session"), null).userId;
                } else if (userId != null) {
                    user(userId);
                }
                if (trackingId == null && userId == null) {
                    throw new Fail(401, "Kauf ohne Tracking-Id und Benutzer");
                }
                purchase = new Purchase("p-" + nextId++, r.body(), trackingId, userId);
                purchases.put(purchase.id, purchase);
            }
            return map("purchase_id", purchase.id);
        });
        cip("POST", CIP_PURCHASE_ASSIGN, r -> {
            Purchase purchase = purchaseByToken(r.string("offer_reference_id"));
            if (purchase == null && r.string("order_reference_number") != null) {
                for (Purchase candidate : purchases.values()) {
                    if (r.string("order_reference_number").equals(candidate.registration.get("order_reference_number"))) {
                        purchase = candidate;
                    }
                }
            }
            if (purchase == null) {
                throw new Fail(404, "Kauf nicht registriert");
            }
            purchase.userId = user(r.required("user_id")).id;
            return map("purchase_id", purchase.id);
        });
        cip("GET", CIP_INAPP_OFFERS, r -> map("offers", inAppOffers));
    }
    // endregion

    // region helpers of the routes
    /** The claims of a Google ID token (its middle part), empty when the token is not one. */
    private Map<?, ?> googleClaims(String idToken) {
        String[] parts = idToken.split("\\.");
        try {
            Object claims = parts.length == 3 ? json.fromJson(new String(java.util.Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)) : null;
            return claims instanceof Map ? (Map<?, ?>) claims : new HashMap<>();
        } catch (IOException | RuntimeException e) {
            return new HashMap<>();
        }
    }

    private User newUser(String login, String password) {
        User user = new User("u-" + nextId++, login, password);
        users.put(user.id, user);
        return user;
    }

    private User userByLogin(String login) {
        for (User user : users.values()) {
            if (user.login.equalsIgnoreCase(login)) {
                return user;
            }
        }
        return null;
    }

    private User user(String id) throws Fail {
        User user = users.get(id);
        if (user == null) {
            throw new Fail(404, "Unbekannter Benutzer " + id);
        }
        return user;
    }

    private User checkLogin(String login, String password) throws Fail {
        User user = login == null ? null : userByLogin(login);
        if (user == null || user.password == null || !user.password.equals(password)) {
            throw new Fail(401, "Benutzername oder Passwort falsch");
        }
        checkActive(user);
        return user;
    }

    private static void checkActive(User user) throws Fail {
        if (!"active".equals(user.state) && !"unlocked".equals(user.state)) {
            throw new Fail(403, "Konto " + user.state);
        }
    }

    private Session newSession(String kind, String userId, String serviceId, String parentId) {
        Session session = new Session(kind + "-" + UUID.randomUUID(), kind, userId, serviceId, parentId);
        sessions.put(session.id, session);
        return session;
    }

    /** The session with the id (of the kind, unless null). */
    private Session session(String id, String kind) throws Fail {
        Session session = id == null ? null : sessions.get(id);
        if (session == null || (kind != null && !kind.equals(session.kind)) || !users.containsKey(session.userId)) {
            throw new Fail(401, "Ungültige Sitzung");
        }
        return session;
    }

    /** The user of the request's session: the session argument, else the session headers. */
    private User sessionUser(Request r) throws Fail {
        String id = r.header(HEADER_SESSION);
        if (id == null) {
            id = r.header(HEADER_SERVICE_SESSION);
        }
        if (id == null) {
            id = r.header(HEADER_GLOBAL_SESSION);
        }
        return users.get(session(id, null).userId);
    }

    /** The user of the path, who must be the user of the session. */
    private User pathUser(Request r) throws Fail {
        User user = sessionUser(r);
        if (!user.id.equals(r.path("user_id"))) {
            throw new Fail(403, "Kein Zugriff auf Benutzer " + r.path("user_id"));
        }
        return user;
    }

    /** The service of the service session in the path, which must belong to the user. */
    private String serviceOf(Request r, User user) throws Fail {
        Session service = sessions.get(r.path("session_service_id"));
        if (service == null || !"service".equals(service.kind) || !service.userId.equals(user.id)) {
            throw new Fail(404, "Unbekannte Service-Sitzung");
        }
        return service.serviceId;
    }

    /** Ends the session and the sessions opened within it. */
    private void terminate(String id, String kind, String serviceId) throws Fail {
        Session session = id == null ? null : sessions.get(id);
        if (session == null || !kind.equals(session.kind) || (serviceId != null && !serviceId.equals(session.serviceId))) {
            throw new Fail(404, "Keine solche Sitzung");
        }
        sessions.remove(id);
        sessions.values().removeIf(child -> id.equals(child.parentId));
    }

    private String newTracking(String serviceId, Map<String, Object> device) {
        String id = "trk-" + UUID.randomUUID();
        Tracking tracking = new Tracking();
        tracking.serviceId = serviceId;
        tracking.device = device;
        trackings.put(id, tracking);
        return id;
    }

    private Tracking tracking(String id) throws Fail {
        Tracking tracking = id == null ? null : trackings.get(id);
        if (tracking == null) {
            throw new Fail(404, "Unbekannte Tracking-Id " + id);
        }
        return tracking;
    }

    private Purchase purchaseByToken(String token) {
        for (Purchase purchase : purchases.values()) {
            if (token != null && token.equals(purchase.registration.get("transaction_id"))) {
                return purchase;
            }
        }
        return null;
    }

    private static Map<String, Object> addProperty(Map<String, String[]> properties, Map<?, ?> property) throws Fail {
        Object name = property.get("name");
        if (name == null) {
            throw new Fail(400, "name fehlt");
        }
        Object value = property.get("value");
        properties.put(name.toString().toLowerCase(Locale.ROOT), new String[]{name.toString(), value == null ? null : value.toString()});
        return map("name", name, "value", value);
    }

    private static Map<String, Object> property(Map<String, String[]> properties, String name) throws Fail {
        String[] property = properties.get(name.toLowerCase(Locale.ROOT));
        if (property == null) {
            throw new Fail(404, "Keine Eigenschaft " + name);
        }
        return map("name", property[0], "value", property[1]);
    }

    private Object bookmark(Request r, boolean delete) throws Fail {
        User user = pathUser(r);
        for (Map<String, Object> bookmark : user.bookmarks) {
            if (r.path("document_id").equals(bookmark.get("document_id")) && r.path("bookmark_id").equals(bookmark.get("bookmark_id"))) {
                if (delete) {
                    user.bookmarks.remove(bookmark);
                    return null;
                }
                return bookmark;
            }
        }
        throw new Fail(404, "Kein Lesezeichen");
    }

    private static Map<String, Object> userJson(User user) {
        return map("id", user.id, "login", user.login);
    }

    private Map<String, Object> sessionJson(Session session, boolean withMasterdata) {
        User user = users.get(session.userId);
        Map<String, Object> out = map("id", session.id, "user", userJson(user));
        if (withMasterdata) {
            out.put("masterdata", user.masterdata);
        }
        return out;
    }

    private static List<Object> entitlementsJson(Set<String> entitlements) {
        List<Object> out = new ArrayList<>();
        for (String entitlement : entitlements) {
            out.add(map("entitlement_id", entitlement));
        }
        return out;
    }

    private static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            out.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return out;
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
    // endregion

    // region HTTP
    private interface Handler {
        Object handle(Request request) throws Fail;
    }

    private static final class Fail extends Exception {
        final int status;

        Fail(int status, String description) {
            super(description);
            this.status = status;
        }
    }

    private static final class Route {
        final String method;
        final String[] template;
        final Handler handler;

        Route(String method, String template, Handler handler) {
            this.method = method;
            this.template = template.split("/");
            this.handler = handler;
        }

        /** The path parameters when the path matches, else null. */
        Map<String, String> match(String method, String[] path) {
            if (!this.method.equals(method) || path.length != template.length) {
                return null;
            }
            Map<String, String> parameters = new HashMap<>();
            for (int i = 0; i < path.length; i++) {
                if (template[i].startsWith("{")) {
                    parameters.put(template[i].substring(1, template[i].length() - 1), decode(path[i]));
                } else if (!template[i].equals(path[i])) {
                    return null;
                }
            }
            return parameters;
        }
    }

    private void api(String method, String template, Handler handler) {
        apiRoutes.add(new Route(method, template, handler));
    }

    private void cip(String method, String template, Handler handler) {
        cipRoutes.add(new Route(method, template, handler));
    }

    private final class Request {
        final HttpExchange exchange;
        final String bodyText;
        final Map<String, String> pathParameters;
        final Map<String, String> query = new HashMap<>();
        private Object parsedBody;

        Request(HttpExchange exchange, String bodyText, Map<String, String> pathParameters) {
            this.exchange = exchange;
            this.bodyText = bodyText;
            this.pathParameters = pathParameters;
            parseForm(exchange.getRequestURI().getRawQuery(), query);
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String path(String name) {
            return pathParameters.get(name);
        }

        String query(String name) {
            return query.get(name);
        }

        Object parsed() throws Fail {
            if (parsedBody == null) {
                try {
                    parsedBody = bodyText.isEmpty() ? new LinkedHashMap<>() : json.fromJson(bodyText);
                } catch (IOException | RuntimeException e) {
                    throw new Fail(400, "Kein JSON: " + e.getMessage());
                }
            }
            return parsedBody;
        }

        @SuppressWarnings("unchecked")
        Map<String, Object> body() throws Fail {
            if (!(parsed() instanceof Map)) {
                throw new Fail(400, "JSON-Objekt erwartet");
            }
            return (Map<String, Object>) parsed();
        }

        List<?> bodyList() throws Fail {
            if (!(parsed() instanceof List)) {
                throw new Fail(400, "JSON-Liste erwartet");
            }
            return (List<?>) parsed();
        }

        Map<String, String> form() {
            Map<String, String> form = new LinkedHashMap<>();
            parseForm(bodyText, form);
            return form;
        }

        String string(String name) throws Fail {
            Object value = body().get(name);
            return value == null ? null : value.toString();
        }

        String required(String name) throws Fail {
            String value = string(name);
            if (value == null || value.isEmpty()) {
                throw new Fail(400, name + " fehlt");
            }
            return value;
        }
    }

    private void handle(HttpExchange exchange, List<Route> routes) throws IOException {
        String bodyText;
        try (InputStream in = exchange.getRequestBody()) {
            bodyText = new String(readAll(in), StandardCharsets.UTF_8);
        }
        int status;
        Object answer;
        try {
            checkSignature(exchange, bodyText);
            // the raw path below the host; its segments are decoded one by one
            String rawPath = exchange.getRequestURI().getRawPath();
            int slash = rawPath.indexOf('/', 1);
            String path = slash < 0 ? "/" : rawPath.substring(slash);
            String[] segments = path.substring(1).split("/", -1);
            Request request = null;
            Handler handler = null;
            for (Route route : routes) {
                Map<String, String> parameters = route.match(exchange.getRequestMethod(), segments);
                if (parameters != null) {
                    request = new Request(exchange, bodyText, parameters);
                    handler = route.handler;
                    break;
                }
            }
            if (handler == null) {
                throw new Fail(404, "Keine Route " + exchange.getRequestMethod() + " " + path);
            }
            synchronized (this) {
                answer = handler.handle(request);
            }
            status = answer == null ? 204 : 200;
        } catch (Fail fail) {
            status = fail.status;
            answer = map("code", fail.status, "description", fail.getMessage());
        }
        exchange.getResponseHeaders().set("Cache-Control", "no-store");
        StubServers.send(exchange, status, "application/json; charset=utf-8", answer == null ? "" : json.toJson(answer));
    }

    /** A signed request must carry a known client key and the signature made with its secret. */
    private void checkSignature(HttpExchange exchange, String body) throws Fail {
        String signature = exchange.getRequestHeaders().getFirst(HEADER_SIGNATURE);
        if (signature == null) {
            return;
        }
        String secret = clients.get(String.valueOf(exchange.getRequestHeaders().getFirst(HEADER_CLIENT_KEY)));
        if (secret == null) {
            throw new Fail(401, "Unbekannter Client");
        }
        String rawQuery = exchange.getRequestURI().getRawQuery();
        String content = exchange.getRequestMethod() + "\n"
                + exchange.getRequestURI().getRawPath() + (rawQuery != null ? "?" + rawQuery : "") + "\n"
                + exchange.getRequestHeaders().getFirst(HEADER_TIMESTAMP) + "\n"
                + hex(digest("MD5", null, body));
        if (!hex(digest("HmacSHA256", secret, content)).equals(signature)) {
            throw new Fail(401, "Signatur ungültig");
        }
    }

    private static byte[] digest(String algorithm, String key, String content) {
        try {
            byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
            if (key == null) {
                return MessageDigest.getInstance(algorithm).digest(bytes);
            }
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), algorithm));
            return mac.doFinal(bytes);
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            out.append(String.format("%02x", b));
        }
        return out.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void parseForm(String encoded, Map<String, String> into) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                into.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
            }
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
    // endregion
}
