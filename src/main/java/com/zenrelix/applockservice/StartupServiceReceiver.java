/*
 * Answers every broadcast it receives by asking ServiceRunner to refresh the service. The intent's
 * action is not checked.
 */
package com.zenrelix.applockservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.servicerunner.ServiceRunner;

public class StartupServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ServiceRunner.refreshService(context);
    }
}
