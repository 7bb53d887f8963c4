// Stand-in for android-wheel's OnWheelChangedListener (library not served by Maven Central).
package kankan.wheel.widget;

/**
 * Told when a wheel's current item changes; the values are item indexes.
 */
public interface OnWheelChangedListener {
    void onChanged(WheelView wheel, int oldValue, int newValue);
}
