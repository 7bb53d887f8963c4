/*
 * Inflates the second location-lock step, wires its help button to open the help screen with the
 * lock-mode help layout, and builds one animated row per saved Wi-Fi SSID on demand.
 * refreshSummary writes into summaryHolder, which is only assigned in onCreateView, so it must not
 * be called before the view exists.
 */
package wizard;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import vault.wifi.SavedWifiList;
import vault.wifi.WifiListAdapter;

public class LocationSummaryFragment extends Fragment implements Marker {

    /**
     * Container that refreshSummary fills; stays null until onCreateView has run.
     */
    LinearLayout summaryHolder;
    ListView hotspotList = null;
    WifiListAdapter hotspotAdapter = null;
    boolean loaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.location_lock_step2, container, false);
        summaryHolder = v.findViewById(R.id.summary_holder);


        ImageButton helpButton = (ImageButton)v.findViewById(R.id.card_help);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent startIntent = new Intent(getActivity(), HelpActivity.class);
                // The help screen receives a layout resource id under the "help_id" extra, here
                // the lock-mode help layout.
                startIntent.putExtra("help_id", R.layout.help_lock_mode);
                startActivity(startIntent);
            }
        });
        return v;
    }

    private void addSummaryRow(LinearLayout root, String txt) {
        // Rows are inflated with the application's inflater service; passing root with
        // attachToRoot false gives the row root's layout params, and the row is then added
        // explicitly below.
        LayoutInflater inflater = (LayoutInflater) VaultApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View cardView = inflater.inflate(R.layout.location_lock_summary_row, root, false);

        TextView ssidText = (TextView) cardView.findViewById(R.id.hotspot_info);
        ssidText.setText(txt);

        root.addView(cardView);
        // Slides the row in from the right: it starts shifted by the holder's full width and
        // decelerates to 0 over 540 ms. If the holder has not been laid out yet, getWidth() is 0
        // and the row appears with no movement.
        ObjectAnimator animation = ObjectAnimator.ofFloat(cardView, "translationX", root.getWidth(), 0);
        animation.setDuration(540);
        animation.setInterpolator(new DecelerateInterpolator());
        animation.start();
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    public void refreshSummary() {
        // Clearing first keeps repeated calls from stacking duplicate rows; every existing row is
        // rebuilt and re-animated, in the order of the SavedWifiList ssids list.
        summaryHolder.removeAllViews();
        int count = SavedWifiList.getInstance().ssids.size();
        for (int x = 0; x < count; x++){
            String ssid = SavedWifiList.getInstance().ssids.get(x);
            addSummaryRow(summaryHolder, ssid);
        }
    }
}
