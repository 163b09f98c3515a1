/*
 * Class with no fields or methods; it holds no state.
 */
package app.zaldera.sdk;

public class StubHolder {}
