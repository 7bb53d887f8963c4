package phone;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.util.Log;

/**
 * Follows the call state that CallBroadcastReceiver reports. A call has ended when the state
 * comes back to idle from ringing or off-hook.
 */
public class PhoneStateMonitor {
    private final Context context;
    private int lastState = TelephonyManager.CALL_STATE_IDLE;

    public PhoneStateMonitor(Context context) {
        this.context = context.getApplicationContext();
    }

    public void handleCallState(int callState) {
        boolean callEnded = callState == TelephonyManager.CALL_STATE_IDLE
                && lastState != TelephonyManager.CALL_STATE_IDLE;
        lastState = callState;
        if (callEnded) {
            Log.d("PhoneStateMonitor", "Call ended, " + context.getPackageName());
        }
    }
}
