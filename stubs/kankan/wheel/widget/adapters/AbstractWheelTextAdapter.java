// Stand-in for android-wheel's AbstractWheelTextAdapter (library not served by Maven Central).
package kankan.wheel.widget.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Makes the wheel's item views: the item layout (a TextView at its root) showing each item's text.
 */
public abstract class AbstractWheelTextAdapter {
    protected final Context context;
    private int itemResourceId;

    protected AbstractWheelTextAdapter(Context context) {
        this.context = context;
    }

    public void setItemResource(int itemResourceId) {
        this.itemResourceId = itemResourceId;
    }

    public abstract int getItemsCount();

    protected abstract CharSequence getItemText(int index);

    public View getItem(int index, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            if (itemResourceId != 0) {
                view = (TextView) LayoutInflater.from(context).inflate(itemResourceId, parent, false);
            } else {
                view = new TextView(context);
            }
        }
        view.setText(getItemText(index));
        return view;
    }
}
