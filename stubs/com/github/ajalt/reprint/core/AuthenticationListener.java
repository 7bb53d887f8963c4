// Stand-in for the Reprint fingerprint library's AuthenticationListener (library not served by Maven Central).
package com.github.ajalt.reprint.core;

public interface AuthenticationListener {
    /** A failed attempt; fatal means listening has ended. */
    void onFailure(AuthenticationFailureReason failureReason, boolean fatal, CharSequence errorMessage,
                   int moduleTag, int errorCode);

    /** The fingerprint was recognised. */
    void onSuccess(int moduleTag);
}
