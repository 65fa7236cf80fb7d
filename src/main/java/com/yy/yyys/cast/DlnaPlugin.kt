/*
 * Bridges a Flutter app to DLNA renderers: Dart method-channel calls are dispatched to discovery,
 * device selection, casting and transport control, and each call gets its reply on its own result.
 * Asynchronous updates go to Dart on a separate event channel as maps with "type" and "data":
 * devices found, connect and disconnect, casting start and progress. One DlnaController holds the
 * selected device, so connect must come before cast. Cast can route the URL through a local
 * ProxyServer, then stops playback, sets the URI, retries play, and starts a foreground service
 * and a one-second progress poll. Work runs in one main-dispatcher coroutine scope, which is
 * cancelled on detach.
 */
package com.yy.yyys.cast

import android.content.Context
import android.net.wifi.WifiManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class DlnaPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

    companion object {
        private const val METHOD_CHANNEL = "com.cmsapp/dlna"
        private const val EVENT_CHANNEL = "com.cmsapp/dlna_events"
        private const val TAG = "DlnaPlugin"
    }

    private lateinit var methodChannel: MethodChannel
    private var eventChannel: EventChannel? = null
    /**
     * Set only while Dart listens to the event channel; events sent while it is null are dropped
     * without error.
     */
    private var eventSink: EventChannel.EventSink? = null
    private lateinit var context: Context

    private var discovery: DlnaDiscovery? = null
    /**
     * Created once and reused for the plugin's lifetime; connect and disconnect swap its target
     * with setDevice rather than replacing it.
     */
    private val controller = DlnaController()
    private var proxyServer: ProxyServer? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * The SupervisorJob keeps one failed call from cancelling the scope or other calls, and
     * Dispatchers.Main means every result reply is made on the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    /**
     * Gate for cast: set by connect, cleared by disconnect, and read with !! inside cast after the
     * null check.
     */
    private var currentDevice: DlnaDevice? = null
    private var progressJob: Job? = null

    override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        context = binding.applicationContext

        methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
        methodChannel.setMethodCallHandler(this)

        eventChannel = EventChannel(binding.binaryMessenger, EVENT_CHANNEL).also {
            it.setStreamHandler(object : EventChannel.StreamHandler {
                override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink?) {
                    this@DlnaPlugin.eventSink = eventSink
                }

                override fun onCancel(arguments: Any?) {
                    this@DlnaPlugin.eventSink = null
                }
            })
        }

        // Discovery is created here, so a startDiscovery call that arrives before attach finds
        // null and does nothing.
        discovery = DlnaDiscovery(context)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        methodChannel.setMethodCallHandler(null)
        scope.cancel()
        // Cancelling the scope already cancels progressJob as its child; this call also clears the
        // reference. The proxy server lives outside the scope, so it must be stopped on its own.
        stopProgressPolling()
        stopProxyServer()
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "startDiscovery" -> {
                startDiscovery(result)
            }
            "stopDiscovery" -> {
                // Replies success without calling discovery at all.
                result.success(null)
            }
            "connect" -> {
                @Suppress("UNCHECKED_CAST")
                val device = call.argument<Map<String, Any?>>("device")
                if (device != null) {
                    val dlnaDevice = DlnaDevice.fromMap(device)
                    connect(dlnaDevice, result)
                } else {
                    result.error("INVALID_ARGS", "Missing device argument", null)
                }
            }
            "disconnect" -> {
                disconnect(result)
            }
            "cast" -> {
                // Missing arguments become empty strings or an empty map and are passed on
                // unchecked.
                val url = call.argument<String>("url") ?: ""
                val title = call.argument<String>("title") ?: ""
                @Suppress("UNCHECKED_CAST")
                val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
                val needsProxy = call.argument<Boolean>("needsProxy") ?: false
                cast(url, title, headers, needsProxy, result)
            }
            "play" -> {
                // Each transport call replies with the controller's Boolean once the suspend call
                // returns.
                scope.launch {
                    val ok = controller.play()
                    result.success(ok)
                }
            }
            "pause" -> {
                scope.launch {
                    val ok = controller.pause()
                    result.success(ok)
                }
            }
            "stop" -> {
                scope.launch {
                    val ok = controller.stop()
                    // Polling stops after stop, so no further progress events follow a stopped
                    // session.
                    stopProgressPolling()
                    result.success(ok)
                }
            }
            "seek" -> {
                // Taken as any Number because a Dart int may arrive as Integer or Long; a missing
                // position becomes 0.
                val position = call.argument<Number>("position")?.toLong() ?: 0L
                scope.launch {
                    val ok = controller.seek(position)
                    result.success(ok)
                }
            }
            "getProgress" -> {
                scope.launch {
                    val progress = controller.getPositionInfo()
                    // Replies null when the controller returns no position info.
                    result.success(progress?.toMap())
                }
            }
            "isProxyRunning" -> {
                // A null server compares as false, so "no proxy" and "stopped proxy" give the same
                // answer.
                result.success(proxyServer?.isAlive == true)
            }
            "getLocalIp" -> {
                // Prefers the proxy's own address and falls back to the Wi-Fi address below.
                result.success(proxyServer?.getLocalIpAddress() ?: getLocalIp())
            }
            else -> result.notImplemented()
        }
    }

    // ------------------------------------------------------------------
    // Discovery
    // ------------------------------------------------------------------

    private fun startDiscovery(result: MethodChannel.Result) {
        scope.launch {
            discovery?.startDiscovery(
                onDeviceFound = { device -> onDeviceFound(device) },
                onComplete = { devices -> onDiscoveryComplete(devices) }
            )
            // Devices reach Dart through the deviceFound and discoveryComplete events, not this
            // reply; with no discovery object, the reply is sent at once.
            result.success(null)
        }
    }

    // The discovery events; DiscoveryCallback sends them through these too.
    fun onDeviceFound(device: DlnaDevice) {
        // Can be called from outside this class, which is why sendEvent posts to the main looper.
        sendEvent("deviceFound", device.toMap())
    }

    fun onDiscoveryComplete(devices: List<DlnaDevice>) {
        sendEvent("discoveryComplete", mapOf(
            "devices" to devices.map { it.toMap() }
        ))
    }

    // ------------------------------------------------------------------
    // Connect
    // ------------------------------------------------------------------

    private fun connect(device: DlnaDevice, result: MethodChannel.Result) {
        // Nothing is sent to the device; connect only records it, so success here doesn't prove
        // the renderer is reachable.
        currentDevice = device
        controller.setDevice(device)
        sendEvent("connected", device.toMap())
        result.success(true)
    }

    private fun disconnect(result: MethodChannel.Result) {
        // Teardown order: stop playback on the device while it is still set, then clear it, then
        // polling, proxy and foreground service, and only then tell Dart.
        scope.launch {
            controller.stop()
            controller.setDevice(null)
            currentDevice = null
            stopProgressPolling()
            stopProxyServer()
            CastForegroundService.stop(context)
            sendEvent("disconnected", null)
            result.success(true)
        }
    }

    // ------------------------------------------------------------------
    // Cast
    // ------------------------------------------------------------------

    private fun cast(
        url: String,
        title: String,
        headers: Map<String, String>,
        needsProxy: Boolean,
        result: MethodChannel.Result
    ) {
        // Checked before launching, so a cast without connect fails at once with NOT_CONNECTED.
        if (currentDevice == null) {
            result.error("NOT_CONNECTED", "No device connected", null)
            return
        }

        scope.launch {
            try {
                val castUrl = if (needsProxy) {
                    startProxyServer()
                    // If the proxy failed to start or setVideo gives null, the original URL is
                    // cast directly.
                    proxyServer?.setVideo(url, headers) ?: url
                } else {
                    url
                }

                // Stop any current playback
                controller.stop()
                // Pauses 300 ms between stopping the old media and setting the new URI.
                delay(300)

                // Set URI
                val setOk = controller.setAVTransportURI(castUrl, title)
                if (!setOk) {
                    result.error("CAST_FAILED", "设备响应失败", null)
                    return@launch
                }

                // Waits one second after the URI is accepted before the first play request.
                delay(1000)

                // Play with retry
                val playOk = playWithRetry(count = 3, delayMs = 800L)
                // The result of waitForPlayingState below is ignored, so a renderer that never
                // reports PLAYING only delays the cast by up to 5 s and does not fail it.
                if (!playOk) {
                    result.error("CAST_FAILED", "播放启动失败", null)
                    return@launch
                }

                // Wait for PLAYING state (max 5s)
                waitForPlayingState(timeoutMs = 5000L)

                // Start foreground service
                CastForegroundService.start(context, currentDevice!!.name, title)

                // Start progress polling
                startProgressPolling()

                // The url sent here is castUrl, which is the proxy URL when the stream is proxied.
                sendEvent("casting", mapOf(
                    "url" to castUrl,
                    "title" to title,
                    "device" to currentDevice!!.toMap()
                ))
                result.success(true)
            } catch (e: Exception) {
                // An exception from any step, including the proxy or controller calls, becomes
                // CAST_FAILED with its message.
                result.error("CAST_FAILED", e.message, null)
            }
        }
    }

    // ------------------------------------------------------------------
    // Playback helpers
    // ------------------------------------------------------------------

    private suspend fun playWithRetry(count: Int, delayMs: Long): Boolean {
        // With count = 3 and delayMs = 800, there are at most three play calls with two 800 ms
        // waits between them; the last failure returns at once with no wait.
        repeat(count) { attempt ->
            if (controller.play()) return true
            if (attempt < count - 1) delay(delayMs)
        }
        return false
    }

    /**
     * Polls every 500 ms, so a 5000 ms timeout gives about ten checks. CONNECTING also counts as
     * success.
     */
    private suspend fun waitForPlayingState(timeoutMs: Long): Boolean {
        val start = System.currentTimeMillis()
        while (System.currentTimeMillis() - start < timeoutMs) {
            val state = controller.getTransportState()
            if (state == CastState.PLAYING || state == CastState.CONNECTING) {
                return true
            }
            delay(500)
        }
        return false
    }

    // ------------------------------------------------------------------
    // Progress polling
    // ------------------------------------------------------------------

    private fun startProgressPolling() {
        // Cancels any earlier poller first, so at most one progress loop runs.
        stopProgressPolling()
        progressJob = scope.launch {
            while (isActive) {
                // The delay comes first, so the first progress event arrives about one second
                // after polling starts. A tick with null progress sends nothing, though the state
                // is still queried.
                delay(1000)
                val progress = controller.getPositionInfo()
                val stateStr = controller.getTransportState().name
                if (progress != null) {
                    sendEvent("progress", mapOf(
                        "position" to progress.position,
                        "duration" to progress.duration,
                        "state" to stateStr
                    ))
                }
            }
        }
    }

    private fun stopProgressPolling() {
        progressJob?.cancel()
        progressJob = null
    }

    // ------------------------------------------------------------------
    // Proxy server
    // ------------------------------------------------------------------

    private fun startProxyServer() {
        // A live server is reused, so its address stays the same across casts. If start throws,
        // proxyServer keeps its previous value and cast falls back to the direct URL.
        if (proxyServer?.isAlive != true) {
            try {
                val server = ProxyServer(context)
                server.start()
                proxyServer = server
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start proxy server", e)
            }
        }
    }

    private fun stopProxyServer() {
        // Safe to call with no server; the reference is cleared so the next cast starts a fresh
        // one.
        proxyServer?.stop()
        proxyServer = null
    }

    // ------------------------------------------------------------------
    // Local IP
    // ------------------------------------------------------------------

    private fun getLocalIp(): String {
        return try {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            val ipAddress = wifiInfo.ipAddress
            // Convert to dot-decimal
            String.format(
                "%d.%d.%d.%d",
                ipAddress and 0xff,
                ipAddress shr 8 and 0xff,
                ipAddress shr 16 and 0xff,
                ipAddress shr 24 and 0xff
            )
        } catch (e: Exception) {
            "127.0.0.1"
        }
    }

    // ------------------------------------------------------------------
    // Event channel (call from main thread)
    // ------------------------------------------------------------------

    private fun sendEvent(type: String, data: Any?) {
        // Posting to the main looper lets callers on any thread send events, since the sink is
        // used on the platform thread.
        mainHandler.post {
            eventSink?.success(mapOf("type" to type, "data" to data))
        }
    }
}
