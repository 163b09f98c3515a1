/*
 * Enum of result codes: OK plus eight kinds of failure.
 */
package app.zaldera.sdk;

public enum ErrorCode {
    OK,

    NETWORK,
    SERVER,

    CREDENTIAL,
    DIRECTORY,

    ACCOUNT,
    RATELIMITED,
    TOKEN_EXPIRED,
    VPN_ADAPTER
}
