/*
 * Creates the app's three notification channels on Android 8.0 (API 26) and later, and builds the
 * cloud notification. Each channel has low importance, no launcher badge, an id from channel_01 to
 * channel_03, and a name from a string resource. On older versions the setup methods do nothing.
 * Creation failures are logged and passed to CrashLogger.recordException instead of being thrown,
 * so setup never aborts the caller.
 */
package com.zenrelix.vault;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

public class NotificationChannelHelper {
    private final Context mContext;

    private NotificationChannelHelper(final Context context) {
        mContext = context;
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @TargetApi(26)
    private NotificationChannel createAppLockChannel() {
        String name = mContext.getString(R.string.app_lock_sidebar);
        NotificationChannel channel = new NotificationChannel("channel_01", name, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }

    @TargetApi(26)
    private NotificationChannel createCloudChannel() {
        String name = mContext.getString(R.string.cloud);
        // This id must match the channel id passed to NotificationCompat.Builder in
        // buildCloudNotification.
        NotificationChannel channel = new NotificationChannel("channel_02", name, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }

    @TargetApi(26)
    private NotificationChannel createDataMigrationChannel() {
        String name = mContext.getString(R.string.data_migration);
        NotificationChannel channel = new NotificationChannel("channel_03", name, NotificationManager.IMPORTANCE_LOW);
        channel.setShowBadge(false);
        return channel;
    }


    public static NotificationChannelHelper create(final Context context) {
        return new NotificationChannelHelper(context);
    }

    private void setupCloudChannel() {
        // Channels exist only from API 26; below that this method does nothing and notifications
        // post without a channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                getNotificationManager().createNotificationChannel(createCloudChannel());
            } catch (Exception e) {
                Log.e("NotificationHelper", "setupChannel2", e);
                CrashLogger.recordException(e);
            }
        }
    }

    /**
     * Registers the cloud channel first, so the notification has a channel to post to on API 26
     * and later. resName must be a string resource id for the body text. progress is passed to
     * setSmallIcon, so it must be a drawable resource id, not a percentage.
     */
    public Notification buildCloudNotification(int resName, int progress) {
        // create(mContext) builds a fresh helper on the same context. Registering an existing
        // channel id again does not create a duplicate channel.
        create(mContext).setupCloudChannel();
        Notification notification = new NotificationCompat.Builder(mContext, "channel_02")
                .setContentTitle(mContext.getString(R.string.cloud))
                .setContentText(mContext.getString(resName))
                .setBadgeIconType(NotificationCompat.BADGE_ICON_NONE)
                .setSmallIcon(progress)
                .build();
        return notification;
    }

    public void setupAppLockChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                getNotificationManager().createNotificationChannel(createAppLockChannel());
            } catch (Exception e) {
                Log.e("NotificationHelper", "setupChannel1", e);
                CrashLogger.recordException(e);
            }
        }
    }

    void setupDataMigrationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                getNotificationManager().createNotificationChannel(createDataMigrationChannel());
            } catch (Exception e) {
                Log.e("NotificationHelper", "setupChannel3", e);
                CrashLogger.recordException(e);
            }
        }
    }

    /**
     * All three channels share one try block, so if creating one throws, the channels after it are
     * not created in this call.
     */
    public void setupAllChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                NotificationManager nm = getNotificationManager();
                nm.createNotificationChannel(createAppLockChannel());
                nm.createNotificationChannel(createCloudChannel());
                nm.createNotificationChannel(createDataMigrationChannel());
            } catch (Exception e) {
                Log.e("NotificationHelper", "setupChannels", e);
                CrashLogger.recordException(e);
            }
        }
    }
}
