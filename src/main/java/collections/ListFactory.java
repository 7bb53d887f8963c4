/*
 * Returns a new empty ArrayList typed to whatever element type the caller needs.
 */
package collections;

import java.util.ArrayList;
import java.util.List;

public class ListFactory {
    public static <T> List<T> newList() {
        return new ArrayList<T>();
    }
}
