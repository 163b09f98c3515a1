/*
 * Holder for a forwarded-port list and a map of named boolean flags; both fields start null.
 */
package app.zaldera.sdk;

import java.util.HashMap;
import java.util.List;

public class ServerList {
    public List<PortForward> forwardedPorts;
    public HashMap<String, Boolean> featureFlags;

    public ServerList() {}
}
