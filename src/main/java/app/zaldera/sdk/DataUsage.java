/*
 * Declares no fields or methods, so an instance holds no data.
 */
package app.zaldera.sdk;

public class DataUsage {
}
