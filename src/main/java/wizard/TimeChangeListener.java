/*
 * Callback for a time value split into hours, minutes and seconds.
 */
package wizard;

public interface TimeChangeListener {
    public void onTimeChanged(int hours, int minutes, int seconds);
}
