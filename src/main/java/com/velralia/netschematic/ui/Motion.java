/*
 * Eases a value toward a moving target by time-based exponential decay, so the speed does not
 * depend on frame rate. The first update snaps to the target, and later updates close a fraction
 * of the gap based on elapsed time.
 */
package com.velralia.netschematic.ui;

/**
 * Exponential settling toward a target.
 */
public final class Motion
{
    private double value;
    private long lastNanos;
    /**
     * False until the first snap or update, so no stale timestamp is ever used.
     */
    private boolean initialized;

    public void snap(final double target, final long nowNanos)
    {
        this.value = target;
        this.lastNanos = nowNanos;
        this.initialized = true;
    }

    public double value()
    {
        return this.value;
    }

    public double update(final double target, final long nowNanos)
    {
        if (!this.initialized)
        {
            snap(target, nowNanos);
            return this.value;
        }

        // Clamping at zero keeps a backwards clock from pushing the value away from the target.
        final double elapsed = Math.max(0.0, (nowNanos - this.lastNanos) / 1_000_000_000.0);
        this.lastNanos = nowNanos;
        // About 31% of the remaining distance per frame at 60 FPS:
        this.value += (target - this.value) * (1.0 - Math.exp(-22.0 * elapsed));
        // Gaps under 0.25 snap to the target, so the value settles exactly instead of approaching
        // forever.
        if (Math.abs(target - this.value) < 0.25)
        {
            this.value = target;
        }
        return this.value;
    }
}
