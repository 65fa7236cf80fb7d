/*
 * Runs while casting as a started, unbound foreground service holding an ongoing, low-priority
 * notification. Callers go through Companion.start/stop/update or the static wrappers, each
 * sending an Intent whose action onStartCommand dispatches on. START stores the device and title
 * (with defaults) and enters the foreground. UPDATE replaces only the extras it carries and
 * re-posts the notification under the same ID. STOP removes the notification and stops the
 * service. A static instance, set in onCreate and cleared in onDestroy, backs isRunning, and the
 * notification's stop button sends the same STOP intent.
 */
package com.yy.yyys.cast;

import kotlin.jvm.internal.DefaultConstructorMarker;

import compat.OreoCompat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * 投屏前台服务
 *
 * 投屏过程中以前台服务运行，显示投屏通知并提供停止投屏操作。
 */
public final class CastForegroundService extends Service {

    private static final String TAG = "CastForegroundService";

    /**
     * onStartCommand dispatches only on these three strings; any other action is ignored.
     */
    public static final String ACTION_START = "com.cmsapp.cast.START";
    public static final String ACTION_STOP = "com.cmsapp.cast.STOP";
    public static final String ACTION_UPDATE = "com.cmsapp.cast.UPDATE";

    public static final String EXTRA_DEVICE_NAME = "device_name";
    public static final String EXTRA_VIDEO_TITLE = "video_title";

    private static final String CHANNEL_ID = "cast_channel";
    private static final String CHANNEL_NAME = "投屏服务";
    /**
     * startForeground and notify share this ID, so an update replaces the existing notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 9527;

    /** 服务实例引用（用于判断服务是否存活） */
    private static CastForegroundService instance;

    public static final Companion Companion = new Companion(null);

    /** Kotlin callers reach a Java class's Companion only through static members. */
    public static void start(Context context, String deviceName, String videoTitle) {
        Companion.start(context, deviceName, videoTitle);
    }

    public static void stop(Context context) {
        Companion.stop(context);
    }

    /**
     * Placeholders only; START always overwrites both, substituting defaults for missing extras.
     */
    private String deviceName = "";
    private String videoTitle = "";

    // ═══════════════════════════════════════════════════════════
    //  生命周期
    // ═══════════════════════════════════════════════════════════

    @Override
    public void onCreate() {
        super.onCreate();
        // The channel is created here, before any command arrives, so it exists when
        // startForeground posts on API 26 and up.
        instance = this;
        createNotificationChannel();
    }

    @Override
    public void onDestroy() {
        // Clearing this makes isRunning false once the service is destroyed after stopSelf.
        instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients can only start the service, never bind to it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing action returns without changing state.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        if (action == null) return START_NOT_STICKY;

        switch (action) {
            case ACTION_START:
                this.deviceName = intent.getStringExtra(EXTRA_DEVICE_NAME);
                this.videoTitle = intent.getStringExtra(EXTRA_VIDEO_TITLE);
                if (this.deviceName == null) this.deviceName = "DLNA 设备";
                if (this.videoTitle == null) this.videoTitle = "视频";
                // Only the START branch enters the foreground state.
                startForeground(NOTIFICATION_ID, createNotification());
                break;

            case ACTION_STOP:
                // STOP_FOREGROUND_REMOVE also removes the notification, so nothing remains after
                // stopSelf.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
                break;

            case ACTION_UPDATE:
                String name = intent.getStringExtra(EXTRA_DEVICE_NAME);
                String title = intent.getStringExtra(EXTRA_VIDEO_TITLE);
                // A missing extra keeps the previous value here, unlike START, which resets it to
                // a default.
                if (name != null) this.deviceName = name;
                if (title != null) this.videoTitle = title;
                updateNotification();
                break;
        }

        // Every path returns this, so the system won't recreate the service after killing it.
        return START_NOT_STICKY;
    }

    // ═══════════════════════════════════════════════════════════
    //  通知
    // ═══════════════════════════════════════════════════════════

    private void createNotificationChannel() {
        // Notification channels exist only on API 26 and up; older versions use the builder's
        // priority instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            OreoCompat.prepareChannel();
            NotificationChannel channel = OreoCompat.createChannel();
            OreoCompat.applyChannelSettings(channel);
            OreoCompat.applyChannelExtras(channel);
            NotificationManager nm = getSystemService(NotificationManager.class);
            nm.createNotificationChannel(channel);
        }
    }

    private Notification createNotification() {
        // 点击通知打开应用
        Intent openIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions; request codes
        // 0 and 1 keep the two intents separate.
        PendingIntent contentPending = PendingIntent.getActivity(
                this, 0, openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // 停止投屏按钮
        Intent stopIntent = new Intent(this, CastForegroundService.class);
        stopIntent.setAction(ACTION_STOP);
        PendingIntent stopPending = PendingIntent.getService(
                this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        // Builder fields are set directly; limitCharSequenceLength truncates overly long text
        // before it is stored.
        builder.mContentTitle = NotificationCompat.Builder.limitCharSequenceLength("正在投屏到 " + deviceName);
        builder.mContentText = NotificationCompat.Builder.limitCharSequenceLength(videoTitle);
        builder.mNotification.icon = android.R.drawable.ic_media_play;
        // An ongoing notification can't be swiped away, so the stop action is the user's way to
        // end it.
        builder.setFlag(Notification.FLAG_ONGOING_EVENT, true);
        builder.mContentIntent = contentPending;
        NotificationCompat.Action stopAction = new NotificationCompat.Action(
                android.R.drawable.ic_menu_close_clear_cancel,
                "停止投屏",
                stopPending
        );
        builder.mActions.add(stopAction);
        builder.mPriority = NotificationCompat.PRIORITY_LOW;
        builder.mCategory = Notification.CATEGORY_SERVICE;

        return builder.build();
    }

    private void updateNotification() {
        Notification notification = createNotification();
        NotificationManager nm = getSystemService(NotificationManager.class);
        // Re-posting under the same ID rebuilds the notification in place with the current device
        // and title.
        nm.notify(NOTIFICATION_ID, notification);
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker defaultConstructorMarker) {
            this();
        }

        private Companion() {
        }

        /**
         * True only while a service instance exists in this process, between its onCreate and
         * onDestroy.
         */
        public final boolean isRunning() {
            return instance != null;
        }

        // ═══════════════════════════════════════════════════════════
        //  启动/停止入口
        // ═══════════════════════════════════════════════════════════

        public final void start(Context context, String deviceName, String videoTitle) {
            Intent intent = new Intent(context, CastForegroundService.class);
            intent.setAction(ACTION_START);
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
            intent.putExtra(EXTRA_VIDEO_TITLE, videoTitle);
            // API 26 and up need the foreground-start path, which is then satisfied by
            // startForeground in the START branch.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                OreoCompat.startForegroundService(context, intent);
            } else {
                context.startService(intent);
            }
        }

        public final void stop(Context context) {
            Intent intent = new Intent(context, CastForegroundService.class);
            intent.setAction(ACTION_STOP);
            // If the service isn't running, this creates it just so the STOP command can stop it
            // again.
            context.startService(intent);
        }

        public final void update(Context context, String deviceName, String videoTitle) {
            Intent intent = new Intent(context, CastForegroundService.class);
            intent.setAction(ACTION_UPDATE);
            intent.putExtra(EXTRA_DEVICE_NAME, deviceName);
            intent.putExtra(EXTRA_VIDEO_TITLE, videoTitle);
            context.startService(intent);
        }
    }

}
