/*
 * Supplies a custom toolbar view for Calldorado's after-call screen. getRootView inflates the
 * layout, wires five buttons to one shared click listener, and draws the cloud backup indicator
 * from the status stored in AppPreferences. A click first resolves the hosting Activity by walking
 * the context chain from the toolbar's parent and caches it. Each button then starts MainActivity
 * with a boolean extra, or starts HelpActivity, through that cached Activity. The lifecycle
 * callbacks only log.
 */
package com.zenrelix.vault;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.calldorado.ui.views.custom.CalldoradoCustomView;
import com.zenrelix.cloud.CloudSyncService;

public class AfterCallCustomView extends CalldoradoCustomView {

    Context context;
    /**
     * Filled and cached by getActivity; startHelp and startMainActivity use it directly, so they
     * rely on getActivity having returned non-null first.
     */
    Activity mActivity;

    private static final String TAG = AfterCallCustomView.class.getCanonicalName();

    private ImageView btn_camera;
    private TextView txt_camera;
    private ImageView btn_newfolder;
    private TextView txt_newfolder;
    private ImageView btn_help;
    private TextView txt_help;
    private FrameLayout btn_bg_import;

    private TextView cloudTextView;
    private ImageView cloudImageView;

    /**
     * Set to true in getRootView right after inflation; updateCloudIcon checks it before touching
     * the views.
     */
    private boolean currentNormalView = false;

    private final LayoutInflater mInflater;
    private RelativeLayout parentView;

    /**
     * Shared by all five toolbar buttons and dispatched on view id. Each branch catches its own
     * exception, prints it and records it with CrashLogger, so a failed launch does not escape the
     * click.
     */
    private final View.OnClickListener toolbarAction = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final int id = v.getId();
            // Resolves and caches mActivity from the toolbar's parent; if no Activity is found,
            // the click is dropped, because both start helpers need mActivity.
            if (getActivity(((View) parentView.getParent())) == null) {
                return;
            }
            switch (id) {
                case R.id.import_layout:
                    try {
                        // Each button maps to its own boolean extra key, set to true, which
                        // MainActivity reads on launch.
                        startMainActivity("EXTRA_ADD_NEW_IMAGES");
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashLogger.recordException(e);
                    }
                    break;
                    case R.id.camera_layout:
                        try {
                            startMainActivity("EXTRA_TAKE_PHOTO");
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashLogger.recordException(e);
                        }
                        break;
                    case R.id.help_layout:
                        try {
                            // Passes the layout resource of the gallery help page for HelpActivity
                            // to show.
                            startHelp(R.layout.help_gallery_default1);
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashLogger.recordException(e);
                        }
                        break;
                    case R.id.new_folder_layout:
                        try {
                            startMainActivity("EXTRA_NEW_FOLDER");
                        } catch (Exception e) {
                            e.printStackTrace();
                            CrashLogger.recordException(e);
                        }
                        break;
                    case R.id.cloud_layout:
                    try {
                        startMainActivity("EXTRA_UPGRADE");
                    } catch (Exception e) {
                        e.printStackTrace();
                        CrashLogger.recordException(e);
                    }
                    break;
                }
            }

    };

    public AfterCallCustomView(Context context) {
        super(context);
        this.context = context;

        // The inflater comes from the constructor's context and is used only in getRootView.
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getRootView() {
        Log.d(TAG, "getRootView()");
        try {
            // Inflated into and attached to Calldorado's relative view group, and the result is
            // cast to RelativeLayout.
            parentView = (RelativeLayout) mInflater.inflate(R.layout.toolbar_aftercall, getRelativeViewGroup());

            // Clears a static flag on MainActivity whenever this toolbar is built.
            MainActivity.isPhotoGridRoot = false;
            currentNormalView = true;
            // Buttons listeners go here...
            LinearLayout importButton = parentView.findViewById(R.id.import_layout);
            importButton.setOnClickListener(toolbarAction);
            btn_bg_import = (FrameLayout) parentView.findViewById(R.id.import_btn_bg);
            LinearLayout cameraButton = (LinearLayout) parentView.findViewById(R.id.camera_layout);
            cameraButton.setOnClickListener(toolbarAction);
            btn_camera = (ImageView) parentView.findViewById(R.id.camera_icon);
            txt_camera = (TextView) parentView.findViewById(R.id.camera_text);
            LinearLayout newFolderButton = (LinearLayout) parentView.findViewById(R.id.new_folder_layout);
            newFolderButton.setOnClickListener(toolbarAction);
            btn_newfolder = (ImageView) parentView.findViewById(R.id.new_folder_icon);
            txt_newfolder = (TextView) parentView.findViewById(R.id.new_folder_text);
            LinearLayout helpButton = (LinearLayout) parentView.findViewById(R.id.help_layout);
            helpButton.setOnClickListener(toolbarAction);
            btn_help = (ImageView) parentView.findViewById(R.id.help_icon);
            txt_help = (TextView) parentView.findViewById(R.id.help_text);
            LinearLayout cloudButton = parentView.findViewById(R.id.cloud_layout);

            // Premium users get a non-clickable cloud button. For others, the stored status is
            // forced to STATUS_PAUSED before updateCloudIcon reads it below, so the paused warning
            // is what gets drawn.
            if (AppPreferences.getInstance(context).isPremium()) {
                cloudButton.setOnClickListener(null);
                cloudButton.setClickable(false);
            } else {
                AppPreferences.getInstance(context)
                        .setCloudCurrentStatus(CloudSyncService.STATUS_PAUSED);
                cloudButton.setOnClickListener(toolbarAction);
                cloudButton.setClickable(true);
            }
            cloudImageView = (ImageView) parentView.findViewById(R.id.cloud_icon);
            // Clears any bitmap first; if the stored status matches none of the five handled
            // values, updateCloudIcon sets nothing and the icon stays empty.
            cloudImageView.setImageBitmap(null);
            cloudTextView = (TextView) parentView.findViewById(R.id.cloud_text);
            updateCloudIcon();

        } catch (Exception e) {
            // Any failure during inflation or wiring is only printed; parentView is still
            // returned, possibly null or only partly wired.
            e.printStackTrace();
        }

        return parentView;
    }

    @Override
    public void executeOnPause() {
        Log.d(TAG, "excuteOnPause()");
    }

    @Override
    public void executeOnResume() {
        Log.d(TAG, "excuteOnResume()");
    }

    /**
     * Nothing to release; the method is intentionally empty.
     */
    @Override
    public void executeOnDestroy() {
    }

    @Override
    public void executeOnStop() {
        Log.d(TAG, "excuteOnStop()");
    }

    /**
     * Returns the cached Activity first. Otherwise it unwraps ContextWrapper layers through
     * getBaseContext until it finds an Activity, and caches only on success, so a failed lookup is
     * retried on the next call. A null view is recorded as a NullPointerException but not thrown.
     */
    public Activity getActivity(View view) {
        if (mActivity != null) {
            return mActivity;
        }

        if (view != null) {
            Context context = view.getContext();

            while (context instanceof ContextWrapper) {
                if (context instanceof Activity) {
                    mActivity = (Activity) context;
                    return mActivity;
                }
                context = ((ContextWrapper) context).getBaseContext();
            }
        } else {
            CrashLogger.recordException(new NullPointerException("View is null"));
        }

        return null;
    }

    private void startHelp(int layoutResource) {
        // Requires mActivity to be non-null; the layout resource id travels as the help_id extra.
        Intent myIntent = new Intent(mActivity, HelpActivity.class);
        myIntent.putExtra("help_id", layoutResource);
        mActivity.startActivity(myIntent);
    }

    private void startMainActivity(String extra) {
        Intent myIntent = new Intent(mActivity, MainActivity.class);
        myIntent.putExtra(extra, true);
        // NEW_TASK lets the launch work from this context, CLEAR_TOP removes activities above an
        // existing MainActivity, and EXCLUDE_FROM_RECENTS keeps the new task out of the recents
        // list.
        myIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        mActivity.startActivity(myIntent);
    }

    /**
     * Maps the stored cloud status to an icon tint, drawable, text colour and status string. For
     * example, STATUS_STARTED tints with the syncing colour, shows sync_anim1 and starts it as a
     * frame animation, and sets the syncing text.
     */
    private void updateCloudIcon() {
        AppPreferences appPreferences = AppPreferences.getInstance(context);
        int cloudStatus = appPreferences.getCloudCurrentStatus();
        if (cloudStatus == CloudSyncService.STATUS_COMPLETED) {
            if (currentNormalView || cloudImageView != null) {
                cloudImageView.setColorFilter(VaultApp.getInstance().getResources()
                                .getColor(R.color.theme2_accent),
                        PorterDuff.Mode.SRC_IN);
                cloudImageView.setImageResource(R.drawable.cloud_synced);
                cloudImageView.invalidate();
                if (cloudTextView != null) {
                    cloudTextView.setTextColor(VaultApp.getInstance().getResources()
                            .getColor(R.color.theme2_toolbar_transparent));
                    cloudTextView.setText(R.string.backup_status_ok);
                }
            }
        } else if (cloudStatus == CloudSyncService.STATUS_STARTED) {
            if (currentNormalView || cloudImageView != null) {
                cloudImageView.setColorFilter(VaultApp.getInstance().getResources()
                                .getColor(R.color.theme2_backup_syncing),
                        PorterDuff.Mode.SRC_IN);
                cloudImageView.setImageResource(R.drawable.sync_anim1);
                // The cast treats sync_anim1 as a frame animation; start() begins playback once it
                // has been set on the view.
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) cloudImageView.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
                if (cloudTextView != null) {
                    cloudTextView.setTextColor(VaultApp.getInstance().getResources()
                            .getColor(R.color.theme2_backup_syncing_transparent));
                    cloudTextView.setText(R.string.backup_status_syncing);
                }
            }
        } else if (cloudStatus == CloudSyncService.STATUS_PAUSED) {
            if (currentNormalView || cloudImageView != null) {
                cloudImageView.setColorFilter(ContextCompat.getColor(context,
                        R.color.secondary1_transparent3),
                        PorterDuff.Mode.SRC_IN);
                cloudImageView.setImageResource(R.drawable.cloud_anim1);
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) cloudImageView.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
                if (cloudTextView != null) {
                    cloudTextView.setTextColor(ContextCompat.getColor(context,
                            R.color.secondary1_transparent3));
                    cloudTextView.setText(R.string.backup_status_warning);
                }
            }
        } else if (cloudStatus == CloudSyncService.STATUS_NO_SPACE) {
            if (currentNormalView || cloudImageView != null) {
                // No-space uses the solid secondary1 tint on the icon but the transparent variant
                // for the text, unlike the paused case, which uses the transparent variant for
                // both.
                cloudImageView.setColorFilter(ContextCompat.getColor(context,
                        R.color.secondary1),
                        PorterDuff.Mode.SRC_IN);
                cloudImageView.setImageResource(R.drawable.cloud_anim1);
                AnimationDrawable frameAnimation =
                        (AnimationDrawable) cloudImageView.getDrawable();
                if (frameAnimation != null) {
                    frameAnimation.start();
                }
                if (cloudTextView != null) {
                    cloudTextView.setTextColor(ContextCompat.getColor(context,
                            R.color.secondary1_transparent3));
                    cloudTextView.setText(R.string.backup_status_no_space);
                }
            }
        } else if (cloudStatus == CloudSyncService.STATUS_WAITING) {
            if (currentNormalView || cloudImageView != null) {
                cloudImageView.setColorFilter(ContextCompat.getColor(context, R.color.backup_error),
                        PorterDuff.Mode.SRC_IN);
                // The completed and waiting icons are static drawables, so they are invalidated
                // rather than animated.
                cloudImageView.setImageResource(R.drawable.cloud_not_synced);
                cloudImageView.invalidate();
                if (cloudTextView != null) {
                    cloudTextView.setTextColor(ContextCompat.getColor(context,
                            R.color.backup_error_transparent1));
                    cloudTextView.setText(R.string.backup_status_error);
                }
            }
        }
    }

}
