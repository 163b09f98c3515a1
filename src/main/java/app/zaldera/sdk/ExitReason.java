/*
 * Lists four exit reasons: update, reboot, crash and interruption.
 */
package app.zaldera.sdk;

public enum ExitReason {
    UPDATE,
    REBOOT,
    CRASH,
    INTERRUPTED;
}
