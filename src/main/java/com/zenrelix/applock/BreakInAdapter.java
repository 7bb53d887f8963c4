/*
 * Turns a list of BreakInItem values into list rows: a day header row or a picture row with app
 * name, time, unlock-type icon and a delete button. setItems must run before the list is shown,
 * since it fetches the inflater and copies the entries. Picture rows keep a BreakInViewHolder as
 * their tag, and the same holder is also the tag of the picture and delete views, so the click
 * listeners can read that row's values. Deleting removes the image file and asks the activity to
 * reload the list.
 */
package com.zenrelix.applock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import com.nostra13.universalimageloader.core.ImageLoader;

public class BreakInAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Resources resources;
    private int lastPosition = -1;
    private ArrayList<BreakInItem> items;
    private Activity activity;

    public BreakInAdapter() {
    }

    /**
     * Copies localList, so later changes to the caller's list do not show here; a null list gives
     * zero rows. The activity is kept for the delete listener, which casts it to
     * BreakInListActivity.
     */
    void setItems(Activity activity, List<BreakInItem> localList) {
        inflater = (LayoutInflater) VaultApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        resources = VaultApp.getInstance().getResources();
        this.activity = activity;
        items = new ArrayList<>();
        if (localList != null) {
            items.addAll(localList);
        }
    }

    @Override
    public int getCount() {
        if (items == null || items.size() <= 0) {
            return 0;
        } else {
            return items.size();
        }
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View cView = convertView;
        BreakInViewHolder viewHolder;
        BreakInItem viewItem = (BreakInItem) getItem(position);
        // Header rows are inflated fresh each time and never reuse convertView; they are disabled
        // and lose any click listener, so tapping a date title does nothing.
        if (viewItem.isHeader) {
            cView = inflater.inflate(R.layout.breakin_row_header_new, parent, false);
            cView.setEnabled(false);
            cView.setOnClickListener(null);
            TextView textView = cView.findViewById(R.id.header_title);
            textView.setText(viewItem.headerTitle);
            lastPosition = position;
            return cView;
        }
        if (cView == null) {
            cView = inflater.inflate(R.layout.break_in_row_new, parent, false);
            viewHolder = new BreakInViewHolder();
            viewHolder.picView = cView.findViewById(R.id.breakin_pic);
            viewHolder.appText = cView.findViewById(R.id.text_app);
            viewHolder.dateText = cView.findViewById(R.id.text_date);
            viewHolder.unlockIcon = cView.findViewById(R.id.unlock_type);
            viewHolder.deleteButton = cView.findViewById(R.id.button_delete);
            cView.setTag(viewHolder);
            viewHolder.deleteButton.setOnClickListener(deleteListener);
        } else {
            Object tag = cView.getTag();
            // A recycled view may be a header row, whose tag is null, so only a view already
            // tagged with a holder is reused; anything else gets a new picture row.
            if (tag == null || !(tag instanceof BreakInViewHolder)) {
                cView = inflater.inflate(R.layout.break_in_row_new, parent, false);
                viewHolder = new BreakInViewHolder();
                viewHolder.picView = cView.findViewById(R.id.breakin_pic);
                viewHolder.appText = cView.findViewById(R.id.text_app);
                viewHolder.dateText = cView.findViewById(R.id.text_date);
                viewHolder.unlockIcon = cView.findViewById(R.id.unlock_type);
                viewHolder.deleteButton = cView.findViewById(R.id.button_delete);
                cView.setTag(viewHolder);
                viewHolder.deleteButton.setOnClickListener(deleteListener);
            } else {
                viewHolder = (BreakInViewHolder) cView.getTag();
            }
        }
        // Set on every bind, not only on creation, so a reused row's picture and delete views
        // point at the holder now filled with this position's values.
        viewHolder.picView.setTag(viewHolder);
        viewHolder.picView.setOnClickListener(openListener);
        viewHolder.deleteButton.setTag(viewHolder);

        viewHolder.imagePath = viewItem.filePath;
        // Format and set the date and time.
        java.sql.Date localDate = new java.sql.Date(Long.parseLong(viewItem.time));
        // viewItem.time is milliseconds as a decimal string, and parsing throws if it is not a
        // number; formats follow the device's locale settings. For time T and date D the row shows
        // "T D", while the detail screen gets "T, D".
        java.text.DateFormat dtFormat = android.text.format.DateFormat.getDateFormat(VaultApp.getInstance());
        java.text.DateFormat tFormat = android.text.format.DateFormat.getTimeFormat(VaultApp.getInstance());
        String CurDate = dtFormat.format(localDate);
        String CurTime = tFormat.format(localDate);
        viewHolder.dateText.setText(CurTime + " " + CurDate);
        viewHolder.appText.setText(viewItem.appName);
        viewHolder.dateTimeText = CurTime + ", " + CurDate;
        viewHolder.details = viewItem.details;
        viewHolder.appName = viewItem.appName;
        String imagePath = "file://" + viewItem.filePath;
        ImageLoader.getInstance().displayImage(imagePath, viewHolder.picView, AppPreferences.getImageOptions());
        // Type 1 shows the pattern icon, 2 the PIN icon and 3 the alert icon; any other value
        // leaves the icon view as it was.
        if (viewItem.unlockType == 1) {
            viewHolder.unlockIcon.setImageResource(R.drawable.pattern);
        } else if (viewItem.unlockType == 2) {
            viewHolder.unlockIcon.setImageResource(R.drawable.pin);
        } else if (viewItem.unlockType == 3) {
            viewHolder.unlockIcon.setImageResource(R.drawable.alert);
        }
        lastPosition = position;
        return cView;
    }


    /**
     * Removes the image file named in the delete button's holder, then has the activity rebuild
     * the list; the result of delete is not checked and the reload runs either way.
     */
    private View.OnClickListener deleteListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BreakInViewHolder viewHolder = (BreakInViewHolder) v.getTag();
            File file = new File(viewHolder.imagePath);
            file.delete();
            ((BreakInListActivity) activity).reloadBreakIns();
        }

    };

    /**
     * Sends the row's time text, details, image path and app name as extras;
     * FLAG_ACTIVITY_NEW_TASK is added because the start goes through the application context.
     */
    private View.OnClickListener openListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            BreakInViewHolder viewHolder = (BreakInViewHolder) v.getTag();
            Intent intent = new Intent(VaultApp.getInstance(), BreakinDetailActivity.class);
            intent.putExtra("time", viewHolder.dateTimeText);
            intent.putExtra("details", viewHolder.details);
            intent.putExtra("imagepath", viewHolder.imagePath);
            intent.putExtra("appname", viewHolder.appName);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            VaultApp.getInstance().startActivity(intent);
        }
    };

}
