/*
 * Holds the ramp that EdgeAutoScroller's frame task resets when a scroll begins and reads through
 * computeStep each frame to scale its speed.
 */
package app.touchscroll;

/**
 * The state of EdgeAutoScroller's scroll ramp. Times are animation times in milliseconds.
 * startMillis: when the ramp began; lastMillis: when it was asked to stop (-1 while running);
 * accumulated: when the last frame scrolled; elapsedMillis: how long the fall lasts after the
 * stop (the time scrolled, at most durationMillis); velocity: the ramp value at the stop;
 * deltaX, deltaY: the target speeds in pixels per millisecond.
 */
public final class ScrollState {
    public long startMillis;
    public long lastMillis;
    public long accumulated;
    public int rampDelayMillis;
    public int durationMillis;
    public int elapsedMillis;
    public float velocity;
    public float deltaX;
    public float deltaY;

    /**
     * The ramp value, 0 to 1, at the given time: 0 before the start, rising to 1 over
     * rampDelayMillis, then after a stop falling from the value held then to 0 over elapsedMillis.
     */
    public float computeStep(long time) {
        if (time < startMillis) {
            return 0.0f;
        }
        if (lastMillis < 0 || time < lastMillis) {
            // Example: startMillis 1000, rampDelayMillis 500 and time 1250 give 250 / 500 = 0.5;
            // from 1500 on the clamp holds it at 1. A stop set for a later time keeps the ramp
            // rising until then.
            return EdgeAutoScroller.clamp((time - startMillis) / (float) rampDelayMillis, 0.0f, 1.0f);
        }
        if (elapsedMillis <= 0) {
            return 0.0f;
        }
        // Example: velocity 1, lastMillis 2000, elapsedMillis 400 and time 2100 give 1 × (1 − 100
        // / 400) = 0.75; from 2400 on it is 0.
        return velocity * (1.0f - EdgeAutoScroller.clamp((time - lastMillis) / (float) elapsedMillis, 0.0f, 1.0f));
    }
}
