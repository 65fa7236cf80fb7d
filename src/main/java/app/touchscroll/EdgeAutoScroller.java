/*
 * Turns a finger held near the edges of a touched view into auto-scroll speeds for a list. On each
 * down or move event, onTouch asks computeScrollVelocity for a speed on each axis and stores both
 * in the shared ScrollState. If no scroll is running and canScrollInDirection finds room to move
 * vertically, it starts the scroll runnable. The first start in a gesture waits one tap timeout;
 * later starts run at once. Nothing happens until enabled is set, and up or cancel events hand off
 * to tickScroll.
 */
package app.touchscroll;

import tasks.IndexedRunnable;

import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.widget.ListView;

public final class EdgeAutoScroller implements View.OnTouchListener {
    public static final int tapTimeout = ViewConfiguration.getTapTimeout();
    public final AccelerateInterpolator interpolator;
    public final ScrollState scroller;
    public final ListView hostView;
    public final ListView listView;

    /**
     * Cleared on ACTION_DOWN and set after the first start, so only the first start of a gesture
     * is delayed by delayMillis.
     */
    public boolean posted;
    public IndexedRunnable scrollRunnable;
    public boolean scrolling;
    public boolean scrollPending;
    public boolean touchActive;
    /**
     * Defaults to false, so onTouch ignores every event until a caller turns it on.
     */
    public boolean enabled;

    /**
     * Each per-axis array uses index 0 for horizontal and index 1 for vertical.
     */
    public final float[] edgeRatio;
    public final float[] maxRelative;
    public final float[] rampRate;
    public final float[] minVelocity;
    public final float[] maxVelocity;

    public final int edgeMode;
    public final int delayMillis;

    public static float clamp(float value, float min, float max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    /**
     * Gets an edge band of edgeRatio times size, capped by maxRelative, then measures how deep pos
     * sits in the start band and in the end band. The end depth minus the start depth is eased by
     * the interpolator and scaled by rampRate times viewSize, with the magnitude clamped to the
     * min/max velocity. Example on axis 1 with size 1000 and pos 50: the band is 200, the start
     * depth is 0.75 and the end depth is 0, so the difference is -0.75. That eases to -0.5625.
     * With viewSize 1000 the speed is 0.5625, raised to a min of 0.63, giving -0.63.
     */
    public float computeScrollVelocity(int axis, float pos, float size, float viewSize) {
        float edge = clamp(this.edgeRatio[axis] * size, 0.0f, this.maxRelative[axis]);
        float startDepth = computeRelativeEdge(pos, edge);
        float endDepth = computeRelativeEdge(size - pos, edge);
        float depthDiff = endDepth - startDepth;

        float interpolated;
        AccelerateInterpolator accelerateInterpolator = this.interpolator;
        // A negative difference means the touch is nearer the start edge. The curve is applied to
        // the magnitude and the sign is restored, so both directions accelerate the same way.
        if (depthDiff < 0.0f) {
            interpolated = -accelerateInterpolator.getInterpolation(-depthDiff);
            interpolated = clamp(interpolated, -1.0f, 1.0f);
        } else {
            if (!(depthDiff > 0.0f)) {
                interpolated = 0.0f;
            } else {
                interpolated = accelerateInterpolator.getInterpolation(depthDiff);
                interpolated = clamp(interpolated, -1.0f, 1.0f);
            }
        }

        if (interpolated == 0.0f) {
            return 0.0f;
        }

        float baseSpeed = this.rampRate[axis];
        float minSpeed = this.minVelocity[axis];
        float maxSpeed = this.maxVelocity[axis];
        float speed = baseSpeed * viewSize;

        if (interpolated > 0.0f) {
            return clamp(speed * interpolated, minSpeed, maxSpeed);
        }
        return -clamp(speed * (-interpolated), minSpeed, maxSpeed);
    }

    /**
     * Gives 0 outside the band and rises to 1 at the edge itself. In modes 0 and 1, a pos inside
     * [0, edgeSize) gives 1 - pos/edgeSize; for example, pos 50 with edge 200 gives 0.75. Mode 1
     * also gives 1 for a pos past the edge, but only while a scroll is running. Mode 2 counts only
     * a negative pos, as pos/-edgeSize. A zero edge always gives 0.
     */
    public float computeRelativeEdge(float pos, float edgeSize) {
        if (edgeSize != 0.0f) {
            int mode = this.edgeMode;
            if (mode != 0 && mode != 1) {
                if (mode == 2 && pos < 0.0f) {
                    return pos / -edgeSize;
                }
            } else if (pos < edgeSize) {
                if (pos >= 0.0f) {
                    return 1.0f - (pos / edgeSize);
                }
                if (this.scrolling && mode == 1) {
                    return 1.0f;
                }
            }
        }
        return 0.0f;
    }

    public EdgeAutoScroller(ListView listView) {
        ScrollState scrollState = new ScrollState();
        // startMillis and lastMillis start out as sentinel values, not real animation times.
        scrollState.startMillis = Long.MIN_VALUE;
        scrollState.lastMillis = -1L;
        scrollState.accumulated = 0L;
        scroller = scrollState;

        AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();
        interpolator = accelerateInterpolator;

        float[] edgeRatio = {0.0f, 0.0f};
        this.edgeRatio = edgeRatio;

        float[] maxRelative = {Float.MAX_VALUE, Float.MAX_VALUE};
        this.maxRelative = maxRelative;

        float[] rampRate = {0.0f, 0.0f};
        this.rampRate = rampRate;

        float[] minVelocity = {0.0f, 0.0f};
        this.minVelocity = minVelocity;

        float[] maxVelocity = {Float.MAX_VALUE, Float.MAX_VALUE};
        this.maxVelocity = maxVelocity;

        hostView = listView;
        // Velocity limits scale with screen density and are rounded to whole pixels before
        // dividing by 1000. At density 2 this gives a max of 3.15 and a min of 0.63.
        float density = Resources.getSystem().getDisplayMetrics().density;
        int densityDp = (int) ((1575.0f * density) + 0.5f);
        float maxVel = densityDp / 1000.0f;
        maxVelocity[0] = maxVel;
        maxVelocity[1] = maxVel;
        int densityDp2 = (int) ((315.0f * density) + 0.5f);
        float minVel = densityDp2 / 1000.0f;
        minVelocity[0] = minVel;
        minVelocity[1] = minVel;

        // Mode 1 is the only mode this class sets, so the mode 1 rule for a touch past the edge
        // applies.
        edgeMode = 1;
        maxRelative[0] = Float.MAX_VALUE;
        maxRelative[1] = Float.MAX_VALUE;
        edgeRatio[0] = 0.2f;
        edgeRatio[1] = 0.2f;
        rampRate[0] = 0.001f;
        rampRate[1] = 0.001f;
        // The first start in a gesture waits one tap timeout, so a quick tap near an edge does not
        // start scrolling.
        delayMillis = tapTimeout;
        scrollState.rampDelayMillis = 500;
        scrollState.durationMillis = 500;
        this.listView = listView;
    }

    /**
     * While a start is pending, this only clears scrolling. Otherwise it records the time since
     * startMillis, clamped to [0, durationMillis], and stores the ScrollState's step velocity and
     * the current time.
     */
    public void tickScroll() {
        if (this.scrollPending) {
            this.scrolling = false;
            return;
        }

        long currentTime = AnimationUtils.currentAnimationTimeMillis();
        ScrollState scrollState = this.scroller;
        int elapsed = (int) (currentTime - scrollState.startMillis);
        int duration = scrollState.durationMillis;

        if (elapsed > duration) {
            elapsed = duration;
        } else if (elapsed < 0) {
            elapsed = 0;
        }

        scrollState.elapsedMillis = elapsed;
        scrollState.velocity = scrollState.computeStep(currentTime);
        scrollState.lastMillis = currentTime;
    }

    /**
     * Only the vertical speed is checked. Dividing deltaY by its absolute value gives its sign;
     * when deltaY is 0, 0/0 is NaN and casts to 0, so the result is false. An empty list also
     * gives false.
     */
    public boolean canScrollInDirection() {
        ScrollState scrollState = this.scroller;
        float deltaY = scrollState.deltaY;
        int scrollY = (int) (deltaY / Math.abs(deltaY));

        if (scrollY != 0) {
            int itemCount = listView.getCount();

            if (itemCount != 0) {
                int childCount = listView.getChildCount();
                int firstVisible = listView.getFirstVisiblePosition();

                // Scrolling down is blocked only when the last item is attached and its bottom
                // already fits inside the list.
                if (scrollY > 0) {
                    int lastVisible = firstVisible + childCount;
                    if (lastVisible >= itemCount) {
                        View lastChild = listView.getChildAt(childCount - 1);
                        int bottom = lastChild.getBottom();
                        int hostHeight = listView.getHeight();
                        if (bottom <= hostHeight) {
                            return false;
                        }
                    }
                    return true;
                } else if (scrollY < 0) {
                    // Scrolling up is blocked only when item 0 is attached and its top is not
                    // above the list's top.
                    if (firstVisible <= 0) {
                        View firstChild = listView.getChildAt(0);
                        int top = firstChild.getTop();
                        if (top >= 0) {
                            return false;
                        }
                    }
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (this.enabled) {
            switch (event.getActionMasked()) {
                // ACTION_DOWN falls through to ACTION_MOVE, so the first touch already computes
                // speeds and may start scrolling.
                case MotionEvent.ACTION_DOWN:
                    this.touchActive = true;
                    posted = false;
                    // fall through
                case MotionEvent.ACTION_MOVE:
                    float touchX = event.getX();
                    float viewWidth = v.getWidth();
                    // The band is sized from the touched view v, but the speed is scaled by the
                    // host list's own size.
                    float hostWidth = this.hostView.getWidth();
                    float velocityX = this.computeScrollVelocity(0, touchX, viewWidth, hostWidth);
                    float touchY = event.getY();
                    float viewHeight = v.getHeight();
                    float hostHeight = this.hostView.getHeight();
                    float velocityY = this.computeScrollVelocity(1, touchY, viewHeight, hostHeight);
                    ScrollState scrollState = this.scroller;
                    scrollState.deltaX = velocityX;
                    scrollState.deltaY = velocityY;

                    if (!this.scrolling && this.canScrollInDirection()) {
                        if (this.scrollRunnable == null) {
                            this.scrollRunnable = new IndexedRunnable(8, this);
                        }
                        this.scrolling = true;
                        this.scrollPending = true;
                        if (!this.posted && this.delayMillis > 0) {
                            this.hostView.postOnAnimationDelayed(this.scrollRunnable, this.delayMillis);
                        } else {
                            this.scrollRunnable.run();
                        }
                        this.posted = true;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    this.tickScroll();
                    break;
            }
        }
        // Returns false so the touched view still gets the event for its own handling.
        return false;
    }
}
