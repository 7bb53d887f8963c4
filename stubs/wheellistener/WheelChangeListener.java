// Stand-in for android-wheel's OnWheelChangedListener (library not served by Maven Central).
package wheellistener;

import kankan.wheel.widget.WheelView;

/**
 * Told when a wheel's current item changes; the values are item indexes.
 */
public interface WheelChangeListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
