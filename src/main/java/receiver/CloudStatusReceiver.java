package receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.zenrelix.cloud.CloudSyncService;

/**
 * Turns the app's local status broadcasts into messages for the screen's handler: cloud status
 * (what 1, arg1 = the status extra), payment status change (what 2), premium check result
 * (what 1, arg1 = 1 when premium) and the end of the storage migration (what 111).
 */
public class CloudStatusReceiver extends BroadcastReceiver {
    private final Handler handler;

    public CloudStatusReceiver(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) {
            return;
        }
        if (action.equals(CloudSyncService.intentAction)) {
            handler.sendMessage(handler.obtainMessage(1,
                    intent.getIntExtra(CloudSyncService.statusChangedExtra, 0), 0));
        } else if (action.equals("PaymentStatusChangeVault")) {
            handler.sendMessage(handler.obtainMessage(2,
                    intent.getIntExtra("payment_status_change", 0), 0));
        } else if (action.equals("IS_PREMIUM_ACTION")) {
            handler.sendMessage(handler.obtainMessage(1,
                    intent.getBooleanExtra("IS_PREMIUM_INFO", false) ? 1 : 0, 0));
        } else if (action.equals("UpgradeMoveFilesService_Refresh_View")) {
            handler.sendMessage(handler.obtainMessage(111));
        }
    }
}
