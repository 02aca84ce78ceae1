package org.renvano.internal.mcp.utils;

import java.util.ArrayList;
import java.util.List;

import org.apache.ignite.sql.ColumnMetadata;
import org.apache.ignite.sql.ResultSet;
import org.apache.ignite.sql.SqlRow;
import org.renvano.internal.mcp.McpResponse;

/**
 * Formats query results as text.
 */
public class HelperUtils {
    /**
     * Starts the last line of a formatted result, which is followed by the row count.
     */
    static final String ROW_COUNT_LABEL = "Rows: ";

    /**
     * Reads every row of the result set into a success response: the query, the column names,
     * one line per row with its values separated by " | ", and the row count.
     */
    public static McpResponse formatQueryResults(ResultSet<SqlRow> rs, String query) {
        List<String> names = new ArrayList<>();
        for (ColumnMetadata column : rs.metadata().columns()) {
            names.add(column.name());
        }

        StringBuilder text = new StringBuilder()
            .append("Query: ").append(query).append(System.lineSeparator())
            .append(String.join(" | ", names)).append(System.lineSeparator());

        int rows = 0;
        while (rs.hasNext()) {
            SqlRow row = rs.next();
            List<String> values = new ArrayList<>();
            for (int i = 0; i < row.columnCount(); i++) {
                values.add(String.valueOf((Object) row.value(i)));
            }
            text.append(String.join(" | ", values)).append(System.lineSeparator());
            rows++;
        }

        return McpResponse.success(text.append(ROW_COUNT_LABEL).append(rows).toString());
    }
}
