/*
 * Empty class; it declares no fields and carries no summary data.
 */
package app.zaldera.sdk;

public class StreamingSummary {
}
