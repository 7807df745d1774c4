// Stand-in for the databaseconnector library, which no registry serves: a table's name and columns.
package databaseconnector.api.sql;

import databaseconnector.api.Column;

import java.util.List;

public class SQLTable {
    private final String name;
    private final List<Column> columns;

    public SQLTable(final String name, final List<Column> columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public List<Column> getColumns() {
        return columns;
    }
}
