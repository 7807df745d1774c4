/*
 * Streams a JSON array with one object for each schema table whose name matches the optional table
 * regex. Each object holds the table name, its columns with their types, its rows, and a row count
 * written as a decimal string. When count_only is true the entries array stays empty and only the
 * count is filled in. The writer flushes each part as soon as it is written, so rows go out while
 * the connection's stream is still being read. Both error responses come from the two checks at
 * the top, before any output is written.
 */
package service.database.command;

import com.google.gson.stream.JsonWriter;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;
import databaseconnector.api.sql.SQLTable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.SQLDatabaseService;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;

public class QueryDatabase extends AbstractDatabaseCommand {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);

        try {
            // Check if the database is initiated
            this.checkDatabaseInitiated();
            // Get the database connection
            final SQLDatabaseConnection databaseConnection = this.getDatabaseConnection();

            // Get the 'table' search parameter value
            final Pattern tablePattern = getTablePattern(req);

            // Get the 'count_only' search parameter value
            boolean countOnly = false;
            // Only the exact lowercase string "true" turns counting mode on; values such as "TRUE"
            // or "1" keep full output.
            if (req.getParameterMap().containsKey("count_only")) {
                final String value = URLDecoder.decode(req.getParameter("count_only"), StandardCharsets.UTF_8);
                if (value.equals("true")) {
                    countOnly = true;
                }
            }
            // Set status code
            resp.setStatus(HttpServletResponse.SC_OK);
            // Fill table names set with all tables which match the table parameter pattern
            final Set<String> tableNames = new HashSet<>();
            // The set drops duplicate names and keeps no order, so tables come out in no fixed
            // order.
            final Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
            assert schema.isPresent();
            schema.get().getTables().forEach(sqlTable -> {
                final Matcher tableMatcher = tablePattern.matcher(sqlTable.getName());
                // matches() needs the whole name to match: the pattern "user" selects "USER" or
                // "user" but not "users", while "user.*" selects all three.
                if (tableMatcher.matches()) {
                    tableNames.add(sqlTable.getName());
                }
            });

            final JsonWriter writer = new JsonWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
            writer.beginArray();
            writer.flush();
            // Copied into a final local because the lambdas below can capture only effectively
            // final variables.
            final boolean finalCountOnly = countOnly;
            tableNames.forEach(tableName -> {
                try {
                    writer.beginObject();
                    writer.name("table").value(tableName);
                    writer.flush();
                    // Print columns of table
                    writer.name("columns").beginArray();
                    writer.flush();
                    // Looks the table up again by name, since the set keeps only names.
                    final Optional<SQLTable> table = schema.get()
                            .getTables()
                            .stream()
                            .filter(sqlTable -> sqlTable.getName().equalsIgnoreCase(tableName))
                            .findAny();
                    assert table.isPresent();
                    table.get().getColumns().forEach(column -> {
                        try {
                            writer.beginObject();
                            writer.name("name").value(column.getName());
                            writer.name("type").value(column.getDatatype());
                            writer.endObject();
                            writer.flush();
                        } catch (IOException e) {
                            // forEach lambdas cannot throw IOException, so it is wrapped in a
                            // RuntimeException; that exception is not caught by the handlers at
                            // the end of doGet.
                            throw new RuntimeException(e);
                        }
                    });
                    writer.endArray();
                    writer.flush();

                    // Print entries of table
                    final BigInteger[] entries = new BigInteger[]{BigInteger.ZERO};
                    // Reads every row whose table name equals this table ignoring case.
                    final Stream<SQLDatabaseConnection.Row> rowStream = databaseConnection.read(row -> row.getTable().getName().equalsIgnoreCase(tableName));
                    writer.name("entries").beginArray();
                    writer.flush();
                    rowStream.forEach(row -> {
                        // A one-element array lets this lambda raise the count, which a captured
                        // local could not do; BigInteger keeps the count exact beyond the range of
                        // long.
                        entries[0] = entries[0].add(BigInteger.ONE);
                        // Each row is counted whether or not it is written, so "rows" has the same
                        // value in both modes.
                        if (!finalCountOnly) {
                            try {
                                writer.beginObject();
                                row.getColumns().forEach(column -> {
                                    final Optional<DatabaseConnection.Value> value = row.get(column);
                                    // Columns without a value are left out of the row object
                                    // rather than written as null.
                                    if (value.isPresent()) {
                                        try {
                                            writer.name(column.getName()).value(value.get().get());
                                        } catch (IOException e) {
                                            throw new RuntimeException(e);
                                        }
                                    }
                                });
                                writer.endObject();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    });
                    writer.endArray();

                    // Written after the entries, so it counts the rows already streamed; for three
                    // rows it is the string "3".
                    writer.name("rows").value(entries[0].toString());
                    writer.flush();
                    writer.endObject();
                    writer.flush();
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            writer.endArray();
            writer.flush();
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (DatabaseNotInitiatedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    public static String getCommand() {
        return "/command/database/query";
    }
}
