/*
 * Mutable record holding a name, an enabled flag and a long totalBps.
 */
package app.zaldera.sdk;

public class ServerEntry {
    public String name;
    public boolean enabled;
    public long totalBps;
}
