/*
 * Three values for progress: not running, running and complete. No behavior is attached.
 */
package app.zaldera.sdk;

public enum RunState {
    NOT_RUNNING,
    RUNNING,
    COMPLETE
}
