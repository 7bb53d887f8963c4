/*
 * Shows the first page of the location-lock wizard: a Wi-Fi network list filled by a
 * WifiListAdapter that is given this fragment, plus a help button. WizardPagerFragment calls
 * validateNetworks before moving to the summary page, so moving on depends only on whether
 * SavedWifiList already holds at least one network.
 */
package wizard;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import vault.wifi.SavedWifiList;
import vault.wifi.WifiListAdapter;

public class WifiListFragment extends Fragment implements Marker {

    ListView wifiList = null;
    WifiListAdapter wifiAdapter = null;
    boolean wifiScanned = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.location_lock_step1, container, false);

        wifiList = (ListView) v.findViewById(R.id.wifi_list);
        // The adapter gets the fragment itself, not just a context.
        wifiAdapter = new WifiListAdapter(this);
        wifiList.setAdapter(wifiAdapter);

        final ImageButton help = (ImageButton) v.findViewById(R.id.card_help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(),
                        HelpActivity.class);
                intent.putExtra("help_id", R.layout.help_lock_mode);
                startActivity(intent);
            }
        });


        return v;

    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The input argument is ignored. The method returns a result with valid set when SavedWifiList
     * is non-empty, and null otherwise, never an invalid result. For example, with an empty list
     * the caller gets null and the pager stays on page 0.
     */
    public PasswordResult validateNetworks(PasswordResult input) {
        PasswordResult res = new PasswordResult();
        if (SavedWifiList.getInstance().size() > 0) {
            res.valid = true;
            return res;
        } else {
            return null;
        }

    }
}
