/*
 * Holds a list of DNS address strings, null until something assigns it.
 */
package app.zaldera.sdk;

import java.util.List;

public class PrivacySettings {
    public List<String> dnsAddresses;
}
