package app.zaldera.sdk;

/**
 * This class is a tuple of two strings
 */
public class StringPair
{
    /**
     * Both fields are public and start as null.
     */
    public String name;
    public String value;
}
