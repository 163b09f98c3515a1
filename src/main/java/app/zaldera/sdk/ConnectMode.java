package app.zaldera.sdk;

/**
 * COUNTRYCITYSERVER and PROXY have no case in VpnSdk.connectAuto, which then sends nothing.
 */
public enum ConnectMode {
    CLOSEST,
    CLOSESTPRIVATE,
    CLOSESTPUBLIC,
    LAST,
    P2P,
    BYSETTING,
    COUNTRYCITYSERVER,
    PROXY
}
