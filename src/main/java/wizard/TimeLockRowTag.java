/*
 * Per-row UI state shared by a rule row's buttons and wheels.
 */
package wizard;

import android.view.View;

public class TimeLockRowTag {
    View rowView;
    boolean expanded = false;
}
