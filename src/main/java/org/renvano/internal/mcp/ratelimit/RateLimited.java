package org.renvano.internal.mcp.ratelimit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a tool handler whose calls are counted by {@link RateLimiter}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RateLimited {
    /**
     * Calls allowed per minute; zero or less means the limiter's default.
     */
    int perMinute() default 0;
}
