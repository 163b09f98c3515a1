/*
 * Websocket that turns daemon messages into app-side actions. Once the native SDK is ready it
 * subscribes to nine message names, and onEvent maps each one to an action: opening the VPN
 * tunnel, enabling or disabling the MobileController service, broadcasting a tunnel close or
 * notification update, passing state and settings reports to inherited handlers, or setting the
 * UUID on the executor. Requests that would open the tunnel or start or stop the controller are
 * dropped when there is no SDK instance or it is already running.
 */
package app.zaldera.sdk;

import android.content.Intent;

import com.zaldera.speedifysdk.MobileController;
import com.zaldera.speedifysdk.NativeCalls;
import com.zaldera.speedifysdk.VPNPermissionDialog;
import com.zaldera.speedifysdk.Websocket;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MobileWebsocket extends Websocket {

    @Override
    public void start() {
        // SdkStarter reads useBroadcast after startup to decide whether to report queued
        // disconnect events.
        this.useBroadcast = true;
        Websocket.log = new AppLogger(MobileWebsocket.class);
        super.start();
    }

    @Override
    public void onReady() {

        // subscribe to daemon calls we actually want to deal with
        NativeCalls.subscribeRawMessage("request_tun_fd");
        NativeCalls.subscribeRawMessage("enable_mobile");
        NativeCalls.subscribeRawMessage("disable_mobile");
        NativeCalls.subscribeRawMessage("tun_closed");
        NativeCalls.subscribeRawMessage("report_connected_server");
        NativeCalls.subscribeRawMessage("report_current_state");
        NativeCalls.subscribeRawMessage("report_connection_settings");
        NativeCalls.subscribeRawMessage("report_privacy_settings");
        NativeCalls.subscribeRawMessage("request_base_analytics");
    }

    @Override
    public void onEvent(String name, JSONObject obj, JSONArray arr) {
        switch (name) {
            case "request_tun_fd":
                if (log.logger != null) {
                    log.logger.debug("Processing Tun Fd Msg");
                }
                // Defaults: empty address lists, no IPv4 or IPv6 address, a mask of 24 and an mtu
                // of 14800. On a JSON error, values read before the failure keep their parsed
                // values, but both string arrays stay empty because they are filled only after
                // every read succeeds.
                JSONArray excludeAddr = new JSONArray();
                JSONArray dnsAddrs = new JSONArray();
                String ipv4Address = null;
                String ipv6Address = null;
                int ipv4SubnetMask = 24;
                int mtu = 14800;
                String[] excludeAddresses = new String[0];
                String[] dnsServers = new String[0];
                try {
                    // An explicit JSON null counts as absent, so the empty default array is kept.
                    if (obj.has("excludeAddr") && !obj.isNull("excludeAddr")) {
                        excludeAddr = obj.getJSONArray("excludeAddr");
                    }
                    if (obj.has("dnsAddrs") && !obj.isNull("dnsAddrs")) {
                        dnsAddrs = obj.getJSONArray("dnsAddrs");
                    }

                    if (obj.has("ipv4")) {
                        ipv4Address = obj.getString("ipv4");
                    }
                    if (obj.has("ipv6")) {
                        ipv6Address = obj.getString("ipv6");
                    }
                    if (obj.has("ipv4_subnet")) {
                        ipv4SubnetMask = obj.getInt("ipv4_subnet");
                    }
                    if (obj.has("mtu")) {
                        mtu = obj.getInt("mtu");
                    }

                    excludeAddresses = new String[excludeAddr.length()];
                    for (int i = 0; i < excludeAddr.length(); i++) {
                        // optString turns each element into a string instead of throwing on a
                        // non-string entry.
                        excludeAddresses[i] = excludeAddr.optString(i);
                    }
                    dnsServers = new String[dnsAddrs.length()];
                    for (int i = 0; i < dnsAddrs.length(); i++) {
                        dnsServers[i] = dnsAddrs.optString(i);
                    }
                } catch (JSONException excw) {
                    if (Websocket.log.logger != null) {
                        Websocket.log.logger.error("JSON ERROR: ", excw);
                    }
                }

                if (ipv4Address == null || "".equals(ipv4Address)) {
                    ipv4Address = "10.202.0.2";
                }

                if (dnsServers.length == 0) {
                    dnsServers = new String[]{"10.202.0.1"};
                }

                if (log.logger != null) {
                    log.logger.debug("Spawning VPN Service!");
                }

                VpnSdk sdk =  VpnSdk.getInstance();
                // A missing SDK instance or one already running drops the request, so prepareVpn
                // is not called a second time while the VPN starts.
                if(sdk == null || sdk.isRunning()) {
                    if (log.logger != null) {
                        log.logger.debug("Ignoring open tunnel request because VPN is already starting");
                    }
                    break;
                }

                VPNPermissionDialog.prepareVpn(this.getContext(), ipv4Address, ipv4SubnetMask, ipv6Address, excludeAddresses, mtu, dnsServers);
                break;
            case "enable_mobile":
                if (log.logger != null) {
                    log.logger.debug("Processing Mobile Enable");
                }
                // A missing "mobileIp" key throws, the error is logged, and serverIp stays empty,
                // so the controller is still enabled with an empty address.
                String serverIp = "";
                try {
                    serverIp = obj.getString("mobileIp");
                } catch (JSONException excw) {
                    if (Websocket.log.logger != null) {
                        Websocket.log.logger.error("JSON ERROR: ", excw);
                    }
                }
                if (serverIp == null) {
                    serverIp = "";
                }
                Websocket.log.logDebug("Mobile Enable " + serverIp);

                sdk =  VpnSdk.getInstance();
                if(sdk == null || sdk.isRunning()) {
                    if (log.logger != null) {
                        log.logger.debug("Ignoring enable mobile request because VPN is starting");
                    }
                    break;
                }

                Websocket.log.logDebug("Mobile Server IP: " + serverIp);
                Intent enable = new Intent(this.getContext(), MobileController.class);
                enable.putExtra("serverIp", serverIp);
                enable.setAction("enable");
                // Checked after the intent is built: once the socket is exiting, no service is
                // started.
                if (this.exiting) {
                    if (log.logger != null) {
                        log.logger.debug("not starting service as we are destroyed");
                    }
                    break;
                }

                try {
                    this.getContext().startService(enable);
                } catch (Exception ex) {
                    if (log.logger != null) {
                        log.logger.error("failed to startservice", ex);
                    }
                }
                break;
            case "disable_mobile":
                if (log.logger != null) {
                    log.logger.debug("Processing Mobile Disable");
                }
                if (Websocket.log.logger != null) {
                    Websocket.log.logger.debug("Mobile Disable");
                }

                // Same guards as enable_mobile: ignored without an SDK instance, while it is
                // running, or once the socket is exiting; the disable action goes to the same
                // MobileController service.
                sdk =  VpnSdk.getInstance();
                if(sdk == null || sdk.isRunning()) {
                    if (log.logger != null) {
                        log.logger.debug("Ignoring disable mobile request because VPN is starting");
                    }
                    break;
                }

                if (log.logger != null) {
                    log.logger.debug("Disabling mobile controller");
                }

                Intent disable = new Intent(this.getContext(), MobileController.class);
                disable.setAction("disable");
                if (this.exiting) {
                    if (log.logger != null) {
                        log.logger.debug("not stopping service as we are destroyed");
                    }
                    break;
                }

                try {
                    this.getContext().startService(disable);
                } catch (Exception ex) {
                    if (log.logger != null) {
                        log.logger.error("failed to stopservice", ex);
                    }
                }
                break;
            case "tun_closed":
                if (log.logger != null) {
                    log.logger.debug("Closing VPN Tun!");
                }

                // Unlike the cases above, the tunnel close is broadcast with no SDK or running
                // check.
                Intent stopIntent = new Intent(this.getResourceString(AppResourceIds.BROADCAST_CLOSE_TUNNEL));
                LocalBroadcasts.deliverLocalBroadcast(this.getContext(), stopIntent);
                break;
            case "report_connected_server":
                this.handleConnectedServer(obj);
                break;
            case "report_current_state":
                this.handleState(obj);
                break;
            case "report_connection_settings":
                this.handleSettings(obj);
                break;
            case "report_privacy_settings":
                try {
                    // An absent flag counts as false; it is saved to preferences and sent to
                    // DaemonBroadcastReceiver, which copies it onto the service and redraws the
                    // notification.
                    boolean killSwitch = obj.optBoolean("killswitch", false);
                    PreferencesStore.putValue("killswitch", killSwitch);

                    Intent updateIntent = new Intent(this.getResourceString(AppResourceIds.BROADCAST_UPDATE_FOREGOUND_NOTIFICATION));
                    updateIntent.putExtra("killswitch", killSwitch);
                    LocalBroadcasts.deliverLocalBroadcast(this.getContext(), updateIntent);
                } catch (Exception e) {
                    if (Websocket.log.logger != null) {
                        Websocket.log.logger.error("Failed to process privacy settings", e);
                    }
                }
                break;
            case "request_base_analytics":
                // Runs on the shared executor so onEvent does not wait for UuidManager.
                UuidSetter uuidSetter = new UuidSetter(this);
                ExecutorHolder.executor.execute(uuidSetter);
                break;
        }
    }
}
