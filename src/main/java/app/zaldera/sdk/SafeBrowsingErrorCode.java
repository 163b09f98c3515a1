/*
 * Result codes for safe-browsing requests: OK for success, the rest naming kinds of failure.
 */
package app.zaldera.sdk;

public enum SafeBrowsingErrorCode
{
    OK,
    ERR,
    NOT_CONFIGURED,
    TIMED_OUT,
    SERVER_ERROR,
    CLIENT_UNAUTHORIZED,
    CLIENT_FORBIDDEN,
    CLIENT_RESOURCE_NOT_FOUND,
    CLIENT_SENT_BAD_REQUEST,
    NO_MEMORY,
    BAD_FUNCTION_ARGUMENT,
    PARSE_ERROR
}
