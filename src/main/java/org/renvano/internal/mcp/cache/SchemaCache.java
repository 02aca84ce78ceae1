package org.renvano.internal.mcp.cache;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.McpResponse;
import org.renvano.internal.mcp.exception.SchemaLoadException;
import org.renvano.internal.mcp.tools.SchemaDiscovery;

/**
 * Keeps successful table schema responses for a few minutes, keyed by upper-cased table name.
 */
public class SchemaCache {
    private static final IgniteLogger LOG = Loggers.forClass(SchemaCache.class);
    /**
     * After this a cached schema is loaded again, so a changed table is seen.
     */
    private static final long TTL_MS = TimeUnit.MINUTES.toMillis(5);

    private final Map<String, Entry> entries = new ConcurrentHashMap<>();

    private static class Entry {
        final McpResponse response;
        final long loadedAt = System.currentTimeMillis();

        Entry(McpResponse response) {
            this.response = response;
        }
    }

    /**
     * Returns the cached schema, or loads it off the caller's thread. An error response is not
     * kept: it fails the future with a {@link SchemaLoadException} that carries it.
     */
    public CompletableFuture<McpResponse> getSchema(String tableName) {
        Entry entry = entries.get(tableName);
        if (entry != null && System.currentTimeMillis() - entry.loadedAt < TTL_MS) {
            return CompletableFuture.completedFuture(entry.response);
        }

        return CompletableFuture.supplyAsync(() -> {
            McpResponse response = SchemaDiscovery.getTableSchemaDefinition(tableName);
            if (response.isError()) {
                throw new SchemaLoadException(response);
            }
            LOG.debug("Schema of '{}' cached", tableName);
            entries.put(tableName, new Entry(response));
            return response;
        });
    }
}
