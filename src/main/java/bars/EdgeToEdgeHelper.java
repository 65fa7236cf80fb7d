/*
 * Turns off decor fitting for the window, so its content lays out under the system bars.
 */
package bars;

import android.view.Window;

/** Outlined API 30 call of SplashOverlay.setFullScreen: the splash lays out behind the bars. */
public final class EdgeToEdgeHelper {
    public static void layoutBehindBars(Window window) {
        window.setDecorFitsSystemWindows(false);
    }
}
