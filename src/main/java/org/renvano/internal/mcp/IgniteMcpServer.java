/*
 * Runs the schema discovery tools as an MCP server. main wraps stdin so that end of stream
 * releases a latch. It then builds an async server on the stdio transport, using that stream and
 * System.out, and advertises the tools capability with the specs from toolSpecifications; after
 * that it blocks on the latch and exits. toolSpecifications installs the audit interceptor in
 * ToolRegistryUtils before any spec is built. Each spec pairs a tool definition (name,
 * description, JSON input schema) with a call handler that ToolRegistryUtils makes from a named
 * method of SchemaDiscovery.
 */
package org.renvano.internal.mcp;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.apache.ignite.internal.logger.IgniteLogger;
import org.apache.ignite.internal.logger.Loggers;
import org.renvano.internal.mcp.audit.AuditInterceptor;
import org.renvano.internal.mcp.tools.SchemaDiscovery;
import org.renvano.internal.mcp.utils.ToolRegistryUtils;

/**
 * Starts the MCP server over stdio with the schema discovery tools. Stdout carries only protocol
 * messages; logs go to stderr.
 */
public class IgniteMcpServer {
    private static final IgniteLogger LOG = Loggers.forClass(IgniteMcpServer.class);

    /**
     * JSON schema of an object with no properties, for the two listing tools that take no
     * arguments.
     */
    private static final String NO_ARGUMENTS = "{\"type\":\"object\",\"properties\":{}}";

    public static void main(String[] args) throws Exception {
        McpJsonMapper jsonMapper = McpJsonDefaults.getMapper();

        // The transport ends its session when stdin closes; the shared client's threads would
        // keep the process alive, so it exits then.
        CountDownLatch stdinClosed = new CountDownLatch(1);
        // FilterInputStream sends read(byte[]) through this three-argument read, so both bulk
        // forms see end of stream here.
        InputStream stdin = new FilterInputStream(System.in) {
            @Override
            public int read(byte[] buffer, int offset, int length) throws IOException {
                int count = super.read(buffer, offset, length);
                // A negative count is end of stream; a read after that counts the latch down
                // again, which a latch already at zero ignores.
                if (count < 0) {
                    stdinClosed.countDown();
                }
                return count;
            }
        };

        // The built server is not stored; the process stays up because main waits on the latch
        // below.
        McpServer.async(new StdioServerTransportProvider(jsonMapper, stdin, System.out))
            .serverInfo("ignite-mcp-server", "1.0.0")
            .capabilities(McpSchema.ServerCapabilities.builder().tools(true).build())
            .tools(toolSpecifications(jsonMapper))
            .build();

        LOG.info("MCP server started over stdio");
        // Blocks the main thread until the client closes stdin.
        stdinClosed.await();
        LOG.info("Stdin closed, MCP server stops");
        // The stdio test waits for this process and expects status 0.
        System.exit(0);
    }

    /**
     * Builds the four tools. The audit interceptor is set first, because handlers read it when
     * they are built.
     */
    public static List<McpServerFeatures.AsyncToolSpecification> toolSpecifications(McpJsonMapper jsonMapper)
            throws NoSuchMethodException {
        ToolRegistryUtils.setAuditInterceptor(new AuditInterceptor());

        return List.of(
            tool(jsonMapper, "list_all_database_tables", "handleListTables",
                "Lists all tables in the database.", NO_ARGUMENTS),
            tool(jsonMapper, "get_table_schema_definition", "handleGetTableSchema",
                "Shows the columns of a table.", requiredName("tableName", "Table name, e.g. PERSON or PUBLIC.PERSON")),
            tool(jsonMapper, "list_all_system_views", "handleListSystemViews",
                "Lists all system views.", NO_ARGUMENTS),
            tool(jsonMapper, "get_system_view_schema_definition", "handleGetSystemViewSchema",
                "Shows a system view and its columns.", requiredName("viewName", "System view name, e.g. TABLES"))
        );
    }

    /**
     * handlerMethodName names a method of SchemaDiscovery; the declared NoSuchMethodException goes
     * up unhandled through toolSpecifications to main, so startup fails.
     */
    private static McpServerFeatures.AsyncToolSpecification tool(
            McpJsonMapper jsonMapper, String name, String handlerMethodName, String description, String inputSchema)
            throws NoSuchMethodException {
        return McpServerFeatures.AsyncToolSpecification.builder()
            .tool(McpSchema.Tool.builder()
                .name(name)
                .description(description)
                .inputSchema(jsonMapper, inputSchema)
                .build())
            .callHandler(ToolRegistryUtils.getMcpAsyncServerExchangeMapMonoBiFunction(
                name, handlerMethodName, SchemaDiscovery.class))
            .build();
    }

    /**
     * For example, requiredName("viewName", "System view name, e.g. TABLES") gives an object
     * schema with one string property, viewName, carrying that description and listed in required.
     */
    private static String requiredName(String property, String description) {
        return String.format("{\"type\":\"object\",\"properties\":{\"%s\":{\"type\":\"string\",\"description\":\"%s\"}},"
            + "\"required\":[\"%s\"]}", property, description, property);
    }
}
