/*
 * Runs one of two SplashOverlay steps on the given view: index 24 schedules the readiness check
 * and 25 removes the splash. Any other index does nothing, and only 25 needs the view to be a
 * FrameLayout.
 */
package tasks;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.yy.yyys.ads.SplashOverlay;

/** A compiled lambda over a view and a splash: the index picks the body. */
public final class ViewTask implements Runnable {
    private final int index;
    private final ViewGroup view;
    private final SplashOverlay splash;

    public ViewTask(int index, ViewGroup view, SplashOverlay splash) {
        this.index = index;
        this.view = view;
        this.splash = splash;
    }

    @Override
    public final void run() {
        switch (index) {
            case 24:
                // The content view has been laid out.
                SplashOverlay.scheduleReadyCheck(view, splash);
                return;
            case 25:
                // The slide-out animation ended.
                SplashOverlay.removeAfterAnimation((FrameLayout) view, splash);
                return;
        }
    }
}
