/*
 * Base thread for thumbnail loaders that can be cancelled and paused. Subclasses poll the volatile
 * cancelled and paused flags in their run loop and call waitIfPaused, which blocks on a private
 * monitor until onResume or cancel notifies it.
 */
package app.thumbs;

import android.graphics.Bitmap;

import com.zenrelix.photodeskimport.data.MediaItem;

import listener.PauseListener;

public abstract class  BackgroundLoader extends Thread implements PauseListener {
    volatile boolean cancelled = false;
    volatile boolean paused = false;
    PauseLock lock = new PauseLock();

    /**
     * Notifying after setting the flag lets a thread blocked in waitIfPaused see it and stop
     * waiting.
     */
    public void cancel() {
        cancelled = true;
        lock.wakeUp();
    }

    Bitmap loadBitmap(MediaItem item) {
        return BitmapUtils.loadThumbnail(item);
    }

    // Monitor the loader thread blocks on while paused
    private class PauseLock {
        public synchronized void wakeUp() {
            try {
                notifyAll();
            } catch (Exception e) {
            }
        }

        /**
         * Blocks while paused and not cancelled. An interrupt also ends the wait, and it is
         * swallowed.
         */
        public synchronized void waitForResume() {
            try {
                while (paused && !cancelled) {
                    wait();
                }
            } catch (Exception e) {
            }

        }

    }

    public void waitIfPaused() {
        lock.waitForResume();
    }

    @Override
    public void onResume() {
        paused = false;
        lock.wakeUp();
    }

    @Override
    public void onStop() {
        // No notify is needed here, because a waiting thread only has to wake when pausing ends.
        paused = true;
    }
}
