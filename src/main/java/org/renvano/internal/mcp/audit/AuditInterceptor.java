/*
 * Audits tool calls by wrapping a handler. The wrapper applies the handler and, on the Mono it
 * returns, logs an info record for each emitted result and a warning for an error signal, both
 * with the tool, the arguments and the elapsed milliseconds.
 */
package org.renvano.internal.mcp.audit;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.function.BiFunction;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;

import reactor.core.publisher.Mono;

/**
 * Writes one audit record per tool call: tool, arguments, outcome and duration.
 */
public class AuditInterceptor {
    private static final IgniteLogger LOG = Loggers.forClass(AuditInterceptor.class);

    /**
     * Wraps the handler so that each result or error signal of its Mono is logged.
     */
    public BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> wrap(
            String toolName,
            BiFunction<McpAsyncServerExchange, Map<String, Object>, Mono<McpSchema.CallToolResult>> handler) {

        return (exchange, arguments) -> {
            // Taken inside the lambda, so each call times itself, starting when the handler is
            // applied rather than at subscription.
            long startTime = System.currentTimeMillis();

            // Boolean.TRUE.equals treats a null isError as success; a Mono that completes empty
            // logs nothing.
            return handler.apply(exchange, arguments)
                .doOnNext(result -> LOG.info("AUDIT tool={} arguments={} outcome={} durationMs={}",
                    toolName, arguments, Boolean.TRUE.equals(result.isError()) ? "error" : "success",
                    System.currentTimeMillis() - startTime))
                .doOnError(error -> LOG.warn("AUDIT tool={} arguments={} outcome=failed: {} durationMs={}",
                    toolName, arguments, error.getMessage(), System.currentTimeMillis() - startTime));
        };
    }
}
