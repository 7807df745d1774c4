/*
 * Update request body: the table, oldRow giving the column values that pick rows, and newRow
 * giving the values to set on them.
 */
package service.database.request;

import java.util.Map;

public class UpdateRow {
    private String table;
    private Map<String, String> oldRow;
    private Map<String, String> newRow;

    public String getTable() {
        return table;
    }

    public Map<String, String> getOldRow() {
        return oldRow;
    }

    public Map<String, String> getNewRow() {
        return newRow;
    }
}
