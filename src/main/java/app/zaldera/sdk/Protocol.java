package app.zaldera.sdk;

/**
 * Simple Enum to hold protocol values
 */
public enum Protocol {
    /**
     * TCP has ordinal 0 and UDP has 1, so reordering changes ordinal().
     */
    TCP,
    UDP;
}
