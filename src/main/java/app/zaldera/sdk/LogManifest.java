package app.zaldera.sdk;

import java.util.List;

/**
 * Plain holder whose list fields stay null until something assigns them.
 */
public class LogManifest {
    public List<LogPart>   parts;
    public List<PairLists> sources;
    public List<String>    excludes;
    public List<String>    includes;
}
