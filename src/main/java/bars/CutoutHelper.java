/*
 * Sets short-edges cutout mode on the given layout params, so the window using them may draw into
 * a cutout on the short edges.
 */
package bars;

import android.view.WindowManager;

/** Outlined API 28 call of SplashOverlay.setFullScreen: the splash also covers a display cutout. */
public final class CutoutHelper {
    public static void extendIntoCutout(WindowManager.LayoutParams params) {
        params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }
}
