/*
 * Answers a GET with the plain text true or false, saying whether the shared connection reports
 * the schema as initialised. A service that is not running gets a 501 error instead of false.
 */
package service.database.command;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import service.database.exception.DatabaseNotInitiatedException;
import service.database.exception.DatabaseRoleNotActivatedException;

public class DatabaseInitiated extends AbstractDatabaseCommand {
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        setAccessControlAllowOriginHeader(req, resp);
        // Writes straight to the response stream, so the body is only the bare boolean with no
        // JSON around it.
        final PrintWriter writer = new PrintWriter(resp.getOutputStream());
        try {
            this.checkDatabaseInitiated();
            writer.print(true);
            writer.flush();
        } catch (DatabaseNotInitiatedException ignored) {
            writer.print(false);
            writer.flush();
        } catch (DatabaseRoleNotActivatedException exception) {
            displayError(resp, HttpServletResponse.SC_NOT_IMPLEMENTED, exception.getMessage());
        }
    }

    public static String getCommand() {
        return "/command/database/initiated";
    }
}
