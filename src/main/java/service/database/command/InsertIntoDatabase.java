/*
 * Inserts one row built from a JSON body that names a table and its column values, after the same
 * running, initialised, table and column checks as the other write commands. The row holds only
 * the columns given in the body. Failures map to 501 for a stopped service and 500 for an
 * uninitialised database. A 400 covers an empty or malformed body, an unknown table or column, and
 * a record whose values are all empty.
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
import service.database.request.InsertRow;
import service.exception.InvalidRequestDataException;

public class InsertIntoDatabase extends AbstractDatabaseCommand {
    /**
     * The preflight names PUT as the allowed method, which matches the doPut handler below.
     */
    @Override
    protected void doOptions(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        super.doOptions(req, resp);
        setAccessControlAllowOriginHeader(req, resp);
        resp.setHeader("Access-Control-Allow-Methods", "PUT");
    }

    @Override
    protected void doPut(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        setAccessControlAllowOriginHeader(req, resp);
        try {
            checkDatabaseInitiated();

            final InsertRow requestData = new Gson().fromJson(req.getReader(), InsertRow.class);
            // Gson returns null for an empty body, so that case is reported as a 400.
            if (requestData == null) {
                throw new InvalidRequestDataException("Request body is empty or has an invalid format");
            }
            final SQLTable table = getTableParameter(requestData.getTable());
            // Column names are matched ignoring case, so "NAME" in the body fills the schema
            // column "name".
            final Map<Column, DatabaseConnection.Value> values = getColumnValuesParameter(requestData.getValues(), table);

            final SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            // The row's keys are the schema's own Column objects, as resolved by
            // getColumnValuesParameter.
            databaseConnection.insert(new SQLDatabaseConnection.Row(values, table));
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
        return "/command/database/insert";
    }
}
