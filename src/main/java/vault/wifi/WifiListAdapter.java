/*
 * Fills a list with the device's configured Wi-Fi networks, one row per network with its SSID and
 * a checkbox. The checkbox shows and edits membership in the shared SavedWifiList. The constructor
 * loads that list from storage, getView checks the boxes whose SSID is in it, and each click adds
 * or removes the SSID in memory only.
 */
package vault.wifi;

import android.content.Context;
import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import java.util.List;

import wizard.WifiListFragment;

/**
 * Adapter class for the WiFi access point list.
 */
public class WifiListAdapter extends BaseAdapter {

    public List<WifiConfiguration> configs;
    WifiManager wifiManager;

    LayoutInflater inflater;
    WifiListFragment owner;
    Resources resources;

    int widthPx;
    private int paddingDp = 8;

    View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The tag is the SSID set in getView. A click on a box without a tag changes nothing.
            String key = (String)view.getTag();
            CheckBox cb = (CheckBox) view;
            if(key != null) {
                if(cb.isChecked()) {
                    SavedWifiList.getInstance().add(key);
                } else {
                    SavedWifiList.getInstance().remove(key);
                }
            }
        }
    };

    public WifiListAdapter( WifiListFragment activityFragment) {
        owner = activityFragment;

        wifiManager = (WifiManager)VaultApp.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // This can be null, and getCount then reports zero rows.
        configs = wifiManager.getConfiguredNetworks();
        inflater = (LayoutInflater) VaultApp.getInstance().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        SavedWifiList.getInstance().load();
    }

    @Override
    public int getCount() {
        if(configs != null) {
            return configs.size();
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // A new row is inflated on every call, so a checked state never carries over from a
        // recycled row.
        View v = inflater.inflate(R.layout.wifi_lock_row, viewGroup, false);
        TextView nameText = v.findViewById(R.id.wifi_name);
        WifiConfiguration wifiConfiguration= configs.get(i);
        String key = wifiConfiguration.SSID;
        nameText.setText(key);
        CheckBox cb = v.findViewById(R.id.wifi_ap_checkbox);
        cb.setOnClickListener(clickListener);
        cb.setTag(key);

        // Only the checked case is set here. A box for an SSID that is not saved keeps the
        // checkbox state from the layout.
        if(SavedWifiList.getInstance().contains(key)) {
            cb.setChecked(true);
        }
        resources = VaultApp.getInstance().getResources();
        widthPx = (int) app.util2.DensityUtils.dpToPx(resources, paddingDp);
        return v;
    }
}
