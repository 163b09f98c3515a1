/*
 * Holder of two domain-name string lists, with no behavior of its own.
 */
package app.zaldera.sdk;

import java.util.List;

public class PairLists {
    public List<String> watchedDomains;
    public List<String> proxiedDomains;
}
