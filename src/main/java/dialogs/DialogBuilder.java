/*
 * Builds and shows the app's custom dialogs. The constructor inflates the given layout into a
 * Dialog with no window title and hides the title and both buttons. The setters fill in text and
 * show a part, and each returns this so calls can be chained before show. Button clicks pass
 * through a wrapper that either calls the given listener or closes the dialog.
 */
package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.zenrelix.vault.R;

/**
 * The app's dialog over one of its dialog layouts (title, message, a positive and a negative
 * button). A button shows only once it is given; a button with no listener just closes the dialog.
 */
public class DialogBuilder {
    private final Dialog dialog;
    private final TextView titleView;
    private final TextView messageView;
    private final Button positiveButton;
    private final Button negativeButton;

    public DialogBuilder(Context context, int layoutRes) {
        // Uses the app's dialog theme; FEATURE_NO_TITLE must be requested before setContentView.
        dialog = new Dialog(context, R.style.SpenDialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layoutRes);
        titleView = dialog.findViewById(R.id.dialog_title);
        messageView = dialog.findViewById(R.id.dialog_message);
        positiveButton = dialog.findViewById(R.id.dialog_positive);
        negativeButton = dialog.findViewById(R.id.dialog_negative);
        // The title and buttons stay hidden until a setter shows them. The message view keeps its
        // layout visibility, so an unset message shows as empty text.
        titleView.setVisibility(View.GONE);
        positiveButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
    }

    public DialogBuilder setTitle(int textRes) {
        // The resource id is resolved through the dialog's context, then the String overload does
        // the work.
        return setTitle(dialog.getContext().getString(textRes));
    }

    public DialogBuilder setTitle(String text) {
        titleView.setText(text);
        titleView.setVisibility(View.VISIBLE);
        return this;
    }

    public DialogBuilder setMessage(int textRes) {
        return setMessage(dialog.getContext().getString(textRes));
    }

    public DialogBuilder setMessage(String text) {
        messageView.setText(text);
        return this;
    }

    public DialogBuilder setPositiveButton(int textRes, View.OnClickListener listener) {
        setButton(positiveButton, textRes, listener);
        return this;
    }

    public DialogBuilder setNegativeButton(int textRes, View.OnClickListener listener) {
        setButton(negativeButton, textRes, listener);
        return this;
    }

    private void setButton(Button button, int textRes, final View.OnClickListener listener) {
        button.setText(textRes);
        button.setVisibility(View.VISIBLE);
        // A listener that is given must close the dialog itself if it should close, because the
        // wrapper only dismisses when the listener is null.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClick(v);
                } else {
                    dialog.dismiss();
                }
            }
        });
    }

    public DialogBuilder setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public DialogBuilder setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
        return this;
    }

    public void show() {
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
