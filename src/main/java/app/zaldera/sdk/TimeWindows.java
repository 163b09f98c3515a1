package app.zaldera.sdk;

import java.util.List;

public class TimeWindows
{
    /**
     * Largest unsigned 32-bit value.
     */
    public static final Long MAX_UINT32;

    /**
     * The list of stats details
     */
    public List<TunnelStats> entries;

    /**
     * Only MAX_UINT32 is assigned; the other valueOf results are discarded.
     */
    static
    {
        Long.valueOf(0L);
        // 0xFFFFFFFFL is 4294967295. Without the L suffix it would be int -1.
        MAX_UINT32 = 0xFFFFFFFFL;
        Long.valueOf(24L);
        Long.valueOf(168L);
        Long.valueOf(720L);
    }
}
