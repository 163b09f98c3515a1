/*
 * Holds one public, mutable host string, null until it is assigned.
 */
package app.zaldera.sdk;

public class SafeBrowsingBlock {
    public String host;
}
