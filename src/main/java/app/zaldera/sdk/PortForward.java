/*
 * Plain holder of a port number and protocol; they start as 0 and null.
 */
package app.zaldera.sdk;

public class PortForward {
    public int port;
    public Protocol protocol;
}
