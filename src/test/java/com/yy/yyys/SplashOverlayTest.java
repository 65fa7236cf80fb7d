/*
 * Checks the splash overlay in MainActivity's content view. The overlay must appear on a fresh
 * start and not after recreation, and it must be removed with its finish callback run exactly once
 * inside a time window. The child count of android.R.id.content measures this: two means the
 * overlay is shown, one means it is gone.
 */
package com.yy.yyys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import com.yy.yyys.ads.SplashOverlay;
import java.time.Duration;
import kotlin.Unit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Instrumented so that SplashOverlay's System.currentTimeMillis follows the looper clock.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.yy.yyys.ads")
public class SplashOverlayTest {
    private static int children(Activity a) {
        return ((ViewGroup) a.findViewById(android.R.id.content)).getChildCount();
    }

    /**
     * Moves the main looper clock to an absolute uptime, not by a relative amount. The delta is
     * taken from the current uptime, so after idleUntil(t0 + 499) the call idleUntil(t0 + 1999)
     * idles only 1500 ms.
     */
    private static void idleUntil(long uptime) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(uptime - SystemClock.uptimeMillis()));
    }

    @Test
    public void shownOnFreshStartOnlyNotAfterRecreation() {
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(2, children(fresh));
        // The recreated instance starts from a saved-state bundle and ends up with a single child.
        MainActivity recreated = Robolectric.buildActivity(MainActivity.class).setup().recreate().get();
        assertEquals(1, children(recreated));
    }

    @Test
    public void goneAndFinishedOnceBetween500msAnd2s() {
        // Setting up with a bundle, as after recreation, leaves the content view without an
        // overlay, so the only overlay counted is the instance shown below.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup(new Bundle()).get();
        // A one-element array lets the lambda count invocations; the callback is a Kotlin function
        // type, so it must return Unit.
        int[] finished = {0};
        long t0 = SystemClock.uptimeMillis();
        new SplashOverlay(a, () -> {
            finished[0]++;
            return Unit.INSTANCE;
        }).show();
        // At 499 ms the overlay must still be present and the callback not yet run.
        idleUntil(t0 + 499);
        assertEquals(2, children(a));
        assertEquals(0, finished[0]);
        idleUntil(t0 + 1999);
        assertEquals(1, children(a));
        assertEquals(1, finished[0]);
        // Idling far past 2 s proves the callback never fires a second time.
        idleUntil(t0 + 9000);
        assertEquals(1, finished[0]);
    }
}
