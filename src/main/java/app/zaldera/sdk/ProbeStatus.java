/*
 * Holds one probe's current ProbePhase in a public field.
 */
package app.zaldera.sdk;

public class ProbeStatus {
    public ProbePhase state;
}
