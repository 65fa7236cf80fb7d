/*
 * Drives ExoPlayerPlugin through its method channel inside a real MainActivity engine and then
 * inspects the ExoPlayer instances directly. It checks their state, media item, seek parameters,
 * track selection parameters, surface and request headers. Player events are injected through the
 * player's report methods. They are read back from the per-player event channel, which drain()
 * flushes as one string after idling the main looper. The tests cover the player limit, source
 * configuration, background surface handling, event translation, track listing and selection, HDR
 * detection and bitmap subtitle drawing.
 */
package com.yy.yyys.player;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.text.Layout;
import android.view.Display;
import android.view.Display.HdrCapabilities;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackGroup;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.okhttp.OkHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.exoplayer.source.BehindLiveWindowException;

import com.yy.yyys.MainActivity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.view.TextureRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerPluginTest {
    /**
     * Method channel name; each player's event channel is this name plus "_events_" and the player
     * id.
     */
    private static final String CH = "com.cmsapp/exoplayer";
    private ActivityController<MainActivity> controller;
    private FlutterEngine engine;
    private DartExecutor dart;
    private final List<Object> events = new ArrayList<>();

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        engine = controller.get().getFlutterEngine();
        dart = engine.getDartExecutor();
    }

    /**
     * Arguments come in alternating key/value pairs. For example, call("seekTo", "playerId", "p1",
     * "position", 5000) sends {playerId=p1, position=5000}.
     */
    private DartExecutor.Reply call(String method, Object... kv) {
        Map<String, Object> args = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) args.put((String) kv[i], kv[i + 1]);
        return dart.invokeMethod(CH, method, args);
    }

    /**
     * Looks up the plugin's current player by id through the companion's instance; the result is
     * null once that player is disposed or evicted.
     */
    private static ExoPlayer player(String id) {
        return ExoPlayerPlugin.Companion.getInstance().getPlayer(id);
    }

    /**
     * Creates the player, subscribes to its event channel so later events land in events, and
     * returns the instance.
     */
    private ExoPlayer create(String id) {
        call("create", "playerId", id);
        dart.listen(CH + "_events_" + id, null, events::add);
        return player(id);
    }

    /**
     * Idles the main looper so queued events are delivered, then returns them as a list string and
     * clears the buffer, so each assertion sees only new events.
     */
    private String drain() {
        shadowOf(getMainLooper()).idle();
        String s = events.toString();
        events.clear();
        return s;
    }

    /**
     * Reaches through the player's media source factory to the OkHttp factory's default request
     * properties, which are the headers every request sends.
     */
    private static Map<String, String> headers(ExoPlayer p) {
        DefaultDataSource.Factory f = (DefaultDataSource.Factory) p.builder.mediaSourceFactory.dataSourceFactory;
        return ((OkHttpDataSource.Factory) f.baseDataSourceFactory).defaultRequestProperties;
    }

    /**
     * Height is width * 9 / 16, so 1280 gives 720 and 1920 gives 1080; width 0 suits audio and
     * text formats.
     */
    private static Format format(String mime, String id, String lang, int flags, int width) {
        return new Format.Builder().setSampleMimeType(mime).setId(id).setLanguage(lang).setSelectionFlags(flags)
                .setWidth(width).setHeight(width * 9 / 16).build();
    }

    /** Per track: s selected, u unsupported, - neither. */
    private static Tracks.Group group(TrackGroup g, String marks) {
        int[] support = new int[g.length];
        boolean[] selected = new boolean[g.length];
        for (int i = 0; i < g.length; i++) {
            // 'u' maps to support 0 and every other mark to FORMAT_HANDLED; the group is built as
            // non-adaptive.
            support[i] = marks.charAt(i) == 'u' ? 0 : C.FORMAT_HANDLED;
            selected[i] = marks.charAt(i) == 's';
        }
        return new Tracks.Group(g, false, support, selected);
    }

    @Test
    public void createGivesTexturesUpToFourAndDisposeReleases() {
        Set<Object> textures = new HashSet<>();
        ExoPlayer p1 = null;
        // Creating a fifth player releases p1 and drops it from the registry, yet all five creates
        // return distinct texture ids.
        for (int i = 1; i <= 5; i++) {
            textures.add(((Map<?, ?>) call("create", "playerId", "p" + i).value).get("textureId"));
            if (i == 1) p1 = player("p1");
        }
        assertEquals(5, textures.size());
        assertTrue(p1.released);
        assertNull(player("p1"));
        ExoPlayer p5 = player("p5");
        call("dispose", "playerId", "p5");
        assertTrue(p5.released);
        assertNull(player("p5"));
    }

    @Test
    public void setDataSourceChecksAndConfiguresTheSource() {
        // p1 does not exist yet, so the INVALID_URL result shows the empty URL is rejected before
        // the player lookup.
        assertEquals("INVALID_URL", call("setDataSource", "playerId", "p1", "url", "").errorCode);
        assertEquals("PLAYER_NOT_FOUND", call("setDataSource", "playerId", "p1", "url", "http://h/a.mp4").errorCode);
        ExoPlayer p = create("p1");
        // An .m3u8 path with a query still maps to the HLS MIME type. It also gets a 5000 ms live
        // target offset, text tracks disabled and closest-sync seeking.
        call("setDataSource", "playerId", "p1", "url", "http://h/live/index.m3u8?k=1",
                "headers", Map.of("Accept", "video/*", "Referer", "r"));
        assertEquals(Player.STATE_IDLE, p.state); // prepare waits for the surface
        assertEquals(MimeTypes.APPLICATION_M3U8, p.mediaItem.localConfiguration.mimeType);
        assertEquals(5000, p.mediaItem.liveConfiguration.targetOffsetMs);
        assertTrue(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertSame(SeekParameters.CLOSEST_SYNC, p.seekParameters);
        // The caller's Accept and Referer are sent alongside the Accept-Language and Connection
        // defaults.
        assertEquals("{Accept=video/*, Accept-Language=zh-CN,zh;q=0.9,en;q=0.8, Connection=keep-alive, Referer=r}",
                headers(p).toString());
        // Idling delivers the texture surface, which runs the deferred prepare; with no autoPlay
        // argument, playback starts.
        drain();
        assertEquals(Player.STATE_READY, p.state);
        assertTrue(p.isPlaying());

        // A plain mp4 URL gets no MIME type and no live configuration. It also re-enables text,
        // switches to exact seeking and drops the earlier Referer; autoPlay false leaves
        // playWhenReady off.
        call("setDataSource", "playerId", "p1", "url", "http://h/a.mp4", "autoPlay", false);
        assertEquals(Player.STATE_BUFFERING, p.state); // surface there: prepared at once
        assertNull(p.mediaItem.localConfiguration.mimeType);
        assertSame(MediaItem.LiveConfiguration.UNSET, p.mediaItem.liveConfiguration);
        assertFalse(p.getTrackSelectionParameters().disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        assertSame(SeekParameters.EXACT, p.seekParameters);
        assertFalse(headers(p).containsKey("Referer"));
        assertFalse(p.getPlayWhenReady());

        // mediaType "dash" sets the DASH MIME type for a URL with no extension; a local file gets
        // closest-sync seeking.
        call("setDataSource", "playerId", "p1", "url", "http://h/movie", "mediaType", "dash");
        assertEquals(MimeTypes.APPLICATION_MPD, p.mediaItem.localConfiguration.mimeType);
        call("setDataSource", "playerId", "p1", "url", "file:///sdcard/a.mp4", "isLocalFile", true);
        assertSame(SeekParameters.CLOSEST_SYNC, p.seekParameters);
    }

    @Test
    public void backgroundCleanupDetachesTheSurfaceAtOnceAndResumeAttachesANewOne() {
        ExoPlayer p = create("p1");
        drain();
        assertNotNull(p.surface);
        controller.pause().stop();
        // The trim-memory callback detaches the surface synchronously within the call, with no
        // looper idling needed.
        controller.get().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_BACKGROUND);
        assertNull(p.surface); // before the engine released it
        // Coming back to the foreground attaches a newly created surface once the looper runs.
        controller.restart().start().resume();
        drain();
        assertTrue(p.surface.isValid());
    }

    @Test
    public void listenerTurnsPlayerEventsIntoChannelEvents() {
        ExoPlayer p = create("p1");
        call("setDataSource", "playerId", "p1", "url", "http://h/live.m3u8");
        // A 60 000 ms live window marks the stream live. After buffering and ready the listener
        // emits isLive, firstFrameRendered and isPlaying, in that order.
        p.reportLiveWindow(60_000);
        assertEquals("[{type=playbackState, state=buffering}, {type=playbackState, state=ready}, "
                + "{type=isLive, isLive=true}, {type=firstFrameRendered}, {type=isPlaying, isPlaying=true}]", drain());

        p.reportVideoFormat(format("video/avc", null, null, 0, 1280));
        // The first cue loses its {\an8} tag, its italic markup and its trailing space. The second
        // becomes empty once its markup is stripped and is dropped. The bitmap cue is left out of
        // the text cues event. Unset fields come out as line -1.0, lineAnchor Integer.MIN_VALUE,
        // position 0.5 and size 1.0.
        p.reportCues(List.of(
                new Cue.Builder().setText("{\\an8}<i>你好</i> ").setTextAlignment(Layout.Alignment.ALIGN_CENTER).build(),
                new Cue.Builder().setText("<b> </b>").build(),
                new Cue.Builder().setBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)).build()));
        call("seekTo", "playerId", "p1", "position", 5000);
        call("pause", "playerId", "p1");
        assertEquals("[{type=videoSize, width=1280, height=720}, {type=cues, cues=[{text=你好, textAlignment=center, "
                + "line=-1.0, lineAnchor=-2147483648, position=0.5, size=1.0}]}, {type=seekCompleted, position=5000}, "
                + "{type=isPlaying, isPlaying=false}]", drain());

        // Behind the live window: back to the live edge (window less the 5 s target) and prepared again.
        p.reportError(new PlaybackException("behind", new BehindLiveWindowException(), 1002));
        // The 60 000 ms window minus the 5000 ms target gives the 55 000 seek. liveRecovery is
        // emitted after the re-prepare's buffering state and before ready.
        assertEquals("[{type=playbackState, state=idle}, {type=seekCompleted, position=55000}, "
                + "{type=playbackState, state=buffering}, {type=liveRecovery}, {type=playbackState, state=ready}, "
                + "{type=firstFrameRendered}]", drain());
        // Any other error leaves the player idle and forwards its code and message, with no
        // recovery.
        p.reportError(new PlaybackException("boom", null, 2001));
        assertEquals("[{type=playbackState, state=idle}, {type=error, code=2001, message=boom}]", drain());
    }

    @Test
    public void tracksAreListedSelectedAndSubtitlesAutoSelected() {
        ExoPlayer p = create("p1");
        call("setDataSource", "playerId", "p1", "url", "http://h/a.mkv");
        drain();
        TrackGroup video = new TrackGroup(format("video/avc", "v1", null, 0, 1920), format("video/avc", "v2", null, 0, 1280));
        TrackGroup audio = new TrackGroup(format("audio/eac3", null, "en", 0, 0), format("audio/eac3", null, "ja", 0, 0));
        int forced = C.SELECTION_FLAG_FORCED;
        TrackGroup text = new TrackGroup(format("text/vtt", null, "zho", forced, 0), format("text/vtt", null, "en", forced, 0),
                format("text/vtt", null, "zh", 0, 0), format("text/vtt", null, "zh-Hans", forced, 0), format("text/vtt", null, null, 0, 0));
        // Text track 0 is forced zho but unsupported, 1 is forced English, and 2 is Chinese but
        // not forced. That makes 3, the forced zh-Hans track, the first supported forced Chinese
        // track.
        p.reportTracks(new Tracks(List.of(group(video, "--"), group(audio, "-s"), group(text, "u----"))));
        p.reportVideoFormat(video.getFormat(1));
        assertTrue(drain().startsWith("[{type=tracksChanged}"));
        TrackSelectionParameters params = p.getTrackSelectionParameters();
        assertEquals(List.of(3), params.overrides.get(text).trackIndices); // forced Chinese, supported

        // Neither video track is marked selected, so the true at index 1 matches the reported
        // format v2; for audio it follows the group's selected flag.
        assertEquals(List.of(false, true), selected(call("getVideoTracks", "playerId", "p1")));
        assertEquals(List.of(false, true), selected(call("getAudioTracks", "playerId", "p1")));
        List<?> subtitles = (List<?>) call("getSubtitleTracks", "playerId", "p1").value;
        // The five text tracks produce six entries, and only the first is marked selected. The
        // last entry, the track with no language, is labelled by its number.
        assertEquals(List.of(true, false, false, false, false, false), selected(subtitles));
        assertEquals("字幕 5", ((Map<?, ?>) subtitles.get(5)).get("label"));

        // Video and audio indices become overrides on their groups. Subtitle index -1 removes the
        // text override and disables the text type. A real index, as below, sets the override and
        // enables text again.
        call("setVideoTrack", "playerId", "p1", "index", 1);
        call("setAudioTrack", "playerId", "p1", "index", 0);
        call("setSubtitleTrack", "playerId", "p1", "index", -1);
        params = p.getTrackSelectionParameters();
        assertEquals(List.of(1), params.overrides.get(video).trackIndices);
        assertEquals(List.of(0), params.overrides.get(audio).trackIndices);
        assertFalse(params.overrides.containsKey(text));
        assertTrue(params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
        call("setSubtitleTrack", "playerId", "p1", "index", 2);
        params = p.getTrackSelectionParameters();
        assertEquals(List.of(2), params.overrides.get(text).trackIndices);
        assertFalse(params.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT));
    }

    private static List<Object> selected(Object reply) {
        List<Object> flags = new ArrayList<>();
        for (Object track : reply instanceof DartExecutor.Reply ? (List<?>) ((DartExecutor.Reply) reply).value : (List<?>) reply) {
            flags.add(((Map<?, ?>) track).get("selected"));
        }
        return flags;
    }

    @Test
    public void hdrTypesComeFromTheDisplay() {
        // Before any capabilities are set, the default display reports no HDR.
        assertEquals(false, call("isHdrSupported").value);
        // The display reports Dolby Vision and HDR10, and the plugin lists them in that order,
        // Dolby Vision under a localized label.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setDisplayHdrCapabilities(Display.DEFAULT_DISPLAY, 500f, 500f, 0.5f,
                HdrCapabilities.HDR_TYPE_DOLBY_VISION, HdrCapabilities.HDR_TYPE_HDR10);
        assertEquals(true, call("isHdrSupported").value);
        assertEquals(List.of("杜比视界", "HDR10"), call("getSupportedHdrTypes").value);
    }

    @Test
    public void subtitleRendererDrawsBitmapCuesOnly() {
        List<TextureRegistry.SurfaceTextureEntry> entries = new ArrayList<>();
        // The renderer's constructor must call createSurfaceTexture, since entries.get(0) is read
        // right after construction. The texture handed out is a real engine texture, so frames on
        // it can be observed.
        SubtitleTextureRenderer renderer = new SubtitleTextureRenderer(new TextureRegistry() {
            public SurfaceProducer createSurfaceProducer() {
                return null;
            }

            public SurfaceTextureEntry createSurfaceTexture() {
                entries.add(engine.getRenderer().createSurfaceTexture());
                return entries.get(0);
            }
        });
        // Each frame-available callback adds to events, so the event count equals the number of
        // frames drawn.
        entries.get(0).surfaceTexture().setOnFrameAvailableListener(events::add);
        // Drawn at the default size, before any updateSize.
        renderer.renderCues(List.of(new Cue.Builder().setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)).build()));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());
        events.clear();
        renderer.updateSize(640, 360);
        // A text-only cue draws nothing, so no frame arrives.
        renderer.renderCues(List.of(new Cue.Builder().setText("text only").build()));
        assertEquals("[]", drain());
        // A positioned bitmap cue, drawn after updateSize, produces exactly one more frame.
        renderer.renderCues(List.of(new Cue.Builder().setBitmap(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888))
                .setPosition(0.25f).setLine(0.5f, 0).build()));
        shadowOf(getMainLooper()).idle();
        assertEquals(1, events.size());
    }
}
