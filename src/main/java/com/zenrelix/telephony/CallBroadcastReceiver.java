/*
 * Receives phone-state broadcasts and forwards the call state, translated into TelephonyManager's
 * integer constants, to one PhoneStateMonitor. The monitor is created lazily from the first
 * broadcast's context and kept in a static field, so it is shared by all receiver instances.
 */
package com.zenrelix.telephony;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import phone.PhoneStateMonitor;

import app.util2.DebugFlags;

public class CallBroadcastReceiver extends BroadcastReceiver {
	/**
	 * Static, so it outlives each receiver instance; once set, it is never replaced.
	 */
	private static PhoneStateMonitor phoneListener;
	private static void ensureListener(Context ctx)
	{
		if(phoneListener!=null)
			return;
		// If construction fails, the error is logged and the field stays null: this broadcast is
		// dropped and the next one tries again.
		try {
			phoneListener = new PhoneStateMonitor(ctx);
		} catch (Throwable e) {
			Log.e("CallBroadcastReceiver", "createMyPhoneListener err", e);
		}

	}
	@Override
	public void onReceive(Context context, Intent intent) {
		if (DebugFlags.traceEnabled) {
			Log.d("CallBroadcastReceiver", "CallBroadcastReceiver::onReceive intent:" + intent.getExtras());
		}

		ensureListener(context);
		if (phoneListener == null)
			return;

		// Only PHONE_STATE broadcasts are handled, compared without regard to case.
		if (intent.getAction().equalsIgnoreCase("android.intent.action.PHONE_STATE")) {
			// Each known extra string is mapped to its CALL_STATE constant; a missing or
			// unrecognised state is ignored.
			String phoneState = intent.getStringExtra("state");
			if (phoneState != null) {
				if (phoneState.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					phoneListener.handleCallState(TelephonyManager.CALL_STATE_RINGING);
				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					phoneListener.handleCallState(TelephonyManager.CALL_STATE_IDLE);
				}
				else if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					phoneListener.handleCallState(TelephonyManager.CALL_STATE_OFFHOOK);
				}
			}
		}
	}
}
