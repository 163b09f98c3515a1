package app.zaldera.sdk;

/**
 * Has no fields. LogManifest uses it only as a list element type.
 */
public class LogPart {

   }
