/*
 * Shows or hides the soft keyboard for a view through the input method service, printing any
 * exception instead of throwing it.
 */
package app.util2;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils
{
    public static void hideKeyboard(Context context, View view)
    {
        InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // Hides the keyboard only when the view holds focus; otherwise nothing happens.
            if(view.hasFocus()) {
                inputManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void showKeyboard(Context context, View view)
    {
        InputMethodManager inputMgr=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        try {
            // SHOW_IMPLICIT marks the request as not made directly by the user, so the system may
            // not show the keyboard.
            inputMgr.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
