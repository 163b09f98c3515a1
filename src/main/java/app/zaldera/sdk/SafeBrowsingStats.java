/*
 * Declares no members; an instance carries no statistics values.
 */
package app.zaldera.sdk;

public class SafeBrowsingStats {
}
