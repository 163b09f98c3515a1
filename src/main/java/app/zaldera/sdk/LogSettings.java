/*
 * Declares nothing, so instances hold no settings values at all.
 */
package app.zaldera.sdk;

public class LogSettings {
}
