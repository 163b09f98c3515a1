package app.zaldera.sdk;

/**
 * Plain holder. The object fields stay null and both byte counters stay 0 until something assigns
 * them.
 */
public class TunnelStats {
    public StreamingSummary statusInfo;
    public PacketHandlerStats networkInfo;
    public TunnelDeviceStats sessionInfo;
    public CpBenefit serverSettings;
    public long rxBytes;
    public long txBytes;

  public TunnelStats() { }
}
