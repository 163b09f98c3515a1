/*
 * Four probe phases: NOT_RUNNING, RTT, DOWNLOAD and UPLOAD.
 */
package app.zaldera.sdk;

public enum ProbePhase {
    NOT_RUNNING,
    RTT,
    DOWNLOAD,
    UPLOAD
}
