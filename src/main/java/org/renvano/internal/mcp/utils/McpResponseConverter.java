/*
 * Builds MCP SDK CallToolResult values from internal McpResponse objects, plain error messages and
 * rate-limit outcomes. Each content block becomes a TextContent, and the error flag is carried
 * over or set to true for errors. The rate-limit helpers format text from a RateLimitResult and
 * either reuse createErrorResult or rebuild a result with a warning appended.
 */
package org.renvano.internal.mcp.utils;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.McpContent;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.ratelimit.RateLimitResult;

/**
 * Converts internal {@link McpResponse} to MCP SDK {@link McpSchema.CallToolResult}.
 */
public class McpResponseConverter {
    private static final IgniteLogger LOG = Loggers.forClass(McpResponseConverter.class);
    /**
     * Prepended to every message built by createErrorResult, including rate-limit errors;
     * toCallToolResult does not add it.
     */
    private static final String ERROR_PREFIX = "✗ ";

    /**
     * Converts {@link McpResponse} to MCP SDK {@link McpSchema.CallToolResult}.
     */
    public static McpSchema.CallToolResult toCallToolResult(McpResponse response) {
        List<McpSchema.Content> contents = new ArrayList<>();
        
        // Only each block's text is carried over, in the original order.
        for (McpContent contentBlock : response.getContent()) {
            contents.add(new McpSchema.TextContent(contentBlock.getText()));
        }
        
        return McpSchema.CallToolResult.builder()
            .content(contents)
            .isError(response.isError())
            .build();
    }
    
    /**
     * Creates a rate limit exceeded result.
     */
    public static McpSchema.CallToolResult createRateLimitErrorResult(RateLimitResult result) {
        // For a limit of 60 and a retry of 12 this yields "Rate limit exceeded: 60 queries per
        // minute allowed. Please retry in 12 seconds.", then the error prefix.
        String errorMessage = String.format(
            "Rate limit exceeded: %d queries per minute allowed. " +
            "Please retry in %d seconds.",
            result.getLimitPerMinute(),
            result.getRetryAfterSeconds()
        );
        
        return createErrorResult(errorMessage);
    }
    
    /**
     * Adds rate limit warning to response.
     */
    public static McpSchema.CallToolResult addRateLimitWarning(
            McpSchema.CallToolResult result,
            RateLimitResult limitResult) {
        
        // When no warning is due, the same result object is returned unchanged.
        if (!limitResult.shouldWarn()) {
            return result;
        }
        
        try {
            // The content is copied into a new list, so the incoming result's list is not
            // modified.
            List<McpSchema.Content> contents = new ArrayList<>(result.content());
            
            String warning = String.format(
                "%n%n Rate limit warning: %d of %d queries remaining this minute.",
                limitResult.getRemaining(),
                limitResult.getLimitPerMinute()
            );
            
            // The warning is appended to a leading text block so it reads as part of the same
            // message, e.g. "... 5 of 100 queries remaining this minute."; otherwise it becomes a
            // new block at the end.
            if (!contents.isEmpty() && contents.get(0) instanceof McpSchema.TextContent) {
                McpSchema.TextContent textContent = (McpSchema.TextContent) contents.get(0);
                String existingText = textContent.text();
                contents.set(0, new McpSchema.TextContent(existingText + warning));
            } else {
                contents.add(new McpSchema.TextContent(warning));
            }
            
            return McpSchema.CallToolResult.builder()
                .content(contents)
                .isError(result.isError())
                .build();
                
        } catch (Exception e) {
            // On any failure the original result is returned, so a warning problem never turns a
            // successful call into an error.
            LOG.warn("Failed to add rate limit warning", e);
            return result;
        }
    }

    /**
     * Creates a simple error result.
     */
    public static McpSchema.CallToolResult createErrorResult(String message) {
        List<McpSchema.Content> contents = new ArrayList<>();
        contents.add(new McpSchema.TextContent(ERROR_PREFIX + message));

        return McpSchema.CallToolResult.builder()
            .content(contents)
            .isError(true)
            .build();
    }

    /**
     * Creates a simple error result from the throwable's message.
     */
    public static McpSchema.CallToolResult createErrorResult(Throwable throwable) {
        // Delegates to the String overload, using only the throwable's message.
        return createErrorResult(throwable.getMessage());
    }
}
