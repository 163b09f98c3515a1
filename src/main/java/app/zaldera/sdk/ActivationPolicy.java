/*
 * Lists five activation policy values, from ALWAYS through NEVER, as an enum.
 */
package app.zaldera.sdk;

public enum ActivationPolicy {
    ALWAYS,
    SECONDARY,
    BACKUP,
    SPEEDTEST,
    NEVER
}
