/*
 * Process-wide pause counter that passes pause and resume on to registered loaders. Each pause
 * stops every listener, but resume restarts them only once the count falls to zero or below, so
 * nested pauses need as many resumes.
 */
package app.thumbs;

import java.util.ArrayList;

import listener.PauseListener;

public enum LoaderController {

    INSTANCE;

    private ArrayList<PauseListener> listeners = new ArrayList<>();
    private int pauseCount;


    public synchronized void resume() {
        try {
            // For example, pause, pause, resume leaves the count at 1 and the listeners paused;
            // the next resume brings it to 0 and restarts them.
            pauseCount--;
            if (pauseCount <= 0) {
                for (PauseListener listener : listeners) {
                    if (listener != null) {
                        listener.onResume();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void pause() {
        try {
            pauseCount++;
            if (pauseCount > 0) {
                for (PauseListener listener : listeners) {
                    if (listener != null) {
                        listener.onStop();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void register(BackgroundLoader listener) {
        if (listener == null) {
            return;
        }
        listeners.add(listener);
    }

    public void unregister(BackgroundLoader listener) {
        if (listener == null) {
            return;
        }
        // Removes only the first equal entry, because register accepts duplicates.
        int index = listeners.indexOf(listener);
        if (index >= 0) {
            listeners.remove(index);
        }
    }
}
