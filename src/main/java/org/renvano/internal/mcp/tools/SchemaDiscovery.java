/*
 * Provides read-only lookups of an Ignite cluster's tables, system views and their column
 * definitions, plus MCP handlers that wrap them in Mono for the async server. Each lookup takes
 * the shared client and builds a SQL statement against a SYSTEM view. It runs the statement
 * through one of two private executors, which open a read-only transaction with 30-second query
 * and transaction timeouts and format the rows via HelperUtils. Name-based lookups trim and
 * upper-case their input and check it against VALID_NAME_PATTERN before any query is built. The
 * table-schema handler does not call getTableSchemaDefinition; it asks the shared SchemaCache
 * instead.
 */
package org.renvano.internal.mcp.tools;

import io.modelcontextprotocol.server.McpAsyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Map;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.ignite.client.IgniteClient;
import org.apache.ignite.sql.IgniteSql;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.apache.ignite.sql.Statement;
import org.apache.ignite.tx.TransactionOptions;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.cache.SchemaCache;
import org.renvano.internal.mcp.cache.SchemaCacheHolder;
import org.renvano.internal.mcp.exception.SchemaLoadException;
import org.renvano.internal.mcp.ratelimit.RateLimited;
import org.renvano.internal.mcp.utils.ConnectionUtils;
import org.renvano.internal.mcp.utils.HelperUtils;
import org.renvano.internal.mcp.utils.McpResponseConverter;
import org.renvano.internal.mcp.utils.ValidationResult;
import org.renvano.internal.mcp.utils.ValidationUtils;
import org.jetbrains.annotations.Nullable;

import reactor.core.publisher.Mono;

/**
 * MCP Tools for schema discovery and exploration.
 */
public class SchemaDiscovery {

    /**
     * Transaction timeout in milliseconds, applied to each read-only transaction opened by the two
     * executors.
     */
    private static final int TXN_TIMEOUT_MS = 30_000;
    /**
     * Per-statement timeout in milliseconds, set on each Statement the executors build.
     */
    private static final int QUERY_TIMEOUT_MS = 30_000;

    /**
     * Whole-string match of ASCII letters, digits, underscores and dots, at least one character
     * long; names are upper-cased before the check, so "public.person" passes as "PUBLIC.PERSON"
     * while "PERSON;" or "MY TABLE" fail.
     */
    private static final Pattern VALID_NAME_PATTERN = Pattern.compile("^[a-zA-Z0-9_.]+$");

    // ==================== Tool 1: list_all_database_tables ====================

    public static McpResponse listAllDatabaseTables() {
        // The start time feeds the response-time or duration figure in the messages below.
        long startTime = System.currentTimeMillis();

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();
            String query = "SELECT * FROM SYSTEM.TABLES";

            // The query text is fixed, but it still passes through executeSqlQuery's validation
            // before running.
            McpResponse response = executeSqlQuery(client, query);

            // An error or a non-empty result is returned as is; only an empty result falls
            // through, and an empty database is then reported as a success message rather than an
            // error.
            if (response.isError() || !ValidationUtils.hasNoResults(response)) {
                return response;

            }

            long duration = System.currentTimeMillis() - startTime;

            String message = String.format(
                "No tables found in the database%n" +
                "Query: %s%n" +
                "Response time: %dms",
                query, duration
            );
            return McpResponse.success(message);

        } catch (Exception e) {
            // This catch handles exceptions thrown outside the executor, such as from
            // getSharedClient; failures inside the executor come back as error responses instead.
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error listing tables%n" +
                "Error: %s%n" +
                "Duration: %dms",
                e.getMessage(), duration
            );
            return McpResponse.error(errorText);
        }
    }

    // ==================== Tool 2: get_table_schema_definition ====================

    public static McpResponse getTableSchemaDefinition(@Nullable String tableName) {
        long startTime = System.currentTimeMillis();

        // A null or blank name is rejected without contacting the cluster.
        if (tableName == null || tableName.isBlank()) {
            return McpResponse.error("Table name is required and cannot be empty, Please provide a valid table name!");
        }

        // Trimming and upper-casing turn " person " into "PERSON", and that form is bound in the
        // WHERE clause; messages still echo the caller's original text.
        String sanitizedName = tableName.trim().toUpperCase();

        if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
            return McpResponse.error(String.format(
                "Invalid table name format: '%s'%n" +
                "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                "Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123",
                tableName
            ));
        }

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();

            // parseQualifiedName yields the schema at index 0 and the table at index 1; the branch
            // below treats a null schema as an unqualified name.
            String[] parts = ValidationUtils.parseQualifiedName(sanitizedName);
            String schemaName = parts[0];
            String tableNameOnly = parts[1];

            String commonQuery =
                "SELECT * FROM SYSTEM.TABLE_COLUMNS";

            McpResponse response;

            // With a schema, both columns are filtered, so "PUBLIC.PERSON" binds SCHEMA_NAME =
            // 'PUBLIC' and TABLE_NAME = 'PERSON'; without one, only TABLE_NAME is filtered, so
            // columns of same-named tables in every schema are returned together.
            if (schemaName != null) {
                String query = commonQuery +
                    " WHERE SCHEMA_NAME = ? AND TABLE_NAME = ?";
                // Schema and table are bound positionally in that order, matching the two
                // placeholders.
                response = executeSqlQueryWithParams(client, query, schemaName, tableNameOnly);

            } else {
                String query = commonQuery + " WHERE TABLE_NAME = ?";
                response = executeSqlQueryWithParams(client, query, tableNameOnly);
            }

            if (response.isError() || !ValidationUtils.hasNoResults(response)) {
                return response;
            }

            // Unlike listAllDatabaseTables, an empty result here means the name matched nothing
            // and is reported as an error.
            return McpResponse.error(String.format(
                "Table '%s' not found%n" +
                "Suggestion: Use list_all_database_tables to see available tables",
                tableName
            ));

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error getting table schema for '%s'%n" +
                "Error: %s%n" +
                "Duration: %dms",
                tableName, e.getMessage(), duration
            );
            return McpResponse.error(errorText);
        }
    }

    // ==================== Tool 3: list_all_system_views ====================

    /**
     * Lists all system views.
     *
     * @return MCP response containing list of system views
     */
    public static McpResponse listAllSystemViews() {
        long startTime = System.currentTimeMillis();

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();
            String query =
                "SELECT * FROM SYSTEM.SYSTEM_VIEWS";
            return executeSqlQuery(client, query);

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error listing system views%n" +
                "Error: %s%n" +
                "Duration: %dms",
                e.getMessage(), duration
            );
            return McpResponse.error(errorText);
        }
    }

    // ==================== Tool 4: get_system_view_schema_definition ====================

    public static McpResponse getSystemViewSchemaDefinition(@Nullable String viewName) {
        long startTime = System.currentTimeMillis();

        if (viewName == null || viewName.isBlank()) {
            return McpResponse.error("View name is required and cannot be empty, Please provide a valid system view name!");
        }

        // Same normalization as for tables: trimmed and upper-cased before the pattern check and
        // the lookup.
        String sanitizedName = viewName.trim().toUpperCase();

        if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
            return McpResponse.error(String.format(
                "Invalid view name format: '%s'%n" +
                "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                "Examples: TABLES, SYSTEM.TABLES, SYSTEM_VIEWS",
                viewName
            ));
        }

        try {
            IgniteClient client = ConnectionUtils.getSharedClient();

            // Only the part after the last dot is kept, so "SYSTEM.TABLES" becomes "TABLES" and
            // "A.B.C" becomes "C"; views are matched by name alone.
            String viewNameOnly = sanitizedName;
            if (sanitizedName.contains(".")) {
                viewNameOnly = sanitizedName.substring(sanitizedName.lastIndexOf(".") + 1);
            }

            // The LEFT JOIN keeps a view's row even when it has no column rows, so such a view is
            // still found; rows are ordered by column name.
            String query =
                "SELECT * FROM SYSTEM.SYSTEM_VIEWS v " +
                "LEFT JOIN SYSTEM.SYSTEM_VIEW_COLUMNS c ON v.VIEW_ID = c.VIEW_ID " +
                "WHERE v.VIEW_NAME = ? " +
                "ORDER BY c.COLUMN_NAME";

            McpResponse response = executeSqlQueryWithParams(client, query, viewNameOnly);

            if (response.isError() || !ValidationUtils.hasNoResults(response)) {
                return response;
            }

            // An empty result means no view carries that name.
            return McpResponse.error(String.format(
                "System view '%s' not found%n" +
                "Suggestion: Use list_all_system_views to see available views",
                viewName
            ));

        } catch (Exception e) {
            long duration = System.currentTimeMillis() - startTime;
            String errorText = String.format(
                "Error getting system view schema for '%s'%n" +
                "Error: %s%n" +
                "Duration: %dms",
                viewName, e.getMessage(), duration
            );
            return McpResponse.error(errorText);
        }
    }

    /**
     * Validates the query, builds a statement with the query timeout, and runs it in a read-only
     * transaction; results are formatted inside the callback so rows are read while the
     * transaction is still open. Any exception becomes an error response naming the query.
     */
    private static McpResponse executeSqlQuery(IgniteClient client, String query) {
        ValidationResult validation = ValidationUtils.validateQuery(query);
        if (!validation.isValid()) {
            return McpResponse.error(validation.getError());
        }

        try {
            IgniteSql sql = client.sql();

            Statement statement = sql.statementBuilder()
                .query(query)
                .queryTimeout(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

            TransactionOptions txOptions = new TransactionOptions()
                .readOnly(true)
                .timeoutMillis(TXN_TIMEOUT_MS);

            // runInTransaction returns whatever the callback returns, here the formatted
            // McpResponse.
            return client.transactions().runInTransaction(tx -> {
                ResultSet<SqlRow> rs = sql.execute(tx, statement);
                return HelperUtils.formatQueryResults(rs, query);
            }, txOptions);

        } catch (Exception e) {
            return McpResponse.error(String.format(
                "Query execution failed%n" +
                "Query: %s%n" +
                "Error: %s",
                query, e.getMessage()
            ));
        }
    }

    /**
     * Same flow as executeSqlQuery, but binds args in order to the query's ? placeholders and
     * closes the ResultSet once the rows are formatted.
     */
    private static McpResponse executeSqlQueryWithParams(IgniteClient client, String query, Object... args) {
        // Validate before any resource allocation
        ValidationResult validation = ValidationUtils.validateQuery(query);
        if (!validation.isValid()) {
            return McpResponse.error(validation.getError());
        }

        try {
            IgniteSql sql = client.sql();

            Statement statement = sql.statementBuilder()
                .query(query)
                .queryTimeout(QUERY_TIMEOUT_MS, TimeUnit.MILLISECONDS)
                .build();

            TransactionOptions txOptions = new TransactionOptions()
                .readOnly(true)
                .timeoutMillis(TXN_TIMEOUT_MS);

            return client.transactions().runInTransaction(tx -> {
                // The number and order of args must match the placeholders in the query text.
                try (ResultSet<SqlRow> rs = sql.execute(tx, statement, args)) {
                    return HelperUtils.formatQueryResults(rs, query);
                }
            }, txOptions);

        } catch (Exception e) {
            return McpResponse.error(String.format(
                "Query execution failed%n" +
                "Query: %s%n" +
                "Error: %s",
                query, e.getMessage()
            ));
        }
    }

    // ==================== MCP Handler Implementations ====================

    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleListTables(
            McpAsyncServerExchange exchange,
            Map<String, Object> arguments) {

        // fromCallable defers the blocking lookup until subscription; any exception it throws
        // becomes an error result prefixed "Tool execution failed: ".
        return Mono.fromCallable(() -> {
            McpResponse response = listAllDatabaseTables();
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error -> {
            return Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage()));
        });
    }

    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleGetTableSchema(
            McpAsyncServerExchange exchange,
            Map<String, Object> arguments) {

        // Validation here runs eagerly, before any Mono is built, so a missing or malformed name
        // returns an already completed error result without touching the cache.
        String tableName = (String) arguments.get("tableName");
        if (tableName == null || tableName.isBlank()) {
            return Mono.just(McpResponseConverter.createErrorResult(
                new IllegalArgumentException("Missing required parameter: tableName"))
            );
        }

        String sanitizedName = tableName.trim().toUpperCase();

        if (!VALID_NAME_PATTERN.matcher(sanitizedName).matches()) {
            return Mono.just(McpResponseConverter.createErrorResult(
                new IllegalArgumentException(String.format(
                "Invalid table name format: '%s'%n" +
                "Only alphanumeric characters, underscores, and dots are allowed.%n" +
                "Examples: PERSON, PUBLIC.PERSON, MY_TABLE_123",
                tableName
            ))));
        }

        // The lookup goes through the shared cache holder, queried with the sanitized name rather
        // than the caller's text.
        SchemaCache schemaCache = SchemaCacheHolder.getInstance();

        return Mono.fromFuture(schemaCache.getSchema(sanitizedName))
            .map(McpResponseConverter::toCallToolResult)
            .onErrorResume(error -> {
                // Mono.fromFuture unwraps a CompletionException, so a SchemaLoadException arrives
                // bare or as its cause. Its prepared response is returned without the generic
                // "Tool execution failed" prefix.
                Throwable cause = error instanceof CompletionException ? error.getCause() : error;
                if (cause instanceof SchemaLoadException) {
                    SchemaLoadException schemaError = (SchemaLoadException) cause;
                    return Mono.just(McpResponseConverter.toCallToolResult(schemaError.getErrorResponse()));
                }

                // Any other failure gets the generic prefix with the outer error's message.
                return Mono.just(McpResponseConverter.createErrorResult(
                    "Tool execution failed: " + error.getMessage()));
            });
    }

    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleListSystemViews(
            McpAsyncServerExchange exchange,
            Map<String, Object> arguments) {

        return Mono.fromCallable(() -> {
            McpResponse response = listAllSystemViews();
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error -> {
            return Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage()));
        });
    }

    @RateLimited
    public static Mono<McpSchema.CallToolResult> handleGetSystemViewSchema(
            McpAsyncServerExchange exchange,
            Map<String, Object> arguments) {

        // The name is read inside the callable, so a missing one is thrown and reported as "Tool
        // execution failed: Missing required parameter: viewName", unlike handleGetTableSchema,
        // which returns its error directly.
        return Mono.fromCallable(() -> {
            String viewName = (String) arguments.get("viewName");
            if (viewName == null || viewName.isBlank()) {
                throw new IllegalArgumentException("Missing required parameter: viewName");
            }
            McpResponse response = getSystemViewSchemaDefinition(viewName);
            return McpResponseConverter.toCallToolResult(response);
        }).onErrorResume(error -> {
            return Mono.just(McpResponseConverter.createErrorResult(
                "Tool execution failed: " + error.getMessage()));
        });
    }

}
