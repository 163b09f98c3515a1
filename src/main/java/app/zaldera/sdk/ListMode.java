package app.zaldera.sdk;

/**
 * Two list modes: allowlist and denylist.
 */
public enum ListMode {
    ALLOWLIST,
    DENYLIST;
}
