/*
 * Both methods make the same call, which turns off decor fitting so the content keeps laying out
 * behind the system bars after the splash.
 */
package bars;

import android.view.Window;

/** Outlined API 30+ calls of SplashOverlay.restoreSystemBars: the content stays edge to edge. */
public final class SystemBarsHelper {
    public static void restoreForApi35(Window window) {
        window.setDecorFitsSystemWindows(false);
    }

    public static void restoreForApi30(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
