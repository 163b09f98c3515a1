/*
 * No members are declared; only the default constructor and Object's methods exist.
 */
package app.zaldera.sdk;

public class FirewallPort {
}
