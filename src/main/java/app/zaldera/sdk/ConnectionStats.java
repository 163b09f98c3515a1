/*
 * Mutable holder for a list of ServerEntry records; the list starts null.
 */
package app.zaldera.sdk;

import java.util.List;

public class ConnectionStats {
    public List<ServerEntry> connections;
}
