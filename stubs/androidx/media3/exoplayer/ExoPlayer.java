// Stand-in for media3's ExoPlayer (a renderer not served here). It decodes nothing: it holds what it
// is given and moves through the player states, telling its listeners on the main looper. prepare()
// goes from IDLE to BUFFERING, then to READY (or ENDED without media) on the looper; the first frame
// is rendered once READY with a surface. What a real player would find in the media (tracks, video
// format, cues, a live window, a playback error) is told to it by a test or a run through report*.
package androidx.media3.exoplayer;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.VideoSize;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ExoPlayer implements Player {
    public final Builder builder;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    public MediaItem mediaItem;
    public Surface surface;
    public SeekParameters seekParameters;
    public float volume = 1f;
    public float playbackSpeed = 1f;
    public boolean released;
    private boolean playWhenReady;
    private boolean playing;
    private boolean firstFrameRendered;
    private boolean live;
    public int state = STATE_IDLE;
    private long positionMs;
    private long durationMs = C.TIME_UNSET;
    private Tracks tracks = Tracks.EMPTY;
    private Format videoFormat;
    private VideoSize videoSize = VideoSize.UNKNOWN;

    private ExoPlayer(Builder builder) {
        this.builder = builder;
        this.seekParameters = builder.seekParameters;
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private void tell(Consumer<Listener> event) {
        for (Listener listener : listeners) {
            event.accept(listener);
        }
    }

    public void setMediaItem(MediaItem mediaItem) {
        this.mediaItem = mediaItem;
        positionMs = 0;
    }

    /**
     * The playback state is left as it is in this stub; media3 moves a buffering or ready player
     * to ENDED when all its items are removed.
     */
    public void clearMediaItems() {
        mediaItem = null;
        positionMs = 0;
        durationMs = C.TIME_UNSET;
        live = false;
        tracks = Tracks.EMPTY;
    }

    public void prepare() {
        if (state != STATE_IDLE || released) return;
        // BUFFERING is entered here even with no media item; media3 goes straight from IDLE to
        // ENDED when the playlist is empty.
        setState(STATE_BUFFERING);
        handler.post(() -> {
            if (state == STATE_BUFFERING && !released) setState(mediaItem == null ? STATE_ENDED : STATE_READY);
        });
    }

    private void setState(int newState) {
        state = newState;
        if (newState == STATE_IDLE) firstFrameRendered = false;
        tell(l -> l.onPlaybackStateChanged(newState));
        renderFirstFrame();
        updateIsPlaying();
    }

    private void renderFirstFrame() {
        if (state == STATE_READY && surface != null && !firstFrameRendered) {
            firstFrameRendered = true;
            tell(Listener::onRenderedFirstFrame);
        }
    }

    private void updateIsPlaying() {
        boolean nowPlaying = playWhenReady && state == STATE_READY;
        if (nowPlaying != playing) {
            playing = nowPlaying;
            tell(l -> l.onIsPlayingChanged(nowPlaying));
        }
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        updateIsPlaying();
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * The playback state is left as it is in this stub; media3 moves a player that is not idle to
     * BUFFERING on a seek.
     */
    public void seekTo(long positionMs) {
        Player.PositionInfo oldPosition = new Player.PositionInfo(this.positionMs);
        long max = durationMs == C.TIME_UNSET ? Long.MAX_VALUE : durationMs;
        this.positionMs = Math.max(0, Math.min(positionMs, max));
        Player.PositionInfo newPosition = new Player.PositionInfo(this.positionMs);
        tell(l -> l.onPositionDiscontinuity(oldPosition, newPosition, DISCONTINUITY_REASON_SEEK));
    }

    /** The start, or for a live item its window's end less the item's target live offset. */
    public void seekToDefaultPosition() {
        long target = mediaItem == null ? C.TIME_UNSET : mediaItem.liveConfiguration.targetOffsetMs;
        seekTo(isCurrentMediaItemLive() && target != C.TIME_UNSET ? durationMs - target : 0);
    }

    public void stop() {
        if (state != STATE_IDLE) setState(STATE_IDLE);
    }

    public void release() {
        released = true;
        listeners.clear();
        surface = null;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    public long getDuration() {
        return durationMs;
    }

    public boolean isCurrentMediaItemLive() {
        return live && mediaItem != null;
    }

    public float getVolume() {
        return volume;
    }

    public void setVolume(float volume) {
        // The volume is kept unclamped in this stub; media3 limits it to the range 0 to 1.
        this.volume = volume;
    }

    public void setPlaybackSpeed(float speed) {
        // Any speed is kept in this stub; media3 throws unless the speed is above zero.
        this.playbackSpeed = speed;
    }

    public void setSeekParameters(SeekParameters seekParameters) {
        this.seekParameters = seekParameters;
    }

    public void setVideoSurface(Surface surface) {
        if (surface != this.surface) firstFrameRendered = false;
        this.surface = surface;
        renderFirstFrame();
    }

    public VideoSize getVideoSize() {
        return videoSize;
    }

    public Format getVideoFormat() {
        return videoFormat;
    }

    public Tracks getCurrentTracks() {
        return tracks;
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return builder.trackSelector.getParameters();
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        builder.trackSelector.setParameters(parameters);
    }

    // What a real player would find in the media, reported by a test or a run.

    /** The tracks of the media, with those the player selected. */
    public void reportTracks(Tracks tracks) {
        this.tracks = tracks;
        tell(l -> l.onTracksChanged(tracks));
    }

    /** The video format being played; its size becomes the video size. */
    public void reportVideoFormat(Format format) {
        videoFormat = format;
        videoSize = new VideoSize(format.width, format.height);
        tell(l -> l.onVideoSizeChanged(videoSize));
    }

    /** The cues due at the current position. */
    public void reportCues(List<Cue> cues) {
        CueGroup group = new CueGroup(cues, positionMs * 1000);
        tell(l -> l.onCues(group));
    }

    /** The current item is live, with a window of windowMs (its duration). */
    public void reportLiveWindow(long windowMs) {
        live = true;
        durationMs = windowMs;
    }

    /** Playback failed: the player goes IDLE and tells the error. */
    public void reportError(PlaybackException error) {
        if (state != STATE_IDLE) setState(STATE_IDLE);
        tell(l -> l.onPlayerError(error));
    }

    public static final class Builder {
        public final Context context;
        public final DefaultRenderersFactory renderersFactory;
        public DefaultTrackSelector trackSelector;
        public DefaultLoadControl loadControl;
        public DefaultMediaSourceFactory mediaSourceFactory;
        public SeekParameters seekParameters = SeekParameters.EXACT;
        public int videoScalingMode;
        public int videoChangeFrameRateStrategy;
        public long seekBackIncrementMs;
        public long seekForwardIncrementMs;
        public boolean usePlatformDiagnostics;
        public boolean pauseAtEndOfMediaItems;

        public Builder(Context context, DefaultRenderersFactory renderersFactory) {
            this.context = context;
            this.renderersFactory = renderersFactory;
        }

        public Builder setTrackSelector(DefaultTrackSelector v) { trackSelector = v; return this; }

        public Builder setLoadControl(DefaultLoadControl v) { loadControl = v; return this; }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory v) { mediaSourceFactory = v; return this; }

        public Builder setSeekParameters(SeekParameters v) { seekParameters = v; return this; }

        public Builder setVideoScalingMode(int v) { videoScalingMode = v; return this; }

        public Builder setVideoChangeFrameRateStrategy(int v) { videoChangeFrameRateStrategy = v; return this; }

        public Builder setSeekBackIncrementMs(long v) { seekBackIncrementMs = v; return this; }

        public Builder setSeekForwardIncrementMs(long v) { seekForwardIncrementMs = v; return this; }

        public Builder setUsePlatformDiagnostics(boolean v) { usePlatformDiagnostics = v; return this; }

        public Builder setPauseAtEndOfMediaItems(boolean v) { pauseAtEndOfMediaItems = v; return this; }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }
}
