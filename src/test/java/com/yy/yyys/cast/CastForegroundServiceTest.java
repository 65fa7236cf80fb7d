/*
 * Starts CastForegroundService with a device name and a video title, then inspects the foreground
 * notification it posts. The title is built from the device name and the text from the title, and
 * the ongoing flag must be set. The channel must have low importance, and the single action's
 * PendingIntent must carry ACTION_STOP. Sending that saved intent back through onStartCommand must
 * end foreground mode and clear every notification.
 */
package com.yy.yyys.cast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CastForegroundServiceTest {
    @Test
    public void startPostsNotificationWithStopActionAndStopRemovesIt() {
        Intent start = new Intent(RuntimeEnvironment.getApplication(), CastForegroundService.class)
                .setAction(CastForegroundService.ACTION_START)
                .putExtra(CastForegroundService.EXTRA_DEVICE_NAME, "客厅电视")
                .putExtra(CastForegroundService.EXTRA_VIDEO_TITLE, "第一集");
        // startCommand(0, 1) passes flags 0 and start id 1; the stop below reuses the same service
        // instance with id 2.
        ServiceController<CastForegroundService> controller =
                Robolectric.buildService(CastForegroundService.class, start).create().startCommand(0, 1);
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Notification n = shadowOf(controller.get()).getLastForegroundNotification();
        // The title is fixed text followed by a space and the device-name extra.
        assertEquals("正在投屏到 客厅电视", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("第一集", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        NotificationChannel channel = nm.getNotificationChannel(n.getChannelId());
        assertEquals("投屏服务", channel.getName().toString());
        assertEquals(NotificationManager.IMPORTANCE_LOW, channel.getImportance());
        assertEquals("停止投屏", n.actions[0].title.toString());
        // The test unwraps the action's PendingIntent to its saved intent, so the stop command
        // sent below is exactly what tapping the action would deliver.
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(CastForegroundService.ACTION_STOP, stop.getAction());
        // Exactly one notification exists before stopping, so the zero below shows it was removed
        // rather than never posted.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());

        controller.withIntent(stop).startCommand(0, 2);
        assertTrue(shadowOf(controller.get()).isForegroundStopped());
        assertEquals(0, shadowOf(nm).getAllNotifications().size());
    }
}
