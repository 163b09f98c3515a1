package app.zaldera.sdk;

/**
 * Plain holder. The object fields stay null and both byte counters stay 0 until something assigns
 * them.
 */
public class TunnelStats {
    public StatusInfo statusInfo;
    public NetworkInfo networkInfo;
    public SessionInfo sessionInfo;
    public ServerSettings serverSettings;
    public long rxBytes;
    public long txBytes;

  public TunnelStats() { }
}
