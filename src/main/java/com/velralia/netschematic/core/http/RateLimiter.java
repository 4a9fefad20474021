/*
 * Spaces out request start times. Each reservation is stamped with the moment it may run and kept
 * in a queue of the last burst stamps; a new stamp is compared against the oldest one and against
 * any penalty deadline. reserveDelayMillis does this bookkeeping under the object lock and returns
 * the wait, and acquire sleeps for that wait outside the lock. penalizeSeconds pushes the shared
 * deadline later, so every reservation made afterwards waits behind it.
 */
package com.velralia.netschematic.core.http;

import java.util.ArrayDeque;

/**
 * 基于滑动窗口的限速器。
 *
 * <p>任意连续 {@code burst} 个请求所跨的时间窗至少为 {@code burst * interval}。
 *
 * <ul>
 *   <li>最初 burst 个请求可立即放行；</li>
 *   <li>稳态请求速率被限制在 "每个 interval 一个"；</li>
 *   <li>惩罚期内的所有预约都被推迟到惩罚期结束。</li>
 * </ul>
 */
public final class RateLimiter {

    /** 相邻两次预约之间的最小间隔（纳秒）。 */
    private final long intervalNanos;
    /** 同一滑动窗内允许的最多请求数——超过后强制等待。 */
    private final int burst;
    /** 最近 burst 次预约的 {@link System#nanoTime()} 时间戳，按 FIFO 老化。 */
    private final ArrayDeque<Long> recentStartNanos = new ArrayDeque<>();

    /** 惩罚期截止时间（纳秒）。 */
    private long penaltyUntilNanos;

    public RateLimiter(double permitsPerSecond, int burst) {
        if (permitsPerSecond <= 0) {
            throw new IllegalArgumentException("permitsPerSecond must be > 0");
        }
        if (burst < 1) {
            throw new IllegalArgumentException("burst must be >= 1");
        }
        // With permitsPerSecond 4 this is 250,000,000 ns; the cast drops any fractional
        // nanoseconds.
        this.intervalNanos = (long) (1_000_000_000d / permitsPerSecond);
        this.burst = burst;
    }

    /** 默认参数：每秒 4 次、突发 8 次。 */
    public static RateLimiter defaults() {
        return new RateLimiter(4.0, 8);
    }

    /** 预约一次请求时机，返回调用方还需等待的毫秒数（向上取整）。 */
    public synchronized long reserveDelayMillis() {
        long now = System.nanoTime();
        long executeAt = now;

        // 1) 滑动窗：若窗内已有 >= burst 次预约，这次必须排到最老一次之后 burst*interval 才能出现。
        if (recentStartNanos.size() >= burst) {
            Long oldest = recentStartNanos.peekFirst();
            if (oldest != null) {
                // With the defaults, a ninth call made at the same instant as the first eight gets
                // the oldest stamp plus 8 × 250 ms, which is a 2000 ms wait.
                long windowOpensAt = oldest + (long) burst * intervalNanos;
                if (windowOpensAt > executeAt) {
                    executeAt = windowOpensAt;
                }
            }
        }

        // 2) 惩罚期内的预约推迟到惩罚期结束。
        if (penaltyUntilNanos > executeAt) {
            executeAt = penaltyUntilNanos;
        }

        // The stored stamp is the planned start, not the call time, so delayed reservations push
        // later windows further out.
        recentStartNanos.addLast(executeAt);
        // 老化：只保留最近 burst 个时间戳。
        while (recentStartNanos.size() > burst) {
            recentStartNanos.pollFirst();
        }

        long delayNanos = executeAt - now;
        if (delayNanos <= 0) return 0;
        // Rounds up so the caller never wakes early: a 1 ns delay becomes 1 ms, and 2,000,000,000
        // ns becomes 2000 ms.
        return (delayNanos + 999_999L) / 1_000_000L;
    }

    /** 等待直到允许发起请求。该方法在 acquire 期间阻塞调用线程。 */
    public void acquire() throws InterruptedException {
        long delayMs = reserveDelayMillis();
        if (delayMs > 0) {
            // The sleep happens after the synchronized reservation has returned, so other threads
            // can reserve while this one waits.
            Thread.sleep(delayMs);
        }
    }

    /**
     * 把后续请求推迟 retryAfterSeconds 秒。
     * retryAfterSeconds 非正时默认 5 秒，且不超过 maxPenaltySeconds。
     */
    public synchronized void penalizeSeconds(int retryAfterSeconds, int maxPenaltySeconds) {
        // A non-positive retryAfterSeconds becomes 5 and is then capped: retryAfterSeconds 0 with
        // a max of 3 gives 3 seconds.
        int seconds = retryAfterSeconds > 0 ? retryAfterSeconds : 5;
        if (seconds > maxPenaltySeconds) {
            seconds = maxPenaltySeconds;
        }
        long proposed = System.nanoTime() + seconds * 1_000_000_000L;
        // The deadline only moves later; a shorter penalty never cuts an existing one short.
        if (proposed > penaltyUntilNanos) {
            penaltyUntilNanos = proposed;
        }
    }

    /** 当前是否处于惩罚期。 */
    public synchronized boolean isPenalized() {
        return penaltyUntilNanos > System.nanoTime();
    }
}
