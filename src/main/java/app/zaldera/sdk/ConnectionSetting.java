/*
 * Mutable holder pairing an ESNI on/off flag with a domain string.
 */
package app.zaldera.sdk;

public class ConnectionSetting {
    public boolean enableEsni;
    public String domain;
}
