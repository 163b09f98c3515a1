/*
 * Relays messages between the native daemon and the Android side of the SDK. Incoming messages
 * arrive through the NativeCalls.Listener method OnMessage. handleMessage parses each payload as a
 * JSON array and passes the method name and the element at index 1 to onEvent. handleState,
 * handleConnectedServer and handleSettings turn payloads into one of two outputs, chosen by
 * useBroadcast: stored preferences plus local broadcasts, or direct calls on the VpnSdk callback.
 * Outgoing messages go through send, which holds them in pendingMessages while ready is false.
 * start runs an SdkStarter on the shared executor; shutdown stops the native event thread.
 */
package com.zaldera.speedifysdk;

import android.content.Context;
import android.content.Intent;

import app.zaldera.sdk.AppLogger;
import app.zaldera.sdk.AppResourceIds;
import app.zaldera.sdk.CityLocationLabel;
import app.zaldera.sdk.ConnectionState;
import app.zaldera.sdk.DataUsage;
import app.zaldera.sdk.ErrorCode;
import app.zaldera.sdk.ExecutorHolder;
import app.zaldera.sdk.RouteCalculator;
import app.zaldera.sdk.LocalBroadcasts;
import app.zaldera.sdk.NetworkType;
import app.zaldera.sdk.NotificationPresenter;
import app.zaldera.sdk.PortForward;
import app.zaldera.sdk.PreferencesStore;
import app.zaldera.sdk.Protocol;
import app.zaldera.sdk.SdkStarter;
import app.zaldera.sdk.ServerList;
import app.zaldera.sdk.VpnSdk;
import app.zaldera.sdk.TrafficMode;
import app.zaldera.sdk.TransportProtocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Websocket implements NativeCalls.Listener  {
    public static AppLogger log = new AppLogger(Websocket.class);
    /**
     * Shared class-wide monitor that guards the lazy initialisation of both loopbackAddress and
     * userPort, so concurrent first calls compute each value once.
     */
    public static Object lock = new Object();

    /**
     * Outgoing message captured by send while the connection is not ready: the method name plus
     * the raw value, which is later turned into text with toString.
     */
    public static class PendingMessage {
        public String name;
        public Object value;
    }

    public boolean exiting = false;
    /**
     * Picks the reporting path for every handler: true stores preferences and sends local
     * broadcasts, false calls methods on VpnSdk.callback instead.
     */
    public boolean useBroadcast = true;
    /**
     * Read by send under synchronized(this); while false, outgoing messages are queued rather than
     * sent.
     */
    public boolean ready = false;
    public LinkedList<PendingMessage> pendingMessages = new LinkedList<>();

    public static String loopbackAddress = null;
    /**
     * Derives a per-app loopback address from the app uid and caches it after the first call. If
     * the uid lookup throws, the value falls back to 127.0.0.1.
     */
    public static String getLoopbackAddress() { // 127.a.b.1
        synchronized (lock) {
            if (loopbackAddress == null) {
                int loopbackaddr = 0;
                try {
                    int uid = android.os.Process.myUid();
                    // The remainder drops the Android user part of the uid, leaving the per-user
                    // app id. Example: uid 10123 gives 10123.
                    loopbackaddr = uid % 100000;
                }
                catch (Exception e) {
                    if(log.logger != null)
                        log.logger.error("failed to get application uid", e);
                }

                Integer b = (loopbackaddr & 0xff00) >> 8;
                Integer c = (loopbackaddr & 0x00ff) >> 0;

                loopbackAddress = "127." + b.toString() + "." + c.toString() + ".1";
            }
            return loopbackAddress;
        }
    }

    public static Integer userPort = null;
    /**
     * Derives a per-user port and caches it after the first call: 9330 plus the Android user id
     * modulo 3000, so ports range from 9330 to 12329.
     */
    public static int getUserPort()
    {
        synchronized (lock) {
            if (userPort == null) {
                int userOffset = 0;
                try {
                    // Integer division keeps only the user id. Example: uid 1010123 gives user 10
                    // and port 9340; the primary user (uid below 100000) gets 9330.
                    int userId = android.os.Process.myUid() / 100000;
                    userOffset = userId % 3000;
                } catch (Exception e) {
                    if(log.logger != null)
                        log.logger.error("failed to get user serial", e);
                }
                userPort = 9330 + userOffset;
            }
            return userPort;
        }
    }

    /**
     * Converts a connected-server report into a CityLocationLabel, or null when data is null. It
     * then either broadcasts the label as the foreground-notification "server_name" extra (an
     * empty string for null) or passes it to the callback's onConnectedServer.
     */
    public void handleConnectedServer(JSONObject data) {
        final CityLocationLabel location;

        try {
            if(data != null) {
                String country = data.has("country") ? data.getString("country") : "";
                boolean isPrivate;
                if (data.has("private")) {
                    // Any value other than the exact string "no" counts as private, including an
                    // empty string.
                    isPrivate = !"no".equals(data.getString("private"));
                } else {
                    isPrivate = false;
                }

                // Example: a private server reported with country "privateus" becomes "us"; the
                // length of "private" is 7.
                if (isPrivate && country.startsWith("private")) {
                    country = country.substring(7); //remove the prefix literal string
                }

                boolean torrents = data.has("torrent") && !"no".equals(data.getString("torrent"));
                String city = data.has("city") ? data.getString("city") : "";
                int serverNumber = data.has("num") ? Integer.parseInt(data.getString("num")) : 0;
                ArrayList<String> ips = new ArrayList<String>();

                if (data.has("publicIP")) {
                    JSONArray pips = data.getJSONArray("publicIP");
                    for (int i = 0; i < pips.length(); i++) {
                        ips.add(pips.getString(i));
                    }
                }

                location = new CityLocationLabel(country, city, serverNumber, isPrivate);
            } else {
                location = null;
            }

            final VpnSdk sdk = VpnSdk.getInstance();
            if (useBroadcast) {                
                // Without an SDK instance there is no context to broadcast with, so the update is
                // dropped.
                if (sdk != null) {
                    Intent intent = new Intent(getResourceString(AppResourceIds.BROADCAST_UPDATE_FOREGOUND_NOTIFICATION));
                    if (location != null) {
                        intent.putExtra("server_name", location.label);
                    } else {
                        intent.putExtra("server_name", "");
                    }
                    LocalBroadcasts.deliverLocalBroadcast(getContext(), intent);
                }
            } else {
                if (sdk == null) return;
                try {
                    ((NotificationPresenter) sdk.callback).onConnectedServer(location);
                }
                catch (Exception e) {
                    if(log.logger != null)
                        log.logger.error("failed in OnConnectedServer", e);
                }
            }
        }
        catch(JSONException e) {
            if(log.logger != null)
                log.logger.error("Exception in report_connected_server handler", e);
        }
    }

    /**
     * In broadcast mode, stores three boolean preferences, each defaulting to true when its key is
     * absent. Otherwise, builds a ServerList and hands it to the callback's onSettings. In that
     * path, a wrongly typed value for any key read with getBoolean, getDouble or getString throws
     * to the outer catch, so onSettings is skipped for the whole message.
     */
    public void handleSettings(JSONObject data) {
        if (useBroadcast) {
            try {
                PreferencesStore.putValue("enable_default_route", Boolean.valueOf(data.has("enable_default_route") ? data.getBoolean("enable_default_route") : true));
                PreferencesStore.putValue("disconnect_on_exit", Boolean.valueOf(data.has("disconnect_on_exit") ? data.getBoolean("disconnect_on_exit") : true));
                PreferencesStore.putValue("allow_tunnel_bypass", Boolean.valueOf(data.has("allow_tunnel_bypass") ? data.getBoolean("allow_tunnel_bypass") : true));
            }
            catch (Exception e) {
                if(log.logger != null)
                    log.logger.error("Failed to process report_connection_settings error", e);
            }
        } else {
            try {
                ServerList settings = new ServerList();

                if (data.has("algorithm") && !data.isNull("algorithm")) {
                    String algorithm = data.getString("algorithm");
                    TrafficMode mode;
                    if (algorithm.equals("VMM") || algorithm.equals("SP")) {
                        mode = TrafficMode.SPEED;
                    } else if (algorithm.equals("RD")) {
                        mode = TrafficMode.REDUNDANT;
                    } else if (algorithm.equals("STR")) {
                        mode = TrafficMode.STREAMING;
                    }
                }
                
                if (data.has("encrypted") && !data.isNull("encrypted")) {
                    boolean enabled = data.getBoolean("encrypted");
                }

                // featureFlags is null when per-connection encryption is off or not reported, and
                // a map (possibly empty) when it is on.
                if (data.has("perconn_encryption") && !data.isNull("perconn_encryption")) {
                    boolean perconnEncryption = data.getBoolean("perconn_encryption");
                    if (perconnEncryption == false) {
                        settings.featureFlags = null;
                    } else {
                        settings.featureFlags = new HashMap<>();

                        if (data.has("perconn_encryption_settings")) {
                            JSONObject obj = data.getJSONObject("perconn_encryption_settings");
                            Iterator<String> iter = obj.keys();
                            while (iter.hasNext()) {
                                String key = iter.next();
                                try {
                                    // A key whose value is not a boolean is logged and skipped;
                                    // the remaining keys are still read.
                                    settings.featureFlags.put(key, obj.getBoolean(key));
                                } catch (JSONException e) {
                                    if(log.logger != null)
                                        log.logger.error("failed parsing perconn_encryption_settings", e);
                                }
                            }
                        }
                    }
                } else {
                    settings.featureFlags = null;
                }

                if (data.has("exclude_private_ip") && !data.isNull("exclude_private_ip")) {
                    boolean excludePrivateIP = data.getBoolean("exclude_private_ip");
                }

                if (data.has("enable_default_route") && !data.isNull("enable_default_route")) {
                    boolean enableDefaultRoute = data.getBoolean("enable_default_route");
                }

                if (data.has("custom_exclude_ip_ranges") && !data.isNull("custom_exclude_ip_ranges")) {
                    JSONArray jsonelements = data.getJSONArray("custom_exclude_ip_ranges");


                    ArrayList<RouteCalculator.Cidr> ipranges = new ArrayList<>();

                    for (int i = 0; i < jsonelements.length(); i++) {
                        String jsonelement = jsonelements.getString(i);
                        String[] parts = jsonelement.split("/");
                        RouteCalculator.Cidr iprange;

                        if (parts.length == 2) {
                            int prefix = 32;//default prefix is 32 if not specified.
                            try {
                                prefix = Integer.parseInt(parts[1]);
                            } catch (NumberFormatException ignore) {

                            }
                            iprange = new RouteCalculator.Cidr(parts[0], prefix);
                        } else {
                            iprange = new RouteCalculator.Cidr(jsonelement, 32);
                        }

                        ipranges.add(iprange);
                    }
                }

                if (data.has("jumbo_packets") && !data.isNull("jumbo_packets")) {
                    boolean jumboPackets = data.getBoolean("jumbo_packets");
                }

                if (data.has("connection_secondary_speed_activation") && !data.isNull("connection_secondary_speed_activation")) {
                    double secondarySpeedActivation = data.getDouble("connection_secondary_speed_activation");
                }

                if (data.has("transport_mode") && !data.isNull("transport_mode")) {
                    String protocol = data.getString("transport_mode");
                    TransportProtocol transport;
                    if (protocol.equals("tcp"))
                        transport = TransportProtocol.TCP;
                    else if (protocol.equals("udp"))
                        transport = TransportProtocol.UDP;
                    else if (protocol.equals("https"))
                        transport = TransportProtocol.HTTPS;
                    else
                        transport = TransportProtocol.AUTO;
                }

                if (data.has("allow_chacha_encryption")) {
                    boolean chacha = data.getBoolean("allow_chacha_encryption");
                }

                if (data.has("disconnect_on_exit")) {
                    boolean disconnect = data.getBoolean("disconnect_on_exit");
                }

                // forwardedPorts is always a non-null list when onSettings runs, and is empty if
                // forward_ports is absent or null.
                settings.forwardedPorts = new ArrayList<>();
                if (data.has("forward_ports") && !data.isNull("forward_ports")) {
                    // A malformed entry stops parsing at that point. Entries already added stay in
                    // the list, and onSettings is still called.
                    try {
                        JSONArray arr = data.getJSONArray("forward_ports");

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject jsonElement = arr.getJSONObject(i);
                            PortForward portForward = new PortForward();
                            int port = jsonElement.getInt("port");

                            String proto = jsonElement.getString("proto");
                            Protocol protocol = null;
                            // Any proto other than "tcp" or "udp" leaves protocol null on the
                            // PortForward.
                            if ("tcp".equals(proto)) {
                                protocol = Protocol.TCP;
                            } else if ("udp".equals(proto)) {
                                protocol = Protocol.UDP;
                            }

                            portForward.port = port;
                            portForward.protocol = protocol;
                            settings.forwardedPorts.add(portForward);
                        }
                    } catch (Exception e) {
                        if(log.logger != null)
                            log.logger.error("failed to parse forward ports", e);
                    }
                }

                // Unlike the other values in this path, startup_connect is also persisted to
                // preferences.
                if (data.has("startup_connect")) {
                    boolean startup = data.getBoolean("startup_connect");
                    PreferencesStore.putValue("startup_connect", Boolean.valueOf(startup));
                }

                if (data.has("allow_tunnel_bypass")) {
                    boolean allow = data.getBoolean("allow_tunnel_bypass");
                }

                if (data.has("header_compress") && !data.isNull("header_compress")) {
                    boolean headerCompress = data.getBoolean("header_compress");
                }

                try {
                    final VpnSdk sdk = VpnSdk.getInstance();
                    if (sdk == null) return;

                    ((NotificationPresenter) sdk.callback).onSettings(settings);
                } catch (Exception e) {
                    if(log.logger != null)
                        log.logger.error("failed in OnSettings()", e);
                }
            } catch (Exception e) {
                if(log.logger != null)
                    log.logger.error("Failed to process report_connection_settings error", e);
            }
        }
    }

    /**
     * Reads the numeric state. In broadcast mode it stores it in preferences and sends it as the
     * "state" extra of a foreground-notification broadcast. Otherwise it maps the code through
     * ConnectionState.fromCode and calls the callback's onStateChanged. A missing or non-integer
     * "state" is logged and nothing is reported.
     */
    public void handleState(JSONObject data) {
        try {
            int state = data.getInt("state");
            final VpnSdk sdk = VpnSdk.getInstance();

            if (useBroadcast) {
                // Store -1 first so that writing the state always counts as a change.
                PreferencesStore.putValue("vpnState", -1);
                PreferencesStore.putValue("vpnState", Integer.valueOf(state));

                // The session UUID is kept only for states at or above AUTO_CONNECTING; lower
                // states leave the last stored UUID in place.
                if (data.has("sessionUUID") && state >= ConnectionState.AUTO_CONNECTING.code) {
                    PreferencesStore.putValue("lastSessionUUID", data.getString("sessionUUID"));
                }

                if (sdk != null) {
                    Intent intent = new Intent(getResourceString(AppResourceIds.BROADCAST_UPDATE_FOREGOUND_NOTIFICATION));
                    intent.putExtra("state", state);
                    LocalBroadcasts.deliverLocalBroadcast(getContext(), intent);
                }
            } else {
                if (sdk == null) return;
                try {
                    sdk.callback.onStateChanged(ConnectionState.fromCode(state));
                } catch (Exception e) {
                    if(log.logger != null)
                        log.logger.error("failed in OnState", e);
                }
            }
        }
        catch(JSONException e) {
            if(log.logger != null)
                log.logger.error("Exception in report_current_state handler", e);
        }
    }

    /**
     * Empty listener hooks: handleMessage routes every parsed message to onEvent, so events go
     * nowhere unless a subclass overrides it.
     */
    public void onReady() { }

    public void onEvent(final String method, final JSONObject data, final JSONArray array) { }

    /**
     * Each key that is present is checked to be readable as a long. A value that is not numeric is
     * logged, and the same DataUsage instance is still returned.
     */
    public DataUsage parseDataUsage(JSONObject data) {
        DataUsage dataUsage = new DataUsage();

        try {
            if (data.has("usage"))
                data.getLong("usage");

            if (data.has("max"))
                data.getLong("max");

            if (data.has("resetDay"))
                data.getLong("resetDay");

            if (data.has("usageDaily"))
                data.getLong("usageDaily");

            if (data.has("maxDaily"))
                data.getLong("maxDaily");

            if (data.has("boostDaily"))
                data.getLong("boostDaily");

            if (data.has("overlimitRate"))
                data.getLong("overlimitRate");

            return dataUsage;

        } catch (Exception e) {
            if(log.logger != null)
                log.logger.error("failed parsing data usage information", e);
        }

        return dataUsage;
    }

    public void OnMessage(String method, String payload) {
        handleMessage(method, payload);
    }

    /**
     * Expects a payload such as ["name", {...}] or ["name", [...]]. Only index 1 is used: the opt*
     * getters return null when the element has another type, so at most one of data and array is
     * non-null. Both stay null when payload is null or unparsable, and onEvent is still called.
     */
    public void handleMessage(String method, String payload) {
        JSONObject data = null;
        JSONArray array = null;

        if (payload != null) {
            try {
                JSONArray parsed = new JSONArray(payload);
                data = parsed.optJSONObject(1);
                array = parsed.optJSONArray(1);
            }
            catch (Exception e) {
                if(log.logger != null)
                    log.logger.error("failed to parse json message", e);
            }
        }

        try {
            Context ctx = getContext();
            if (ctx != null && "com.zaldera.speedifyandroid".equals(ctx.getPackageName())) {
                VpnSdk.getInstance();
            }
        } catch (Exception e) {
            if(log.logger != null)
                log.logger.error("failed to process sdk.onMessage", e);
        }

        // Exceptions from onEvent are logged here, so one failing handler never propagates back
        // into the native caller.
        try {
            onEvent(method, data, array);
        } catch (Exception e) {
            if(log.logger != null)
                log.logger.error("exception handling websocket message", e);
        }
    }

    /**
     * Only the ready check and the queueing run under the lock. The native send happens outside
     * it, and a null value is sent as a null payload.
     */
    public void send(String name, Object value) {
        try {
            synchronized (this) {
                if (!ready) {
                    PendingMessage pm = new PendingMessage();
                    pm.name = name;
                    pm.value = value;
                    pendingMessages.add(pm);
                    return;
                }
            }

            NativeCalls.sendRawMessage(name, value != null ? value.toString() : null);
        }
        catch (Exception e) {
            if(log.logger != null)
                log.logger.error("failed to handle send", e);
        }
    }

    /**
     * Sets exiting before anything else. The "exit" message to the daemon is sent only in
     * broadcast mode, while the native event thread is stopped in both modes.
     */
    public void shutdown() {
        exiting = true;
        if (useBroadcast) {
            if(log.logger != null)
                log.logger.debug("Sending Exit message to daemon");
            NativeCalls.sendRawMessage("exit", null);
        }

        NativeCalls.stopSDKEventThread();
        if(log.logger != null)
            log.logger.debug("Destroying Websocket service");
    }
    /**
     * Returns null when no VpnSdk instance exists, so callers such as getResourceString must
     * handle a missing context.
     */
    public Context getContext() {
        Context ctx;
        final VpnSdk sdk = VpnSdk.getInstance();
        if (sdk == null) {
            ctx = null;
        } else {
            ctx = sdk.getContext();
        }

        return ctx;
    }

    /**
     * Falls back to an empty string without a context. For example, the broadcast actions built
     * from it would then be empty.
     */
    public String getResourceString(int resourceId) {
        Context context = getContext();
        if (context != null) {
            return context.getString(resourceId);
        } else {
            return "";
        }
    }

    /**
     * Accepts plain text or "{{resourceName}}|{json}". In the second form, resourceName is looked
     * up as a string resource and each {key} in it is replaced by the JSON value. Example:
     * "{{msg}}|{\"n\":3}" turns "{n} left" into "3 left". Product-name substitution is applied in
     * every branch.
     */
    public String translate(String str) {
        try {
            if (str.startsWith("{{") && str.indexOf("}}") != -1) {
                String resourceIdStr = str.substring(2, str.indexOf("}}"));
                int id;
                if (VpnSdk.getInstance() != null) {
                    Context context = getContext();
                    // getIdentifier returns 0 for an unknown name, and getString(0) then throws
                    // Resources.NotFoundException. The outer catch turns that into the original
                    // string with the product name replaced.
                    id = context.getResources().getIdentifier(resourceIdStr, "string", context.getPackageName());
                    String translated = getResourceString(id);

                    try {
                        // Replacements apply only when the first "|" sits immediately after "}}".
                        // Any other layout keeps the resource text unchanged.
                        if (str.indexOf("|") == str.indexOf("}}") + 2) {
                            String replacementsStr = str.substring(str.indexOf("|") + 1);
                            JSONObject replacements = new JSONObject(replacementsStr);
                            for (Iterator<String> iter = replacements.keys(); iter.hasNext(); ) {
                                String key = iter.next();
                                try {
                                    translated = translated.replace("{" + key + "}", replacements.get(key).toString());
                                } catch (JSONException e) {
                                    if(log.logger != null)
                                        log.logger.error("failed parsing replacement key", e);
                                }
                            }
                        }
                    } catch (JSONException e) {
                        if(log.logger != null)
                            log.logger.error("failed parsing replacements", e);
                    }

                    str = replaceProductName(translated);
                } else {
                    // With no SDK instance there are no resources, so the bare resource name is
                    // returned in place of translated text.
                    str = replaceProductName(resourceIdStr);
                }
            } else {
                str = replaceProductName(str);
            }
        }
        catch (Exception e) {
            if(log.logger != null)
                log.logger.error("failed to translate message", e);
            // For a null input, replaceProductName also catches its own failure and returns null,
            // so translate(null) yields null.
            str = replaceProductName(str);
        }

        return str;
    }

    /**
     * Replaces every "{zalderaProductName}" with sdk.productName. Without an SDK instance, or on
     * failure, the input is returned unchanged.
     */
    public String replaceProductName(String str) {
        try {
            final VpnSdk sdk = VpnSdk.getInstance();
            if (sdk != null) {
                str = str.replace("{zalderaProductName}", sdk.productName);
            }
        }
        catch (Exception e){
            if(log.logger != null)
                log.logger.error("failed to replace message", e);
        }

        return str;
    }

    /**
     * Clears exiting and hands startup to an SdkStarter running on ExecutorHolder.executor, so
     * this method returns before the native side is up.
     */
    public void start() {
        if(log.logger != null)
            log.logger.debug("Creating Websocket service");

        exiting = false;
        SdkStarter starter;
        int portToUse;
        // Uses the SDK's configured port, or VpnSdk.defaultPort when no instance exists yet.
        final VpnSdk sdk = VpnSdk.getInstance();
        if(sdk ==null) {
            portToUse = VpnSdk.defaultPort;
        } else {
            portToUse = sdk.port;
        }
        starter= new SdkStarter(this, portToUse);
        ExecutorHolder.executor.execute(starter);
    }

    /**
     * Maps daemon error codes 1 to 8 to ErrorCode values. Zero, negatives and any unknown code all
     * map to ErrorCode.OK.
     */
    public ErrorCode toErrorType(int type) {
        switch (type) {
            case 1:
                return ErrorCode.NETWORK;
            case 2:
                return ErrorCode.SERVER;
            case 3:
                return ErrorCode.CREDENTIAL;
            case 4:
                return ErrorCode.DIRECTORY;
            case 5:
                return ErrorCode.ACCOUNT;
            case 6:
                return ErrorCode.RATELIMITED;
            case 7:
                return ErrorCode.TOKEN_EXPIRED;
            case 8:
                return ErrorCode.VPN_ADAPTER;
            default:
                return ErrorCode.OK;
        }
    }

    /**
     * Matching is exact and case-sensitive, so a label such as "wifi" maps to UNKNOWN. A null
     * argument throws NullPointerException from the string switch.
     */
    public NetworkType toNetworkType(String networkType) {
        switch (networkType) {
            case "Loopback":
                return NetworkType.LOOPBACK;
            case "Wi-Fi":
                return NetworkType.WIFI;
            case "Ethernet":
                return NetworkType.ETHERNET;
            case "Cellular":
                return NetworkType.CELLULAR;
            case "Bluetooth":
                return NetworkType.BLUETOOTH;
            case "VPN":
                return NetworkType.VPN;
            default:
                return NetworkType.UNKNOWN;
        }
    }
}
