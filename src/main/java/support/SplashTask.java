/*
 * When posted, runs one of SplashOverlay's three finish paths: 0 the timeout, 1 the minimum-time
 * finish and 2 the delayed finish. Any other index does nothing.
 */
package support;

import com.yy.yyys.ads.SplashOverlay;

/** A compiled lambda over a splash: the index picks the body. */
public final class SplashTask implements Runnable {
    private final SplashOverlay splash;
    private final int index;

    public SplashTask(SplashOverlay splash, int index) {
        this.splash = splash;
        this.index = index;
    }

    @Override
    public final void run() {
        switch (index) {
            case 0:
                SplashOverlay.finishOnTimeout(splash);
                return;
            case 1:
                SplashOverlay.finishAfterMinTime(splash);
                return;
            case 2:
                SplashOverlay.finishDelayed(splash);
                return;
        }
    }
}
