package wizard;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Passes each message to the listener as onTimeChanged(what, arg1, arg2), read as hours, minutes
 * and seconds.
 */
public class WeakMessageHandler extends Handler {

    // A weak reference does not stop the GC from collecting
    // the listener once it is no longer reachable elsewhere.
    private final WeakReference<TimeChangeListener> listenerRef;

    public WeakMessageHandler(TimeChangeListener listener) {
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {

        // Discard the message if the listener has already been collected
        TimeChangeListener listener = listenerRef.get();
        if (listener != null){
            listener.onTimeChanged(msg.what, msg.arg1, msg.arg2);
        }
    }
}
