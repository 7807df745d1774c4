/*
 * Answers GET with the stored data as a downloadable SQL script. For each schema table whose name
 * fits the request's table pattern, it writes one CREATE TABLE line built from the schema's
 * columns, then one INSERT line per stored row of that table. Table definitions come from the
 * schema held by SQLDatabaseService, and rows come from the connection. A missing role gives 501
 * and an uninitialised database gives 500, each with the exception's message as the body.
 */
package service.database.command;

import databaseconnector.api.Column;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;
import databaseconnector.api.sql.SQLTable;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.SQLDatabaseService;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;

public class ExportDatabase extends AbstractDatabaseCommand {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);
        try {
            this.checkDatabaseInitiated();
            final SQLDatabaseConnection databaseConnection = this.getDatabaseConnection();
            final Pattern tablePattern = getTablePattern(req);
            final Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
            assert schema.isPresent();

            // Status and headers are set only after the checks above pass, so the catch blocks can
            // still set an error status on a response that has no output yet.
            resp.setStatus(HttpServletResponse.SC_OK);
            resp.setContentType("application/sql");
            resp.setHeader("Content-Disposition", "attachment; filename=\"database.sql\"");
            final PrintWriter writer = new PrintWriter(new OutputStreamWriter(resp.getOutputStream(), StandardCharsets.UTF_8));
            for (final SQLTable table : schema.get().getTables()) {
                // matches() needs the whole name to fit: the pattern "bo.*" keeps book and skips
                // author.
                if (!tablePattern.matcher(table.getName()).matches()) {
                    continue;
                }
                // Names are written unquoted with the schema's datatypes, e.g. "CREATE TABLE book
                // (title VARCHAR(100), pages INT);".
                writer.printf("CREATE TABLE %s (%s);%n", table.getName(), table.getColumns()
                        .stream()
                        .map(column -> column.getName() + " " + column.getDatatype())
                        .collect(Collectors.joining(", ")));
                // A row belongs to this table when its table name equals the schema's name
                // ignoring case.
                databaseConnection.read(row -> row.getTable().getName().equalsIgnoreCase(table.getName())).forEach(row -> {
                    // The INSERT column list follows the row's own columns, in the same order as
                    // the value list built next.
                    final String columnNames = row.getColumns()
                            .stream()
                            .map(Column::getName)
                            .collect(Collectors.joining(", "));
                    // Each value is single-quoted with inner quotes doubled, so O'Brien becomes
                    // 'O''Brien'; a column with no value is written as NULL.
                    final String values = row.getColumns()
                            .stream()
                            .map(column -> row.get(column)
                                    .map(value -> "'" + value.get().replace("'", "''") + "'")
                                    .orElse("NULL"))
                            .collect(Collectors.joining(", "));
                    writer.printf("INSERT INTO %s (%s) VALUES (%s);%n", table.getName(), columnNames, values);
                });
            }
            // The PrintWriter buffers through the OutputStreamWriter, so without this flush the
            // script may never reach the response.
            writer.flush();
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (DatabaseNotInitiatedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    /**
     * Path this servlet answers on; the tests reach it as GET /command/database/export.
     */
    public static String getCommand() {
        return "/command/database/export";
    }
}
