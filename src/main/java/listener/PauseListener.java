/*
 * A callback interface whose implementers receive onResume and onStop calls.
 */
package listener;

public interface PauseListener {
    void onResume();

    void onStop();
}
