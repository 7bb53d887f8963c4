/*
 * Shows the storage location and the result of a backup or premium check as one wizard step.
 * onCreate registers a CloudStatusReceiver for the "IS_PREMIUM_ACTION" local broadcast, and
 * onDestroy unregisters it. onCreateView fills in the location. For premium users it shows the
 * found state at once; otherwise it asks BillingManager to start its wizard check. onTimeChanged
 * later sets the result text and swaps the progress bar for the result views. fillData copies the
 * location and the displayed result text into a PasswordResult.
 */
package wizard;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.util2.DebugFlags;

import billing.BillingManager;

import com.zenrelix.vault.AppPreferences;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.Marker;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;

import receiver.CloudStatusReceiver;

public class BackupStorageFragment
        extends Fragment implements Marker, TimeChangeListener {
    TextView accountView;
    TextView restoreDateView;
    /**
     * Replaced by the object passed to fillData. It starts as an empty result so the field is
     * never null.
     */
    PasswordResult data = new PasswordResult();
    ImageView notFoundIcon;
    TextView backupText;
    TextView sdLocationView;
    FrameLayout backupLine;
    ProgressBar progressBar;
    LocalBroadcastManager broadcastManager;

    private Handler handler = new WeakMessageHandler(this);
    private CloudStatusReceiver premiumReceiver = null;

    public static BackupStorageFragment newInstance(final int pos, boolean firstStart) {
        BackupStorageFragment result = new BackupStorageFragment();
        Bundle args = new Bundle();
        args.putInt("type", pos);
        args.putBoolean("firststart", firstStart);
        result.setArguments(args);

        return result;
    }


    /**
     * Only MODE_START with resultCode 1 counts as found, and it also stores the premium flag so
     * the next onCreateView takes the premium branch. Any other mode or code, for example
     * MODE_START with 0, shows restore_not_found. Both outcomes then reveal the icon, line and
     * text and hide the progress bar. The views are bound in onCreateView, so this must not run
     * before it.
     */
    @Override
    public void onTimeChanged(int mode, int resultCode, int premiumPin) {
        if (mode == BillingManager.MODE_START) {
            if (DebugFlags.traceEnabled) {
                Log.d("PassFragmentStep4First",
                        "Received premium info in PasswordFragmentStep4First, status: " + resultCode);
            }
            if (resultCode == 1) {
                AppPreferences.getInstance().setPremium(true);
                backupText.setText(R.string.backup_found);
            } else {
                backupText.setText(R.string.restore_not_found);
            }
        } else {
            backupText.setText(R.string.restore_not_found);
        }

        notFoundIcon.setVisibility(View.VISIBLE);
        backupLine.setVisibility(View.VISIBLE);
        backupText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Fills the given object in place and returns that same object. subtitleText gets the storage
     * location, read from the new preference on Android 10 (Q) and later and from the old one
     * below that. summaryText gets whatever backupText currently shows, or an empty string when
     * the view does not exist yet. FinalSummaryFragment.showSummary formats these two fields into
     * its storage and backup lines.
     */
    public PasswordResult fillData(final PasswordResult data) {
        this.data = data;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            data.subtitleText = AppPreferences.getInstance().getStorageLocationNew();
        } else {
            data.subtitleText = AppPreferences.getInstance().getStorageLocation();
        }

        if (backupText != null && backupText.getText() != null)  {
            this.data.summaryText = backupText.getText().toString();
        } else {
            this.data.summaryText = "";
        }

        return this.data;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);

        // The receiver is registered with the application-wide LocalBroadcastManager, so it keeps
        // receiving until onDestroy removes it.
        premiumReceiver = new CloudStatusReceiver(handler);
        broadcastManager = LocalBroadcastManager.getInstance(VaultApp.getInstance());
        IntentFilter filter = new IntentFilter();
        filter.addAction("IS_PREMIUM_ACTION");
        broadcastManager.registerReceiver(premiumReceiver, filter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.password_wizard_step4_first, container, false);

        ImageButton helpButton = (ImageButton) rootView.findViewById(R.id.card_help);

        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(BackupStorageFragment.this.getActivity(), HelpActivity.class);
                intent.putExtra("help_id", R.layout.help_storage_cloud1);
                getActivity().startActivity(intent);
            }
        });

        sdLocationView = rootView.findViewById(R.id.sd_location);

        // Uses the same version split as fillData, so the shown location matches the value passed
        // on.
        String location = "";
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            location = AppPreferences.getInstance().getStorageLocationNew();
        } else {
            location = AppPreferences.getInstance().getStorageLocation();
        }


        sdLocationView.setText(location);

        accountView = rootView.findViewById(R.id.account);
        restoreDateView = rootView.findViewById(R.id.restore_date);
        notFoundIcon = rootView.findViewById(R.id.not_found_info);
        backupText = rootView.findViewById(R.id.backup_text_info);
        backupLine = rootView.findViewById(R.id.backup_vertical_line);
        progressBar = rootView.findViewById(R.id.progressBar);

        // A stored premium flag skips the billing round trip and shows the found state right away.
        // Otherwise the status views stay as inflated until onTimeChanged updates them.
        if (AppPreferences.getInstance().isPremium()) {
            backupText.setText(R.string.backup_found);
            notFoundIcon.setVisibility(View.VISIBLE);
            backupLine.setVisibility(View.VISIBLE);
            backupText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            BillingManager.getInstance().initInStartingWizard();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, and both use the same receiver instance.
        broadcastManager.unregisterReceiver(premiumReceiver);
    }
}
