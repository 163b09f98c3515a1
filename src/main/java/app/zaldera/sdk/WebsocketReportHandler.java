/*
 * Turns report messages into typed results for the SDK callback. onReady registers a fixed set of
 * report names through NativeCalls. onEvent switches on the name of each incoming report, then
 * either parses the JSON inline or hands it to one of the public final report methods. Every path
 * ends by fetching VpnSdk.getInstance() and calling one method on its callback, or skipping that
 * call when the instance is null. Parse failures and callback failures are caught in separate
 * blocks and logged only when log.logger is non-null. start must run first, because it assigns the
 * log field that all of those catch blocks read.
 */
package app.zaldera.sdk;

import android.os.Build;

import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.Websocket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every handler below is public and final, so it can be called directly with a payload as well as
 * through onEvent, but a subclass cannot replace its parsing. Handlers build a fresh result object
 * on each call and keep no state between reports besides the shared log.
 */
public class WebsocketReportHandler extends Websocket {

    @Override
    public void start() {
        // Both fields are assigned before super.start() is called, so any use of them during the
        // base start already sees broadcasting off and the logger of this class.
        useBroadcast = false;
        log = new AppLogger(WebsocketReportHandler.class);

        super.start();
    }

    @Override
    public void onEvent(String type, JSONObject jsonObject, JSONArray jsonArray) {

        switch (type) {
            case "report_connected_server":
                handleConnectedServer(jsonObject);
                break;
            case "report_current_state":
                handleState(jsonObject);
                break;
            // One NetworkInfo is built per array element, in array order, with name from guid and
            // info from the type string. A null array, an element that is not an object, or a
            // missing guid throws into the outer catch. The callback then gets no list at all
            // rather than a partial one.
            case "report_networks":
                try {
                    ArrayList<NetworkInfo> ret = new ArrayList<>();
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject c = (JSONObject) jsonArray.get(i);

                        NetworkInfo n = new NetworkInfo();
                        n.name = c.getString("guid");
                        // A missing state falls back to 0, which selects the first
                        // NetworkConnectionState constant.
                        int connectionState = c.has("connectionState") ? c.getInt("connectionState") : 0;
                        // A connectionState below zero or past the last constant throws
                        // ArrayIndexOutOfBoundsException here. The outer catch logs it, and the
                        // whole network report is dropped.
                        NetworkConnectionState status = NetworkConnectionState.values()[connectionState];
                        // When type is absent, toNetworkType is called with null rather than with
                        // an empty string.
                        n.info = toNetworkType(c.has("type") ? c.getString("type") : null);
                        if (c.has("ssid"))
                            c.getString("ssid");
                        // limits must be a JSON object when present; any other value makes
                        // getJSONObject throw and ends the report in the outer catch.
                        if (c.has("limits"))
                            parseDataUsage(c.getJSONObject("limits"));
                        if (c.has("rateLimit"))
                            c.getLong("rateLimit");

                        ActivationPolicy actType = ActivationPolicy.ALWAYS;
                        int priority = c.has("priority") ? c.getInt("priority") : 0;
                        switch (priority) {
                            case 1:
                                actType = ActivationPolicy.SECONDARY;
                                break;
                            case 2:
                                actType = ActivationPolicy.BACKUP;
                                break;
                            case 99:
                                actType = ActivationPolicy.SPEEDTEST;
                                break;
                            case 100:
                                actType = ActivationPolicy.NEVER;
                                break;
                        }
                        ret.add(n);
                    }

                    // The callback call sits in its own try, so an exception from the consumer is
                    // logged with a different message and never reaches the outer parse catch. The
                    // same two-level shape repeats in every handler below.
                    try {
                        VpnSdk sdk = VpnSdk.getInstance();
                        // getInstance may return null; the parsed list is then dropped without a
                        // callback and without a log line.
                        if (sdk != null)
                            sdk.callback.onConnectionInfo(ret);
                    } catch (Exception e) {
                        // When log.logger is null, the exception is swallowed with no output at
                        // all; every catch in this class follows the same rule.
                        if (log.logger != null)
                            log.logger.error("failed in OnAdaptersList" , e);
                    }
                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("Failed to process networks", e);
                }
                break;

            case "report_session_stats":
                try {
                    // TimeWindows always gets a fresh, non-null entries list, so an empty stats
                    // object produces an empty list passed to onSessionStats rather than no
                    // callback.
                    TimeWindows ret = new TimeWindows();
                    ret.entries = new ArrayList<>();
                    // The keys are window identifiers and must be decimal integers. For example,
                    // key "3600" gives period 3600. A non-numeric key throws and drops every
                    // window. No sorting happens here, so entries follow the iteration order of
                    // the JSON object.
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // A window value that is not an object throws here and drops every window.
                        // parseSessionStats catches errors inside the window body itself and
                        // returns what it filled, so a bad counter inside one window does not stop
                        // the loop.
                        TunnelStats n = parseSessionStats(jsonObject.getJSONObject(key));
                        // The period is assigned after parsing, so it always comes from the key
                        // and never from anything inside the window body.
                        n.period = Long.parseLong(key);
                        ret.entries.add(n);
                    }

                    try {
                        VpnSdk sdk = VpnSdk.getInstance();
                        if (sdk != null)
                            sdk.callback.onSessionStats(ret);
                    } catch (Exception e) {
                        if (log.logger != null)
                            log.logger.error("failed in OnSessionStats" , e);
                    }
                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("Failed to process session_stats", e);
                }
                break;

            case "report_directory":
                // A null array skips the report entirely: there is no callback and no log line.
                if (jsonArray != null) {
                 try {
                     ArrayList<LocationLabel> ret = new ArrayList<>();
                     for (int i = 0; i < jsonArray.length(); i++) {
                         JSONObject curEntry = jsonArray.getJSONObject(i);

                         String country = curEntry.getString("country");
                         boolean isPrivate = false;
                         // The prefix check is case-sensitive and strips exactly the seven
                         // characters of private. So privateUS becomes country US with isPrivate
                         // true, while PrivateUS stays unchanged and not private. A bare private
                         // leaves an empty country.
                         if (country.startsWith("private")) {
                             isPrivate = true;
                             country = country.substring("private".length());
                         }
                         String city = curEntry.getString("city");
                         // num is read as a string and parsed as a decimal int, so "12" gives 12.
                         // "12.5", "abc" or a value beyond int range throws and drops the whole
                         // directory, not just this entry. country and city are required as well,
                         // and a missing key throws the same way.
                         int count = Integer.parseInt(curEntry.getString("num"));

                         ret.add(new LocationLabel(country, city, count, isPrivate));

                     }

                     try {
                         VpnSdk sdk = VpnSdk.getInstance();
                         if (sdk != null)
                             sdk.callback.onDirectory(ret);
                     } catch (Exception e) {
                         if (log.logger != null)
                             log.logger.error("failed in OnDirectory" , e);
                     }
                 } catch (Exception e) {
                     if (log.logger != null)
                         log.logger.error("Failed to process directory", e);
                 }
                }
                break;
            case "report_accounting_data":
                // The result starts as a FREE plan with zero counters, and the JSON block below
                // only overwrites fields whose keys are present. A null payload or an empty object
                // therefore still reaches onAccountingData with these defaults.
                try {
                    AccountStatus ret = new AccountStatus();

                    Long dataUsed = 0L;
                    Long dataAvail = 0L;
                    ret.used = 0;
                    ret.limit = 0;
                    boolean isDev = false;

                    ret.plan = SubscriptionType.FREE;

                    if (jsonObject != null) {
                        String email = "";
                        if (jsonObject.has("email")) {
                            email = jsonObject.getString("email");
                        }
                        boolean isDevAuto = false;
                        if (jsonObject.has("isAutoAccount")) {
                            isDevAuto = jsonObject.getBoolean("isAutoAccount");
                        }
                        boolean isTeamAcct = false;
                        if (jsonObject.has("isTeam")) {
                            isTeamAcct = jsonObject.getBoolean("isTeam");
                        }
                        if( jsonObject.has("bytesAvail"))
                            dataAvail = jsonObject.getLong("bytesAvail");
                        if( jsonObject.has("bytesUsed"))
                            dataUsed = jsonObject.getLong("bytesUsed");
                        if( jsonObject.has("minutesAvail"))
                            ret.used = jsonObject.getInt("minutesAvail");
                        if( jsonObject.has("minutesUsed"))
                            ret.limit = jsonObject.getInt("minutesUsed");
                        // payTier 1 selects MONTHLY and 3 selects YEARLY. Every other value,
                        // including 2, resolves to FREE, the same as when the key is absent. A
                        // non-numeric payTier throws into the outer catch, so no callback is made.
                        if (jsonObject.has("payTier")) {
                            switch(jsonObject.getInt("payTier")){
                                case 1:
                                    ret.plan = SubscriptionType.MONTHLY;
                                    break;
                                case 3:
                                    ret.plan = SubscriptionType.YEARLY;
                                    break;
                                default:
                                    ret.plan = SubscriptionType.FREE;
                                    break;
                            }
                        }
                        if (jsonObject.has("periodEndDate")) {
                            // The date has its own try, so a malformed periodEndDate is logged and
                            // the accounting callback still runs.
                            try {
                                String endOfPeriod = jsonObject.getString("periodEndDate");
                                // SimpleDateFormat accepts the X pattern letter for an ISO zone
                                // offset only from API level 24 (N). On older releases the zone
                                // part is left out of the pattern, and parse, which need not
                                // consume the whole text, reads the local time in the default time
                                // zone.
                                String format = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? "yyyy-MM-dd'T'HH:mm:ss.SSSX" : "yyyy-MM-dd'T'HH:mm:ss.SSS";
                                Date d = new SimpleDateFormat(format, Locale.US)
                                        .parse(endOfPeriod);

                            } catch (Exception e) {
                                if (log.logger != null)
                                    log.logger.error("failed to parse period end date", e);
                            }
                        }
                    }

                    // The callback runs before isDev is stored, so a callback that reads isDevUser
                    // from PreferencesStore still sees the previous value. An exception from the
                    // callback is caught here and does not stop the store below.
                    try {
                        VpnSdk sdk = VpnSdk.getInstance();
                        if (sdk != null)
                            sdk.callback.onAccountingData(ret);
                    } catch (Exception e) {
                        if (log.logger != null)
                            log.logger.error("failed in OnLoginError" , e);
                    }

                    if (jsonObject != null) {
                        if (jsonObject.has("isDev")) {
                            // isDev may be a JSON number or a boolean. An Integer counts as true
                            // when non-zero, so 1 and -1 both give true. A Boolean is used as is.
                            // Any other type, such as the string "true" or a decimal 1.0 parsed as
                            // Double, stores false. The preference is written only when the key
                            // exists, so a report without isDev keeps the stored value.
                            Object devObj = jsonObject.get("isDev");
                            isDev = false;
                            if (devObj instanceof Integer) {
                                Integer intIsDev = (Integer) devObj;
                                isDev = intIsDev != 0;
                            } else if (devObj instanceof Boolean) {
                                isDev = (Boolean) devObj;
                            }

                            PreferencesStore.putValue("isDevUser", isDev);
                        }
                    }

                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("Failed to process accounting", e);
                }
                break;
            case "report_login_error":
                // A null payload throws here and is logged without a callback. msg defaults to
                // empty and the type code to 0 when missing. The code is mapped through
                // toErrorType, and the message through translate, only at the point of the
                // callback.
                try {
                    String msg = "";
                    if (jsonObject.has("msg"))
                        msg = jsonObject.getString("msg");

                    int typeCode = jsonObject.has("type") ? jsonObject.getInt("type") : 0;
                    ErrorCode errorType = toErrorType(typeCode);

                    try {
                        VpnSdk sdk = VpnSdk.getInstance();
                        if (sdk != null)
                            sdk.callback.onLoginError(errorType, translate(msg));
                    } catch (Exception e) {
                        if (log.logger != null)
                            log.logger.error("failed in OnLoginError" , e);
                    }

                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("Failed to process login error", e);
                }
                break;

            case "report_connect_error":
                // Parsed exactly like report_login_error; only the callback differs, so a change
                // to the shared payload format needs the same edit in both branches.
                try {
                    String msg = "";
                    if (jsonObject.has("msg"))
                        msg = jsonObject.getString("msg");

                    int typeCode = jsonObject.has("type") ? jsonObject.getInt("type") : 0;

                    ErrorCode errorType = toErrorType(typeCode);

                    try {
                        VpnSdk sdk = VpnSdk.getInstance();
                        if (sdk != null)
                            sdk.callback.onConnectError(errorType, translate(msg));
                    } catch (Exception e) {
                        if (log.logger != null)
                            log.logger.error("failed in OnConnectError" , e);
                    }

                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("Failed to process connect error", e);
                }
                break;

            case "report_connection_stats":
                try {
                    // The whole report is dropped, without a callback or a log line, unless
                    // connections exists, is not JSON null, and time exists. connections must be
                    // an array here, whereas the historic report uses an object keyed by guid.
                    if (jsonObject.has("connections") && !jsonObject.isNull("connections") && jsonObject.has("time")) {
                        ArrayList<ServerEntry> serverEntryList = new ArrayList<>();
                        JSONArray jsonArr = jsonObject.getJSONArray("connections");
                        for (int i = 0; i < jsonArr.length(); i++) {
                            // Each element must be an object. One bad element or a mistyped field
                            // drops the entire report through the outer catch.
                            JSONObject item = jsonArr.getJSONObject(i);
                            ServerEntry se = new ServerEntry();
                            if (item.has("bInF"))
                                item.getLong("bInF");
                            if (item.has("bInFL"))
                                item.getLong("bInFL");
                            // Only cnnct, guid and totBps are copied onto the entry. A missing key
                            // leaves that ServerEntry field as the new instance holds it.
                            if (item.has("cnnct"))
                                se.enabled = item.getBoolean("cnnct");
                            if (item.has("zzz"))
                                item.getBoolean("zzz");
                            if (item.has("guid"))
                                se.name = item.getString("guid");
                            if (item.has("key"))
                                item.getString("key");
                            if (item.has("localIp"))
                                item.getString("localIp");
                            if (item.has("lsR"))
                                item.getLong("lsR");
                            if (item.has("lsS"))
                                item.getLong("lsS");
                            if (item.has("ltMs"))
                                item.getLong("ltMs");
                            if (item.has("privateIp"))
                                item.getString("privateIp");

                            TransportProtocol p = TransportProtocol.AUTO;
                            if (item.has("protocol")) {
                                String pr = item.getString("protocol");
                                if (pr.equals("tcp"))
                                    p = TransportProtocol.TCP;
                                else if (pr.equals("udp"))
                                    p = TransportProtocol.UDP;
                                else if (pr.equals("https"))
                                    p = TransportProtocol.HTTPS;
                            }

                            if (item.has("remoteIp"))
                                item.getString("remoteIp");
                            if (item.has("totBps"))
                                se.totalBps = item.getLong("totBps");
                            if (item.has("sndBps"))
                                item.getLong("sndBps");
                            if (item.has("rcvBps"))
                                item.getLong("rcvBps");
                            if (item.has("sndEstMbps"))
                                item.getDouble("sndEstMbps");
                            if (item.has("rcvEstMbps"))
                                item.getDouble("rcvEstMbps");
                            serverEntryList.add(se);
                        }

                        // time was only checked for presence above. A value that is not a number
                        // throws here, after the list was built, and the report is dropped.
                        long timestamp = jsonObject.getLong("time");
                        ConnectionStats oc = new ConnectionStats();
                        Date t = new Date(timestamp);
                        oc.connections = serverEntryList;

                        try {
                            VpnSdk sdk = VpnSdk.getInstance();
                            if (sdk != null)
                                sdk.callback.onConnectionStats(oc);
                        } catch (Exception e) {
                            if (log.logger != null)
                                log.logger.error("failed in OnConnectionStats(live)" , e);
                        }
                    }
                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("Failed to process connections", e);
                }
                break;

            // Historic stats arrive as the array argument, and the method below catches its own
            // errors.
            case "report_historic_connection_stats":
                onHistoricConnectionStats(jsonArray);
                break;

            case "report_connection_settings":
                handleSettings(jsonObject);
                break;

            // This case and every one below it call a method further down that wraps all of its
            // work in a catch for Exception. Parse errors from these reports are therefore logged
            // inside that method and never escape onEvent.
            case "report_new_adapter_detected":
                reportNewAdapterDetected(jsonObject);
                break;

            case "report_network_overlimit":
                reportNetworkOverlimit(jsonObject);
                break;

            case "report_tester_results":
                reportTesterResults(jsonObject);
                break;

            case "report_privacy_settings":
                reportPrivacySettings(jsonObject);
                break;

            case "report_directory_url":
                reportDirectoryUrl(jsonObject);
                break;

            case "report_account_password_change_result":
                reportAccountPasswordChangeResult(jsonObject);
                break;

            case "report_account_check_result":
                reportAccountCheckResult(jsonObject);
                break;

            case "report_account_create_result":
                reportAccountCreateResult(jsonObject);
                break;

            case "report_torrent_use":
                reportTorrentUse(jsonObject);
                break;

            case "report_non_vpn_apps":
                reportNonVpnApps(jsonObject);
                break;

            case "report_setting_locked":
                reportSettingLocked(jsonObject);
                break;

            case "report_vendor_local_settings":
                reportVendorLocalSettings(jsonObject);
                break;

            case "report_vendor_remote_settings":
                reportVendorRemoteSettings(jsonObject);
                break;

            case "report_vendor_user_data":
                reportVendorUserData(jsonObject);
                break;

            case "report_localproxy_settings":
                reportLocalProxySettings(jsonObject);
                break;

            case "report_firewall_settings":
                reportFirewallSettings(jsonObject);
                break;

            case "report_captive_networks":
                reportCaptiveNetworks(jsonObject);
                break;

            case "report_localproxy_domainwatchlist_hit":
                reportLocalProxyDomainWatchlistHit(jsonObject);
                break;

            case "report_server_settings":
                reportServerSettings(jsonObject);
                break;

            case "report_streaming_stats":
                reportStreamingStats(jsonObject);
                break;

            case "report_safe_browsing_settings":
                reportSafeBrowsingSettings(jsonObject);
                break;

            case "report_safe_browsing_stats":
                reportSafeBrowsingStats(jsonObject);
                break;

            case "report_safe_browsing_lookup_error":
                reportSafeBrowsingLookupError(jsonObject);
                break;

            case "report_safe_browsing_connect_error":
                reportSafeBrowsingConnectError(jsonObject);
                break;

            case "report_safe_browsing_block":
                reportSafeBrowsingBlock(jsonObject);
                break;

            case "report_disconnect_reason":
                reportDisconnectReason(jsonObject);
                break;

            case "report_log_settings":
                reportLogSettings(jsonObject);
                break;
        }
    }

    @Override
    public void onReady() {
        NativeCalls.subscribeRawMessage("report_connected_server");
        NativeCalls.subscribeRawMessage("report_current_state");
        NativeCalls.subscribeRawMessage("report_networks");
        NativeCalls.subscribeRawMessage("report_session_stats");
        NativeCalls.subscribeRawMessage("report_directory");
        NativeCalls.subscribeRawMessage("report_accounting_data");
        NativeCalls.subscribeRawMessage("report_login_error");
        NativeCalls.subscribeRawMessage("report_connect_error");
        NativeCalls.subscribeRawMessage("report_connection_stats");
        NativeCalls.subscribeRawMessage("report_historic_connection_stats");
        NativeCalls.subscribeRawMessage("report_connection_settings");
        NativeCalls.subscribeRawMessage("report_new_adapter_detected");
        NativeCalls.subscribeRawMessage("report_network_overlimit");
        NativeCalls.subscribeRawMessage("report_tester_results");
        NativeCalls.subscribeRawMessage("report_privacy_settings");
        NativeCalls.subscribeRawMessage("report_directory_url");
        NativeCalls.subscribeRawMessage("report_account_password_change_result");
        NativeCalls.subscribeRawMessage("report_account_check_result");
        NativeCalls.subscribeRawMessage("report_account_create_result");
        NativeCalls.subscribeRawMessage("report_torrent_use");
        NativeCalls.subscribeRawMessage("report_non_vpn_apps");
        NativeCalls.subscribeRawMessage("report_setting_locked");
        NativeCalls.subscribeRawMessage("report_vendor_remote_settings");
        NativeCalls.subscribeRawMessage("report_vendor_local_settings");
        NativeCalls.subscribeRawMessage("report_vendor_user_data");
        NativeCalls.subscribeRawMessage("report_localproxy_settings");
        NativeCalls.subscribeRawMessage("report_firewall_settings");
        NativeCalls.subscribeRawMessage("report_captive_networks");
        NativeCalls.subscribeRawMessage("report_localproxy_domainwatchlist_hit");
        NativeCalls.subscribeRawMessage("report_server_settings");
        NativeCalls.subscribeRawMessage("report_streaming_stats");
        NativeCalls.subscribeRawMessage("report_safe_browsing_settings");
        NativeCalls.subscribeRawMessage("report_safe_browsing_stats");
        NativeCalls.subscribeRawMessage("report_safe_browsing_lookup_error");
        NativeCalls.subscribeRawMessage("report_safe_browsing_connect_error");
        NativeCalls.subscribeRawMessage("report_safe_browsing_block");
        NativeCalls.subscribeRawMessage("report_disconnect_reason");
        NativeCalls.subscribeRawMessage("report_log_settings");
    }

    /**
     * Builds one ConnectionStats per array entry that has a non-null connections value and a time;
     * other entries are skipped without stopping the loop. Entries are added in array order, and
     * the list goes to onConnectionStatsHistory even when it ends up empty. A null array or any
     * malformed entry throws into the outer catch, and then no history is delivered.
     */
    public final void onHistoricConnectionStats(JSONArray jsonArray) {
        try {
            ArrayList<ConnectionStats> history = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject entry = jsonArray.getJSONObject(i);
                if (entry.has("connections") && entry.has("time") && !entry.isNull("connections")) {
                    ArrayList<ServerEntry> serverEntryList = new ArrayList<>();
                    // Unlike the live report, connections here must be an object keyed by guid; an
                    // array value throws and drops the whole history. Entry order within one
                    // sample follows the key iteration of that object.
                    JSONObject connections = entry.getJSONObject("connections");
                    Iterator<String> keys = connections.keys();
                    while (keys.hasNext()) {
                        String guid = keys.next();
                        // each value is a packed string: two flag characters followed by hex fields
                        String packed = (String) connections.get(guid);
                        ServerEntry se = new ServerEntry();
                        se.name = guid;
                        // Offset 0 holds the enabled flag: exactly the character 1 means true, and
                        // anything else, such as 0 or 2, means false.
                        se.enabled = packed.substring(0, 1).equals("1");
                        packed.substring(1, 2).equals("1");
                        // totalBps is the 16 hex digits at offsets 2 to 17. For example, "10"
                        // followed by "000000000000003c" gives enabled true and totalBps 60. A
                        // value above 7fffffffffffffff throws, because parseLong does not accept
                        // unsigned hex.
                        se.totalBps = Long.parseLong(packed.substring(2, 18), 16);
                        // The remaining fields take 8, 8, 4, 2 and 2 hex digits and end at offset
                        // 42. Every packed value must therefore be at least 42 characters long,
                        // with hex digits from offset 2 to 41. A shorter string throws
                        // StringIndexOutOfBoundsException and a non-hex digit throws
                        // NumberFormatException. Either one drops the entire history, not just
                        // this connection.
                        Long.parseLong(packed.substring(18, 26), 16);
                        Long.parseLong(packed.substring(26, 34), 16);
                        Long.parseLong(packed.substring(34, 38), 16);
                        Long.parseLong(packed.substring(38, 40), 16);
                        Long.parseLong(packed.substring(40, 42), 16);
                        serverEntryList.add(se);
                    }

                    // time must be numeric; otherwise getLong throws and the history is lost.
                    long timestamp = entry.getLong("time");
                    ConnectionStats oc = new ConnectionStats();
                    Date t = new Date(timestamp);
                    oc.connections = serverEntryList;
                    history.add(oc);
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onConnectionStatsHistory(history);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnConnectionStats(historic)", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process connections", t);
        }
    }

    /**
     * Always returns a TunnelStats, never null. When a read throws, the error is logged and the
     * object comes back holding only what was set before the failure, so callers cannot tell a
     * full result from a partial one. The values placed on it are numFailovers and, for each
     * sub-object tun, packet_handler, cp_benefit or streaming that is present, a new matching
     * stats object.
     */
    public final TunnelStats parseSessionStats(JSONObject session) {
        TunnelStats ts = new TunnelStats();

        try {
            if (session.has("session_start_time"))
                session.getLong("session_start_time");
            if (session.has("bytes_recv"))
                session.getLong("bytes_recv");
            if (session.has("bytes_sent"))
                session.getLong("bytes_sent");
            if (session.has("encrypted_bytes_recv"))
                session.getLong("encrypted_bytes_recv");
            if (session.has("encrypted_bytes_sent"))
                session.getLong("encrypted_bytes_sent");
            if (session.has("max_download_mbps"))
                session.getDouble("max_download_mbps");
            if (session.has("max_upload_mbps"))
                session.getDouble("max_upload_mbps");
            if (session.has("days_since_first"))
                session.getInt("days_since_first");
            // num_failovers is the one top-level counter copied onto the result. Each counter here
            // is read with a typed getter, so a non-numeric value in any of them throws and ends
            // parsing at that point.
            if (session.has("num_failovers"))
                ts.numFailovers = session.getLong("num_failovers");
            if (session.has("num_sessions"))
                session.getLong("num_sessions");
            if (session.has("retrans_bytes"))
                session.getLong("retrans_bytes");
            if (session.has("total_connected_minutes"))
                session.getLong("total_connected_minutes");

            if (session.has("down_benefit")) {
                JSONObject down = session.getJSONObject("down_benefit");
                if (down.has("num_connections") && down.has("combined_mbps") && down.has("fastest_conn_mbps")) {
                    Integer numConnects = down.getInt("num_connections");

                    if (numConnects != 0) {
                        down.getDouble("combined_mbps");
                        down.getDouble("fastest_conn_mbps");
                    }
                }
            }
            if (session.has("up_benefit")) {
                JSONObject up = session.getJSONObject("up_benefit");
                if (up.has("num_connections") && up.has("combined_mbps") && up.has("fastest_conn_mbps")) {
                    Integer numConnects = up.getInt("num_connections");
                    if (numConnects != 0) {
                        up.getDouble("combined_mbps");
                        up.getDouble("fastest_conn_mbps");
                    }
                }
            }

            // Sub-objects are handled in the order tun, packet_handler, cp_benefit, streaming, so
            // a failure in one leaves the earlier ones set on the result and the later ones not
            // set. Each stats object is created as soon as its key is present, even when the
            // sub-object holds none of the listed counters. A value that is not an object throws
            // at getJSONObject before anything is created.
            if (session.has("tun")) {
                JSONObject tunStats = session.getJSONObject("tun");
                ts.tunnelDevice = new TunnelDeviceStats();
                if (tunStats.has("packets_in"))
                    tunStats.getLong("packets_in");
                if (tunStats.has("packets_out"))
                    tunStats.getLong("packets_out");
                if (tunStats.has("bytes_in"))
                    tunStats.getLong("bytes_in");
                if (tunStats.has("bytes_out"))
                    tunStats.getLong("bytes_out");
                if (tunStats.has("buffer_waits"))
                    tunStats.getLong("buffer_waits");
                if (tunStats.has("packet_waits"))
                    tunStats.getLong("packet_waits");
                if (tunStats.has("read_queue"))
                    tunStats.getLong("read_queue");
                if (tunStats.has("dropped_incoming"))
                    tunStats.getLong("dropped_incoming");
            }
            if (session.has("packet_handler")) {
                JSONObject pkStats = session.getJSONObject("packet_handler");
                ts.packetHandler = new PacketHandlerStats();
                if (pkStats.has("packets_in"))
                    pkStats.getLong("packets_in");
                if (pkStats.has("packets_out"))
                    pkStats.getLong("packets_out");
                if (pkStats.has("bytes_in"))
                    pkStats.getLong("bytes_in");
                if (pkStats.has("bytes_out"))
                    pkStats.getLong("bytes_out");
                if (pkStats.has("retries"))
                    pkStats.getLong("retries");
            }
            if (session.has("cp_benefit")) {
                JSONObject cppFwd = session.getJSONObject("cp_benefit");
                ts.cpBenefit = new CpBenefit();
                if (cppFwd.has("cp_detect"))
                    cppFwd.getLong("cp_detect");
                if (cppFwd.has("cp_success"))
                    cppFwd.getLong("cp_success");
            }
            if (session.has("streaming")) {
                JSONObject streams = session.getJSONObject("streaming");
                ts.streaming = new StreamingSummary();
                if (streams.has("total_failover_saves"))
                    streams.getInt("total_failover_saves");
                if (streams.has("total_speed_saves"))
                    streams.getInt("total_speed_saves");
                if (streams.has("total_redundant_saves"))
                    streams.getInt("total_redundant_saves");
                if (streams.has("total_streams"))
                    streams.getInt("total_streams");
                if (streams.has("unique_saves"))
                    streams.getInt("unique_saves");
            }
            return ts;
        } catch (Exception e) {
            if (log.logger != null)
                log.logger.error("failed parsing session stats object", e);

        }
        return ts;
    }

    /**
     * Maps the result for onAccountCheckResult. An OK code yields needsCredentials true. A
     * CREDENTIAL code is reported as OK, with needsCredentials true only when createType is
     * exactly login. Every other code passes through with needsCredentials false. For instance,
     * CREDENTIAL with any createType other than login gives OK, an empty message and false,
     * because the message is cleared whenever the final code is OK.
     */
    public final void reportAccountCheckResult(JSONObject data) {
        try {
            String msg = "";
            if (data.has("msg"))
                msg = data.getString("msg");

            int type = data.has("type") ? data.getInt("type") : 0;
            ErrorCode errorType = toErrorType(type);
            boolean needsCredentials = (errorType == ErrorCode.OK);
            if (errorType == ErrorCode.CREDENTIAL) {
                errorType = ErrorCode.OK;
                needsCredentials = "login".equals(data.has("createType") ? data.getString("createType") : "");
            }
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onAccountCheckResult(errorType, errorType == ErrorCode.OK ? "" : msg, needsCredentials);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnAccountCheckResult", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_account_check_result", t);
        }
    }

    /**
     * Parses the same way as the account check, without the credentials rule. The message is
     * blanked when toErrorType gives OK and passed through for any other code. A null payload
     * throws and is logged with no callback.
     */
    public final void reportAccountCreateResult(JSONObject data) {
        try {
            String msg = "";
            if (data.has("msg"))
                msg = data.getString("msg");

            int type = data.has("type") ? data.getInt("type") : 0;

            ErrorCode errorType = toErrorType(type);
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onAccountCreateResult(errorType, errorType == ErrorCode.OK ? "" : msg);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnAccountCreateResult", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_account_create_result", t);
        }
    }

    /**
     * Mirrors reportAccountCreateResult but reports to onPasswordChangeResult; msg and type
     * default to empty and 0 when absent.
     */
    public final void reportAccountPasswordChangeResult(JSONObject data) {
        try {
            String msg = "";
            if (data.has("msg"))
                msg = data.getString("msg");

            int type = data.has("type") ? data.getInt("type") : 0;

            ErrorCode errorType = toErrorType(type);
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onPasswordChangeResult(errorType, errorType == ErrorCode.OK ? "" : msg);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnPasswordResult", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_account_password_change_result", t);
        }
    }

    /**
     * A missing networks key still produces an empty list that is passed to onCaptiveNetworks. A
     * networks value that is not an array throws, and then no callback is made. Elements are kept
     * in array order.
     */
    public final void reportCaptiveNetworks(JSONObject json) {
        try {
            ArrayList<String> results = new ArrayList<String>();
            if (json.has("networks")) {
                JSONArray networks = json.getJSONArray("networks");
                for (int i = 0; i < networks.length(); i++) {
                    results.add(networks.getString(i));
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onCaptiveNetworks(results);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("error handling report_captive_networks", e);
            }
        } catch (Exception e) {
            if (log.logger != null)
                log.logger.error("error handling report_captive_networks", e);
        }
    }

    /**
     * Copies domain and enableEsni into a new ConnectionSetting, and each keeps its default when
     * its key is absent. An enableEsni that getBoolean cannot convert throws and skips the
     * callback.
     */
    public final void reportDirectoryUrl(JSONObject json) {

        try {
            ConnectionSetting cfg = new ConnectionSetting();
            if(json.has("domain"))
                cfg.domain = json.getString("domain");
            if(json.has("enableEsni"))
                cfg.enableEsni = json.getBoolean("enableEsni");
            if(json.has("gatewayUri"))
                json.getString("gatewayUri");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onDirectoryUrl(cfg);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnDirectoryDomain", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process privacy settings", t);
        }
    }

    /**
     * A fresh DisconnectInfo is passed to onDisconnectReason for each report. A null payload
     * throws in the outer try and is logged without a callback.
     */
    public final void reportDisconnectReason(JSONObject json) {
        try {
            DisconnectInfo entry = new DisconnectInfo();
            VpnStopReason stopReason = VpnStopReason.UNKNOWN;

            if(json.has("disconnectReason")) {
                String trimmed = json.getString("disconnectReason");
                if (trimmed.equals("UNKNOWN")) stopReason = VpnStopReason.UNKNOWN;
                if (trimmed.equals("CONNECTIVITY")) stopReason = VpnStopReason.CONNECTIVITY;
                if (trimmed.equals("AIRPLANE")) stopReason = VpnStopReason.AIRPLANE;
                if (trimmed.equals("INTERRUPTED")) stopReason = VpnStopReason.INTERRUPTED;
                if (trimmed.equals("REBOOT")) stopReason = VpnStopReason.REBOOT;
                if (trimmed.equals("UPDATE")) stopReason = VpnStopReason.UPDATE;
                if (trimmed.equals("CRASH")) stopReason = VpnStopReason.CRASH;
                if (trimmed.equals("SLEEP")) stopReason = VpnStopReason.SLEEP;
                if (trimmed.equals("USERINITIATED")) stopReason = VpnStopReason.USERINITIATED;
                if (trimmed.equals("TORRENT")) stopReason = VpnStopReason.TORRENT;
                if (trimmed.equals("STARTTIMEOUT")) stopReason = VpnStopReason.STARTTIMEOUT;
                if (trimmed.equals("INACTIVETIMEOUT")) stopReason = VpnStopReason.INACTIVETIMEOUT;
                if (trimmed.equals("SETTINGCHANGERECONNECT")) stopReason = VpnStopReason.SETTINGCHANGERECONNECT;
                if (trimmed.equals("TUNUNAVAILABLE")) stopReason = VpnStopReason.TUNUNAVAILABLE;
                if (trimmed.equals("DNSTIMEOUT")) stopReason = VpnStopReason.DNSTIMEOUT;
                if (trimmed.equals("TUNNELTIMEOUT")) stopReason = VpnStopReason.TUNNELTIMEOUT;
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onDisconnectReason(entry);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_disconnect_reason", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_disconnect_reason", t);
        }
    }

    /**
     * The domains, ipv4, ipv6 and ports lists are each created empty before their key is checked,
     * so a payload lacking any of them still gives the callback empty, non-null lists. A list key
     * with a non-array value throws at getJSONArray and drops the whole report.
     */
    public final void reportFirewallSettings(final JSONObject json) {
        try {
            ConfigLists settings = new ConfigLists();

            if (json.has("mode")) {
                String modeStr = json.getString("mode");
                AllowDenyMode mode;
                if ("allowlist".equals(modeStr))
                    mode = AllowDenyMode.ALLOWLIST;
                else if ("denylist".equals(modeStr))
                    mode = AllowDenyMode.DENYLIST;
                else
                    mode = AllowDenyMode.OFF;
            }

            settings.domains = new ArrayList<>();
            if (json.has("domains")) {
                JSONArray domains = json.getJSONArray("domains");

                for (int i = 0; i < domains.length(); i++) {
                    String d = domains.optString(i);
                    settings.domains.add(d);
                }
            }

            settings.ipv4 = new ArrayList<>();
            if (json.has("ipv4")) {
                JSONArray addresses = json.getJSONArray("ipv4");

                for (int i = 0; i < addresses.length(); i++) {
                    String a = addresses.optString(i);
                    settings.ipv4.add(a);
                }
            }

            settings.ipv6 = new ArrayList<>();
            if (json.has("ipv6")) {
                JSONArray ipv6 = json.getJSONArray("ipv6");

                for (int i = 0; i < ipv6.length(); i++) {
                    String iv6 = ipv6.optString(i);
                    settings.ipv6.add(iv6);
                }
            }

            settings.ports = new ArrayList<>();
            // ports alone is guarded against JSON null and parsed in its own try. A bad port entry
            // is logged, the ports parsed before it stay in the list, and the later ones are lost.
            // The callback still runs with the rest of the settings.
            if (json.has("ports") && !json.isNull("ports")) {
                try {
                    JSONArray ports = json.getJSONArray("ports");

                    for (int i = 0; i < ports.length(); i++) {
                        // Every port entry must be an object with a port convertible to int and a
                        // proto. A missing or mistyped one throws into the inner catch above.
                        JSONObject p = ports.getJSONObject(i);
                        FirewallPort next = new FirewallPort();
                        p.getInt("port");
                        String protocol = p.getString("proto");
                        Protocol type;
                        if ("tcp".equals(protocol))
                            type = Protocol.TCP;
                        else if ("udp".equals(protocol))
                            type = Protocol.UDP;

                        settings.ports.add(next);
                    }
                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("failed to parse firewall ports", e);
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onFirewallSettings(settings);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_firewall_settings", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_firewall_settings", t);
        }
    }

    /**
     * optString returns an empty string for an absent title, so the callback then receives ""
     * rather than null.
     */
    public final void reportLocalProxyDomainWatchlistHit(JSONObject json) {
        try {
            String title = "";
            title = json.optString("title");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onDomainWatchlistHit(title);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_localproxy_domainwatchlist_hit", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_localproxy_domainwatchlist_hit", t);
        }
    }

    /**
     * Builds LocalProxySettings with non-null domains, ipv4, ports and domainWatchlist lists, each
     * filled in the order of its array.
     */
    public final void reportLocalProxySettings(final JSONObject json) {
        try {
            LocalProxySettings settings = new LocalProxySettings();

            if (json.has("enabled"))
                json.getBoolean("enabled");

            if (json.has("matchMode")) {
                String modeStr = json.getString("matchMode");
                ListMode mode;
                if ("allowlist".equals(modeStr))
                    mode = ListMode.ALLOWLIST;
                else if ("denylist".equals(modeStr))
                    mode = ListMode.DENYLIST;
            }

            settings.domains = new ArrayList<>();
            if (json.has("domains")) {
                JSONArray domains = json.getJSONArray("domains");

                for (int i = 0; i < domains.length(); i++) {
                    String d = domains.optString(i);
                    settings.domains.add(d);
                }
            }

            settings.ipv4 = new ArrayList<>();
            if (json.has("ipv4")) {
                JSONArray addresses = json.getJSONArray("ipv4");

                for (int i = 0; i < addresses.length(); i++) {
                    String a = addresses.optString(i);
                    settings.ipv4.add(a);
                }
            }

            settings.ports = new ArrayList<>();
            // Unlike the firewall report, this check does not exclude JSON null. A null ports
            // value throws inside the inner try and is logged as a port failure, and the callback
            // still runs with an empty ports list.
            if (json.has("ports")) {
                try {
                    JSONArray ports = json.getJSONArray("ports");

                    for (int i = 0; i < ports.length(); i++) {
                        JSONObject p = ports.getJSONObject(i);
                        LocalProxyPort next = new LocalProxyPort();
                        p.getInt("port");
                        String protocol = p.getString("proto");
                        Protocol type;
                        if ("tcp".equals(protocol))
                            type = Protocol.TCP;
                        else if ("udp".equals(protocol))
                            type = Protocol.UDP;

                        settings.ports.add(next);
                    }
                } catch (Exception e) {
                    if (log.logger != null)
                        log.logger.error("failed to parse proxy ports", e);
                }
            }

            settings.domainWatchlist  = new ArrayList<>();
            // The watchlist has no inner try, so an entry that is not an object throws into the
            // outer catch and drops the whole settings report. Inside an entry, watchedDomains and
            // proxiedDomains are optional: optJSONArray gives null when the key is absent or not
            // an array, which leaves that list empty.
            if (json.has("domain_watchlist")) {
                JSONArray dwatch = json.getJSONArray("domain_watchlist");

                for (int i = 0; i < dwatch.length(); i++) {
                    JSONObject p = dwatch.getJSONObject(i);
                    PairLists entry = new PairLists();
                    p.optString("title", "");
                    p.optBoolean("enabled", false);
                    entry.watchedDomains = new ArrayList<>();
                    JSONArray watched = p.optJSONArray("watchedDomains");
                    if(watched != null)
                        for (int j = 0; j < watched.length(); j++) {
                            String domainW = watched.optString(j);
                            entry.watchedDomains.add(domainW);
                        }
                    entry.proxiedDomains = new ArrayList<>();
                    JSONArray proxiedW = p.optJSONArray("proxiedDomains");
                    if(proxiedW != null)
                        for (int j = 0; j < proxiedW.length(); j++) {
                            String domainP = proxiedW.optString(j);
                            entry.proxiedDomains.add(domainP);
                        }
                    settings.domainWatchlist.add(entry);
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onLocalProxySettings(settings);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_localproxy_settings", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_localproxy_settings", t);
        }
    }

    /**
     * daemon is read with optJSONObject, which returns null when the value is not an object. A
     * present but non-object daemon therefore causes a NullPointerException on the next line,
     * which the outer catch logs with no callback.
     */
    public final void reportLogSettings(final JSONObject json) {
        try {
            LogSettings entry = new LogSettings();

            if (json.has("daemon")) {
                JSONObject next = json.optJSONObject("daemon");
                next.optInt("file_size", 0);
                next.optInt("files_per_daemon", 0);
                next.optInt("total_files", 0);

                String level = next.optString("log_level", "info");
                LogLevel logLevel;
                if ("verbose".equals(level)) logLevel = LogLevel.VERBOSE;
                else if ("info".equals(level)) logLevel = LogLevel.INFO;
                else if ("warn".equals(level)) logLevel = LogLevel.WARN;
                else if ("error".equals(level)) logLevel = LogLevel.ERROR;
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onLogSettings(entry);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_disconnect_reason", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_disconnect_reason", t);
        }
    }

    /**
     * A report without guid returns silently, without a callback or a log line. When guid is
     * present, type and usage are required: a missing key throws and is logged, and usage must be
     * an object that is handed to parseDataUsage.
     */
    public final void reportNetworkOverlimit(JSONObject json) {

        try {
            if(!json.has("guid")) return;

            String adapterId = json.getString("guid");
            NetworkType type = toNetworkType(json.getString("type"));
            DataUsage usage = parseDataUsage(json.getJSONObject("usage"));

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.handleOverlimitAdapter(adapterId, type, usage);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in report_network_overlimit", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_network_overlimit error", t);
        }
    }

    /**
     * A missing or empty guid returns silently. type is then required, and its absence throws into
     * the outer catch rather than passing null to toNetworkType as the network list report does.
     */
    public final void reportNewAdapterDetected(JSONObject json) {
        try {
            if(!json.has("guid")) return;

            String adapterId = json.getString("guid");

            if ((adapterId == null) || (adapterId.length() == 0)) return;

            NetworkType type = toNetworkType(json.getString("type"));

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.handleNewAdapter(adapterId, type);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnNewAdapter()", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_new_adapter_detected error", t);
        }
    }

    /**
     * non_vpn_apps is required. Unlike in the captive network report, an absent key throws and is
     * logged, and no callback is made; a present but empty array gives an empty list.
     */
    public final void reportNonVpnApps(JSONObject json) {
        try {
            JSONArray app = json.getJSONArray("non_vpn_apps");
            ArrayList<String> ret = new ArrayList<>();
            for (int i = 0; i < app.length(); i++) {
                String nextApp = app.optString(i);
                ret.add(nextApp);
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onNonVpnApps(ret);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnNonVPNApplications", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_non_vpn_apps", t);
        }
    }

    /**
     * dns_addresses is copied in array order into a list that is created even when the key is
     * absent. The other flags must be convertible to booleans when present, or the report is
     * dropped.
     */
    public final void reportPrivacySettings(JSONObject json) {
        try {
            PrivacySettings set = new PrivacySettings();

            if(json.has("crash_reports"))
                json.getBoolean("crash_reports");

            set.dnsAddresses = new ArrayList<String>();
            if(json.has("dns_addresses")) {
                JSONArray arr = json.getJSONArray("dns_addresses");
                for (int i = 0; i < arr.length(); i++) {
                    String add = arr.getString(i);
                    set.dnsAddresses.add(add);
                }
            }

            if(json.has("killswitch"))
                json.getBoolean("killswitch");
            if(json.has("do_not_store_credentials"))
                json.getBoolean("do_not_store_credentials");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onPrivacySettings(set);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnPrivacySettings", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process privacy settings", t);
        }
    }

    /**
     * Both redirected and host must be present, or the method returns without a callback or a log
     * line. Only host is copied into the block. redirected must still be convertible to a boolean,
     * or getBoolean throws and the block is logged rather than reported. An empty host also
     * returns silently.
     */
    public final void reportSafeBrowsingBlock(JSONObject json) {

        try {
            if (!json.has("redirected")) return;
            if (!json.has("host")) return;
            SafeBrowsingBlock block = new SafeBrowsingBlock();
            block.host = json.getString("host");
            json.getBoolean("redirected");

            if ((block.host == null) || (block.host.length() == 0)) return;

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onSafeBrowsingBlock(block);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("Failed to process report_safe_browsing_block" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_safe_browsing_block", t);

        }
    }

    /**
     * Missing error or safebro_msg keys, or an empty message, return silently. error is used as an
     * ordinal index into SafeBrowsingErrorCode. A negative value, or one past the last constant,
     * throws ArrayIndexOutOfBoundsException, which is logged and stops the callback.
     */
    public final void reportSafeBrowsingConnectError(JSONObject json) {
        try {
            if (!json.has("error") || (!json.has("safebro_msg")))
                return;

            SafeBrowsingConnectError err = new SafeBrowsingConnectError();
            String message = json.getString("safebro_msg");

            if ((message == null) || (message.length() == 0)) return;
            int status = json.getInt("error");
            SafeBrowsingErrorCode errorType = SafeBrowsingErrorCode.values()[status];
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                // Here and in several handlers below, a null SDK instance causes an early return
                // inside the inner try. The outcome matches the null checks above: no callback and
                // nothing logged.
                if (sdk == null)
                    return;
                sdk.callback.onSafeBrowsingConnectError(err);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("Failed to process report_safe_browsing_connect_error" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_safe_browsing_connect_error", t);
        }
    }

    /**
     * host and message are copied onto the error. A missing key, or an empty host or message,
     * returns silently. error must be a valid SafeBrowsingErrorCode ordinal, as in the connect
     * error report, or the report is logged and dropped.
     */
    public final void reportSafeBrowsingLookupError(JSONObject json) {
        try {
            if (!json.has("host") || !json.has("error") || !json.has("safebro_msg")) return;
            SafeBrowsingLookupError err = new SafeBrowsingLookupError();
            err.host = json.getString("host");
            err.message = json.getString("safebro_msg");

            if ((err.host == null) || (err.host.length() == 0)) return;
            if ((err.message == null) || (err.message.length() == 0)) return;
            int status = json.getInt("error");
            SafeBrowsingErrorCode errorType = SafeBrowsingErrorCode.values()[status];

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onSafeBrowsingLookupError(err);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("Failed to process report_safe_browsing_lookup_error" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_safe_browsing_lookup_error" , t);
        }
    }

    /**
     * Flags absent from the payload default to false. A present flag that getBoolean cannot
     * convert throws and skips the callback.
     */
    public final void reportSafeBrowsingSettings(JSONObject json) {
        try {
            SafeBrowsingSettings sbs = new SafeBrowsingSettings();
            boolean enabled = false;
            if (json.has("enabled"))
                enabled = json.getBoolean("enabled");
            boolean config = false;
            if (json.has("config_set"))
                config = json.getBoolean("config_set");
            boolean init = false;
            if (json.has("initialized"))
                init = json.getBoolean("initialized");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onSafeBrowsingSettings(sbs);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_safe_browsing_settings" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_safe_browsing_settings", t);

        }
    }

    /**
     * Each count defaults to 0 and failure_rate to 0.0 when absent. A present value of the wrong
     * type throws, and the report is dropped without a callback.
     */
    public final void reportSafeBrowsingStats(JSONObject json) {
        try {
            SafeBrowsingStats sbs = new SafeBrowsingStats();
            Long min = 0l;
            if (json.has("min"))
                min = json.getLong("min");
            Long max = 0l;
            if (json.has("max"))
                max = json.getLong("max");
            Long avg = 0l;
            if (json.has("average"))
                avg = json.getLong("average");
            Long errors = 0l;
            if (json.has("num_errors"))
                errors = json.getLong("num_errors");
            Long blocks = 0l;
            if (json.has("num_blocks"))
                blocks = json.getLong("num_blocks");
            double failureRate = 0;
            if (json.has("failure_rate"))
                failureRate = json.getDouble("failure_rate");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onSafeBrowsingStats(sbs);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_safe_browsing_stats" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_safe_browsing_stats", t);

        }
    }

    public final void reportServerSettings(JSONObject json) {
        try {
            ServerSettings server = new ServerSettings();

            // Only the country method reads further keys. connect_country is then required, and
            // its absence throws, drops the report and skips the callback. A method string that is
            // not listed matches no case and changes nothing.
            if (json.has("connect_to_best_method")) {
                String methodS = json.getString("connect_to_best_method");
                ConnectMode level;
                switch (methodS) {
                    case "user":
                        level = ConnectMode.CLOSEST;
                        break;
                    case "userpublic":
                        level = ConnectMode.CLOSESTPUBLIC;
                        break;
                    case "userprivate":
                        level = ConnectMode.CLOSESTPRIVATE;
                        break;
                    case "p2p":
                        level = ConnectMode.P2P;
                        break;
                    case "proxy":
                        level = ConnectMode.PROXY;
                        break;
                    case "country":
                        level = ConnectMode.COUNTRYCITYSERVER;
                        String countryMethod = json.getString("connect_country");
                        // split takes a regular expression, so the bar is escaped; an unescaped |
                        // would match the empty string and split between every character. For
                        // example, us|city|3 gives three parts, and the third must be a decimal
                        // int, or parseInt throws and the report is dropped.
                        String[] parts = countryMethod.split("\\|");
                        if (parts.length >= 1) {
                            String country = parts[0];
                        }
                        if (parts.length >= 2) {
                            String city = parts[1];
                        }
                        if (parts.length >= 3)
                            Integer.parseInt(parts[2]);
                        break;
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onServerSettings(server);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_server_settings" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_server_settings", t);

        }
    }

    public final void reportSettingLocked(JSONObject json) {
        try {
            // setting defaults to an empty string, which is what onSettingLocked receives when the
            // key is absent.
            String setting = "";
            if (json.has("setting"))
                setting = json.getString("setting");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onSettingLocked(setting);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_setting_locked" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_setting_locked", t);
        }
    }

    public final void reportStreamingStats(JSONObject json) {
        try {
            StreamingStats streaming = new StreamingStats();
            TrafficMode trafficMode = TrafficMode.SPEED;

            if (json.has("bonding_mode") && !json.isNull("bonding_mode")) {
                String mode = json.getString("bonding_mode");
                if(mode.equals("VMM") || mode.equals("SP")) trafficMode = TrafficMode.SPEED;
                else if(mode.equals("RD")) trafficMode = TrafficMode.REDUNDANT;
                else if(mode.equals("STR")) trafficMode = TrafficMode.STREAMING;
            }

            streaming.streams = new ArrayList<>();
            // One ServerEntry is appended per element, so the list length equals the streams array
            // length. optJSONObject returns null for an element that is not an object, and the has
            // call on it then throws NullPointerException, dropping the whole report.
            if (json.has("streams") ) {
                JSONArray jStreams = json.getJSONArray("streams");
                for (int i = 0; i < jStreams.length(); i++) {
                    ServerEntry stream = new ServerEntry();
                    JSONObject curStream = jStreams.optJSONObject(i);

                    if( curStream.has("active"))
                        curStream.getBoolean("active");

                    if( curStream.has("id"))
                        curStream.getInt("id");
                    if( curStream.has("group_id"))
                        curStream.getInt("group_id");
                    if( curStream.has("duration"))
                        curStream.getInt("duration");
                    if( curStream.has("start_time"))
                        curStream.getInt("start_time");
                    if( curStream.has("upload_speed"))
                        curStream.getDouble("upload_speed");
                    if( curStream.has("download_speed"))
                        curStream.getDouble("download_speed");
                    if( curStream.has("average_upload_speed"))
                        curStream.getDouble("average_upload_speed");
                    if( curStream.has("average_download_speed"))
                        curStream.getDouble("average_download_speed");
                    if( curStream.has("redundant_saves"))
                        curStream.getInt("redundant_saves");
                    if( curStream.has("speed_saves"))
                        curStream.getInt("speed_saves");
                    if( curStream.has("name"))
                        curStream.getString("name");

                    streaming.streams.add(stream);
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onStreamingStats(streaming);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_streaming_stats" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_streaming_stats", t);

        }
    }

    /**
     * Builds a ProbeList whose probes follow the key order of the results object. A results value
     * that is not an object, or a probe value that is not an object, throws, and then no callback
     * is made.
     */
    public final void reportTesterResults(final JSONObject json) {
        try {
            ProbeList probeList = new ProbeList();
            RunState status = RunState.NOT_RUNNING;

            if (json.has("status")) {
                switch (json.getInt("status")) {
                    case 1:
                        status = RunState.RUNNING;
                        break;
                    case 2:
                        status = RunState.COMPLETE;
                        break;
                    default:
                        status = RunState.NOT_RUNNING;
                        break;
                }
            }

            probeList.probes = new ArrayList<>();
            if(json.has("results")) {
                JSONObject results = json.getJSONObject("results");
                Iterator<String> keys = results.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONObject nextProbe = results.getJSONObject(key);
                    ProbeStatus probe = new ProbeStatus();

                    if (nextProbe.has("guid"))
                        nextProbe.getString("guid");

                    if (nextProbe.has("step")) {
                        // Steps 1, 2 and 3 map to RTT, DOWNLOAD and UPLOAD, and any other step,
                        // such as 0 or 4, gives NOT_RUNNING. Without a step key, the state stays
                        // as the new ProbeStatus holds it.
                        switch (nextProbe.getInt("step")) {
                            case 1:
                                probe.state = ProbePhase.RTT;
                                break;
                            case 2:
                                probe.state = ProbePhase.DOWNLOAD;
                                break;
                            case 3:
                                probe.state = ProbePhase.UPLOAD;
                                break;
                            default:
                                probe.state = ProbePhase.NOT_RUNNING;
                                break;
                        }
                    }

                    if (nextProbe.has("stepPercentage"))
                        nextProbe.getDouble("stepPercentage");
                    if (nextProbe.has("rtt_ms"))
                        nextProbe.getDouble("rtt_ms");

                    boolean requested = probe.state == ProbePhase.NOT_RUNNING;
                    if(requested)
                    {
                        if (nextProbe.has("speedDownTunnelEstimate_bps"))
                            nextProbe.getDouble("speedDownTunnelEstimate_bps");
                        if (nextProbe.has("speedUpTunnelEstimate_bps"))
                            nextProbe.getDouble("speedUpTunnelEstimate_bps");
                    }
                    else
                    {
                        if (nextProbe.has("speedDownTunnel_bps"))
                            nextProbe.getDouble("speedDownTunnel_bps");
                        if (nextProbe.has("speedUpTunnel_bps"))
                            nextProbe.getDouble("speedUpTunnel_bps");
                    }

                    probeList.probes.add(probe);
                }
            }

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk == null)
                    return;
                sdk.callback.onTesterResults(probeList);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in report_tester_results" , e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_tester_results error", t);
        }
    }

    /**
     * forceDisconnect defaults to false when absent, so a report without it tells the callback not
     * to disconnect.
     */
    public final void reportTorrentUse(JSONObject json) {
        try {
            boolean disconnect = false;
            if (json.has("forceDisconnect"))
                disconnect = json.getBoolean("forceDisconnect");

            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onTorrentUse(disconnect);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in OnTorrentDetection", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("Failed to process report_torrent_use", t);
        }
    }

    /**
     * The payload object is passed on as received, without parsing, so a null payload reaches
     * onVendorLocalSettings as null.
     */
    public final void reportVendorLocalSettings(JSONObject data) {
        try {
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onVendorLocalSettings(data);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_vendor_local_settings", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_vendor_local_settings", t);
        }
    }

    /**
     * Same as the local variant, but the object goes to onVendorRemoteSettings.
     */
    public final void reportVendorRemoteSettings(JSONObject data) {
        try {
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if (sdk != null)
                    sdk.callback.onVendorRemoteSettings(data);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_vendor_remote_settings", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_vendor_remote_settings", t);
        }
    }

    /**
     * userData stays null when vendorUserData is absent, and the callback is still made with null.
     * The key is read inside the inner try, after getInstance, so a failure while reading it is
     * logged with the same message as a callback failure.
     */
    public final void reportVendorUserData(JSONObject data) {
        try {
            String userData = null;
            try {
                VpnSdk sdk = VpnSdk.getInstance();
                if(data.has("vendorUserData"))
                    userData = data.getString("vendorUserData");
                if (sdk != null)
                    sdk.callback.onVendorUserData(userData);
            } catch (Exception e) {
                if (log.logger != null)
                    log.logger.error("failed in cb_report_vendor_user_data", e);
            }
        } catch (Exception t) {
            if (log.logger != null)
                log.logger.error("failed in cb_report_vendor_user_data", t);
        }
    }
}
