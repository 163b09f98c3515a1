/*
 * Four transport choices: TCP, UDP, automatic selection and HTTPS, as an enum.
 */
package app.zaldera.sdk;

public enum TransportProtocol {
    TCP,
    UDP,
    AUTO,
    HTTPS
};
