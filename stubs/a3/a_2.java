// Stand-in for the Reprint fingerprint library's AuthenticationFailureReason (library not served by Maven Central).
package a3;

public enum a_2 {
    HARDWARE_UNAVAILABLE,
    SENSOR_FAILED,
    LOCKED_OUT,
    AUTHENTICATION_FAILED,
    UNKNOWN
}
