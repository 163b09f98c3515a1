package app.zaldera.sdk;

/**
 * Has no fields. LocalProxySettings uses it only as a list element type.
 */
public class LocalProxyPort {

   }
