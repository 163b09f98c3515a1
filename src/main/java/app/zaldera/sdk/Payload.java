package app.zaldera.sdk;

/**
 * Plain holder whose value stays null until assigned.
 */
public class Payload {
    public String value;
}
