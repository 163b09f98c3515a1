/*
 * Empty class; it declares no fields and carries no device statistics.
 */
package app.zaldera.sdk;

public class TunnelDeviceStats {
}
