// Stand-in for the databaseconnector library, which no registry serves: the tables a database is to hold.
package databaseconnector.api.sql;

import java.util.List;

public class SQLSchema {
    private List<SQLTable> tables;

    public List<SQLTable> getTables() {
        return tables;
    }
}
