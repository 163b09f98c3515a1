/*
 * Pairs a host with a message; both public strings start out null.
 */
package app.zaldera.sdk;

public class SafeBrowsingLookupError {
    public String host;
    public String message;
}
