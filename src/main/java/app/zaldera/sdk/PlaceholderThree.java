/*
 * Empty class with no fields or methods, holding no behaviour.
 */
package app.zaldera.sdk;

public class PlaceholderThree {
}
