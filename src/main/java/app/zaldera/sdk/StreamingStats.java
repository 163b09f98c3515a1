package app.zaldera.sdk;

import java.util.List;

/**
 * Plain holder; streams is public and stays null until assigned.
 */
public class StreamingStats {
    public List<ServerEntry> streams;
}
