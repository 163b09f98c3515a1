/*
 * Declares no members; an instance carries no server settings values.
 */
package app.zaldera.sdk;

public class ServerSettings {
}
