// Stand-in for the Reprint fingerprint library's AuthenticationListener (library not served by Maven Central).
package a3;

public interface b_2 {
    /** A failed attempt; fatal means listening has ended. */
    void a(a_2 reason, boolean fatal, CharSequence errorMessage, int moduleTag, int errorCode);

    /** The fingerprint was recognised. */
    void b(int moduleTag);
}
