/*
 * Empty class with no fields, so it carries no error details.
 */
package app.zaldera.sdk;

public class SafeBrowsingConnectError {
}
