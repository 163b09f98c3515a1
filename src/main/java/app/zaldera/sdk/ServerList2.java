package app.zaldera.sdk;

import java.util.List;

/**
 * Plain holder; servers is public and stays null until assigned.
 */
public class ServerList2 {
    public List<ServerEntry> servers;
}
