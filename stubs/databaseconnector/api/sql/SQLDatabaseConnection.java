// Stand-in for the databaseconnector library, which no registry serves: reads and writes the rows of
// a database over JDBC. Tables and columns are created quoted, so they keep the names the schema spells.
package databaseconnector.api.sql;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SQLDatabaseConnection implements DatabaseConnection {
    public static class Row {
        private final Map<Column, Value> values;
        private final SQLTable table;

        public Row(final Map<Column, Value> values, final SQLTable table) {
            this.values = values;
            this.table = table;
        }

        public SQLTable getTable() {
            return table;
        }

        public Set<Column> getColumns() {
            return values.keySet();
        }

        public Optional<Value> get(final Column column) {
            return Optional.ofNullable(values.get(column));
        }
    }

    private final Connection connection;

    public SQLDatabaseConnection(final String url) {
        try {
            this.connection = DriverManager.getConnection(url);
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    public boolean isInitiated(final SQLSchema schema) {
        final Set<String> tableNames = tableNames();
        return schema.getTables().stream().allMatch(table -> tableNames.contains(table.getName()));
    }

    public void init(final SQLSchema schema) {
        schema.getTables().forEach(table -> execute(String.format("CREATE TABLE IF NOT EXISTS %s (%s)",
                quote(table.getName()),
                table.getColumns()
                        .stream()
                        .map(column -> quote(column.getName()) + " " + column.getDatatype())
                        .collect(Collectors.joining(", "))), List.of()));
    }

    public Stream<Row> read(final Predicate<Row> predicate) {
        return rows(predicate).keySet().stream();
    }

    public void insert(final Row row) {
        final List<Column> columns = new ArrayList<>(row.getColumns());
        execute(String.format("INSERT INTO %s (%s) VALUES (%s)",
                quote(row.getTable().getName()),
                columns.stream().map(column -> quote(column.getName())).collect(Collectors.joining(", ")),
                columns.stream().map(column -> "?").collect(Collectors.joining(", "))), values(row, columns));
    }

    public void delete(final Predicate<Row> predicate) {
        rows(predicate).forEach((row, rowId) ->
                execute(String.format("DELETE FROM %s WHERE _ROWID_ = ?", quote(row.getTable().getName())), List.of(rowId)));
    }

    public void update(final Row newValues, final Predicate<Row> predicate) {
        final List<Column> columns = new ArrayList<>(newValues.getColumns());
        final String assignments = columns.stream()
                .map(column -> quote(column.getName()) + " = ?")
                .collect(Collectors.joining(", "));
        rows(predicate).forEach((row, rowId) -> {
            final List<Object> parameters = values(newValues, columns);
            parameters.add(rowId);
            execute(String.format("UPDATE %s SET %s WHERE _ROWID_ = ?", quote(row.getTable().getName()), assignments), parameters);
        });
    }

    private static String quote(final String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }

    private static List<Object> values(final Row row, final List<Column> columns) {
        return columns.stream().map(column -> row.get(column).map(Value::get).orElse(null)).collect(Collectors.toList());
    }

    private void execute(final String sql, final List<?> parameters) {
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int index = 0; index < parameters.size(); index++) {
                statement.setObject(index + 1, parameters.get(index));
            }
            statement.executeUpdate();
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    private Set<String> tableNames() {
        try (ResultSet tables = connection.getMetaData().getTables(null, connection.getSchema(), null, null)) {
            final Set<String> tableNames = new HashSet<>();
            while (tables.next()) {
                tableNames.add(tables.getString("TABLE_NAME"));
            }
            return tableNames;
        } catch (SQLException exception) {
            throw new IllegalStateException(exception);
        }
    }

    // Every row of the database that the predicate accepts, with its row id
    private Map<Row, Long> rows(final Predicate<Row> predicate) {
        final Map<Row, Long> rows = new LinkedHashMap<>();
        for (final String tableName : tableNames()) {
            try (Statement statement = connection.createStatement();
                 ResultSet resultSet = statement.executeQuery("SELECT _ROWID_, * FROM " + quote(tableName))) {
                final ResultSetMetaData metaData = resultSet.getMetaData();
                final List<Column> columns = new ArrayList<>();
                for (int index = 2; index <= metaData.getColumnCount(); index++) {
                    columns.add(new Column(metaData.getColumnName(index), metaData.getColumnTypeName(index)));
                }
                final SQLTable table = new SQLTable(tableName, columns);
                while (resultSet.next()) {
                    final Map<Column, Value> values = new LinkedHashMap<>();
                    for (int index = 0; index < columns.size(); index++) {
                        final String value = resultSet.getString(index + 2);
                        values.put(columns.get(index), value == null ? null : new Value(value));
                    }
                    final Row row = new Row(values, table);
                    if (predicate.test(row)) {
                        rows.put(row, resultSet.getLong(1));
                    }
                }
            } catch (SQLException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return rows;
    }
}
