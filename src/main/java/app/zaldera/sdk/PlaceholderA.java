/*
 * Empty class that declares no fields or methods at all.
 */
package app.zaldera.sdk;

public class PlaceholderA {
}
