/*
 * Enum with three constants: off, allowlist mode and denylist mode.
 */
package app.zaldera.sdk;

public enum AllowDenyMode {

    OFF,

    ALLOWLIST,

    DENYLIST
}
