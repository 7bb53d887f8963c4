/*
 * Builds a text-selection callback that lets the system build the menu, then strips every item but
 * the four standard editing actions before it is shown.
 */
package textinput;

import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Text selection menus that keep only cut, copy, paste and select all, so no entry hands the
 * text to another app.
 */
public class ActionModeCallbacks {
    public static ActionMode.Callback createCallback() {
        return new ActionMode.Callback() {
            @Override
            public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                return true;
            }

            @Override
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                // Walks from the end, because removing an item shifts the positions of the items
                // after it.
                for (int i = menu.size() - 1; i >= 0; i--) {
                    int id = menu.getItem(i).getItemId();
                    if (id != android.R.id.cut && id != android.R.id.copy
                            && id != android.R.id.paste && id != android.R.id.selectAll) {
                        menu.removeItem(id);
                    }
                }
                return true;
            }

            @Override
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                // Returning false lets the system carry out the kept actions itself.
                return false;
            }

            @Override
            public void onDestroyActionMode(ActionMode mode) {
            }
        };
    }
}
