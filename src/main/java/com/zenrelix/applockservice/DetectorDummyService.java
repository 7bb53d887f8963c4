/*
 * Companion to DetectorService used below Android 7.1: each start command promotes this service to
 * the foreground with a blank notification on the app-lock channel, then removes that notification
 * and stops right away.
 */
package com.zenrelix.applockservice;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.zenrelix.vault.NotificationChannelHelper;
import com.zenrelix.vault.R;

public class DetectorDummyService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    // Posts a notification with the detector's id, removes it again and stops
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationChannelHelper helper = NotificationChannelHelper.create(this);
        helper.setupAppLockChannel();
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_01");
        builder.setContentTitle("");
        builder.setContentText("");
        builder.setSmallIcon(R.drawable.bar_icon_small);
        Notification notification = builder.build();
        // Uses 1337, the same id DetectorService passes to startForeground, so removing this
        // notification acts on that id.
        startForeground(1337, notification);
        stopForeground(true);
        stopSelf();
        return Service.START_NOT_STICKY;
    }
}
