/*
 * Plain holder for one list row's title view, text, checkbox, icon and slide animation, with no
 * behavior of its own.
 */
package vault.wifi;

import android.view.animation.TranslateAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * RowHolder for lists
 */
public class WifiRowHolder {
    public TextView title;
    public String text;
    public TranslateAnimation slide;
    public CheckBox checkBox;
    public ImageView icon;
}
