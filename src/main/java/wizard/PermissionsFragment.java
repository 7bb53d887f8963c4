/*
 * Walks the user through granting storage and phone-state permissions, and on Android 10 and later
 * the draw-over-other-apps permission, then calls refresh() on the registered listener.
 * checkPermissions starts the flow: if all three runtime permissions are held it goes straight to
 * proceedAfterPermissions, otherwise PermissionHelper.INSTANCE requests them and results come back
 * through onRequestPermissionsResult. A denial posts a PermissionErrorDialog for the first missing
 * permission and hands it this fragment, whose onRetry reruns checkPermissions and whose onQuit
 * finishes the host activity. The overlay step opens the system settings screen and polls until
 * the permission appears.
 */
package wizard;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zenrelix.vault.ActionListener;
import com.zenrelix.vault.CrashLogger;
import com.zenrelix.vault.HelpActivity;
import com.zenrelix.vault.NotificationChannelHelper;
import com.zenrelix.vault.PermissionErrorDialog;
import com.zenrelix.vault.R;
import com.zenrelix.vault.VaultApp;
import com.zenrelix.wizards.SetupActivity;

import permissions.PermissionCallback;
import permissions.PermissionHelper;

public class PermissionsFragment extends Fragment implements ActionListener {

    private static final String TAG = "PermissionsFragment";
    /**
     * Receives refresh() once the flow completes; every call site checks it for null, so with no
     * listener set the flow ends silently.
     */
    private Refreshable listener;

    private final PermissionCallback permissionCallback = new PermissionCallback() {
        @Override
        public void onDenied() {
            // Checks in a fixed order: write storage, then read storage, then phone state. The
            // dialog is shown only for the first permission still missing, and if all three are
            // held nothing is shown.
            PermissionHelper helper = PermissionHelper.INSTANCE;
            if (helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (helper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (!helper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                        showLoadingDelayed(Manifest.permission.READ_PHONE_STATE);
                    }
                } else {
                    showLoadingDelayed(Manifest.permission.READ_EXTERNAL_STORAGE);
                }
            } else {
                showLoadingDelayed(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        @Override
        public void onGranted() {
            proceedAfterPermissions();
        }
    };

    private void showLoadingDelayed(final String permission) {
        // A Handler bound to the calling thread's looper defers the dialog until the current
        // callback has returned, instead of opening it from inside that callback.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                showLoadingDialog(permission);
            }
        });
    }

    /**
     * Returns true only when the overlay step can be skipped or is already done. False means
     * either that the fragment is detached or that the settings screen was just opened, and the
     * caller then starts polling.
     */
    private boolean ensureOverlayPermission() {
        @SuppressWarnings("deprecation")
        Activity activity = getActivity();
        if (!isAdded() || activity == null || activity.isFinishing()) {
            return false;
        }
        // Below Android 10 the permission is treated as granted without asking, matching
        // onCreateView hiding the overlay row there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return true;
        } else {
            if (Settings.canDrawOverlays(activity)) {
                return true;
            } else {
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:" + activity.getPackageName()));
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Intent chooser = Intent.createChooser(intent, "");
                    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(chooser);
                } catch (Exception e) {
                    Log.e(TAG, "startOverlay err", e);
                    CrashLogger.recordException(e);
                }
                return false;
            }
        }
    }

    // Polls until the overlay permission is granted, then notifies the listener.
    private void waitForOverlayPermission() {
        // Ticks every 500 ms for at most 100000 ms, about 200 checks, before onFinish stops it; if
        // the permission is not granted in that window, the listener is never refreshed.
        new CountDownTimer(100000, 500) {
            @Override
            public void onTick(long l) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    @SuppressWarnings("deprecation")
                    Activity activity = getActivity();
                    // Falls back to the app instance once the fragment detaches, so the check
                    // keeps working while the settings screen is in front.
                    ContextWrapper context = isAdded() && activity != null && !activity.isFinishing() ? activity : VaultApp.getInstance();
                    if (context == null) {
                        cancel();
                        return;
                    }
                    if (Settings.canDrawOverlays(context)) {
                        cancel();
                        if (listener != null) {
                            listener.refresh();
                        }
                    }
                } else {
                    // Below Android 10 there is nothing to wait for, so the first tick stops the
                    // timer and refreshes.
                    cancel();
                    if (listener != null) {
                        listener.refresh();
                    }
                }
            }

            @Override
            public void onFinish() {
                cancel();
            }
        }.start();
    }

    /**
     * Example: attached on Android 10 with overlay already allowed, refresh runs immediately; with
     * overlay not allowed, the settings screen opens and polling decides when refresh runs.
     */
    private void proceedAfterPermissions() {
        if (!ensureOverlayPermission()) {
            waitForOverlayPermission();
        } else {
            if (listener != null) {
                listener.refresh();
            }
        }
    }

    private void showHelp(View v) {
        Intent helpActivity = new Intent(getActivity(), HelpActivity.class);
        helpActivity.putExtra("help_id", R.layout.help_welcome);
        @SuppressWarnings("deprecation")
        Activity ownerActivity = getActivity();
        ownerActivity.startActivity(helpActivity);
    }

    private void showLoadingDialog(String reason) {
        @SuppressWarnings("deprecation")
        Activity ownerActivity = getActivity();
        // A dialog cannot be added to a detached fragment or a finishing activity, so the attempt
        // is logged as an IllegalStateException and dropped.
        if (!isAdded() || ownerActivity == null || ownerActivity.isFinishing()) {
            CrashLogger.recordException(new IllegalStateException("Fragment is not added OR activity is null OR activity is finishing"));
            return;
        }
        FragmentManager fm = getFragmentManager();
        if (fm == null) {
            return;
        }
        PermissionErrorDialog permissionErrorDialog = PermissionErrorDialog.newInstance(reason, this);
        FragmentTransaction fts = fm.beginTransaction();
        fts.add(permissionErrorDialog, "loading");
        try {
            // Allowing state loss lets the dialog be added even after the host has saved its
            // state; any IllegalStateException that still escapes is recorded and swallowed.
            fts.commitAllowingStateLoss();
        } catch (IllegalStateException e) {
            CrashLogger.recordException(e);
        }
    }

    @Override
    public void onRetry() {
        // Retry restarts from the top, so permissions granted in the meantime are rechecked and a
        // still-missing one produces a new request.
        checkPermissions();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.permissions_fragment, container, false);
        TextView subTitle = (TextView)view.findViewById(R.id.card_subtitle);
        subTitle.setText(getString(R.string.permissions_subtitle));
        ImageButton help = view.findViewById(R.id.card_help);
        if (getActivity() instanceof SetupActivity) {
            help.setOnClickListener(v -> showHelp(v));
            help.setVisibility(View.VISIBLE);
        } else {
            help.setVisibility(View.GONE);
        }
        LinearLayout overlayLayout = view.findViewById(R.id.overlay_permission_layout);
        // The overlay row appears only on the versions where ensureOverlayPermission actually asks
        // for that permission.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            overlayLayout.setVisibility(View.VISIBLE);
        } else {
            overlayLayout.setVisibility(View.GONE);
        }
        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Forwards results to the same helper that made the request in checkPermissions.
        // StackOverflowError is an Error rather than an Exception, so it needs its own catch; both
        // are recorded instead of crashing.
        try {
            PermissionHelper.INSTANCE.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } catch (StackOverflowError stackOverflowError) {
            CrashLogger.recordException(stackOverflowError);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    @Override
    public void onQuit() {
        @SuppressWarnings("deprecation")
        Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            activity.finish();
        }
    }

    /**
     * Synchronized on the fragment, so overlapping calls run one after another; notification
     * channels are set up again on every call, retries included.
     */
    public synchronized void checkPermissions() {
        try {
            NotificationChannelHelper.create(getActivity()).setupAllChannels();
            PermissionHelper helper = PermissionHelper.INSTANCE;
            // If any of the three is missing, all three are requested together; for example, with
            // both storage permissions held but phone state missing, the request still lists all
            // three.
            if (helper.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                if (helper.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    if (helper.hasPermission(Manifest.permission.READ_PHONE_STATE)) {
                        proceedAfterPermissions();
                    } else {
                        helper.requestPermissions(this,
                                new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_EXTERNAL_STORAGE,
                                        Manifest.permission.READ_PHONE_STATE
                                },
                                permissionCallback
                        );
                    }
                } else {
                    helper.requestPermissions(this,
                            new String[]{
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.READ_PHONE_STATE
                            },
                            permissionCallback
                    );
                }
            } else {
                helper.requestPermissions(this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_PHONE_STATE
                        },
                        permissionCallback
                );
            }
        } catch (StackOverflowError stackOverflowError) {
            // Any failure is only recorded, which leaves the screen with no dialog and no refresh.
            CrashLogger.recordException(stackOverflowError);
        } catch (Exception e) {
            CrashLogger.recordException(e);
        }
    }

    public void setListener(Refreshable listener) {
        this.listener = listener;
    }
}
