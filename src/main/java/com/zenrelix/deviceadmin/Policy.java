package com.zenrelix.deviceadmin;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * The app's device admin: while it is active, the app cannot be uninstalled.
 */
public class Policy {
    private final Context context;
    private final ComponentName adminComponent;

    public Policy(Context context) {
        this.context = context;
        adminComponent = new ComponentName(context, PolicyAdmin.class);
    }

    public boolean isAdminActive() {
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        return dpm != null && dpm.isAdminActive(adminComponent);
    }

    public ComponentName getAdminComponent() {
        return adminComponent;
    }

    /** Receiver the system binds for the device admin (res/xml/device_admin_policy). */
    public static class PolicyAdmin extends DeviceAdminReceiver {
    }
}
