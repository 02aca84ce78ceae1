package org.renvano.internal.mcp.exception;

import org.renvano.internal.mcp.McpResponse;

/**
 * Fails a schema load with the error response that the load produced.
 */
public class SchemaLoadException extends RuntimeException {
    private final McpResponse errorResponse;

    public SchemaLoadException(McpResponse errorResponse) {
        super(errorResponse.getContent().get(0).getText());
        this.errorResponse = errorResponse;
    }

    public McpResponse getErrorResponse() {
        return errorResponse;
    }
}
