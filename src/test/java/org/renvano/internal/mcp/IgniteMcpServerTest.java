/*
 * Checks the tools end to end against one embedded Ignite node, started and initialised once for
 * the class in a temporary directory. Most tests take the specs from toolSpecifications, keyed by
 * tool name, and call a handler directly with a null exchange, blocking on its Mono. One test
 * starts the server as a child process and speaks JSON-RPC over its pipes. The node and the
 * in-process tool state persist across tests, so order matters: listsTables runs first to see an
 * empty database, tests without @Order run in between, and the rate limit test runs last.
 */
package org.renvano.internal.mcp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.ignite.IgniteServer;
import org.apache.ignite.InitParameters;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.renvano.internal.mcp.audit.AuditInterceptor;

/**
 * Calls the tools that the start builds, as the MCP server would, against a real node.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class IgniteMcpServerTest {
    /**
     * IF NOT EXISTS lets each test create PERSON, whichever test ran first.
     */
    private static final String CREATE_PERSON = "CREATE TABLE IF NOT EXISTS PERSON (ID INT PRIMARY KEY, NAME VARCHAR)";

    @TempDir
    static Path dir;

    private static IgniteServer node;
    private static Map<String, McpServerFeatures.AsyncToolSpecification> tools;

    @BeforeAll
    static void startNode() throws Exception {
        Path config = Files.writeString(dir.resolve("ignite-config.conf"), "ignite { }");
        node = IgniteServer.start("node1", config, dir.resolve("work"));
        node.initCluster(InitParameters.builder().metaStorageNodes(node).clusterName("test").build());

        // toMap throws on a duplicate key, so this also checks that the tool names are unique.
        tools = IgniteMcpServer.toolSpecifications(McpJsonDefaults.getMapper()).stream()
            .collect(Collectors.toMap(spec -> spec.tool().name(), spec -> spec));
    }

    @AfterAll
    static void stopNode() {
        node.shutdown();
    }

    private static McpSchema.CallToolResult call(String tool, Map<String, Object> arguments) {
        // The handlers run with a null exchange; block() waits on the test thread for the one
        // result.
        return tools.get(tool).callHandler()
            .apply(null, new McpSchema.CallToolRequest(tool, arguments))
            .block();
    }

    private static String text(McpSchema.CallToolResult result) {
        return ((McpSchema.TextContent) result.content().get(0)).text();
    }

    private static void sql(String statement) {
        // Null is passed as the transaction, and closing the result set releases it.
        node.api().sql().execute(null, statement).close();
    }

    @Test
    @Order(1)
    void listsTables() {
        McpSchema.CallToolResult empty = call("list_all_database_tables", Map.of());
        assertFalse(empty.isError());
        // Passes only while PERSON does not exist yet, which is why this test has order 1.
        assertTrue(text(empty).startsWith("No tables found in the database"), text(empty));

        sql(CREATE_PERSON);
        McpSchema.CallToolResult listed = call("list_all_database_tables", Map.of());
        assertFalse(listed.isError());
        assertTrue(text(listed).contains("PERSON"), text(listed));
    }

    @Test
    void getsTableSchemaThroughAnyNameForm() {
        sql(CREATE_PERSON);
        for (String name : new String[] {"PERSON", " public.person ", "PUBLIC.PERSON"}) {
            McpSchema.CallToolResult result = call("get_table_schema_definition", Map.of("tableName", name));
            assertFalse(result.isError(), text(result));
            // PERSON has two columns, ID and NAME, so every name form, padded or in any case, is
            // expected to yield two rows.
            assertTrue(text(result).endsWith("Rows: 2"), text(result));
        }
    }

    @Test
    void tableSchemaRejectsMissingBadAndUnknownNames() {
        assertError("✗ Missing required parameter: tableName", call("get_table_schema_definition", Map.of()));
        assertError("✗ Invalid table name format: 'PER SON'", call("get_table_schema_definition", Map.of("tableName", "PER SON")));
        assertError("Table 'ADDRESS' not found", call("get_table_schema_definition", Map.of("tableName", "address")));

        // The error was not cached, so the table is found once it exists.
        sql("CREATE TABLE ADDRESS (ID INT PRIMARY KEY)");
        assertFalse(call("get_table_schema_definition", Map.of("tableName", "address")).isError());
    }

    @Test
    void listsSystemViews() {
        McpSchema.CallToolResult result = call("list_all_system_views", Map.of());
        assertFalse(result.isError());
        // The pipes on both sides match TABLE_COLUMNS as a whole value, not as part of a longer
        // view name.
        assertTrue(text(result).contains("| TABLE_COLUMNS |"), text(result));
    }

    @Test
    void systemViewSchemaRejectsMissingAndBadNames() {
        // A blank name counts as missing; this tool reports it under a different prefix from the
        // table tool.
        assertError("✗ Tool execution failed: Missing required parameter: viewName",
            call("get_system_view_schema_definition", Map.of("viewName", " ")));
        assertError("Invalid view name format: 'TABLES;'",
            call("get_system_view_schema_definition", Map.of("viewName", "TABLES;")));
    }

    @Test
    void auditsEachCallOnce() {
        List<String> records = new ArrayList<>();
        // Collects the raw messages sent to the java.util.logging logger named after
        // AuditInterceptor.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                records.add(record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(AuditInterceptor.class.getName());
        logger.addHandler(handler);
        try {
            call("get_table_schema_definition", Map.of("tableName", "a-b"));
        } finally {
            // Removed in finally so that no other test's records are captured.
            logger.removeHandler(handler);
        }

        // One call gives exactly one record, and the bad name a-b yields an error result rather
        // than a failed Mono.
        assertEquals(1, records.size(), records.toString());
        assertTrue(records.get(0).matches("AUDIT tool=get_table_schema_definition arguments=\\{tableName=a-b} "
            + "outcome=error durationMs=\\d+"), records.get(0));
    }

    @Test
    @Timeout(60)
    void serverAnswersOverStdio() throws Exception {
        // Launches the server class on the test's own JVM and class path; stderr is discarded so
        // that stdout holds only protocol lines.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-cp", System.getProperty("java.class.path"), IgniteMcpServer.class.getName())
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start();
        PrintStream in = new PrintStream(server.getOutputStream(), true, StandardCharsets.UTF_8);
        BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8));

        in.println("{\"jsonrpc\":\"2.0\",\"id\":1,\"method\":\"initialize\",\"params\":{\"protocolVersion\":\"2024-11-05\","
            + "\"capabilities\":{},\"clientInfo\":{\"name\":\"test\",\"version\":\"1\"}}}");
        // Each JSON-RPC message is one line, so one readLine reads the initialize response, which
        // advertises tools.
        assertTrue(out.readLine().contains("\"tools\":{"));
        // A notification has no id and gets no reply, so the next line read is the tools/list
        // response.
        in.println("{\"jsonrpc\":\"2.0\",\"method\":\"notifications/initialized\"}");
        in.println("{\"jsonrpc\":\"2.0\",\"id\":2,\"method\":\"tools/list\"}");
        String listed = out.readLine();
        for (String tool : tools.keySet()) {
            assertTrue(listed.contains("\"name\":\"" + tool + "\""), listed);
        }
        in.println("{\"jsonrpc\":\"2.0\",\"id\":3,\"method\":\"tools/call\",\"params\":{\"name\":\"list_all_system_views\","
            + "\"arguments\":{}}}");
        assertTrue(out.readLine().contains("| SYSTEM_VIEW_COLUMNS |"));

        // Closing stdin gives the server end of stream, which releases its latch and exits it;
        // @Timeout bounds the wait if it hangs.
        in.close();
        assertEquals(0, server.waitFor());
    }

    /**
     * Runs last: it spends the whole minute's quota of list_all_system_views.
     */
    @Test
    @Order(Integer.MAX_VALUE)
    void warnsNearTheRateLimitThenRefuses() {
        String warning = null;
        McpSchema.CallToolResult result = call("list_all_system_views", Map.of());
        // One call before the loop and up to 60 inside it: with a fresh quota the first 60 are
        // allowed and the 61st is refused, while earlier calls in the same minute only end the
        // loop sooner.
        for (int i = 0; i < 60 && !result.isError(); i++) {
            if (text(result).contains("Rate limit warning")) {
                // Keeps the latest warning, which comes from the last allowed call, the one with 0
                // remaining.
                warning = text(result);
            }
            result = call("list_all_system_views", Map.of());
        }

        assertTrue(warning != null && warning.endsWith("Rate limit warning: 0 of 60 queries remaining this minute."), warning);
        // The wait is rounded up to whole seconds and is at most the 60-second window.
        assertTrue(text(result).matches("✗ Rate limit exceeded: 60 queries per minute allowed\\. "
            + "Please retry in ([1-5]?[0-9]|60) seconds\\."), text(result));
    }

    private static void assertError(String expectedStart, McpSchema.CallToolResult result) {
        assertTrue(result.isError());
        assertTrue(text(result).startsWith(expectedStart), text(result));
    }
}
