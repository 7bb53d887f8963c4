/*
 * Shows a read-only recap of all time-lock rules. onCreateView inflates the step layout and keeps
 * its summary container. refreshSummary rebuilds one row per rule from TimeLockStore's time-range
 * and day strings. refreshSummary depends on the container, so it must run after onCreateView.
 */
package wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import vault.wifi.WifiListAdapter;

public class TimeLockSummaryFragment extends Fragment implements Marker{

    ListView listView = null;
    WifiListAdapter helper = null;
    boolean ready = false;
    /**
     * Null until onCreateView runs; refreshSummary dereferences it.
     */
    LinearLayout summaryHolder;

    /**
     * Inflates with attachToRoot false and then adds the row itself, so every call appends exactly
     * one row at the end.
     */
    private void addSummaryRow(LinearLayout parentView, String summaryTime, String summaryDays) {
        LayoutInflater inflater = (LayoutInflater) VaultApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.time_lock_summary_row, parentView, false);
        TextView summaryTimeText = (TextView)rowView.findViewById(R.id.time_info);
        summaryTimeText.setText(summaryTime);

        TextView summaryDayText = (TextView)rowView.findViewById(R.id.day_summary);
        summaryDayText.setText(summaryDays);
        parentView.addView(rowView);
    }

    /**
     * Removing all child views first keeps repeated calls from duplicating rows; with no rules the
     * container is left empty.
     */
    public void refreshSummary() {
        summaryHolder.removeAllViews();
        int count = TimeLockStore.getInstance().rules.size();
        for (int i = 0; i < count; i++) {
            String summaryTime = TimeLockStore.getInstance().getTimeRange(i);
            String summaryDays = TimeLockStore.getInstance().getDaysSummary(i);
            addSummaryRow(summaryHolder, summaryTime, summaryDays);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.time_lock_wizard_step2_new, container, false);

        summaryHolder = (LinearLayout) rootView.findViewById(R.id.summary_holder);

        RelativeLayout myLayout = (RelativeLayout) rootView.findViewById(R.id.al);
        myLayout.setBackgroundColor(AppPreferences.getInstance(getActivity()).getBackgroundColor());

        return rootView;
    }

}
