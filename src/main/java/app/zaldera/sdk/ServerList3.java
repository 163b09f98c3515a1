package app.zaldera.sdk;

import java.util.List;

/**
 * The list stays null until assigned.
 */
public class ServerList3 {
    public List<ServerEntry> servers;
}
