/*
 * Insert request body, bound by field name: "table" plus a column-to-value map named "values";
 * there are no setters.
 */
package service.database.request;

import java.util.Map;

public class InsertRow {
    private String table;
    private Map<String, String> values;

    public String getTable() {
        return table;
    }

    public Map<String, String> getValues() {
        return values;
    }
}
