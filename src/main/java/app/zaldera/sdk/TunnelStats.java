package app.zaldera.sdk;

/**
 * Plain holder. The object fields stay null and both counters stay 0 until something assigns
 * them.
 */
public class TunnelStats {
    public StreamingSummary streaming;
    public PacketHandlerStats packetHandler;
    public TunnelDeviceStats tunnelDevice;
    public CpBenefit cpBenefit;
    public long period;
    public long numFailovers;

  public TunnelStats() { }
}
