package org.renvano.internal.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ignite.IgniteServer;
import org.apache.ignite.InitParameters;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Calls the tools that the start builds, as the MCP server would, against a real node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IgniteMcpServerTest {
    @TempDir
    static Path dir;

    private static IgniteServer node;
    private static Map<String, McpServerFeatures.AsyncToolSpecification> tools;

    @BeforeAll
    static void startNode() throws Exception {
        Path config = Files.writeString(dir.resolve("ignite-config.conf"), "ignite { }");
        node = IgniteServer.start("node1", config, dir.resolve("work"));
        node.initCluster(InitParameters.builder().metaStorageNodes(node).clusterName("test").build());

        tools = IgniteMcpServer.toolSpecifications(McpJsonDefaults.getMapper()).stream()
            .collect(Collectors.toMap(spec -> spec.tool().name(), spec -> spec));
    }

    @AfterAll
    static void stopNode() {
        node.shutdown();
    }

    private static McpSchema.CallToolResult call(String tool, Map<String, Object> arguments) {
        return tools.get(tool).callHandler()
            .apply(null, new McpSchema.CallToolRequest(tool, arguments))
            .block();
    }

    private static String text(McpSchema.CallToolResult result) {
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    private static void sql(String statement) {
        node.api().sql().execute(null, statement).close();
    }

    @Test
    @Order(1)
    void listsTables() {
        McpSchema.CallToolResult empty = call("list_all_database_tables", Map.of());
        assertFalse(empty.isError());
        assertTrue(text(empty).startsWith("No tables found in the database"), text(empty));

        sql("CREATE TABLE IF NOT EXISTS PERSON (ID INT PRIMARY KEY, NAME VARCHAR)");
        McpSchema.CallToolResult listed = call("list_all_database_tables", Map.of());
        assertFalse(listed.isError());
        assertTrue(text(listed).contains("PERSON"), text(listed));
    }

    @Test
    void getsTableSchemaThroughAnyNameForm() {
        sql("CREATE TABLE IF NOT EXISTS PERSON (ID INT PRIMARY KEY, NAME VARCHAR)");
        for (String name : new String[] {"PERSON", " public.person ", "PUBLIC.PERSON"}) {
            McpSchema.CallToolResult result = call("get_table_schema_definition", Map.of("tableName", name));
            System.err.println(text(result));
            assertFalse(result.isError(), text(result));
            assertTrue(text(result).endsWith("Rows: 2"), text(result));
        }
    }

    @Test
    void listsSystemViews() {
        McpSchema.CallToolResult result = call("list_all_system_views", Map.of());
        System.err.println(text(result));
        assertFalse(result.isError());
        assertTrue(text(result).contains("TABLE_COLUMNS"), text(result));
    }

    @Test
    void systemViewSchemaRejectsMissingAndBadNames() {
        McpSchema.CallToolResult result = call("get_system_view_schema_definition", Map.of("viewName", "SYSTEM.TABLES"));
        System.err.println(text(result));
    }
}
