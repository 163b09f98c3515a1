/*
 * Plain holder of the firewall setting lists passed to DaemonCallbacks.onFirewallSettings.
 */
package app.zaldera.sdk;

import java.util.List;

public class ConfigLists {
    public List<String> domains;
    public List<String> ipv6;
    public List<String> ipv4;
    public List<FirewallPort> ports;
}
