package org.renvano.internal.mcp.utils;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.function.BiFunction;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.audit.AuditInterceptor;
import org.renvano.internal.mcp.ratelimit.RateLimitResult;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.ratelimit.RateLimiter;

import reactor.core.publisher.Mono;

/**
 * Utility for creating MCP SDK tool specifications from annotated methods.
 * Integrates audit logging and rate limiting with tool handlers.
 */
public class ToolRegistryUtils {
    private static final IgniteLogger LOG = Loggers.forClass(ToolRegistryUtils.class);
    /**
     * Read only when a handler is built. It must be set before
     * getMcpAsyncServerExchangeMapMonoBiFunction is called, because handlers built earlier stay
     * unaudited.
     */
    private static AuditInterceptor auditInterceptor;

    public static void setAuditInterceptor(AuditInterceptor interceptor) {
        auditInterceptor = interceptor;
        LOG.info("Audit interceptor configured for tool handlers");
    }

    /**
     * Gets the handler from the annotated method as MCP SDK {@link BiFunction}.
     *
     * @param toolName          Tool name for rate limiting and audit logging.
     * @param methodName        Method name to be executed, must be with two params <code>{@link McpAsyncServerExchange}, and {@link Map}
     *                          and return value must be {@link Mono} of {@link McpSchema.CallToolResult}</code>.
     * @param handlerClass      Class that contains the method.
     * @return BiFunction handler with audit logging and rate limiting if configured.
     * @throws NoSuchMethodException if not found a method from method name and parameters.
     */
    public static BiFunction<McpAsyncServerExchange, McpSchema.CallToolRequest, Mono<McpSchema.CallToolResult>> getMcpAsyncServerExchangeMapMonoBiFunction(
            String toolName,
            String methodName,
            Class<?> handlerClass) throws NoSuchMethodException {
        // Get method with exact two params.
        Method method = handlerClass.getMethod(methodName, McpAsyncServerExchange.class, Map.class);

        // Create base handler that invokes the method.
        BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler =
            (exchange, args) -> {
                // The method is invoked with a null receiver, so it must be public and static.
                // Reflection failures, and exceptions thrown before a Mono is returned, become an
                // "Internal error" result instead of an error signal.
                try {
                    @SuppressWarnings("unchecked")
                    Mono<McpSchema.CallToolResult> result =
                        (Mono<McpSchema.CallToolResult>) method.invoke(null, exchange, args);
                    return result;
                } catch (Exception e) {
                    // An exception thrown by the method itself arrives wrapped; its cause is reported.
                    Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
                    LOG.error("Error invoking method {} on class {}", cause, methodName, handlerClass.getName());
                    return Mono.just(McpResponseConverter.createErrorResult(
                            "Internal error: " + cause.getMessage()));
                }
            };

        // Layer 1: Rate limiting
        handler = wrapWithRateLimit(toolName, method, handler);

        // Layer 2: Audit logging
        handler = wrapWithAudit(toolName, handler);

        // Convert to MCP SDK BiFunction
        final BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> finalHandler = handler;
        // Only the request's arguments map reaches the chain. The audit wrapper receives the
        // rate-limited handler, so rejected calls also pass through it.
        return (exchange, request) -> finalHandler.apply(exchange, request.arguments());
    }

    /**
     * Wraps handler with rate limiting if annotated with {@link RateLimited}.
     */
    private static BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>>
            wrapWithRateLimit(
            String toolName,
            Method method,
            BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler) {

        // The annotation is read once, when the handler is built. A value of zero or less is
        // logged as "default".
        RateLimited annotation = method.getAnnotation(RateLimited.class);
        if (annotation == null) {
            LOG.debug("Tool '{}' is not rate limited", toolName);
            return handler;
        }

        int perMinute = annotation.perMinute();
        LOG.info("Tool '{}' is rate limited: {} queries/minute",
                toolName,
                perMinute > 0 ? perMinute : "default");

        return (exchange, arguments) -> {
            RateLimiter rateLimiter = RateLimiter.getInstance();

            // The limit is checked when the handler is applied, not when the returned Mono is
            // subscribed. A rejected call never reaches the tool method.
            RateLimitResult limitResult = rateLimiter.checkLimit(toolName, perMinute);
            if (!limitResult.isAllowed()) {
                return Mono.just(McpResponseConverter.createRateLimitErrorResult(limitResult));
            }

            return handler.apply(exchange, arguments)
                    .map(result -> {
                        // The remaining-quota warning is added only to successful results.
                        if (!result.isError() && limitResult.shouldWarn()) {
                            return McpResponseConverter.addRateLimitWarning(result, limitResult);
                        }
                        return result;
                    });
        };
    }

    /**
     * Wraps handler with audit logging if configured.
     */
    private static BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>>
            wrapWithAudit(
            String toolName,
            BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler) {

        if (auditInterceptor == null) {
            LOG.debug("Tool '{}' - audit logging not configured", toolName);
            return handler;
        }

        LOG.debug("Tool '{}' wrapped with audit logging", toolName);
        return auditInterceptor.wrap(toolName, handler);
    }
}
