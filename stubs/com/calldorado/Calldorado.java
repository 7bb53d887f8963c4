// Stand-in for the Calldorado SDK facade (caller ID and after-call ads; vendor repository only): keeps consent and start state in the app's preferences, shows no ads; once started it shows the app's after-call view when a call ends.
package com.calldorado;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.calldorado.ui.views.custom.CalldoradoCustomView;

import java.util.HashMap;
import java.util.Map;

public class Calldorado {
    public enum Condition { EULA, PRIVACY_POLICY }

    private static final String PREFS = "calldorado_stand_in";
    static CalldoradoCustomView afterCallView;
    private static Context callReceiverContext;

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stores the user's answer to each condition. */
    public static void acceptConditions(Context context, HashMap<Condition, Boolean> conditions) {
        SharedPreferences.Editor editor = prefs(context).edit();
        for (Map.Entry<Condition, Boolean> entry : conditions.entrySet()) {
            editor.putBoolean(entry.getKey().name(), entry.getValue());
        }
        editor.apply();
    }

    /** The consent settings: lets the user withdraw or give again each condition. */
    public static void createSettingsActivity(Activity activity) {
        final Condition[] all = Condition.values();
        String[] names = new String[all.length];
        final boolean[] accepted = new boolean[all.length];
        for (int i = 0; i < all.length; i++) {
            names[i] = all[i].name();
            accepted[i] = prefs(activity).getBoolean(all[i].name(), false);
        }
        final Context context = activity.getApplicationContext();
        new AlertDialog.Builder(activity)
                .setMultiChoiceItems(names, accepted, (dialog, which, checked) -> accepted[which] = checked)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    HashMap<Condition, Boolean> answers = new HashMap<>();
                    for (int i = 0; i < all.length; i++) {
                        answers.put(all[i], accepted[i]);
                    }
                    acceptConditions(context, answers);
                    start(context);
                })
                .show();
    }

    /** Starts the SDK, which runs only while every condition is accepted. */
    public static void start(Context context) {
        boolean run = !prefs(context).getBoolean("PURCHASED", false);
        for (Condition condition : Condition.values()) {
            run &= prefs(context).getBoolean(condition.name(), false);
        }
        prefs(context).edit().putBoolean("STARTED", run).apply();
        Context app = context.getApplicationContext();
        if (run && callReceiverContext != app) {
            callReceiverContext = app;
            app.registerReceiver(new BroadcastReceiver() {
                private String lastState = TelephonyManager.EXTRA_STATE_IDLE;

                @Override
                public void onReceive(Context context, Intent intent) {
                    String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
                    boolean ended = TelephonyManager.EXTRA_STATE_IDLE.equals(state) && !lastState.equals(state);
                    lastState = state != null ? state : lastState;
                    if (ended && afterCallView != null && prefs(context).getBoolean("STARTED", false)) {
                        context.startActivity(new Intent(context, AfterCallActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                }
            }, new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
        }
    }

    /** The user has bought the app: the SDK stops. */
    public static void l(Context context) {
        prefs(context).edit().putBoolean("PURCHASED", true).putBoolean("STARTED", false).apply();
    }

    /** The app's own view for the screen shown after a call. */
    public static void setAftercallCustomView(CalldoradoCustomView view) {
        afterCallView = view;
    }
}
