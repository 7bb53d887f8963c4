package app.util2;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.zenrelix.vault.VaultApp;

/**
 * Usage access: whether the user let the app read usage stats, which the app lock needs to see
 * the app in front.
 */
public class BillingUtils {

    public static boolean hasUsageAccess() {
        Context context = VaultApp.getInstance();
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
                context.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }
}
