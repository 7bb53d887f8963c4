/*
 * Shows the backup tab, reading the cloud account, the used and free cloud space and the two
 * backup flags from AppPreferences, and writing each switch straight back to AppPreferences when
 * it flips. onCreateView looks up the five views and attaches the switch listeners. onResume then
 * calls refresh, which fills the views from the stored values, so the tab shows current values
 * each time it comes back.
 */
package com.zenrelix.vault;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Backup tab: the cloud account, the used and free cloud space, and the backup-active and
 * Wi-Fi-only switches.
 */
public class BackupFragment extends Fragment {
    private TextView accountText;
    private TextView usedSpaceText;
    private TextView freeSpaceText;
    private Switch activeSwitch;
    private Switch wifiSwitch;

    public static BackupFragment newInstance() {
        return new BackupFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_backup, container, false);
        accountText = rootView.findViewById(R.id.backup_account);
        usedSpaceText = rootView.findViewById(R.id.backup_used_space);
        freeSpaceText = rootView.findViewById(R.id.backup_free_space);
        activeSwitch = rootView.findViewById(R.id.backup_active_switch);
        wifiSwitch = rootView.findViewById(R.id.backup_wifi_switch);

        // Each flip is saved at once; there is no save step and no undo.
        activeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setVaultBackupActive(isChecked);
            }
        });
        wifiSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                AppPreferences.getInstance().setVaultBackupWiFi(isChecked);
            }
        });
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing here, not only at creation, picks up values other screens changed while this
        // tab was away.
        refresh();
    }

    /**
     * Shows the stored values again; does nothing before the view exists.
     */
    public void refresh() {
        View rootView = getView();
        // getView is null before onCreateView and after the view is destroyed, and the view fields
        // would then be unset or stale.
        if (rootView == null) {
            return;
        }
        AppPreferences prefs = AppPreferences.getInstance();
        String account = prefs.getCloudAccount();
        // An empty or null account shows the no-account text inside the same account template.
        accountText.setText(getString(R.string.backup_account,
                TextUtils.isEmpty(account) ? getString(R.string.backup_no_account) : account));
        usedSpaceText.setText(getString(R.string.backup_used_space,
                Formatter.formatFileSize(rootView.getContext(), prefs.getCloudUsedSpace())));
        freeSpaceText.setText(getString(R.string.backup_free_space,
                Formatter.formatFileSize(rootView.getContext(), prefs.getCloudFreeSpace())));
        // setChecked calls the listeners set in onCreateView only when the state changes, and they
        // then store the value just read, so the preferences stay the same.
        activeSwitch.setChecked(prefs.isVaultBackupActive());
        wifiSwitch.setChecked(prefs.isVaultBackupWiFi());
    }
}
