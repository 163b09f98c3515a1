/*
 * Three connection states: disconnected, connecting and connected, in that order.
 */
package app.zaldera.sdk;

public enum NetworkConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED
}
