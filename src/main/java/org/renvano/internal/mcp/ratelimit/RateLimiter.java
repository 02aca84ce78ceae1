package org.renvano.internal.mcp.ratelimit;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Counts each tool's calls in a sliding one-minute window.
 */
public class RateLimiter {
    private static final RateLimiter INSTANCE = new RateLimiter();
    private static final int DEFAULT_PER_MINUTE = 60;
    private static final long WINDOW_MS = TimeUnit.MINUTES.toMillis(1);

    /**
     * Start times of the calls allowed in the last minute, per tool, oldest first.
     */
    private final Map<String, Deque<Long>> calls = new ConcurrentHashMap<>();

    public static RateLimiter getInstance() {
        return INSTANCE;
    }

    /**
     * Counts the call when the tool's limit allows it; a refused call is not counted.
     */
    public RateLimitResult checkLimit(String toolName, int perMinute) {
        int limit = perMinute > 0 ? perMinute : DEFAULT_PER_MINUTE;
        long now = System.currentTimeMillis();
        Deque<Long> window = calls.computeIfAbsent(toolName, name -> new ArrayDeque<>());

        synchronized (window) {
            while (!window.isEmpty() && window.peekFirst() <= now - WINDOW_MS) {
                window.pollFirst();
            }
            if (window.size() >= limit) {
                long waitMs = window.peekFirst() + WINDOW_MS - now;
                return new RateLimitResult(false, 0, limit, (waitMs + 999) / 1000);
            }
            window.addLast(now);
            return new RateLimitResult(true, limit - window.size(), limit, 0);
        }
    }
}
