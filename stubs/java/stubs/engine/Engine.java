/*
 * Stand-in for the native engine libspeedifysdk (the daemon); it is not the real engine. The JNI
 * functions in stubs/native/speedifysdk.c forward every native method of
 * com.zaldera.speedifysdk.NativeCalls to the static method of the same name here.
 *
 * It speaks the wire format the SDK parses: commands come in through sendRawMessage(name, json),
 * reports go out as OnMessage(name, "[name, data]") to every listener inside startSDKEventThread,
 * each on its own event-loop thread, for the names subscribed with subscribeRawMessage. Every
 * report is computed from the commands received: accounts (kept in engine.json under the data dir
 * zalderaMain got), the account check, login, connect only after report_tun_fd brings a tunnel fd,
 * disconnect through tun_closed, networks from report_network_handle (losing one while connected
 * counts a failover), session and connection stats (each live connection shows a nominal
 * keep-alive rate, as no traffic flows here), the killswitch, the free plan's fixed daily
 * allowance of FREE_MINUTES_PER_DAY minutes counted on SystemClock.elapsedRealtime() while
 * connected and enforced (disconnect, OVERLIMIT, connects refused), and a paid plan only from a
 * purchased subscription in send_iap_result. Servers come from servers.json next to this class.
 */
package stubs.engine;

import android.os.SystemClock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class Engine {
    /** The free plan's daily allowance; no command or setting changes it. */
    public static final int FREE_MINUTES_PER_DAY = 60;

    static final int LOGGED_OUT = 0, LOGGING_IN = 1, LOGGED_IN = 2, AUTO_CONNECTING = 3, CONNECTING = 4,
            DISCONNECTING = 5, CONNECTED = 6, OVERLIMIT = 7;
    static final String LIFETIME_WINDOW = "4294967295";
    static final String MONTHLY = "edgewise.monthly.unlimited.1";
    static final String YEARLY = "edgewise.yearly.unlimited.1";

    static class Connection {
        final LinkedList<String[]> queue = new LinkedList<>();
        Object listener;
        boolean stopped;
    }

    static final List<Connection> connections = new ArrayList<>();
    static final Set<String> subscriptions = new HashSet<>();

    static final Object lock = new Object();
    static final List<String[]> pending = new ArrayList<>();
    static boolean running;
    static int generation;
    static String uuid;
    static File storeFile;
    static JSONObject store;
    static JSONArray directory;
    static long startWall;
    static long startElapsed;

    static int state;
    static String user;
    static JSONObject server;
    static JSONObject lastServer;
    static String sessionUUID = "";
    static boolean awaitingFd;
    static boolean tunOpen;
    static long countedUntil;
    static boolean statsEnabled;
    static final LinkedHashMap<String, JSONObject> networks = new LinkedHashMap<>();

    // ---- the SDK side: connections, subscriptions, event loops ----

    public static void createSDK(String host, int port) {
        synchronized (connections) {
            connections.add(new Connection());
        }
    }

    /** The connection goes when its event loop returns; nothing else to free. */
    public static void destroySDK() {
    }

    public static void setUuid(String id) {
        synchronized (lock) {
            uuid = id;
        }
    }

    public static void subscribeRawMessage(String name) {
        synchronized (connections) {
            subscriptions.add(name);
        }
    }

    /** Blocks, delivering the subscribed reports to listener.OnMessage until stopSDKEventThread. */
    public static void startSDKEventThread(Object listener) {
        Connection c = null;
        synchronized (connections) {
            for (Connection k : connections) {
                if (k.listener == null) {
                    c = k;
                    break;
                }
            }
            if (c == null) {
                c = new Connection();
                connections.add(c);
            }
            c.listener = listener;
        }
        try {
            Method onMessage = listener.getClass().getMethod("OnMessage", String.class, String.class);
            while (true) {
                String[] m;
                synchronized (connections) {
                    while (c.queue.isEmpty() && !c.stopped) {
                        connections.wait();
                    }
                    if (c.stopped) {
                        return;
                    }
                    m = c.queue.removeFirst();
                    if (!subscriptions.contains(m[0])) {
                        continue;
                    }
                }
                try {
                    onMessage.invoke(listener, m[0], m[1]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (NoSuchMethodException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            synchronized (connections) {
                connections.remove(c);
            }
        }
    }

    /** Makes every event loop return; connections not yet looping are dropped. */
    public static void stopSDKEventThread() {
        synchronized (connections) {
            for (Iterator<Connection> it = connections.iterator(); it.hasNext(); ) {
                Connection c = it.next();
                c.stopped = true;
                if (c.listener == null) {
                    it.remove();
                }
            }
            connections.notifyAll();
        }
    }

    static void emit(String name, Object data) {
        String payload = new JSONArray().put(name).put(data).toString();
        synchronized (connections) {
            for (Connection c : connections) {
                if (!c.stopped) {
                    c.queue.add(new String[]{name, payload});
                }
            }
            connections.notifyAll();
        }
    }

    // ---- the engine's life ----

    public static boolean daemonStopped() {
        synchronized (lock) {
            return !running;
        }
    }

    /** The apps kept out of the tunnel, one package a line; none when the engine starts. */
    public static String appBlockerSettings = "";

    public static String getAppBlockerSettings() {
        return appBlockerSettings;
    }

    /** Returns 0 (NOTRUNNING) when it starts the engine now, 32 (STARTED) when it already runs. */
    public static int zalderaMain(String filesDir, String dataDir, String sdkInt, String host, int port) {
        synchronized (lock) {
            if (running) {
                return 32;
            }
            try {
                directory = loadDirectory();
                File dir = new File(dataDir);
                dir.mkdirs();
                storeFile = new File(dir, "engine.json");
                store = storeFile.exists() ? new JSONObject(read(new FileInputStream(storeFile))) : new JSONObject();
                if (!store.has("accounts")) {
                    store.put("accounts", new JSONObject());
                }
                running = true;
                appBlockerSettings = "";
                generation++;
                state = LOGGED_OUT;
                user = null;
                server = null;
                lastServer = null;
                sessionUUID = "";
                awaitingFd = false;
                tunOpen = false;
                statsEnabled = false;
                networks.clear();
                startWall = System.currentTimeMillis();
                startElapsed = SystemClock.elapsedRealtime();

                if (uuid == null) {
                    emit("request_base_analytics", new JSONObject());
                }
                // the engine keeps the last login across restarts
                String last = store.optString("lastUser", "");
                if (accounts().has(last)) {
                    logIn(last);
                }
            } catch (Exception e) {
                throw new IllegalStateException("engine stand-in failed to start", e);
            }
            startClock(generation);
            for (String[] m : pending) {
                process(m[0], m[1]);
            }
            pending.clear();
            return 0;
        }
    }

    public static void sendRawMessage(String name, String payload) {
        synchronized (lock) {
            if (!running) {
                pending.add(new String[]{name, payload});
                return;
            }
            process(name, payload);
        }
    }

    /** Checks the allowance about every 100 ms, so it runs out while nobody sends a command. */
    static void startClock(final int gen) {
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                    synchronized (lock) {
                        if (!running || generation != gen) {
                            return;
                        }
                        try {
                            tick();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }, "engine-clock");
        t.setDaemon(true);
        t.start();
    }

    static void process(String name, String payload) {
        try {
            JSONObject data = new JSONObject();
            if (payload != null && payload.startsWith("{")) {
                data = new JSONObject(payload);
            }
            tick();
            switch (name) {
                case "exit":
                    checkpoint();
                    save();
                    running = false;
                    generation++;
                    break;
                case "account_check":
                    if (accounts().has(data.optString("username"))) {
                        emit("report_account_check_result", new JSONObject().put("type", 0));
                    } else {
                        emit("report_account_check_result", new JSONObject().put("type", 3).put("createType", "create"));
                    }
                    break;
                case "account_create":
                    accountCreate(data.optString("username"), data.optString("password"));
                    break;
                case "login":
                    login(data.optString("username"), data.optString("password"));
                    break;
                case "server_auto_connect":
                    connect(data.optString("server"));
                    break;
                case "report_tun_fd":
                    tunFd(data.optString("tunfd", "-1"), data.optString("error"));
                    break;
                case "server_disconnect":
                    if (state == AUTO_CONNECTING || state == CONNECTING || state == CONNECTED) {
                        checkpoint();
                        setState(DISCONNECTING);
                        awaitingFd = false;
                        emit("tun_closed", new JSONObject());
                        if (!tunOpen) {
                            disconnected();
                        }
                    }
                    break;
                case "tun_closed":
                    tunOpen = false;
                    if (state == DISCONNECTING) {
                        disconnected();
                    } else if (state == CONNECTED) {
                        checkpoint();
                        disconnected();
                    }
                    break;
                case "report_network_handle":
                    networkHandle(data.optString("handle"), data.optString("ifname", data.optString("iface")), data.optString("type"));
                    break;
                case "stat_subscribe":
                    statsEnabled = data.optBoolean("enable");
                    if (statsEnabled) {
                        emitSessionStats();
                        emitConnectionStats();
                    }
                    break;
                case "set_privacy_killswitch":
                    store.put("killswitch", data.optBoolean("killswitch"));
                    save();
                    emitPrivacySettings();
                    break;
                case "set_startup_connect":
                    store.put("startup_connect", data.optBoolean("connect"));
                    save();
                    emitConnectionSettings();
                    break;
                case "set_connection_secondary_speed_activation":
                    store.put("secondary_speed", data.optDouble("speed", 0));
                    save();
                    emitConnectionSettings();
                    break;
                case "send_iap_result":
                    iapResult(data.optJSONObject("data"));
                    break;
                case "request_current_state":
                    emitState();
                    break;
                case "request_accounting_data":
                    if (user != null) {
                        emitAccounting();
                    }
                    break;
                case "request_networks":
                    emitNetworks();
                    break;
                case "request_connected_server":
                    if (state == CONNECTED) {
                        emitConnectedServer();
                    }
                    break;
                case "request_directory":
                    JSONArray dir = new JSONArray();
                    for (int i = 0; i < directory.length(); i++) {
                        JSONObject s = directory.getJSONObject(i);
                        dir.put(new JSONObject().put("country", s.getString("country")).put("city", s.getString("city")).put("num", s.getString("num")));
                    }
                    emit("report_directory", dir);
                    break;
                case "request_privacy_settings":
                    emitPrivacySettings();
                    break;
                case "request_connection_settings":
                    emitConnectionSettings();
                    break;
                default:
                    // commands for features the app never reads go unanswered
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // ---- accounts and plans ----

    static JSONObject accounts() throws JSONException {
        return store.getJSONObject("accounts");
    }

    static JSONObject account() throws JSONException {
        return accounts().getJSONObject(user);
    }

    static void accountCreate(String username, String password) throws JSONException {
        if (username.isEmpty() || password.isEmpty()) {
            emit("report_account_create_result", new JSONObject().put("type", 5).put("msg", "A username and a password are needed"));
        } else if (accounts().has(username)) {
            emit("report_account_create_result", new JSONObject().put("type", 5).put("msg", "This account already exists"));
        } else {
            accounts().put(username, new JSONObject().put("password", hash(password)).put("payTier", 0)
                    .put("day", today()).put("used_ms", 0L));
            save();
            emit("report_account_create_result", new JSONObject().put("type", 0));
        }
    }

    static void login(String username, String password) throws JSONException {
        JSONObject acc = accounts().optJSONObject(username);
        if (acc == null || !hash(password).equals(acc.optString("password"))) {
            dropSession();
            user = null;
            setState(LOGGING_IN);
            emit("report_login_error", new JSONObject().put("type", 3).put("msg", "Wrong username or password"));
            setState(LOGGED_OUT);
        } else if (username.equals(user) && state >= LOGGED_IN) {
            emitAccounting();
            emitState();
        } else {
            dropSession();
            logIn(username);
        }
    }

    static void logIn(String username) throws JSONException {
        user = username;
        store.put("lastUser", username);
        save();
        setState(LOGGING_IN);
        tick();
        // accounting first: the main screen draws states only once it has accounting
        emitAccounting();
        setState(overlimit() ? OVERLIMIT : LOGGED_IN);
    }

    /** Ends a tunnel of the session being replaced. */
    static void dropSession() throws JSONException {
        if (state == AUTO_CONNECTING || state == CONNECTING || state == CONNECTED || state == DISCONNECTING) {
            checkpoint();
            awaitingFd = false;
            emit("tun_closed", new JSONObject());
        }
    }

    static boolean paid() throws JSONException {
        return account().optInt("payTier") > 0;
    }

    static boolean overlimit() throws JSONException {
        return user != null && !paid() && account().optLong("used_ms") >= FREE_MINUTES_PER_DAY * 60000L;
    }

    /** Only a purchased (state 0 or 1) monthly or yearly subscription with a token makes the plan paid. */
    static void iapResult(JSONObject purchase) throws JSONException {
        if (user == null) {
            return;
        }
        if (purchase != null) {
            String product = purchase.optString("productId");
            JSONArray ids = purchase.optJSONArray("productIds");
            if (ids != null && ids.length() > 0) {
                product = ids.optString(0);
            }
            int purchaseState = purchase.optInt("purchaseState", 1);
            int tier = MONTHLY.equals(product) ? 1 : YEARLY.equals(product) ? 3 : 0;
            if (tier > 0 && (purchaseState == 0 || purchaseState == 1) && !purchase.optString("purchaseToken").isEmpty()) {
                account().put("payTier", tier);
                save();
            }
        }
        emitAccounting();
        if (state == OVERLIMIT && !overlimit()) {
            setState(LOGGED_IN);
        }
    }

    /** Adds the time connected since the last call to today's use; rolls the day over. */
    static void checkpoint() throws JSONException {
        long now = SystemClock.elapsedRealtime();
        if (state == CONNECTED && user != null) {
            long d = now - countedUntil;
            if (d > 0) {
                if (!paid()) {
                    account().put("used_ms", account().optLong("used_ms") + d);
                }
                store.put("connected_ms", store.optLong("connected_ms") + d);
            }
        }
        countedUntil = now;
    }

    static void tick() throws JSONException {
        if (user == null) {
            return;
        }
        checkpoint();
        String today = today();
        if (!today.equals(account().optString("day"))) {
            account().put("day", today).put("used_ms", 0L);
            save();
            if (state == OVERLIMIT) {
                emitAccounting();
                setState(LOGGED_IN);
            }
        }
        if (state == CONNECTED && overlimit()) {
            save();
            emit("tun_closed", new JSONObject());
            setState(OVERLIMIT);
            emitAccounting();
            emitNetworks();
            emitConnectionStats();
        }
    }

    /** The engine's wall clock runs on elapsedRealtime, so a test that advances it changes the day too. */
    static String today() {
        long now = startWall + SystemClock.elapsedRealtime() - startElapsed;
        return Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault()).toLocalDate().toString();
    }

    // ---- connecting ----

    static void connect(String which) throws JSONException {
        if (user == null) {
            emit("report_connect_error", new JSONObject().put("type", 3).put("msg", "Not logged in"));
            return;
        }
        if (overlimit()) {
            emit("report_connect_error", new JSONObject().put("type", 5).put("msg", "The free minutes for today are used up"));
            setState(OVERLIMIT);
            return;
        }
        JSONObject target = null;
        if ("last".equals(which) && lastServer != null) {
            target = lastServer;
        } else {
            boolean anyCountry = which.isEmpty() || "user".equals(which) || "userpublic".equals(which) || "userprivate".equals(which)
                    || "auto".equals(which) || "last".equals(which) || "p2p".equals(which);
            for (int i = 0; i < directory.length(); i++) {
                JSONObject s = directory.getJSONObject(i);
                if ((anyCountry || s.getString("country").equalsIgnoreCase(which))
                        && (target == null || s.getInt("latencyMs") < target.getInt("latencyMs"))) {
                    target = s;
                }
            }
        }
        if (target == null) {
            emit("report_connect_error", new JSONObject().put("type", 4).put("msg", "No servers in " + which));
            return;
        }
        checkpoint();
        server = target;
        sessionUUID = UUID.randomUUID().toString();
        setState(AUTO_CONNECTING);
        setState(CONNECTING);
        awaitingFd = true;
        // enable_mobile goes first: the SDK ignores it while the tunnel request is being prepared
        emit("enable_mobile", new JSONObject().put("mobileIp", server.getString("address")));
        emit("request_tun_fd", new JSONObject()
                .put("excludeAddr", new JSONArray().put(server.getString("address")))
                .put("dnsAddrs", new JSONArray().put("10.202.0.1"))
                .put("ipv4", "10.202.0.2")
                .put("ipv4_subnet", 24)
                .put("mtu", 1280));
    }

    static void tunFd(String fd, String error) throws JSONException {
        if (!"-1".equals(fd)) {
            tunOpen = true;
            if (awaitingFd) {
                awaitingFd = false;
                lastServer = server;
                store.put("sessions", store.optLong("sessions") + 1);
                save();
                emitConnectedServer();
                setState(CONNECTED);
                countedUntil = SystemClock.elapsedRealtime();
                emitNetworks();
                emitConnectionStats();
            } else if (state != CONNECTED) {
                // nobody asked for this tunnel any more
                emit("tun_closed", new JSONObject());
            }
        } else if (awaitingFd) {
            awaitingFd = false;
            emit("report_connect_error", new JSONObject().put("type", 8)
                    .put("msg", error.isEmpty() || "null".equals(error) ? "The VPN interface could not be opened" : error));
            setState(LOGGED_IN);
        }
    }

    static void disconnected() throws JSONException {
        save();
        setState(overlimit() ? OVERLIMIT : LOGGED_IN);
        emitNetworks();
        emitConnectionStats();
    }

    // ---- networks and stats ----

    static void networkHandle(String handle, String ifname, String type) throws JSONException {
        if (!"0".equals(handle)) {
            networks.put(handle, new JSONObject().put("guid", "network-" + handle).put("type", type).put("ifname", ifname));
        } else {
            int lost = 0;
            for (Iterator<JSONObject> it = networks.values().iterator(); it.hasNext(); ) {
                JSONObject n = it.next();
                if (n.getString("type").equals(type) && (ifname.isEmpty() || ifname.equals(n.getString("ifname")))) {
                    it.remove();
                    lost++;
                }
            }
            if (lost > 0 && state == CONNECTED) {
                store.put("failovers", store.optLong("failovers") + lost);
                save();
                emitSessionStats();
            }
        }
        emitNetworks();
        emitConnectionStats();
    }

    static void emitNetworks() throws JSONException {
        int connectionState = state == CONNECTED ? 2 : (state == AUTO_CONNECTING || state == CONNECTING) ? 1 : 0;
        JSONArray list = new JSONArray();
        for (JSONObject n : networks.values()) {
            list.put(new JSONObject().put("guid", n.getString("guid")).put("type", n.getString("type"))
                    .put("connectionState", connectionState));
        }
        emit("report_networks", list);
    }

    /** Sent while stats are subscribed; the lifetime window carries the failovers. */
    static void emitSessionStats() throws JSONException {
        if (!statsEnabled) {
            return;
        }
        JSONObject lifetime = new JSONObject()
                .put("num_failovers", store.optLong("failovers"))
                .put("num_sessions", store.optLong("sessions"))
                .put("total_connected_minutes", store.optLong("connected_ms") / 60000);
        emit("report_session_stats", new JSONObject().put(LIFETIME_WINDOW, lifetime));
    }

    /** One connection per live network while connected. */
    static void emitConnectionStats() throws JSONException {
        if (!statsEnabled) {
            return;
        }
        JSONArray list = new JSONArray();
        if (state == CONNECTED) {
            for (JSONObject n : networks.values()) {
                list.put(new JSONObject().put("guid", n.getString("guid")).put("cnnct", true).put("protocol", "udp")
                        .put("remoteIp", server.getString("address")).put("sndBps", 500L).put("rcvBps", 500L).put("totBps", 1000L));
            }
        }
        emit("report_connection_stats", new JSONObject().put("connections", list)
                .put("time", startWall + SystemClock.elapsedRealtime() - startElapsed));
    }

    // ---- reports of state and settings ----

    static void setState(int s) throws JSONException {
        state = s;
        emitState();
    }

    static void emitState() throws JSONException {
        emit("report_current_state", new JSONObject().put("state", state).put("sessionUUID", sessionUUID));
    }

    /** minutesAvail is the allowance (-1 unlimited), minutesUsed today's minutes. */
    static void emitAccounting() throws JSONException {
        JSONObject a = new JSONObject().put("email", user).put("payTier", account().optInt("payTier"));
        if (paid()) {
            a.put("minutesAvail", -1).put("minutesUsed", 0);
        } else {
            a.put("minutesAvail", FREE_MINUTES_PER_DAY)
                    .put("minutesUsed", (int) Math.min(FREE_MINUTES_PER_DAY, account().optLong("used_ms") / 60000));
        }
        emit("report_accounting_data", a);
    }

    static void emitConnectedServer() throws JSONException {
        emit("report_connected_server", new JSONObject().put("country", server.getString("country"))
                .put("city", server.getString("city")).put("num", server.getString("num")).put("private", "no")
                .put("publicIP", server.getJSONArray("publicIP")));
    }

    static void emitPrivacySettings() throws JSONException {
        emit("report_privacy_settings", new JSONObject().put("killswitch", store.optBoolean("killswitch"))
                .put("dns_addresses", new JSONArray()).put("crash_reports", false).put("do_not_store_credentials", false));
    }

    static void emitConnectionSettings() throws JSONException {
        emit("report_connection_settings", new JSONObject().put("enable_default_route", true)
                .put("disconnect_on_exit", false).put("allow_tunnel_bypass", false)
                .put("startup_connect", store.optBoolean("startup_connect"))
                .put("connection_secondary_speed_activation", store.optDouble("secondary_speed", 0)));
    }

    // ---- files ----

    static JSONArray loadDirectory() throws Exception {
        InputStream in = Engine.class.getResourceAsStream("servers.json");
        if (in == null) {
            throw new IllegalStateException("stubs/engine/servers.json is not on the class path");
        }
        return new JSONObject(read(in)).getJSONArray("servers");
    }

    static void save() {
        try {
            storeFile.getParentFile().mkdirs();
            FileOutputStream out = new FileOutputStream(storeFile);
            out.write(store.toString().getBytes(StandardCharsets.UTF_8));
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n = in.read(buf); n > 0; n = in.read(buf)) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    static String hash(String password) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(password.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
