package org.renvano.internal.mcp;

import java.util.List;

/**
 * Result of a tool call: its text content blocks and whether it is an error.
 */
public class McpResponse {
    private final List<McpContent> content;
    private final boolean error;

    private McpResponse(String text, boolean error) {
        this.content = List.of(new McpContent(text));
        this.error = error;
    }

    public static McpResponse success(String text) {
        return new McpResponse(text, false);
    }

    public static McpResponse error(String text) {
        return new McpResponse(text, true);
    }

    public boolean isError() {
        return error;
    }

    public List<McpContent> getContent() {
        return content;
    }
}
