package org.renvano.internal.mcp.utils;

import java.util.List;
import java.util.regex.Pattern;

import org.renvano.internal.mcp.McpContent;
import org.renvano.internal.mcp.McpResponse;

/**
 * Checks on queries, query results and qualified names.
 */
public class ValidationUtils {
    private static final Pattern SELECT_PATTERN = Pattern.compile("(?is)\\s*SELECT\\s.*");

    /**
     * Only read-only SELECT queries may reach the cluster.
     */
    public static ValidationResult validateQuery(String query) {
        if (query == null || query.isBlank()) {
            return ValidationResult.invalid("Query is required and cannot be empty");
        }
        if (!SELECT_PATTERN.matcher(query).matches()) {
            return ValidationResult.invalid("Only SELECT queries are allowed: " + query);
        }
        return ValidationResult.valid();
    }

    /**
     * True when a successful response of {@link HelperUtils#formatQueryResults} holds no row.
     */
    public static boolean hasNoResults(McpResponse response) {
        List<McpContent> content = response.getContent();
        return !response.isError()
            && content.get(content.size() - 1).getText().endsWith(HelperUtils.ROW_COUNT_LABEL + 0);
    }

    /**
     * Splits "SCHEMA.NAME" into {"SCHEMA", "NAME"}; a name with no dot gives {null, "NAME"}.
     */
    public static String[] parseQualifiedName(String name) {
        int dot = name.indexOf('.');
        if (dot < 0) {
            return new String[] {null, name};
        }
        return new String[] {name.substring(0, dot), name.substring(dot + 1)};
    }
}
