package androidx.media3.exoplayer.source.chunk;

import android.view.Window;

/** Outlined API 30 call of SplashOverlay.setFullScreen: the splash lays out behind the bars. */
public final class a_2 {
    public static void w(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
