/*
 * Handles POST by asking the shared connection to initialise the shared schema, then replies 200.
 * Unlike the other commands it skips checkDatabaseInitiated, so it works on a database that is not
 * yet initialised; a stopped service gets 501.
 */
package service.database.command;

import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;

import java.io.IOException;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.SQLDatabaseService;
import service.database.exception.DatabaseRoleNotActivatedException;

public class InitDatabase extends AbstractDatabaseCommand {
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);
        try {
            final SQLDatabaseConnection databaseConnection = getDatabaseConnection();
            final Optional<SQLSchema> schema = SQLDatabaseService.getSchema();
            // Holds once the running check in getDatabaseConnection has passed, because start sets
            // the flag only after a schema has been set.
            assert schema.isPresent();
            databaseConnection.init(schema.get());
            resp.setStatus(HttpServletResponse.SC_OK);
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        }
    }

    public static String getCommand() {
        return "/command/database/init";
    }
}
