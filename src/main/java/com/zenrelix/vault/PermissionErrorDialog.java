/*
 * Shows a dialog that names a permission and gives its system description, with Retry and Cancel
 * buttons routed to a listener. Back press and outside touches do not dismiss it. The permission
 * name travels in the fragment arguments, while the listener sits in a static field shared by
 * every instance.
 */
package com.zenrelix.vault;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class PermissionErrorDialog extends DialogFragment {
    static ActionListener sListener;

    public static PermissionErrorDialog newInstance(String permission, ActionListener listener) {
        PermissionErrorDialog dialog = new PermissionErrorDialog();

        // Pass the permission name as an argument.
        Bundle args = new Bundle();
        args.putString("permission", permission);
        dialog.setArguments(args);
        // Because the listener is stored statically, the latest newInstance call decides which
        // listener every open dialog of this type reports to.
        sListener = listener;
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String permission = getArguments().getString("permission");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.permission_title);

        Context context = VaultApp.getInstance();
        PackageManager pm = context.getPackageManager();
        PermissionInfo info = null;
        try {
            // An unknown permission name is caught here and leaves info null, so the message is
            // then empty.
            info = pm.getPermissionInfo(permission, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String info2 = "";
        if (info != null) {
            // The message is the label in upper case, a blank line, then the description.
            info2 = info.loadLabel(pm).toString().toUpperCase() + "\n\n" +  info.loadDescription(pm).toString();
        }
        builder.setCancelable(false);
        builder.setMessage(info2);
        // DialogFragment applies its own cancelable flag to the dialog, overriding the builder's,
        // so both are set to false.
        setCancelable(false);
        builder.setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (sListener != null) {
                    sListener.onRetry();
                }
            }
        })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (sListener != null) {
                            sListener.onQuit();
                        }
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }
}
