// Stand-in for media3 (a renderer not served here): playback fell behind a live stream's window.
package androidx.media3.exoplayer.source;

import java.io.IOException;

public final class BehindLiveWindowException extends IOException {
    public BehindLiveWindowException() {
    }
}
