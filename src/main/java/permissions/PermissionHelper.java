/*
 * Keeps at most one waiting callback per request. A request whose permissions are all granted
 * answers at once. Otherwise it stores the callback and asks the system under a fixed request
 * code. The host must pass its onRequestPermissionsResult here, which hands the stored callback
 * the combined outcome and clears it.
 */
package permissions;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.zenrelix.vault.VaultApp;

/**
 * Checks and requests runtime permissions. The host's onRequestPermissionsResult hands the answer
 * back here, and the callback kept for that request is told the outcome.
 */
public class PermissionHelper {
    public static final PermissionHelper INSTANCE = new PermissionHelper();
    /**
     * Results with any other request code are ignored, so other requests from the same host do not
     * reach the stored callback.
     */
    private static final int REQUEST_CODE = 4711;

    /**
     * A new request that still needs asking replaces any earlier callback that has not been
     * answered.
     */
    private PermissionCallback pendingCallback;

    private PermissionHelper() {
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(VaultApp.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermissions(Activity activity, String[] permissions, PermissionCallback callback) {
        if (allGranted(permissions, callback)) {
            return;
        }
        ActivityCompat.requestPermissions(activity, permissions, REQUEST_CODE);
    }

    public void requestPermissions(Fragment fragment, String[] permissions, PermissionCallback callback) {
        if (allGranted(permissions, callback)) {
            return;
        }
        fragment.requestPermissions(permissions, REQUEST_CODE);
    }

    /**
     * Stops at the first permission that is not held. An empty array skips the loop and is
     * reported as granted at once.
     */
    private boolean allGranted(String[] permissions, PermissionCallback callback) {
        for (String permission : permissions) {
            if (!hasPermission(permission)) {
                pendingCallback = callback;
                return false;
            }
        }
        pendingCallback = null;
        if (callback != null) {
            // Runs synchronously inside requestPermissions, before it returns, and no system
            // dialog is shown.
            callback.onGranted();
        }
        return true;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null) {
            return;
        }
        PermissionCallback callback = pendingCallback;
        // Cleared before the callback runs, so a second result with the same code is ignored.
        pendingCallback = null;
        // An empty results array, which the system returns when the request is interrupted, counts
        // as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                granted = false;
            }
        }
        if (granted) {
            callback.onGranted();
        } else {
            callback.onDenied();
        }
    }
}
