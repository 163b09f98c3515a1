/*
 * Empty type: no fields or methods, nothing is stored per instance.
 */
package app.zaldera.sdk;

public class DisconnectInfo {
}
