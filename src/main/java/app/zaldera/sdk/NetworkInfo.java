/*
 * Pairs a network's name with its NetworkType value as two public fields.
 */
package app.zaldera.sdk;

public class NetworkInfo {
    public String name;
    public NetworkType info;
}
