package app.zaldera.sdk;

public class PortForward {
}
