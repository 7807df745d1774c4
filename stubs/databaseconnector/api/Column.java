// Stand-in for the databaseconnector library, which no registry serves: a column's name and SQL datatype.
package databaseconnector.api;

public class Column {
    private final String name;
    private final String datatype;

    public Column(final String name, final String datatype) {
        this.name = name;
        this.datatype = datatype;
    }

    public String getName() {
        return name;
    }

    public String getDatatype() {
        return datatype;
    }
}
