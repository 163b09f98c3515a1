package app.zaldera.sdk;

/**
 * Four log levels, from VERBOSE through ERROR.
 */
public enum LogLevel {
    VERBOSE,
    INFO,
    WARN,
    ERROR;
}
