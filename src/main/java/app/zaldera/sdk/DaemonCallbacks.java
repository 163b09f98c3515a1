/*
 * Declares the notifications an implementer receives about connection state, statistics, account
 * and login results, directory and settings data, and safe-browsing events. Every method returns
 * void, so each one reports and never answers. Errors arrive as an ErrorCode paired with a message
 * string, and other results come as value objects such as ConnectionStats, ConfigLists or
 * TimeWindows.
 */
package app.zaldera.sdk;

import android.app.Service;

import java.util.List;

import org.json.JSONObject;

public interface DaemonCallbacks {
    void onStateChanged(ConnectionState state);

    void onAccountingData(AccountStatus accountStatus);

    void onConnectionInfo(List<NetworkInfo> networkInfos);

    void onConnectionStats(ConnectionStats connectionStats);

    void onLoginError(ErrorCode errorCode, String message);

    /**
     * Unlike the other error callbacks, this one also carries a boolean, so the implementer gets
     * more than the code and message to act on.
     */
    void onAccountCheckResult(ErrorCode errorCode, String message, boolean needsCredentials);

    void onSessionStats(TimeWindows timeWindows);

    void onDirectory(List<LocationLabel> locationLabels);

    void onConnectError(ErrorCode errorCode, String message);

    /**
     * This is the one callback handed the Service itself, along with the state, a status message
     * and the killswitch flag. The implementer therefore posts the notification against that
     * service, and TaskRemovedHandler later hides it through ServiceCallbacks with the same
     * service.
     */
    void showForegroundNotification(Service service, ConnectionState state, String statusMessage, boolean killswitch);

    void onConnectionStatsHistory(List<ConnectionStats> history);

    void onAccountCreateResult(ErrorCode errorCode, String message);

    void onPasswordChangeResult(ErrorCode errorCode, String message);

    void onCaptiveNetworks(List<String> captiveNetworks);

    void onDirectoryUrl(ConnectionSetting directoryUrl);

    void onDisconnectReason(DisconnectInfo disconnectInfo);

    void onFirewallSettings(ConfigLists firewallSettings);

    void onDomainWatchlistHit(String watchlistHitTitle);

    void onLocalProxySettings(LocalProxySettings localProxySettings);

    void onLogSettings(LogSettings logSettings);

    /**
     * Adapters are identified by a guid string plus a NetworkType, and this variant also carries
     * the DataUsage for that adapter.
     */
    void handleOverlimitAdapter(String guid, NetworkType networkType, DataUsage usage);

    void handleNewAdapter(String guid, NetworkType networkType);

    void onNonVpnApps(List<String> nonVpnApps);

    void onPrivacySettings(PrivacySettings privacySettings);

    void onSafeBrowsingBlock(SafeBrowsingBlock block);

    void onSafeBrowsingConnectError(SafeBrowsingConnectError error);

    void onSafeBrowsingLookupError(SafeBrowsingLookupError error);

    void onSafeBrowsingSettings(SafeBrowsingSettings settings);

    void onSafeBrowsingStats(SafeBrowsingStats stats);

    void onServerSettings(ServerSettings serverSettings);

    void onSettingLocked(String lockedSetting);

    void onStreamingStats(StreamingStats streamingStats);

    void onTesterResults(ProbeList testerResults);

    void onTorrentUse(boolean forceDisconnect);

    /**
     * Vendor settings arrive as raw JSONObject values rather than typed classes, so the
     * implementer reads the keys itself. Vendor user data comes as a plain string.
     */
    void onVendorLocalSettings(JSONObject vendorLocalSettings);

    void onVendorRemoteSettings(JSONObject vendorRemoteSettings);

    void onVendorUserData(String vendorUserData);

    /**
     * Carries both the state and an ExitReason, the same enum type DisconnectEventQueue records in
     * queued disconnect events.
     */
    void onServiceRestart(ConnectionState connectionState, ExitReason exitReason);

    /**
     * The last four callbacks take no arguments and only signal that the event happened.
     */
    void onReset();

    void onStop();

    void onOpen();

    void onServiceInterruptedError();
}
