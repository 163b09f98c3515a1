/*
 * Empty class; an instance carries no statistics fields or behaviour.
 */
package app.zaldera.sdk;

public class PacketHandlerStats {
}
