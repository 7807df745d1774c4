package service.database.request;

// A delete request has the body of an insert request: the table and the values that pick its rows.
public class DeleteRow extends InsertRow {
}
