/*
 * Holds the fixed id and name of the cast channel, builds it at low importance, strips its badge,
 * sound, vibration and lights, and starts the cast service with startForegroundService.
 */
package compat;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

/**
 * API 26 calls of CastForegroundService, kept out of its body so older platforms never load these
 * classes. They make the quiet cast_channel and start the service in the foreground.
 */
public final class OreoCompat {
    private static final String CHANNEL_ID = "cast_channel";
    private static final String CHANNEL_NAME = "投屏服务";

    private OreoCompat() {
    }

    /** Nothing has to exist before the channel on API 26+; kept as the call point it was. */
    public static void prepareChannel() {
    }

    public static NotificationChannel createChannel() {
        // Low importance: shown without sound or heads-up, fitting an ongoing notification.
        return new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
    }

    public static void applyChannelSettings(NotificationChannel channel) {
        channel.setDescription(CHANNEL_NAME);
        channel.setShowBadge(false);
    }

    public static void applyChannelExtras(NotificationChannel channel) {
        channel.setSound(null, null);
        channel.enableVibration(false);
        channel.enableLights(false);
    }

    /**
     * Android then expects the service to call startForeground within a short time, or it treats
     * the app as not responding.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
