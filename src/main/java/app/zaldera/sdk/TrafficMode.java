/*
 * Three traffic modes: speed, redundant and streaming, declared as an enum.
 */
package app.zaldera.sdk;

public enum TrafficMode {
    SPEED,
    REDUNDANT,
    STREAMING
};
