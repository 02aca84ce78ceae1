package org.renvano.internal.mcp.ratelimit;

/**
 * Outcome of one {@link RateLimiter#checkLimit} call.
 */
public class RateLimitResult {
    private final boolean allowed;
    private final int remaining;
    private final int limitPerMinute;
    private final long retryAfterSeconds;

    RateLimitResult(boolean allowed, int remaining, int limitPerMinute, long retryAfterSeconds) {
        this.allowed = allowed;
        this.remaining = remaining;
        this.limitPerMinute = limitPerMinute;
        this.retryAfterSeconds = retryAfterSeconds;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public int getRemaining() {
        return remaining;
    }

    public int getLimitPerMinute() {
        return limitPerMinute;
    }

    /**
     * Seconds until a slot frees; zero for an allowed call.
     */
    public long getRetryAfterSeconds() {
        return retryAfterSeconds;
    }

    /**
     * True for an allowed call that leaves a tenth of the limit or less.
     */
    public boolean shouldWarn() {
        return allowed && remaining <= limitPerMinute / 10;
    }
}
