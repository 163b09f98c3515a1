/*
 * Declares no members; an instance carries no settings values.
 */
package app.zaldera.sdk;

public class SafeBrowsingSettings {
}
