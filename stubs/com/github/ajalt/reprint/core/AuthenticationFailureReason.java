// Stand-in for the Reprint fingerprint library's AuthenticationFailureReason (library not served by Maven Central).
package com.github.ajalt.reprint.core;

public enum AuthenticationFailureReason {
    HARDWARE_UNAVAILABLE,
    SENSOR_FAILED,
    LOCKED_OUT,
    AUTHENTICATION_FAILED,
    UNKNOWN
}
