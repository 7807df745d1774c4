/*
 * Replaces the rows that match an old set of column values with a new set; the JSON body gives
 * both sets and the table name. Old and new values pass the same validation, so an unknown column
 * or an all-empty record on either side gives a 400. The new values become a Row, which is passed
 * to the connection's update along with a RowMatcher over the old values. Other errors map as in
 * the other write commands: 501 for a stopped service and 500 for an uninitialised database.
 */
package service.database.command;

import com.google.gson.Gson;

import databaseconnector.api.Column;
import databaseconnector.api.DatabaseConnection;
import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLTable;

import java.io.IOException;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.exception.ColumnNotExistsException;
import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;
import service.database.exception.EmptyRecordException;
import service.database.exception.UnknownTableException;
import service.database.request.UpdateRow;
import service.exception.InvalidRequestDataException;

public class UpdateDatabaseRow extends AbstractDatabaseCommand {
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);
        try {
            checkDatabaseInitiated();

            final UpdateRow requestData = new Gson().fromJson(req.getReader(), UpdateRow.class);
            // Gson yields null for an empty body, which is reported here as a 400.
            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }
            final SQLTable table = getTableParameter(requestData.getTable());
            // The old values only act as a filter: giving just an id of 7 selects every row of the
            // table whose id equals 7, whatever its other columns hold.
            final Map<Column, DatabaseConnection.Value> oldValues = getColumnValuesParameter(requestData.getOldRow(), table);
            final Map<Column, DatabaseConnection.Value> newValues = getColumnValuesParameter(requestData.getNewRow(), table);
            // The new row holds only the columns given in the new row of the body.
            final SQLDatabaseConnection.Row newRowValues = new SQLDatabaseConnection.Row(newValues, table);

            final SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            databaseConnection.update(newRowValues, new RowMatcher(oldValues, table));
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        } catch (InvalidRequestDataException | UnknownTableException | ColumnNotExistsException | EmptyRecordException exception) {
            displayError(resp, HttpServletResponse.SC_BAD_REQUEST, exception.getMessage());
        } catch (DatabaseNotInitiatedException exception) {
            displayError(resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, exception.getMessage());
        }
    }

    public static String getCommand() {
        return "/command/database/update";
    }
}
