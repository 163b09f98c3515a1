/*
 * Declares an empty public class, with no members of its own.
 */
package app.zaldera.sdk;

public class SdkShell {
}
