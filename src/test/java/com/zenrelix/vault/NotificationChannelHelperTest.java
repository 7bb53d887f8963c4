/*
 * Checks that each NotificationChannelHelper call registers only the channels it needs, all on one
 * shared NotificationManager. Building the cloud notification registers just its own channel, the
 * app-lock setup adds a second, and setting up all channels brings the total to three, each with a
 * resource name, low importance and no badge.
 */
package com.zenrelix.vault;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's notification channels and the cloud services' notification. */
@RunWith(RobolectricTestRunner.class)
public class NotificationChannelHelperTest {

    @Test
    public void createsTheThreeChannelsAndBuildsTheCloudNotificationOnItsChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // The helper is created three times, but all instances register with this one manager, so
        // channel counts add up across the steps below.
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = NotificationChannelHelper.create(app)
                .buildCloudNotification(R.string.cloud_service_syncing, R.drawable.baseline_cloud_white_24);
        assertEquals("channel_02", notification.getChannelId());
        // Exactly one channel at this point: building the notification registered its own channel
        // and no other.
        assertEquals(1, manager.getNotificationChannels().size());
        assertEquals(app.getString(R.string.cloud), shadowOf(notification).getContentTitle());
        assertEquals(app.getString(R.string.cloud_service_syncing), shadowOf(notification).getContentText());
        assertEquals(R.drawable.baseline_cloud_white_24, notification.getSmallIcon().getResId());

        NotificationChannelHelper.create(app).setupAppLockChannel();
        assertEquals(2, manager.getNotificationChannels().size());
        // This fresh helper re-registers the two existing ids along with the new one, and the
        // manager keys channels by id, so the count rises to 3 rather than 5.
        NotificationChannelHelper.create(app).setupAllChannels();
        String[][] expected = {
                {"channel_01", app.getString(R.string.app_lock_sidebar)},
                {"channel_02", app.getString(R.string.cloud)},
                {"channel_03", app.getString(R.string.data_migration)},
        };
        assertEquals(3, manager.getNotificationChannels().size());
        // Each row pairs a channel id with the string resource its name must match.
        for (String[] channel : expected) {
            NotificationChannel created = manager.getNotificationChannel(channel[0]);
            assertEquals(channel[1], created.getName());
            assertEquals(NotificationManager.IMPORTANCE_LOW, created.getImportance());
            assertFalse(created.canShowBadge());
        }
    }
}
