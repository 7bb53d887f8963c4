/*
 * Contract for objects that can be told to reload themselves.
 */
package wizard;

public interface Refreshable {
    public void refresh();
}
