/*
 * Connection states numbered 0 to 7, plus UNKNOWN at -1. Other code compares these codes by size,
 * such as code >= AUTO_CONNECTING.code, so the numbering order carries meaning.
 */
package app.zaldera.sdk;

public enum ConnectionState {
    LOGGED_OUT(0, true, false),
    LOGGING_IN(1, false, false),
    LOGGED_IN(2, true, true),
    AUTO_CONNECTING(3, false, true),
    CONNECTING(4, false, true),
    DISCONNECTING(5, false, true),
    CONNECTED(6, true, true),
    OVERLIMIT(7, true, true),
    UNKNOWN(-1, true, false);


    public final int code;

    ConnectionState(int code, boolean allowsCancel, boolean allowsConnect) {
        this.code = code;
    }

    /**
     * Searches values() in turn. Any code that no constant carries, for example 42, yields UNKNOWN
     * rather than null.
     */
    public static ConnectionState fromCode(int code) {
        for (ConnectionState cs : ConnectionState.values()) {
            if (cs.code == code)
                return cs;
        }
        return UNKNOWN;
    }
}
