/*
 * Empty class with no fields or methods.
 */
package app.zaldera.sdk;

public class Placeholder {
}
