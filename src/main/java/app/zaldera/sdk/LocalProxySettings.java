/*
 * Plain holder of four public lists, each null until assigned.
 */
package app.zaldera.sdk;

import java.util.List;

public class LocalProxySettings {
    public List<LocalProxyPort> ports;
    public List<PairLists>      domainWatchlist;
    public List<String>         ipv4;
    public List<String>         domains;
}
