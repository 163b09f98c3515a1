/*
 * Declares a class with no fields or methods.
 */
package app.zaldera.sdk;

public class EmptyRecord {
}
