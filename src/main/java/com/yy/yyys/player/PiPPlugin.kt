/*
 * Connects a Flutter Dart side to Android picture-in-picture on the host activity. Dart method
 * calls update stored state (aspect ratio, source rect, auto-enter flag, playing flag), and
 * buildPipParams turns that state into PictureInPictureParams that are pushed to the activity.
 * Taps on the PiP window buttons send package-scoped broadcasts to pipActionReceiver, which
 * forwards them to Dart as pipControl events on the event channel. The host activity's
 * onUserLeaveHint, onActivityPaused and onPictureInPictureModeChanged hooks drive auto-entry and
 * mode-change events. onAttachedToEngine must run before any method call, and most PiP operations
 * return false or do nothing while no activity is attached.
 */
package com.yy.yyys.player

import android.app.Activity
import android.app.AppOpsManager
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Rect
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Rational

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result

/**
 * 画中画插件
 * 支持播放/暂停和快进15秒/后退15秒自定义按钮
 */
class PiPPlugin : FlutterPlugin, MethodCallHandler, ActivityAware {

    private lateinit var methodChannel: MethodChannel
    private var eventChannel: EventChannel? = null
    /**
     * Set only while Dart listens on the event channel; while it is null, every event is dropped.
     */
    private var eventSink: EventChannel.EventSink? = null
    /**
     * Kept through onDetachedFromActivityForConfigChanges and replaced on reattach; only
     * onDetachedFromActivity clears it.
     */
    private var activity: Activity? = null
    /**
     * Non-null exactly while a receiver is registered on the current activity, which lets register
     * and unregister run more than once without harm.
     */
    private var pipActionReceiver: BroadcastReceiver? = null
    /**
     * Event sends are posted through this handler so they reach the event sink on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Always either null or a rect of positive width and height, because setSourceRectHint stores
     * nothing else.
     */
    private var sourceRectHint: Rect? = null
    private var autoEnterEnabled = false
    /**
     * Mirrors playback as told by Dart or by the PiP play/pause buttons; it selects the middle
     * button and gates auto-entry.
     */
    private var isPlaying = false

    companion object {
        private const val METHOD_CHANNEL = "com.cmsapp/pip"
        private const val EVENT_CHANNEL = "com.cmsapp/pip_events"
        /**
         * Set on engine attach and cleared on engine detach, so it is null whenever no engine is
         * attached.
         */
        var instance: PiPPlugin? = null
            private set

        private const val ACTION_PLAY = "com.cmsapp.pip.ACTION_PLAY"
        private const val ACTION_PAUSE = "com.cmsapp.pip.ACTION_PAUSE"
        private const val ACTION_SEEK_FORWARD = "com.cmsapp.pip.ACTION_SEEK_FORWARD"
        private const val ACTION_SEEK_BACKWARD = "com.cmsapp.pip.ACTION_SEEK_BACKWARD"
        /**
         * Each button uses its own request code, so the PendingIntents it builds stay separate
         * from one another.
         */
        private const val REQUEST_PLAY = 1
        private const val REQUEST_PAUSE = 2
        private const val REQUEST_SEEK_BACKWARD = 3
        private const val REQUEST_SEEK_FORWARD = 4
    }

    /**
     * Default 16:9, replaced by the clamped values from setAspectRatio; auto-entry and param
     * refreshes read these fields.
     */
    private var aspectRatioWidth = 16
    private var aspectRatioHeight = 9

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        instance = this
        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL)
        eventChannel?.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
                // Replaces any earlier sink; a new listener takes over the stream.
                eventSink = events
            }

            override fun onCancel(arguments: Any?) {
                eventSink = null
            }
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // The lateinit methodChannel is always initialised here, because this can only follow
        // onAttachedToEngine.
        methodChannel.setMethodCallHandler(null)
        eventChannel?.setStreamHandler(null)
        instance = null
    }

    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        activity = binding.activity
        registerPipActionReceiver()
    }

    override fun onDetachedFromActivityForConfigChanges() {
        unregisterPipActionReceiver()
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        registerPipActionReceiver()
    }

    override fun onDetachedFromActivity() {
        unregisterPipActionReceiver()
        activity = null
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "enterPip" -> {
                // Missing arguments fall back to 16:9. The boolean reply is false when any
                // canEnterPipMode check fails, below API 26, or when the platform call throws.
                val width = call.argument<Int>("aspectRatioWidth") ?: 16
                val height = call.argument<Int>("aspectRatioHeight") ?: 9
                result.success(enterPipMode(width, height))
            }
            "exitPip" -> {
                exitPipMode()
                result.success(null)
            }
            "isInPipMode" -> result.success(isCurrentlyInPipMode())
            "isSupported" -> result.success(isPipSupported())
            "isPipPermissionGranted" -> result.success(isPipPermissionGranted())
            "openPipSettings" -> {
                openPipSettings()
                result.success(null)
            }
            "setAspectRatio" -> {
                val width = call.argument<Int>("width") ?: 16
                val height = call.argument<Int>("height") ?: 9
                setAspectRatio(width, height)
                result.success(null)
            }
            "setSourceRectHint" -> {
                // With all four defaults at 0, a call that sends no coordinates clears the hint,
                // because the rect check in setSourceRectHint fails.
                val left = call.argument<Int>("left") ?: 0
                val top = call.argument<Int>("top") ?: 0
                val right = call.argument<Int>("right") ?: 0
                val bottom = call.argument<Int>("bottom") ?: 0
                setSourceRectHint(left, top, right, bottom)
                result.success(null)
            }
            "setAutoEnter" -> {
                setAutoEnterEnabled(call.argument<Boolean>("enabled") ?: false)
                result.success(null)
            }
            "setPlayingState" -> {
                setPlayingState(call.argument<Boolean>("isPlaying") ?: false)
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * On API 26 to 30 both branches run: the params are refreshed first, then PiP is entered
     * directly. On API 31+ only the refresh runs, and the system enters PiP itself through
     * setAutoEnterEnabled in the params.
     */
    fun onUserLeaveHint() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (shouldAutoEnterPip()) updatePipParams()
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (shouldAutoEnterPip()) enterPipMode(aspectRatioWidth, aspectRatioHeight)
        }
    }

    /**
     * Same logic as onUserLeaveHint. On API 26 to 30 a second call finds the activity already in
     * PiP, and canEnterPipMode returns false, so it does not enter twice.
     */
    fun onActivityPaused() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && shouldAutoEnterPip()) {
            updatePipParams()
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (shouldAutoEnterPip()) enterPipMode(aspectRatioWidth, aspectRatioHeight)
        }
    }

    /**
     * Reports every mode change to Dart, whether the change came from this plugin or from the
     * system.
     */
    fun onPictureInPictureModeChanged(isInPip: Boolean) {
        mainHandler.post {
            eventSink?.success(mapOf("type" to "pipModeChanged", "isInPipMode" to isInPip))
        }
    }

    private fun registerPipActionReceiver() {
        // Registering twice is a no-op. A configuration change unregisters the receiver from the old
        // activity first, so the reattach registers it with the new one.
        if (pipActionReceiver != null) return
        val act = activity ?: return

        pipActionReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                // Intents with any other action, or a null intent, are ignored.
                when (intent?.action) {
                    ACTION_PLAY -> sendPipControlEvent("play")
                    ACTION_PAUSE -> sendPipControlEvent("pause")
                    ACTION_SEEK_FORWARD -> sendPipControlEvent("seekForward")
                    ACTION_SEEK_BACKWARD -> sendPipControlEvent("seekBackward")
                }
            }
        }

        val intentFilter = IntentFilter().apply {
            addAction(ACTION_PLAY)
            addAction(ACTION_PAUSE)
            addAction(ACTION_SEEK_BACKWARD)
            addAction(ACTION_SEEK_FORWARD)
        }
        // API 33+ registration goes through PlatformCompat; older levels use the plain
        // registerReceiver overload.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            PlatformCompat.registerExportedReceiver(act, pipActionReceiver!!, intentFilter)
        } else {
            act.registerReceiver(pipActionReceiver, intentFilter)
        }
    }

    private fun unregisterPipActionReceiver() {
        // Exceptions are swallowed, for example when the receiver is no longer registered with the
        // activity. The field is cleared even in that case.
        pipActionReceiver?.let { receiver ->
            try { activity?.unregisterReceiver(receiver) } catch (_: Exception) {}
        }
        pipActionReceiver = null
    }

    /**
     * Play and pause flip isPlaying and rebuild the params, so the middle button switches between
     * play and pause at once. Seek actions change no state and are only forwarded.
     */
    private fun sendPipControlEvent(action: String) {
        when (action) {
            "play" -> { isPlaying = true; updatePipParams() }
            "pause" -> { isPlaying = false; updatePipParams() }
        }
        // Dart receives e.g. {type: pipControl, action: seekForward}; Dart performs the actual
        // seek or play.
        mainHandler.post {
            eventSink?.success(mapOf("type" to "pipControl", "action" to action))
        }
    }

    private fun updatePipParams() {
        // Any exception from setPictureInPictureParams is swallowed, so a refresh never reaches
        // the caller.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val act = activity ?: return
        try {
            act.setPictureInPictureParams(buildPipParams())
        } catch (_: Exception) {}
    }

    /**
     * Parameters default to the stored ratio; the only caller passes nothing, so it always uses
     * the stored fields.
     */
    private fun buildPipParams(
        width: Int = aspectRatioWidth,
        height: Int = aspectRatioHeight
    ): PictureInPictureParams {
        val aspectRatio = Rational(width, height)
        val builder = PlatformCompat.createPictureInPictureParamsBuilder()
            .setAspectRatio(aspectRatio)

        // The size check repeats the invariant of setSourceRectHint, so a hint is attached only
        // when it has area.
        sourceRectHint?.let { rect ->
            if (rect.width() > 0 && rect.height() > 0) {
                PlatformCompat.setPictureInPictureSourceRect(builder, rect)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val actions = buildPipActions()
            // When no icon resources resolve, no actions are set at all, rather than an empty
            // list.
            if (actions.isNotEmpty()) {
                PlatformCompat.setPictureInPictureActions(builder, actions)
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Android 12+ 原生自动进入，不需要通过 Dart 触发
            builder.setAutoEnterEnabled(autoEnterEnabled && isPlaying)
            builder.setSeamlessResizeEnabled(true)
        }

        return builder.build()
    }

    /**
     * Builds up to three buttons in the order rewind, play/pause, forward. A button whose drawable
     * cannot be found is left out, so the list may hold zero to three entries.
     */
    private fun buildPipActions(): List<RemoteAction> {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return emptyList()

        val act = activity ?: return emptyList()
        val actions = mutableListOf<RemoteAction>()

        val rewindIcon = getDrawableId(act, "ic_pip_rewind")
        val pauseIcon = getDrawableId(act, "ic_pip_pause")
        val playIcon = getDrawableId(act, "ic_pip_play")
        val forwardIcon = getDrawableId(act, "ic_pip_forward")

        if (rewindIcon != 0) {
            actions.add(createRemoteAction(act, rewindIcon, "快退15秒", ACTION_SEEK_BACKWARD, REQUEST_SEEK_BACKWARD))
        }
        // Playing shows pause, which sends ACTION_PAUSE with REQUEST_PAUSE; paused shows play,
        // which sends ACTION_PLAY with REQUEST_PLAY.
        val playPauseIcon = if (isPlaying) pauseIcon else playIcon
        val playPauseLabel = if (isPlaying) "暂停" else "播放"
        val playPauseAction = if (isPlaying) ACTION_PAUSE else ACTION_PLAY
        val playPauseRequest = if (isPlaying) REQUEST_PAUSE else REQUEST_PLAY
        if (playPauseIcon != 0) {
            actions.add(createRemoteAction(act, playPauseIcon, playPauseLabel, playPauseAction, playPauseRequest))
        }
        if (forwardIcon != 0) {
            actions.add(createRemoteAction(act, forwardIcon, "快进15秒", ACTION_SEEK_FORWARD, REQUEST_SEEK_FORWARD))
        }
        return actions
    }

    private fun createRemoteAction(context: Activity, iconRes: Int, title: String, action: String, requestCode: Int): RemoteAction {
        // setPackage limits the broadcast to this app's own package, which is where the receiver
        // listens.
        val intent = Intent(action).setPackage(context.packageName)
        // FLAG_UPDATE_CURRENT reuses an existing PendingIntent for the same request code.
        // FLAG_IMMUTABLE keeps the system from altering it.
        val pendingIntent = PendingIntent.getBroadcast(
            context, requestCode, intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        return RemoteAction(
            Icon.createWithResource(context, iconRes),
            title, title, pendingIntent
        )
    }

    /**
     * getIdentifier returns 0 when no drawable has that name; callers treat 0 as the button being
     * absent.
     */
    private fun getDrawableId(context: Context, name: String): Int {
        return context.resources.getIdentifier(name, "drawable", context.packageName)
    }

    private fun isPipSupported(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val act = activity ?: return false
        return act.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
    }

    /**
     * Reads the PiP app-op for this app's own uid: unsafeCheckOpNoThrow on API 29+, the deprecated
     * checkOpNoThrow below that. Only MODE_ALLOWED counts as granted, but an exception from the
     * check yields true.
     */
    private fun isPipPermissionGranted(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
        val act = activity ?: return false
        return try {
            val appOps = act.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
            val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                appOps.unsafeCheckOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(),
                    act.packageName
                )
            } else {
                @Suppress("DEPRECATION")
                appOps.checkOpNoThrow(
                    AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
                    android.os.Process.myUid(),
                    act.packageName
                )
            }
            mode == AppOpsManager.MODE_ALLOWED
        } catch (_: Exception) {
            true
        }
    }

    /**
     * Below API 26 this does nothing. The app-details screen is opened only when starting the PiP
     * settings screen throws.
     */
    private fun openPipSettings() {
        val act = activity ?: return
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val intent = Intent(
                    Settings.ACTION_PICTURE_IN_PICTURE_SETTINGS,
                    Uri.parse("package:${act.packageName}")
                ).apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) }
                act.startActivity(intent)
            }
        } catch (_: Exception) {
            try {
                val fallback = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).apply {
                    data = Uri.parse("package:${act.packageName}")
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                act.startActivity(fallback)
            } catch (_: Exception) {}
        }
    }

    private fun isCurrentlyInPipMode(): Boolean {
        // False when no activity is attached.
        return activity?.isInPictureInPictureMode ?: false
    }

    /**
     * Checks run in order: feature present, app-op allowed, not already in PiP, activity not
     * finishing. The first failure returns false.
     */
    private fun canEnterPipMode(): Boolean {
        if (!isPipSupported()) return false
        if (!isPipPermissionGranted()) return false
        if (isCurrentlyInPipMode()) return false
        val act = activity ?: return false
        return !act.isFinishing
    }

    /**
     * Returns true only on API 26+ after the params are set and the enter call returns without
     * throwing; any exception gives false.
     */
    private fun enterPipMode(width: Int, height: Int): Boolean {
        if (!canEnterPipMode()) return false
        val act = activity ?: return false
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // setAspectRatio stores the clamped size for later auto-entry and param refreshes
                // (outside PiP it only stores), and this call builds its params from it too.
                setAspectRatio(width, height)
                val params = buildPipParams()
                act.setPictureInPictureParams(params)
                // The same params object is set on the activity and passed to the enter call, so
                // auto-entry and later refreshes start from these values.
                PlatformCompat.enterPictureInPicture(act, params)
                return true
            }
            false
        } catch (_: Exception) { false }
    }

    /**
     * Does nothing outside PiP. Inside PiP, it sends the whole task to the back instead of
     * expanding it.
     */
    private fun exitPipMode() {
        val act = activity ?: return
        if (isCurrentlyInPipMode()) act.moveTaskToBack(false)
    }

    private fun setAspectRatio(width: Int, height: Int) {
        // The width is clamped so that the ratio, not each side, stays within the platform's
        // 100:239 to 239:100.
        aspectRatioHeight = height.coerceAtLeast(1)
        // Example with height 9: the bounds are (900+238)/239 = 4 and 2151/100 = 21, so width 16
        // stays 16, 30 becomes 21 (about 2.33) and 1 becomes 4 (about 0.44). A height of 0 or less
        // becomes 1, which limits the width to 1..2.
        aspectRatioWidth = width.coerceIn((aspectRatioHeight * 100 + 238) / 239, aspectRatioHeight * 239 / 100)
        if (isCurrentlyInPipMode() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            updatePipParams()
        }
    }

    private fun setSourceRectHint(left: Int, top: Int, right: Int, bottom: Int) {
        // A rect that is empty or inverted clears the hint instead of being stored.
        sourceRectHint = if (right > left && bottom > top) Rect(left, top, right, bottom) else null
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) updatePipParams()
    }

    private fun setAutoEnterEnabled(enabled: Boolean) {
        this.autoEnterEnabled = enabled
        // Below API 31 only the flag is stored; onUserLeaveHint and onActivityPaused read it
        // through shouldAutoEnterPip.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) updatePipParams()
    }

    private fun setPlayingState(isPlaying: Boolean) {
        this.isPlaying = isPlaying
        // On API 31+ the refresh rebuilds the auto-enter flag (autoEnterEnabled && isPlaying) and
        // the play/pause button. Below that, the new state shows in the button only at the next
        // params refresh.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) updatePipParams()
    }

    /**
     * Auto-entry needs both flags and every canEnterPipMode check to pass; a paused video never
     * auto-enters.
     */
    private fun shouldAutoEnterPip(): Boolean {
        return autoEnterEnabled && isPlaying && canEnterPipMode()
    }
}
