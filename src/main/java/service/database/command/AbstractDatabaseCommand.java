/*
 * Shared helpers for the database command servlets. Each one reads the connection and schema held
 * by SQLDatabaseService and reports failure as a checked exception, which the subclasses turn into
 * HTTP status codes. getDatabaseConnection refuses to hand out a connection while the service flag
 * is down. checkDatabaseInitiated builds on it and also requires the connection to report the
 * schema as initialised. getTableParameter and getColumnValuesParameter turn names from a request
 * into schema tables and columns by case-insensitive matching, and RowMatcher tests stored rows
 * against the resulting column-to-value map.
 */
package service.database.command;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;
import databaseconnector.api.sql.SQLTable;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import service.command.AbstractCommand;
import service.database.SQLDatabaseService;
import service.database.exception.ColumnNotExistsException;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;
import service.database.exception.EmptyRecordException;
import service.database.exception.UnknownTableException;

public abstract class AbstractDatabaseCommand extends AbstractCommand {
    /**
     * Matches a row when it belongs to the same table and, for every column in the map, the row
     * has a column of that name with an equal value; an empty map matches every row of the table.
     */
    protected static class RowMatcher implements Predicate<SQLDatabaseConnection.Row> {
        private final Map<Column, DatabaseConnection.Value> values;
        private final SQLTable table;

        public RowMatcher(final Map<Column, DatabaseConnection.Value> values,
                          final SQLTable table) {
            assert values != null;
            assert table != null;
            this.values = values;
            this.table = table;
        }

        @Override
        public boolean test(SQLDatabaseConnection.Row row) {
            // Table names are compared ignoring case, so a row of "Users" counts as belonging to
            // table "users".
            if (!this.table.getName().equalsIgnoreCase(row.getTable().getName())) {
                return false;
            }
            return this.values.entrySet()
                    .stream()
                    .allMatch(columnValueEntry -> {
                        final Optional<Column> column = row.getColumns()
                                .stream()
                                .filter(rowColumn -> rowColumn.getName().equalsIgnoreCase(columnValueEntry.getKey().getName()))
                                .findAny();
                        // A map column that the row lacks, or for which the row holds no value,
                        // makes the row fail, so a missing value never matches a requested one.
                        if (!column.isPresent()) {
                            return false;
                        }
                        if (!row.get(column.get()).isPresent()) {
                            return false;
                        }
                        // Uses Objects.equals, so the equals method of Value decides whether two
                        // values match.
                        return Objects.equals(columnValueEntry.getValue(), row.get(column.get()).get());
                    });
        }
    }

    /**
     * Throws when the service is not running; past that check the connection is expected to be
     * present, because start raises the flag only after a connection has been set.
     */
    protected SQLDatabaseConnection getDatabaseConnection()
            throws DatabaseRoleNotActivatedException {
        if (!SQLDatabaseService.isRunning()) {
            throw new DatabaseRoleNotActivatedException("Database role is not activated");
        }
        final Optional<SQLDatabaseConnection> databaseConnection = SQLDatabaseService.getDatabaseConnection();
        assert databaseConnection.isPresent();
        return databaseConnection.get();
    }

    /**
     * getDatabaseConnection runs inside this check, so a stopped service reports
     * DatabaseRoleNotActivatedException rather than DatabaseNotInitiatedException.
     */
    protected void checkDatabaseInitiated()
            throws DatabaseNotInitiatedException, DatabaseRoleNotActivatedException {
        Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
        assert schema.isPresent();
        if (!this.getDatabaseConnection().isInitiated(schema.get())) {
            throw new DatabaseNotInitiatedException("Database is not initiated");
        }
    }

    /**
     * Picks any schema table whose name equals tableName ignoring case; a name with no match
     * throws UnknownTableException, whose message quotes the name as given.
     */
    protected SQLTable getTableParameter(final String tableName)
            throws UnknownTableException {
        final Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
        assert schema.isPresent();
        Optional<SQLTable> table = schema.get()
                .getTables()
                .stream()
                .filter(sqlTable -> sqlTable.getName().equalsIgnoreCase(tableName))
                .findAny();
        if (!table.isPresent()) {
            throw new UnknownTableException(String.format("Unknown table: '%s'", tableName));
        }
        return table.get();
    }

    /**
     * Defaults to ".*", which matches every table name. A given table parameter is URL-decoded and
     * compiled as a case-insensitive regular expression, so a malformed pattern makes
     * Pattern.compile throw PatternSyntaxException.
     */
    protected Pattern getTablePattern(final HttpServletRequest req) {
        Pattern tablePattern = Pattern.compile(".*", Pattern.CASE_INSENSITIVE);
        if (req.getParameterMap().containsKey("table")) {
            final String pattern = URLDecoder.decode(req.getParameter("table"), StandardCharsets.UTF_8);
            if (pattern != null) {
                tablePattern = Pattern.compile(pattern, Pattern.CASE_INSENSITIVE);
            }
        }
        return tablePattern;
    }

    /**
     * Checks every name before building the map, so the exception lists all unknown columns at
     * once, for example "Unknown columns: [foo, bar]".
     */
    protected Map<Column, DatabaseConnection.Value> getColumnValuesParameter(Map<String, String> values,
                                                                             SQLTable table)
            throws ColumnNotExistsException, EmptyRecordException {
        final List<String> unknownColumnNames = new ArrayList<>();
        values.keySet().forEach(columnName -> {
            if (table.getColumns().stream().noneMatch(column -> column.getName().equalsIgnoreCase(columnName))) {
                unknownColumnNames.add(columnName);
            }
        });
        if (!unknownColumnNames.isEmpty()) {
            throw new ColumnNotExistsException(String.format("Unknown columns: %s", unknownColumnNames));
        }
        final Map<Column, DatabaseConnection.Value> columnValueMap = new HashMap<>();
        // Each name is resolved to the table's own Column object, so the map keys carry the
        // schema's spelling and type rather than the request's.
        values.forEach((columnName, value) -> {
            Optional<Column> columnOptional = table
                    .getColumns()
                    .stream()
                    .filter(column -> column.getName().equalsIgnoreCase(columnName))
                    .findAny();
            // Holds because the loop above has already rejected any name without a matching
            // column.
            assert columnOptional.isPresent();
            columnValueMap.put(columnOptional.get(), new DatabaseConnection.Value(value));
        });
        // Rejects the record when every value is empty; allMatch is true on an empty map, so a
        // request with no columns at all also throws EmptyRecordException.
        if (columnValueMap.values().stream().allMatch(value -> value.get().isEmpty())) {
            throw new EmptyRecordException("The given record is empty");
        }
        return columnValueMap;
    }
}
