package org.renvano.internal.mcp.cache;

/**
 * Holds the one schema cache that all tool calls share.
 */
public class SchemaCacheHolder {
    private static final SchemaCache INSTANCE = new SchemaCache();

    public static SchemaCache getInstance() {
        return INSTANCE;
    }
}
