/*
 * Records every SDK callback as one line of text, so tests can compare the exact order of reports
 * or wait for one line to appear. Each override turns its arguments into a line that starts with a
 * keyword such as "state", "account", "networks" or "check". Tests then assert on those strings
 * instead of inspecting the callback objects.
 */
package app.zaldera.sdk;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** The SDK's callback in the tests: one line per callback with the values it was given. */
public class RecordingCallbacks extends NotificationPresenter {
    /**
     * A CopyOnWriteArrayList lets the SDK's threads append while a test thread polls or iterates
     * the list, and iteration never throws ConcurrentModificationException.
     */
    public final List<String> seen = new CopyOnWriteArrayList<>();

    /**
     * Matches a whole line by equality, not by substring, so callers must spell the full formatted
     * line.
     */
    public boolean saw(String line) {
        return seen.contains(line);
    }

    @Override
    public void onStateChanged(ConnectionState state) {
        seen.add("state " + state);
    }

    @Override
    public void onAccountingData(AccountStatus a) {
        // The line reads "used" from a.used and "limit" from a.limit. For example, ReportsTest
        // expects "account MONTHLY used 60 limit 12" for minutesAvail 60 and minutesUsed 12.
        seen.add("account " + a.plan + " used " + a.used + " limit " + a.limit);
    }

    @Override
    public void onConnectionInfo(List<NetworkInfo> networks) {
        StringBuilder line = new StringBuilder("networks");
        for (NetworkInfo n : networks) {
            line.append(' ').append(n.name).append('=').append(n.info);
        }
        seen.add(line.toString());
    }

    @Override
    public void onSettings(ServerList settings) {
        // Each port becomes " port/protocol" and the pieces are joined with no separator, so an
        // empty list records just "ports".
        seen.add("ports" + settings.forwardedPorts.stream().map(p -> " " + p.port + "/" + p.protocol).collect(Collectors.joining()));
    }

    @Override
    public void onSessionStats(TimeWindows windows) {
        StringBuilder line = new StringBuilder("session");
        for (TunnelStats s : windows.entries) {
            line.append(' ').append(s.period).append(" failovers ").append(s.numFailovers);
        }
        seen.add(line.toString());
    }

    @Override
    public void onConnectionStats(ConnectionStats stats) {
        StringBuilder line = new StringBuilder("connections");
        for (ServerEntry e : stats.connections) {
            line.append(' ').append(e.name).append(e.enabled ? " up " : " down ").append(e.totalBps);
        }
        seen.add(line.toString());
    }

    @Override
    public void onConnectedServer(CityLocationLabel label) {
        // A null label is recorded as "server null" instead of throwing, so tests can assert that
        // a null report arrived.
        seen.add("server " + (label == null ? null : label.label));
    }

    @Override
    public void onDirectory(List<LocationLabel> directory) {
        StringBuilder line = new StringBuilder("directory");
        for (LocationLabel l : directory) {
            line.append(" [").append(l.label).append(']');
        }
        seen.add(line.toString());
    }

    @Override
    public void onAccountCheckResult(ErrorCode code, String message, boolean needsCredentials) {
        // The message is wrapped in single quotes, so an empty message shows as '' and stays
        // distinguishable from a missing line.
        seen.add("check " + code + " '" + message + "' " + needsCredentials);
    }

    @Override
    public void onAccountCreateResult(ErrorCode code, String message) {
        seen.add("create " + code + " '" + message + "'");
    }

    @Override
    public void onLoginError(ErrorCode code, String message) {
        seen.add("login error " + code + " " + message);
    }

    @Override
    public void onConnectError(ErrorCode code, String message) {
        seen.add("connect error " + code + " " + message);
    }

    @Override
    public void onPrivacySettings(PrivacySettings settings) {
        seen.add("privacy " + settings.dnsAddresses);
    }

    @Override
    public void onSettingLocked(String lockedSetting) {
        seen.add("locked " + lockedSetting);
    }

    @Override
    public void onVpnPermissionResult(boolean granted) {
        seen.add("permission " + granted);
    }
}
