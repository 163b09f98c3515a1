/*
 * Holds a public list of ProbeStatus entries, with no logic.
 */
package app.zaldera.sdk;

import java.util.List;

public class ProbeList {
    public List<ProbeStatus> probes;
}
