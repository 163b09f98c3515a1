package app.zaldera.sdk;

import android.app.Service;

import java.util.List;

/**
 * Listener for connection state, account, network, server, status and stats changes.
 */
public interface DaemonCallbacks {
    void onStateChanged(ConnectionState state);

    void onEvent(AccountStatus accountStatus);

    void onConnectionInfo(List<NetworkInfo> networkInfos);

    void onVpnStatus(ServerList3 serverList3);

    void onServerUpdate(ErrorCode errorCode, String task);

    void onServerUpdateWithFlag(ErrorCode errorCode, String task, boolean value);

    void onStatusUpdate(TimeWindows timeWindows);

    void onStatsUpdate(List<LocationLabel> locationLabels);

    void onServerRemoved(ErrorCode server, String message);

    void onServiceStarted(Service foreground, ConnectionState from, String serverName, boolean hasMultiPort);


}
