package permissions;

/**
 * Answer to PermissionHelper.requestPermissions: granted only when every asked permission is.
 */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
