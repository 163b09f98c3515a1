package app.zaldera.sdk;

import android.app.Service;

import java.util.List;

import org.json.JSONObject;

/**
 * Listener for connection state, account, network, server, status and stats changes.
 */
public interface DaemonCallbacks {
    void onStateChanged(ConnectionState state);

    void onEvent(AccountStatus accountStatus);

    void onConnectionInfo(List<NetworkInfo> networkInfos);

    void onVpnStatus(ConnectionStats connectionStats);

    void onServerUpdate(ErrorCode errorCode, String task);

    void onServerUpdateWithFlag(ErrorCode errorCode, String task, boolean value);

    void onStatusUpdate(TimeWindows timeWindows);

    void onStatsUpdate(List<LocationLabel> locationLabels);

    void onServerRemoved(ErrorCode server, String message);

    void onServiceStarted(Service foreground, ConnectionState from, String serverName, boolean hasMultiPort);

    void onConnectionStatsHistory(List<ConnectionStats> history);

    void onAccountCreateResult(ErrorCode errorCode, String message);

    void onPasswordChangeResult(ErrorCode errorCode, String message);

    void onStringList(List<String> captiveNetworks);

    void handleStatus(ConnectionSetting directoryUrl);

    void onDisconnectReason(DisconnectInfo disconnectInfo);

    void onFirewallSettings(ConfigLists firewallSettings);

    void onStatusMessage(String watchlistHitTitle);

    void onLocalProxySettings(LogManifest localProxySettings);

    void onLogSettings(LogSettings logSettings);

    void handleOverlimitAdapter(String guid, NetworkType networkType, DataUsage usage);

    void handleNewAdapter(String guid, NetworkType networkType);

    void onStringListUpdate(List<String> nonVpnApps);

    void onPrivacySettings(PrivacySettings privacySettings);

    void onSafeBrowsingBlock(SafeBrowsingBlock block);

    void onSafeBrowsingConnectError(SafeBrowsingConnectError error);

    void onSafeBrowsingLookupError(SafeBrowsingLookupError error);

    void onSafeBrowsingSettings(SafeBrowsingSettings settings);

    void onSafeBrowsingStats(SafeBrowsingStats stats);

    void onServerSettings(ServerSettings serverSettings);

    void onErrorText(String lockedSetting);

    void onStreamingStats(StreamingStats streamingStats);

    void onTesterResults(ProbeList testerResults);

    void onFlagChanged(boolean forceDisconnect);

    void onJsonReceived(JSONObject vendorLocalSettings);

    void onJsonError(JSONObject vendorRemoteSettings);

    void onNoticeText(String vendorUserData);

    void onServiceRestart(ConnectionState connectionState, ExitReason exitReason);

    void onReset();

    void onStop();

    void onOpen();

    void onServiceInterruptedError();
}
