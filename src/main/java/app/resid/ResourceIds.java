/*
 * Holds two fixed integer resource identifiers, assigned in a static initializer.
 */
package app.resid;

public final class ResourceIds {
    public static final int firstIconId;
    public static final int secondIconId;

    static {
        firstIconId = 2131231546;
        secondIconId = 2131231547;
    }
}
