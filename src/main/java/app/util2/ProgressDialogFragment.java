/*
 * Wraps an indeterminate ProgressDialog in a DialogFragment. It is configured through fragment
 * arguments so the settings survive recreation of the fragment.
 */
package app.util2;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

public class ProgressDialogFragment extends DialogFragment {
    public ProgressDialogFragment() {
    }

    /**
     * Title and message are string resource ids. A title of 0 or less shows no title.
     */
    public static ProgressDialogFragment newInstance(int title, int message, boolean cancelable, boolean dimBehind) {
        ProgressDialogFragment frag = new ProgressDialogFragment();
        Bundle args = new Bundle();
        args.putInt("title", title);
        args.putInt("message", message);
        args.putBoolean("cancelable", cancelable);
        args.putBoolean("dim_behind", dimBehind);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int title = getArguments().getInt("title");
        int message = getArguments().getInt("message");
        boolean cancelable = getArguments().getBoolean("cancelable");
        boolean dimBehind = getArguments().getBoolean("dim_behind");
        ProgressDialog dlg = new ProgressDialog(getActivity());
        if(title > 0) {
            dlg.setTitle(title);
        }
        // The message id is always resolved, so it must be a valid string resource.
        dlg.setMessage(getString(message));
        dlg.setIndeterminate(true);
        dlg.setCancelable(cancelable);
        // Cancelability is applied to both the dialog and the fragment so the two agree.
        setCancelable(cancelable);
        Window window = dlg.getWindow();
        // The window keeps its default dimming unless dimBehind is false.
        if(!dimBehind)
        {
            if(window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        return dlg;
    }
}
