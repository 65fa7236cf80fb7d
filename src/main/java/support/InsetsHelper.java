/*
 * Puts the insets controller's bar behavior back to the platform default when the splash hands the
 * screen back.
 */
package support;

import android.view.WindowInsetsController;

/** Outlined API 30+ call of SplashOverlay.restoreSystemBars. */
public final class InsetsHelper {
    // Bars behave as by default again: no immersive hide flags left from before.
    public static void configure(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_DEFAULT);
    }
}
