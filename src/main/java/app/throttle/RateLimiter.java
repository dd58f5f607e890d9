/*
 * Lets at most one call through per interval on the shared time source, with all state under one
 * lock.
 */
package app.throttle;

import clock.TimeSource;

/**
 * 节流
 *
 */
public final class RateLimiter {

    // 触发间隔
    private long interval;

    // 上一次触发时间
    private long lastTime;
    private final Object lock;

    public RateLimiter(long interval) {
        // Starting at the minimum lets the first tryAcquire pass for any non-negative interval.
        this.lastTime = Long.MIN_VALUE;
        this.lock = new Object();
        this.interval = interval;
    }

    public final void setInterval(long interval) {
        synchronized (this.lock) {
            this.interval = interval;
        }
    }

    public final boolean tryAcquire() {
        synchronized (this.lock) {
            long now = TimeSource.getInstance().now();
            // With lastTime 1000 and interval 500, now 1400 fails and 1500 passes; only a pass
            // moves lastTime.
            if (this.lastTime + this.interval > now) {
                return false;
            } else {
                this.lastTime = now;
                return true;
            }
        }
    }
}
