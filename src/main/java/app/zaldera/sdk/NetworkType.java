package app.zaldera.sdk;

/**
 * Ordinals follow declaration order, so inserting constants shifts later ones.
 */
public enum NetworkType {
    WIFI,
    ETHERNET,
    CELLULAR,
    VPN,
    LOOPBACK,
    BLUETOOTH,
    UNKNOWN;
}
