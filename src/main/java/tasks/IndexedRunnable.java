/*
 * Posted on the host view's animation frames, index 8 advances EdgeAutoScroller by one frame and
 * reposts itself until the scroll ends.
 */
package tasks;

import android.view.animation.AnimationUtils;

import app.touchscroll.EdgeAutoScroller;
import app.touchscroll.ScrollState;

/** A compiled lambda: the index picks the body. */
public final class IndexedRunnable implements Runnable {
    private final int index;
    private final Object target;

    public IndexedRunnable(int index, Object target) {
        this.index = index;
        this.target = target;
    }

    @Override
    public void run() {
        switch (index) {
            case 8:
                scrollStep((EdgeAutoScroller) target);
                return;
        }
    }

    /** One animation frame of EdgeAutoScroller's scroll. */
    private void scrollStep(EdgeAutoScroller scroller) {
        if (!scroller.scrolling) {
            return;
        }
        ScrollState state = scroller.scroller;
        long now = AnimationUtils.currentAnimationTimeMillis();
        // The first frame after a request starts the ramp now, with no stop set and nothing
        // scrolled yet.
        if (scroller.scrollPending) {
            scroller.scrollPending = false;
            state.startMillis = now;
            state.lastMillis = -1L;
            state.accumulated = now;
            state.velocity = 0.0f;
        }
        // The scroll ends once a stop's fall time has passed, or when the list can move no further
        // that way.
        boolean rampEnded = state.lastMillis > 0 && now > state.lastMillis + state.elapsedMillis;
        if (rampEnded || !scroller.canScrollInDirection()) {
            scroller.scrolling = false;
            return;
        }
        float step = state.computeStep(now);
        // Example: deltaY 0.5 px/ms, step 1 and 16 ms since the last frame give 8 px; step 0.25
        // gives 2. The int cast drops fractions.
        int dy = (int) (state.deltaY * step * (now - state.accumulated));
        state.accumulated = now;
        scroller.listView.scrollListBy(dy);
        scroller.hostView.postOnAnimation(this);
    }
}
