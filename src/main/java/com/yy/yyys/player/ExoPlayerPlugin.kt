/*
 * Bridges Flutter to Media3 ExoPlayer: a method channel receives commands keyed by a playerId
 * string, and each id maps to a PlayerInstance that holds the player, its track selector, a
 * texture surface producer and its OkHttp data source factory. createPlayer builds that bundle,
 * with buffer sizes chosen from the current network type, registers a per-player event channel and
 * returns the texture id. setDataSource then loads a URL and either prepares the player at once or
 * defers prepare until the surface callback reports a surface. Player and surface callbacks report
 * state back to Dart through sendEvent, which posts to the main thread and writes to that player's
 * event sink. At most MAX_PLAYER_INSTANCES players exist at once, and releasePlayer tears down the
 * player, the surface and the channel together.
 */
package com.yy.yyys.player

import android.content.Context
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.text.Layout
import android.util.Log
import android.view.Display
import android.view.Display.HdrCapabilities

import androidx.media3.common.MediaItem
import androidx.media3.common.MimeTypes
import androidx.media3.common.Player
import androidx.media3.common.PlaybackException
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.Cue
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.BehindLiveWindowException
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.view.TextureRegistry

import java.util.concurrent.TimeUnit
import java.util.regex.Pattern

import okhttp3.OkHttpClient

/**
 * ExoPlayer platform channel plugin for Flutter.
 * Supports up to 4 concurrent ExoPlayer instances.
 */
class ExoPlayerPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {

  /**
   * Shared constants and live tuning. instance is set on engine attach and cleared on detach, so
   * other code can reach the attached plugin, for example to call pauseAllPlayers or getPlayer.
   */
  companion object {
    private const val TAG = "ExoPlayerPlugin"
    private const val METHOD_CHANNEL = "com.cmsapp/exoplayer"
    private const val EVENT_CHANNEL = "com.cmsapp/exoplayer_events"
    /**
     * Enforced in createPlayer: when 4 players already exist, creating a fifth first releases the
     * oldest one.
     */
    private const val MAX_PLAYER_INSTANCES = 4
    var instance: ExoPlayerPlugin? = null
      private set

    /**
     * Attached in setDataSource only to media items resolved as HLS or DASH. One object is shared
     * by every such item.
     */
    private val LIVE_CONFIG = MediaItem.LiveConfiguration.Builder()
      .setMaxPlaybackSpeed(1.04f)      // 最大 4% 快放（友好，听感不突兀）
      .setMinPlaybackSpeed(0.96f)      // 最大 4% 慢放
      .setTargetOffsetMs(5000)         // 目标滞后5秒，防空播
      .setMinOffsetMs(3000)            // 最小3秒，低于此快放追赶
      .setMaxOffsetMs(15000)           // 最大15秒，高于此跳帧追赶
      .build()
  }

  // Multi-player state
  data class PlayerInstance(
    val player: ExoPlayer,
    val trackSelector: DefaultTrackSelector,
    val surfaceProducer: TextureRegistry.SurfaceProducer,
    val okHttpDataSourceFactory: OkHttpDataSource.Factory,
    val listener: Player.Listener,
    var isSurfaceAvailable: Boolean = false,
    var pendingPrepare: Boolean = false,
    var currentUrl: String = "",
    var isLocalFile: Boolean = false,
    var isLiveNotified: Boolean = false, // 是否已发送 isLive 事件
  )

  /**
   * All three are assigned in onAttachedToEngine. A method that touches them before attach throws
   * an uninitialized-property exception.
   */
  private lateinit var methodChannel: MethodChannel
  private lateinit var textureRegistry: TextureRegistry
  private lateinit var context: Context

  // Map of playerId → PlayerInstance
  private val players = mutableMapOf<String, PlayerInstance>()
  /**
   * Both maps use the same playerId keys as players. A sink entry exists only while the Dart side
   * is listening on that player's channel.
   */
  private val eventChannels = mutableMapOf<String, EventChannel>()
  private val eventSinks = mutableMapOf<String, EventChannel.EventSink?>()

  /**
   * Event delivery and surface-available work are both posted through this handler, so they run on
   * the main thread in posting order.
   */
  private val mainHandler = Handler(Looper.getMainLooper())

  // ─── Network environment detection ────────────────────────────────────────

  enum class NetworkProfile { WIFI, CELLULAR, OTHER }

  /**
   * Ethernet is counted as WIFI. A missing service, no active network, no capabilities or any
   * exception all give OTHER.
   */
  private fun detectNetworkProfile(): NetworkProfile {
    return try {
      val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        as? ConnectivityManager ?: return NetworkProfile.OTHER
      val network = cm.activeNetwork ?: return NetworkProfile.OTHER
      val caps = cm.getNetworkCapabilities(network) ?: return NetworkProfile.OTHER
      when {
        caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
        caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkProfile.WIFI
        caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkProfile.CELLULAR
        else -> NetworkProfile.OTHER
      }
    } catch (_: Exception) { NetworkProfile.OTHER }
  }

  // ─── Adaptive buffer profiles ─────────────────────────────────────────────

  data class BufferProfile(
    val minBufferMs: Int,
    val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForPlaybackAfterRebufferMs: Int,
    val targetBufferBytes: Int,
    val backBufferMs: Int,
  )

  /**
   * Every profile uses a 10 s minimum and a 30 s maximum buffer; they differ only in startup
   * thresholds, byte target and back buffer. On cellular, for example, playback starts once 450 ms
   * are buffered, resumes after a stall at 900 ms, and keeps 5 s behind the playhead.
   */
  private fun selectBufferProfile(profile: NetworkProfile): BufferProfile = when (profile) {
    NetworkProfile.WIFI -> BufferProfile(
      minBufferMs = 10_000,
      maxBufferMs = 30_000,
      bufferForPlaybackMs = 300,        // 0.3s 起播，最快启动
      bufferForPlaybackAfterRebufferMs = 600,
      targetBufferBytes = 32 * 1024 * 1024, // 32MB，适合高码率
      backBufferMs = 8_000,
    )
    NetworkProfile.CELLULAR -> BufferProfile(
      minBufferMs = 10_000,
      maxBufferMs = 30_000,
      bufferForPlaybackMs = 450,        // 0.45s 起播
      bufferForPlaybackAfterRebufferMs = 900,
      targetBufferBytes = 24 * 1024 * 1024,
      backBufferMs = 5_000,
    )
    NetworkProfile.OTHER -> BufferProfile(
      minBufferMs = 10_000,
      maxBufferMs = 30_000,
      bufferForPlaybackMs = 350,
      bufferForPlaybackAfterRebufferMs = 700,
      targetBufferBytes = 24 * 1024 * 1024,
      backBufferMs = 5_000,
    )
  }

  /**
   * The global event channel registered here does nothing with its listeners; real events travel
   * on the per-player channels that createPlayer creates.
   */
  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    instance = this
    context = binding.applicationContext
    textureRegistry = binding.textureRegistry

    methodChannel = MethodChannel(binding.binaryMessenger, METHOD_CHANNEL)
    methodChannel.setMethodCallHandler(this)

    EventChannel(binding.binaryMessenger, EVENT_CHANNEL).setStreamHandler(
      object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          // Global event channel (no-op)
        }
        override fun onCancel(arguments: Any?) {
        }
      }
    )
  }

  /**
   * The keys are copied to a list because releasePlayer removes entries from players. Looping over
   * the live key set while removing would throw ConcurrentModificationException.
   */
  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    instance = null
    methodChannel.setMethodCallHandler(null)
    // Release all player instances
    players.keys.toList().forEach { releasePlayer(it) }
  }

  override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
    // A missing playerId becomes the empty string, which is then used as an ordinary key.
    val playerId = call.argument<String>("playerId") ?: ""

    // For an unknown id, most commands do nothing and still report success, and the getters return
    // 0, false or empty lists. Only stop and setDataSource answer with PLAYER_NOT_FOUND.
    when (call.method) {
      "create" -> createPlayer(playerId, result)

      "setDataSource" -> setDataSource(playerId, call, result)

      "play" -> {
        players[playerId]?.player?.play()
        result.success(null)
      }

      "pause" -> {
        players[playerId]?.player?.pause()
        result.success(null)
      }

      "stop" -> {
        val instance = players[playerId]
        if (instance != null) {
          // stop plus clearMediaItems leaves the player idle with no item. A later setDataSource
          // sets a new item and prepares again.
          instance.player.stop()
          instance.player.clearMediaItems()
          result.success(null)
        } else {
          result.error("PLAYER_NOT_FOUND", "Player not found: $playerId", null)
        }
      }

      "seekTo" -> {
        // Position is in milliseconds. It is read as Number, so a Dart int arriving as either
        // Integer or Long is accepted.
        val position = call.argument<Number>("position")?.toLong() ?: 0L
        // Optionally resume playback before seeking
        val resumeIfPlaying = call.argument<Boolean>("resumeIfPlaying") ?: false
        val player = players[playerId]?.player
        // playWhenReady is set before the seek, so playback carries on from the new position once
        // enough is buffered there.
        if (resumeIfPlaying && player != null) {
          player.playWhenReady = true
        }
        player?.seekTo(position)
        result.success(null)
      }

      "seekToLiveEdge" -> {
        val player = players[playerId]?.player
        // Only live items jump. seekToDefaultPosition moves to the item's default live position,
        // and play resumes the player in case it was paused.
        if (player != null && player.isCurrentMediaItemLive) {
          player.seekToDefaultPosition()
          player.play()
        }
        result.success(null)
      }

      "setVolume" -> {
        val volume = call.argument<Number>("volume")?.toFloat() ?: 1.0f
        players[playerId]?.player?.volume = volume
        result.success(null)
      }

      "setPlaybackSpeed" -> {
        val speed = call.argument<Number>("speed")?.toFloat() ?: 1.0f
        players[playerId]?.player?.setPlaybackSpeed(speed)
        result.success(null)
      }

      "getPosition" -> {
        result.success(players[playerId]?.player?.currentPosition ?: 0L)
      }

      "getDuration" -> {
        // When the duration is not yet known, the player reports C.TIME_UNSET, and that value is
        // passed through unchanged.
        result.success(players[playerId]?.player?.duration ?: 0L)
      }

      "isPlaying" -> {
        result.success(players[playerId]?.player?.isPlaying ?: false)
      }

      "isLive" -> {
        result.success(players[playerId]?.player?.isCurrentMediaItemLive ?: false)
      }

      "getVideoTracks" -> result.success(getVideoTracks(playerId))
      "getAudioTracks" -> result.success(getAudioTracks(playerId))
      "getSubtitleTracks" -> result.success(getSubtitleTracks(playerId))

      "setAudioTrack" -> {
        // The index counts audio tracks across all audio groups in the same order that
        // getAudioTracks numbers them.
        val index = call.argument<Int>("index") ?: 0
        setAudioTrack(playerId, index)
        result.success(null)
      }

      "setSubtitleTrack" -> {
        // A missing index defaults to -1, which setSubtitleTrack treats as turning subtitles off.
        val index = call.argument<Int>("index") ?: -1
        setSubtitleTrack(playerId, index)
        result.success(null)
      }

      "setVideoTrack" -> {
        val index = call.argument<Int>("index") ?: 0
        setVideoTrack(playerId, index)
        result.success(null)
      }

      "isHdrSupported" -> result.success(isHdrSupported())
      "getSupportedHdrTypes" -> result.success(getSupportedHdrTypes())
      "getVideoSize" -> {
        // Reports 0 x 0 before any video size is known, or when the id is unknown.
        val size = players[playerId]?.player?.videoSize
        result.success(mapOf(
          "width" to (size?.width ?: 0),
          "height" to (size?.height ?: 0),
        ))
      }

      "dispose" -> {
        // Releasing an unknown id is a no-op and still returns success.
        releasePlayer(playerId)
        result.success(null)
      }

      else -> result.notImplemented()
    }
  }

  // ─── 播放器工厂 ─────────────────────────────────────────────────────────

  private fun createExoPlayer(
    trackSelector: DefaultTrackSelector,
    loadControl: DefaultLoadControl,
    dataSourceFactory: DataSource.Factory,
  ): ExoPlayer {
    // 扩展解码器优先 + 解码器回退
    val renderersFactory = DefaultRenderersFactory(context)
      .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
      .setEnableDecoderFallback(true) // 解码器兜底，防花屏

    // Seek parameters set here are only the starting value, because setDataSource picks
    // CLOSEST_SYNC or EXACT for each source. Pausing at the end of items leaves the player in the
    // ended state instead of moving on.
    return ExoPlayer.Builder(context, renderersFactory)
      .setTrackSelector(trackSelector)
      .setLoadControl(loadControl)
      .setMediaSourceFactory(
        DefaultMediaSourceFactory(context).setDataSourceFactory(dataSourceFactory)
      )
      .setVideoScalingMode(androidx.media3.common.C.VIDEO_SCALING_MODE_SCALE_TO_FIT)
      .setSeekParameters(androidx.media3.exoplayer.SeekParameters.CLOSEST_SYNC)
      .setSeekBackIncrementMs(10_000)
      .setSeekForwardIncrementMs(10_000)
      .setVideoChangeFrameRateStrategy(androidx.media3.common.C.VIDEO_CHANGE_FRAME_RATE_STRATEGY_ONLY_IF_SEAMLESS)
      .setUsePlatformDiagnostics(false)
      .setPauseAtEndOfMediaItems(true) // 播完暂停，不自动跳下一集
      .build()
  }

  /**
   * Calling create again with a live id releases the old player first, so the id always ends up
   * with a fresh player and texture.
   */
  private fun createPlayer(playerId: String, result: MethodChannel.Result) {
    if (players.containsKey(playerId)) {
      releasePlayer(playerId)
    }

    // Enforce instance limit - release oldest if at capacity
    while (players.size >= MAX_PLAYER_INSTANCES) {
      // mutableMapOf is insertion-ordered, so keys.first() is the earliest id still present, and
      // replacing an entry with a copy keeps its place. With ids a, b, c and d present, creating e
      // releases a.
      val oldestId = players.keys.first()
      Log.w(TAG, "Player limit ($MAX_PLAYER_INSTANCES) reached, releasing oldest: $oldestId")
      releasePlayer(oldestId)
    }

    // Any exception while building the player is reported to Dart as CREATE_ERROR, and nothing is
    // stored in players.
    try {
      // The preferred MIME lists are in priority order, so with both HEVC and AVC renditions
      // available the HEVC one ranks first. Exceeding constraints lets a track be chosen even when
      // no track fits the limits.
      val trackSelector = DefaultTrackSelector(context).apply {
        setParameters(buildUponParameters()
          .setAllowVideoMixedMimeTypeAdaptiveness(true)
          .setAllowAudioMixedMimeTypeAdaptiveness(true)
          .setForceHighestSupportedBitrate(true)
          // 杜比视界(Dolby Vision)优先
          .setPreferredVideoMimeTypes(
            "video/dolby-vision",
            "video/av01",
            "video/hevc",
            "video/avc",
          )
          // EAC3/AC3 (杜比) -> AAC (标准兜底)
          .setPreferredAudioMimeTypes(
            "audio/eac3",
            "audio/ac3",
            "audio/mp4a-latm",
          )
          .setExceedVideoConstraintsIfNecessary(true)
          .setExceedRendererCapabilitiesIfNecessary(true)
          .setTunnelingEnabled(false)
          // 禁止非无缝自适应切换
          .setAllowVideoNonSeamlessAdaptiveness(false)
          // 字幕：中文优先
          .setSelectUndeterminedTextLanguage(true)
          .setPreferredTextLanguage("zh")
          .setPreferredTextRoleFlags(androidx.media3.common.C.ROLE_FLAG_SUBTITLE))
      }

      // ─── Network-aware adaptive buffer ──────────────────────────────────
      val networkProfile = detectNetworkProfile()
      // The profile is chosen once, when the player is created; later network changes do not alter
      // the load control.
      val bufferProfile = selectBufferProfile(networkProfile)

      // Time thresholds take priority over the byte target, and the back buffer is kept from the
      // preceding keyframe, so short backward seeks can reuse data that is already loaded.
      val loadControl = DefaultLoadControl.Builder()
        .setBufferDurationsMs(
          bufferProfile.minBufferMs,
          bufferProfile.maxBufferMs,
          bufferProfile.bufferForPlaybackMs,
          bufferProfile.bufferForPlaybackAfterRebufferMs,
        )
        .setTargetBufferBytes(bufferProfile.targetBufferBytes)
        .setPrioritizeTimeOverSizeThresholds(true)
        .setBackBuffer(bufferProfile.backBufferMs, true)
        .build()

      // ─── OkHttp data source ─────────────────────────────────────────────
      val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

      // The factory is kept in PlayerInstance so that setDataSource can replace its default
      // request headers for each new URL.
      val okHttpDataSourceFactory = OkHttpDataSource.Factory(okHttpClient)
        .setUserAgent("Mozilla/5.0 (Linux; Android 14) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36")
        .setDefaultRequestProperties(
          mapOf(
            "Accept" to "*/*",
            "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
            "Connection" to "keep-alive",
          )
        )

      // DefaultDataSource serves file, content and asset URIs itself and passes network URIs to
      // the OkHttp factory.
      val dataSourceFactory = DefaultDataSource.Factory(context, okHttpDataSourceFactory)

      val player = createExoPlayer(trackSelector, loadControl, dataSourceFactory)

      // Starts at 1920x1080; onVideoSizeChanged resizes the producer to the real frame size once
      // it is known.
      val surfaceProducer = textureRegistry.createSurfaceProducer()
      surfaceProducer.setSize(1920, 1080)

      // Listener that captures playerId directly
      val playerListener = createPlayerListener(playerId)
      // The listener is stored in the instance so that releasePlayer can detach exactly this
      // object.
      player.addListener(playerListener)

      val instance = PlayerInstance(
        player = player,
        trackSelector = trackSelector,
        surfaceProducer = surfaceProducer,
        okHttpDataSourceFactory = okHttpDataSourceFactory,
        listener = playerListener,
      )

      // Set up per-player event channel
      val eventChannel = EventChannel(
        MethodChannel::class.java.getDeclaredField("messenger").let {
          // Reads MethodChannel's private messenger field by reflection to reuse the binding's
          // BinaryMessenger. For id p1 the channel is named com.cmsapp/exoplayer_events_p1.
          it.isAccessible = true
          it.get(methodChannel) as io.flutter.plugin.common.BinaryMessenger
        },
        "${EVENT_CHANNEL}_$playerId"
      )
      // Events sent before Dart starts listening, or after it cancels, find no sink and are
      // dropped.
      eventChannel.setStreamHandler(object : EventChannel.StreamHandler {
        override fun onListen(arguments: Any?, events: EventChannel.EventSink?) {
          eventSinks[playerId] = events
        }
        override fun onCancel(arguments: Any?) {
          eventSinks.remove(playerId)
        }
      })
      eventChannels[playerId] = eventChannel

      // The instance is stored before the surface callback is registered, so a callback that fires
      // right away can find it.
      players[playerId] = instance

      // The available case is posted to mainHandler and so runs after this callback returns, while
      // cleanup runs inline. ExoPlayerRunnable receives 0 for available and 1 for cleanup.
      surfaceProducer.setCallback(object : TextureRegistry.SurfaceProducer.Callback {
        override fun onSurfaceAvailable() {
          mainHandler.post(ExoPlayerRunnable(this@ExoPlayerPlugin, playerId, 0))
        }

        override fun onSurfaceCleanup() {
          // Run at once: the producer releases the surface as soon as this returns.
          ExoPlayerRunnable(this@ExoPlayerPlugin, playerId, 1).run()
        }
      })

      // Attach surface if already available
      val existingSurface = surfaceProducer.surface
      // A surface may already exist at creation time. Marking it available lets the first
      // setDataSource prepare at once instead of deferring.
      if (existingSurface != null && existingSurface.isValid) {
        player.setVideoSurface(existingSurface)
        players[playerId] = players[playerId]!!.copy(isSurfaceAvailable = true)
      }

      // Dart uses this texture id to show the player's output.
      result.success(mapOf("textureId" to surfaceProducer.id()))
    } catch (e: Exception) {
      Log.e(TAG, "Failed to create player", e)
      result.error("CREATE_ERROR", e.message, null)
    }
  }

  // ─── Surface callback blocks (run by ExoPlayerRunnable from createPlayer's callback) ───

  fun onSurfaceAvailable(playerId: String) {
    // Returns early when the player has already been released. Both copies start from
    // currentInstance, so the second copy repeats isSurfaceAvailable = true instead of losing it.
    // A prepare deferred by setDataSource runs here, once the surface is attached.
    val currentInstance = players[playerId] ?: return
    val surface = currentInstance.surfaceProducer.surface
    currentInstance.player.setVideoSurface(surface)
    players[playerId] = currentInstance.copy(isSurfaceAvailable = true)

    if (currentInstance.pendingPrepare) {
      currentInstance.player.prepare()
      players[playerId] = currentInstance.copy(isSurfaceAvailable = true, pendingPrepare = false)
    }
  }

  /**
   * Only the surface is detached; the player keeps its item. While isSurfaceAvailable is false,
   * any new setDataSource defers prepare until onSurfaceAvailable runs again.
   */
  fun onSurfaceCleanup(playerId: String) {
    val currentInstance = players[playerId] ?: return
    currentInstance.player.setVideoSurface(null)
    players[playerId] = currentInstance.copy(isSurfaceAvailable = false)
  }

  // ─── Player Listener ───────────────────────────────────────────────────────

  private fun createPlayerListener(playerId: String): Player.Listener {
    return object : Player.Listener {
      /**
       * The producer is resized only for positive sizes, but the event is sent even for a 0 x 0
       * size.
       */
      override fun onVideoSizeChanged(videoSize: VideoSize) {
        players[playerId]?.let { instance ->
          if (videoSize.width > 0 && videoSize.height > 0) {
            instance.surfaceProducer.setSize(videoSize.width, videoSize.height)
          }
        }
        sendEvent(playerId, "videoSize", mapOf(
          "width" to videoSize.width,
          "height" to videoSize.height,
        ))
      }

      override fun onIsPlayingChanged(isPlaying: Boolean) {
        sendEvent(playerId, "isPlaying", mapOf("isPlaying" to isPlaying))
      }

      /**
       * Each state change goes to Dart as a string. Reaching READY is where live detection
       * happens, because isCurrentMediaItemLive is checked only after the player has loaded enough
       * to be ready.
       */
      override fun onPlaybackStateChanged(state: Int) {
        val stateStr = when (state) {
          Player.STATE_IDLE -> "idle"
          Player.STATE_BUFFERING -> "buffering"
          Player.STATE_READY -> "ready"
          Player.STATE_ENDED -> "ended"
          else -> "unknown"
        }
        sendEvent(playerId, "playbackState", mapOf("state" to stateStr))

        if (state == Player.STATE_READY) {
          detectAndNotifyLive(playerId)
        }
      }

      /**
       * Falling behind the live window is handled here instead of being reported: the player seeks
       * to the default live position, prepares again, and Dart receives liveRecovery rather than
       * error. If the instance is already gone, the error event is sent as usual.
       */
      override fun onPlayerError(error: PlaybackException) {
        Log.e(TAG, "[$playerId] Player error: ${error.errorCode} - ${error.message}")

        // Live stream fell behind the live window → recover to live edge
        if (error.cause is BehindLiveWindowException) {
          Log.w(TAG, "[$playerId] BehindLiveWindowException - recovering to live edge")
          val currentInstance = players[playerId]
          if (currentInstance != null) {
            currentInstance.player.seekToDefaultPosition()
            currentInstance.player.prepare()
            sendEvent(playerId, "liveRecovery", null)
            return
          }
        }

        sendEvent(playerId, "error", mapOf(
          "code" to error.errorCode,
          "message" to error.message,
        ))
      }

      override fun onCues(cueGroup: CueGroup) {
        // Cues without text are dropped, and so are cues that are blank after stripping. A cue
        // such as {\an8}<i>Hi</i> becomes Hi. An empty group still sends an empty list, which lets
        // Dart clear the subtitle shown on screen.
        val cues = cueGroup.cues.mapNotNull { cue ->
          val text = cue.text ?: return@mapNotNull null
          // Strip ASS inline override tags {\xxx} and
          // HTML/XML-like tags <xxx>, then trim whitespace
          val withoutAss = Pattern.compile("\\{\\\\[^}]*\\}").matcher(text.toString()).replaceAll("")
          val stripped = Pattern.compile("<[^>]+>").matcher(withoutAss).replaceAll("")
            .trim()
          if (stripped.isBlank()) return@mapNotNull null
          val alignment = when (cue.textAlignment) {
            Layout.Alignment.ALIGN_CENTER -> "center"
            Layout.Alignment.ALIGN_OPPOSITE -> "end"
            else -> "start"
          }
          // Unset values get fixed defaults: line -1, centred position 0.5, full width 1.
          val line = if (cue.line == Cue.DIMEN_UNSET) -1f else cue.line
          val position = if (cue.position == Cue.DIMEN_UNSET) 0.5f else cue.position
          val size = if (cue.size == Cue.DIMEN_UNSET) 1f else cue.size
          mapOf(
            "text" to stripped,
            "textAlignment" to alignment,
            "line" to line,
            "lineAnchor" to cue.lineAnchor,
            "position" to position,
            "size" to size,
          )
        }
        sendEvent(playerId, "cues", mapOf("cues" to cues))
      }

      override fun onPositionDiscontinuity(
        oldPosition: Player.PositionInfo,
        newPosition: Player.PositionInfo,
        reason: Int,
      ) {
        // Only seeks produce seekCompleted; discontinuities from other causes, such as auto
        // transitions, are ignored.
        if (reason == Player.DISCONTINUITY_REASON_SEEK) {
          sendEvent(playerId, "seekCompleted", mapOf(
            "position" to newPosition.positionMs,
          ))
        }
      }

      override fun onRenderedFirstFrame() {
        sendEvent(playerId, "firstFrameRendered", null)
      }

      /**
       * tracksChanged carries no data, so Dart has to query the track lists again to see the
       * change.
       */
      override fun onTracksChanged(tracks: Tracks) {
        sendEvent(playerId, "tracksChanged", null)
        // Re-run subtitle auto-selection whenever tracks change.
        autoSelectSubtitleTrack(playerId)
      }
    }
  }

  // ─── 字幕默认自动选择 ───────────────────────────────────────────────────────

  private fun autoSelectSubtitleTrack(playerId: String) {
    // Runs on every track change. Unless a text track is already selected, it picks one supported
    // text track by language and forced flag and pins it with an override.
    val instance = players[playerId] ?: return
    val player = instance.player
    val tracks = player.currentTracks

    // Streaming URLs (m3u8/mpd) are not auto-selected.
    val urlLower = instance.currentUrl.lowercase()
    // The check is a plain substring test, so any URL that contains m3u8 or mpd anywhere is
    // skipped, even in a query string.
    if (urlLower.contains(".m3u8") || urlLower.contains("m3u8") ||
        urlLower.contains(".mpd") || urlLower.contains("mpd")) return

    // If subtitles are disabled, don't auto-select.
    if (player.trackSelectionParameters.disabledTrackTypes
        .contains(androidx.media3.common.C.TRACK_TYPE_TEXT)) return

    // Collect supported text tracks with a priority; stop if one is already selected.
    data class Candidate(val group: Tracks.Group, val trackIndex: Int, val priority: Int)
    val candidates = mutableListOf<Candidate>()
    var alreadySelected = false

    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_TEXT) continue
      for (i in 0 until group.length) {
        // Finding a selected track ends the scan with no change, which keeps a choice already in
        // effect. The break leaves only this inner loop; the check after the loop leaves the outer
        // one.
        if (group.isTrackSelected(i)) { alreadySelected = true; break }
        if (!group.isTrackSupported(i)) continue
        val format = group.getTrackFormat(i)
        val lang = format.language?.lowercase() ?: ""
        val isForced = (format.selectionFlags and androidx.media3.common.C.SELECTION_FLAG_FORCED) != 0
        val isZh = lang.startsWith("zh") || lang == "chi" || lang == "zho"
        // priority: 0=forced&&zh (best), 1=forced, 2=zh, 3=no lang, 4=fallback
        val priority = when {
          isForced && isZh -> 0
          isForced -> 1
          isZh -> 2
          lang.isEmpty() || lang == "und" -> 3
          else -> 4
        }
        candidates.add(Candidate(group, i, priority))
      }
      if (alreadySelected) break
    }
    if (alreadySelected || candidates.isEmpty()) return

    // minByOrNull keeps the first candidate on ties.
    val best = candidates.minByOrNull { it.priority } ?: return

    // Applying the override enables text and replaces any earlier text override. When tracks
    // change again, the track that is now selected makes the next scan return early.
    val override = androidx.media3.common.TrackSelectionOverride(best.group.mediaTrackGroup, best.trackIndex)
    player.trackSelectionParameters = player.trackSelectionParameters
      .buildUpon()
      .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, false)
      .clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_TEXT)
      .setOverrideForType(override)
      .build()
  }

  /**
   * isLiveNotified is cleared by setDataSource, so each source sends at most one isLive event, and
   * only a true value is ever sent.
   */
  private fun detectAndNotifyLive(playerId: String) {
    val instance = players[playerId] ?: return
    val player = instance.player
    if (player.isCurrentMediaItemLive && !instance.isLiveNotified) {
      instance.isLiveNotified = true
      sendEvent(playerId, "isLive", mapOf("isLive" to true))
    }
  }

  // ─── Data Source ────────────────────────────────────────────────────────────

  private fun setDataSource(playerId: String, call: MethodCall, result: MethodChannel.Result) {
    // Loads one URL into an existing player. It resets the stored source state, rebuilds the
    // request headers, works out the MIME type, and sets text track and seek rules before
    // preparing or deferring prepare.
    val url = call.argument<String>("url")
    val headers = call.argument<Map<String, String>>("headers") ?: emptyMap()
    val mediaType = call.argument<String>("mediaType") // "hls" | "dash" | "progressive" | "mp4" | "mkv" | "webm" | null
    val autoPlay = call.argument<Boolean>("autoPlay") ?: true
    val isLocalFile = call.argument<Boolean>("isLocalFile") ?: false

    // A null or empty URL is rejected before the player is touched.
    if (url.isNullOrEmpty()) {
      result.error("INVALID_URL", "URL cannot be empty", null)
      return
    }

    val instance = players[playerId]
    if (instance == null) {
      result.error("PLAYER_NOT_FOUND", "Player not found: $playerId", null)
      return
    }

    try {
      // ── 先 stop() 再 clear ──
      instance.player.stop()
      instance.player.clearMediaItems()

      // Store current URL and source state
      instance.currentUrl = url
      instance.isLocalFile = isLocalFile
      instance.isLiveNotified = false

      // ── HTTP 请求头: 默认请求头并叠加外部 headers ──
      val defaultHeaders = mapOf(
        "Accept" to "*/*",
        "Accept-Language" to "zh-CN,zh;q=0.9,en;q=0.8",
        "Connection" to "keep-alive",
      )
      val merged = LinkedHashMap(defaultHeaders)
      merged.putAll(headers)
      instance.okHttpDataSourceFactory.setDefaultRequestProperties(merged)

      // ── MIME 类型: mediaType 优先，否则从 URL 推断 ──
      val mimeType: String? = when (mediaType?.lowercase()) {
        "hls" -> MimeTypes.APPLICATION_M3U8
        "dash" -> MimeTypes.APPLICATION_MPD
        "progressive", "mp4", "mkv", "webm" -> null // 封装格式让 ExoPlayer 自动检测
        else -> inferMimeTypeFromUrl(url)
      }

      // HLS/DASH 使用直播配置
      val isLiveStream =
        mimeType == MimeTypes.APPLICATION_M3U8 || mimeType == MimeTypes.APPLICATION_MPD

      // A mediaType of hls or dash, or a URL inferred as such, gets LIVE_CONFIG even for on-demand
      // content. Smooth Streaming and RTSP get a MIME type but not the live configuration.
      val mediaItemBuilder = MediaItem.Builder().setUri(Uri.parse(url))
      if (mimeType != null) {
        mediaItemBuilder.setMimeType(mimeType)
      }
      if (isLiveStream) {
        mediaItemBuilder.setLiveConfiguration(LIVE_CONFIG)
      }
      val mediaItem = mediaItemBuilder.build()

      // HLS/DASH 流默认禁用字幕轨道
      val urlLower = url.lowercase()
      // Example: mediaType mp4 with a URL ending in .m3u8 gives a null MIME type and isLiveStream
      // false, yet isStreaming is true, so text is still disabled.
      val isStreaming = isLiveStream ||
        urlLower.contains(".m3u8") || urlLower.contains(".mpd")

      // Clearing text overrides stops a subtitle choice made for the previous source from carrying
      // over to this one.
      instance.player.trackSelectionParameters = instance.player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(
          androidx.media3.common.C.TRACK_TYPE_TEXT, isStreaming
        )
        .clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_TEXT)
        .build()

      // ── Seek 策略: 本地文件和流媒体用 CLOSEST_SYNC，其余 EXACT ──
      instance.player.setSeekParameters(
        when {
          // Local files and streams seek to the nearest sync frame, which is faster; other
          // progressive sources seek to the exact position.
          isLocalFile -> androidx.media3.exoplayer.SeekParameters.CLOSEST_SYNC
          isStreaming -> androidx.media3.exoplayer.SeekParameters.CLOSEST_SYNC
          else -> androidx.media3.exoplayer.SeekParameters.EXACT
        }
      )

      // playWhenReady only records intent here; nothing plays until prepare runs, either below or
      // later in onSurfaceAvailable.
      instance.player.setMediaItem(mediaItem)
      instance.player.playWhenReady = autoPlay

      // With no surface yet, the copy stores pendingPrepare and also keeps the currentUrl and
      // flags set above, because they were written to instance before copying.
      if (instance.isSurfaceAvailable) {
        // Attach surface then prepare
        val surface = instance.surfaceProducer.surface
        if (surface != null && surface.isValid) {
          instance.player.setVideoSurface(surface)
        }
        instance.player.prepare()
      } else {
        // Defer prepare until surface is ready
        players[playerId] = instance.copy(pendingPrepare = true)
      }

      result.success(null)
    } catch (e: Exception) {
      Log.e(TAG, "Failed to set data source", e)
      result.error("SET_SOURCE_ERROR", e.message, null)
    }
  }

  /**
   * 从 URL 扩展名推断媒体类型，用于 mediaType 未指定时
   * 默认使用 progressive (null mimeType)，让 ExoPlayer 自动检测
   */
  private fun inferMimeTypeFromUrl(url: String): String? {
    val lower = url.lowercase()
    return when {
      lower.contains(".m3u8") || lower.contains("m3u8") -> MimeTypes.APPLICATION_M3U8
      lower.contains(".mpd") || lower.contains("mpd") -> MimeTypes.APPLICATION_MPD
      lower.contains(".ism") || lower.contains("/manifest") -> MimeTypes.APPLICATION_SS
      lower.startsWith("rtsp://") -> MimeTypes.APPLICATION_RTSP
      else -> null
    }
  }

  // ─── Track Selection ───────────────────────────────────────────────────────

  private fun getAudioTracks(playerId: String): List<Map<String, Any?>> {
    // Each index is result.size taken before the add, so numbering runs on across groups, 0, 1, 2
    // and so on. It matches the counting in setAudioTrack. Unsupported tracks are listed too.
    val result = mutableListOf<Map<String, Any?>>()
    val instance = players[playerId] ?: return result
    val tracks = instance.player.currentTracks

    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_AUDIO) continue
      for (i in 0 until group.length) {
        val format = group.getTrackFormat(i)
        result.add(mapOf(
          "index" to result.size,
          "language" to format.language,
          "label" to format.label,
          "channels" to format.channelCount,
          "bitrate" to format.bitrate,
          "selected" to group.isTrackSelected(i),
        ))
      }
    }
    return result
  }

  /**
   * Returns an empty list for streaming URLs or when there are no text tracks. Otherwise the first
   * entry is an off option with index -1, flagged selected when no text track is selected,
   * followed by the tracks numbered as setSubtitleTrack counts them.
   */
  private fun getSubtitleTracks(playerId: String): List<Map<String, Any?>> {
    val result = mutableListOf<Map<String, Any?>>()
    val instance = players[playerId] ?: return result
    val tracks = instance.player.currentTracks

    val urlLower = instance.currentUrl.lowercase()
    val isStreaming = urlLower.contains(".m3u8") || urlLower.contains("m3u8") ||
                      urlLower.contains(".mpd") || urlLower.contains("mpd")

    // Streaming URLs (m3u8/mpd) report no subtitle tracks
    if (isStreaming) return result

    var hasSelectedTrack = false
    var hasAnyTextTrack = false
    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_TEXT) continue
      for (i in 0 until group.length) {
        if (group.isTrackSelected(i)) hasSelectedTrack = true
        hasAnyTextTrack = true
      }
    }
    if (!hasAnyTextTrack) return result

    result.add(mapOf(
      "index" to -1,
      "language" to null,
      "label" to "关闭",
      "selected" to !hasSelectedTrack,
    ))

    var trackIndex = 0
    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_TEXT) continue
      for (i in 0 until group.length) {
        val format = group.getTrackFormat(i)
        val language = format.language
        // The label comes from the format label, then from the language, then from a numbered
        // default. A third track with neither gets 字幕 3.
        val label = format.label ?: language ?: "字幕 ${trackIndex + 1}"
        result.add(mapOf(
          "index" to trackIndex,
          "language" to language,
          "label" to label,
          "selected" to group.isTrackSelected(i),
        ))
        trackIndex++
      }
    }
    return result
  }

  /**
   * Marks the playing track by comparing each video format with player.videoFormat. Example: the
   * current format is 1920x1080 at 5 Mbps and the tracks are 720p, 1080p at 4 Mbps and 1080p at 5
   * Mbps. The fallback lands on index 1 and the exact match on index 2, so index 2 is flagged.
   */
  private fun getVideoTracks(playerId: String): List<Map<String, Any?>> {
    val result = mutableListOf<MutableMap<String, Any?>>()
    val instance = players[playerId] ?: return result
    val player = instance.player
    val tracks = player.currentTracks
    val currentVideoFormat = player.videoFormat

    // Selected track: match by format ID, or by resolution and bitrate.
    var selectedIndex = -1
    // Fallback: first track matching resolution only.
    var fallbackSelectedIndex = -1

    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_VIDEO) continue
      for (i in 0 until group.length) {
        val format = group.getTrackFormat(i)
        val absoluteIndex = result.size

        val formatIdMatch = (
          !format.id.isNullOrEmpty() &&
            format.id == currentVideoFormat?.id)
        val resolutionMatch = (
          currentVideoFormat != null &&
            format.width == currentVideoFormat.width &&
            format.height == currentVideoFormat.height)
        val bitrateMatch = (
          currentVideoFormat != null &&
            format.bitrate > 0 &&
            currentVideoFormat.bitrate > 0 &&
            format.bitrate == currentVideoFormat.bitrate)

        // Determine selection via ID or resolution/bitrate matching
        when {
          selectedIndex == -1 && (formatIdMatch || (resolutionMatch && bitrateMatch)) -> selectedIndex = absoluteIndex
          fallbackSelectedIndex == -1 && resolutionMatch -> fallbackSelectedIndex = absoluteIndex
        }

        result.add(mutableMapOf(
          "index" to result.size,
          "width" to format.width,
          "height" to format.height,
          "bitrate" to format.bitrate,
          "codecs" to format.codecs,
          "frameRate" to format.frameRate,
          "selected" to false, // We handle selection manually below
        ))
      }
    }

    // Mark selected track
    val finalSelected = if (selectedIndex >= 0) selectedIndex else fallbackSelectedIndex
    // When neither the exact match nor the resolution match succeeds, no entry is flagged.
    if (finalSelected in result.indices) {
      result[finalSelected]["selected"] = true
    }
    return result
  }

  /**
   * Counts audio tracks the way getAudioTracks numbers them. An index past the end does nothing,
   * and setOverrideForType replaces any earlier audio override.
   */
  private fun setAudioTrack(playerId: String, index: Int) {
    val instance = players[playerId] ?: return
    val player = instance.player
    val tracks = player.currentTracks

    var trackIndex = 0
    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_AUDIO) continue
      for (i in 0 until group.length) {
        if (trackIndex == index) {
          val override = androidx.media3.common.TrackSelectionOverride(
            group.mediaTrackGroup, i
          )
          player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(override)
            .build()
          return
        }
        trackIndex++
      }
    }
  }

  /**
   * A negative index turns off the text track type. Any other index enables text and pins that
   * track; an index past the end leaves the settings unchanged.
   */
  private fun setSubtitleTrack(playerId: String, index: Int) {
    val instance = players[playerId] ?: return
    val player = instance.player

    if (index < 0) {
      player.trackSelectionParameters = player.trackSelectionParameters
        .buildUpon()
        .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true)
        .clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_TEXT)
        .build()
      return
    }

    val tracks = player.currentTracks
    var trackIndex = 0
    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_TEXT) continue
      for (i in 0 until group.length) {
        if (trackIndex == index) {
          val override = androidx.media3.common.TrackSelectionOverride(
            group.mediaTrackGroup, i
          )
          player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, false)
            .clearOverridesOfType(androidx.media3.common.C.TRACK_TYPE_TEXT)
            .setOverrideForType(override)
            .build()
          return
        }
        trackIndex++
      }
    }
  }

  /**
   * The override names a single track, so video selection stays on that track instead of adapting;
   * an index past the end does nothing.
   */
  private fun setVideoTrack(playerId: String, index: Int) {
    val instance = players[playerId] ?: return
    val player = instance.player
    val tracks = player.currentTracks

    var trackIndex = 0
    for (group in tracks.groups) {
      if (group.type != androidx.media3.common.C.TRACK_TYPE_VIDEO) continue
      for (i in 0 until group.length) {
        if (trackIndex == index) {
          val override = androidx.media3.common.TrackSelectionOverride(
            group.mediaTrackGroup, i
          )
          player.trackSelectionParameters = player.trackSelectionParameters
            .buildUpon()
            .setOverrideForType(override)
            .build()
          return
        }
        trackIndex++
      }
    }
  }

  // ─── HDR Detection ─────────────────────────────────────────────────────────

  private fun isHdrSupported(): Boolean {
    // Returns true when the default display reports at least one of HDR10, HLG, HDR10+ or Dolby
    // Vision. A missing display, no capabilities or any exception give false.
    return try {
      val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
      val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
      val hdrCapabilities = display?.hdrCapabilities
      val types = hdrCapabilities?.supportedHdrTypes ?: intArrayOf()
      types.any { type ->
        type == HdrCapabilities.HDR_TYPE_HDR10 ||
          type == HdrCapabilities.HDR_TYPE_HLG ||
          type == HdrCapabilities.HDR_TYPE_HDR10_PLUS ||
          type == HdrCapabilities.HDR_TYPE_DOLBY_VISION
      }
    } catch (_: Exception) {
      false
    }
  }

  /**
   * Maps each reported HDR type to a display name and drops types it does not recognise. Errors
   * give an empty list.
   */
  private fun getSupportedHdrTypes(): List<String> {
    return try {
      val displayManager = context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
      val display = displayManager.getDisplay(Display.DEFAULT_DISPLAY)
      val hdrCapabilities = display?.hdrCapabilities
      val types = hdrCapabilities?.supportedHdrTypes ?: intArrayOf()
      types.asList().mapNotNull { type ->
        when (type) {
          HdrCapabilities.HDR_TYPE_HDR10 -> "HDR10"
          HdrCapabilities.HDR_TYPE_HDR10_PLUS -> "HDR10+"
          HdrCapabilities.HDR_TYPE_HLG -> "HLG"
          HdrCapabilities.HDR_TYPE_DOLBY_VISION -> "杜比视界"
          else -> null
        }
      }
    } catch (_: Exception) {
      emptyList()
    }
  }

  // ─── Lifecycle Helpers ───────────────────────────────────────────────────────

  fun pauseAllPlayers() {
    // Pauses every live player and keeps their media and surfaces, so play can resume them later.
    for (instance in players.values) {
      instance.player.pause()
    }
  }

  // ─── Player Management ─────────────────────────────────────────────────────

  private fun releasePlayer(playerId: String) {
    // Removing the entry first means any late surface callback finds no instance and returns. The
    // callback is cleared before the surface is detached, and the player is released before its
    // producer. Clearing the sink and handler ends that player's event channel.
    val instance = players.remove(playerId) ?: return
    instance.surfaceProducer.setCallback(null)
    instance.player.setVideoSurface(null)
    instance.player.removeListener(instance.listener)
    instance.player.release()
    instance.surfaceProducer.release()
    eventSinks.remove(playerId)
    eventChannels.remove(playerId)?.setStreamHandler(null)
  }

  /**
   * Returns null for an unknown or released id.
   */
  fun getPlayer(playerId: String): ExoPlayer? = players[playerId]?.player

  // ─── Event Dispatch ────────────────────────────────────────────────────────

  private fun sendEvent(
    playerId: String, type: String, data: Map<String, Any?>?,
  ) {
    // Posted to the main thread so that callbacks arriving on any thread reach the sink there. The
    // sink is looked up when the post runs, so events for a player released in the meantime are
    // dropped.
    mainHandler.post {
      val eventMap = mutableMapOf<String, Any?>(
        "type" to type
      )
      if (data != null) {
        eventMap.putAll(data)
      }
      eventSinks[playerId]?.success(eventMap)
    }
  }

}
