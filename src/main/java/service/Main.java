/*
 * Boots the service: parses the schema file with Gson, hands it and a new JDBC connection to
 * SQLDatabaseService, starts that service, then lets it register its command servlets on a Jetty
 * ServletHandler before the server starts. main fills in defaults for missing arguments and blocks
 * on join. start returns the running server so callers such as the tests can read its port and
 * stop it.
 */
package service;

import com.google.gson.Gson;

import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHandler;

import service.database.SQLDatabaseService;

public class Main {
    // Arguments: port (8080), JDBC URL (jdbc:h2:./database), schema file (schema.json)
    public static void main(final String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw before anything starts; port 0 lets
        // Jetty pick any free port.
        final Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? args[1] : "jdbc:h2:./database",
                args.length > 2 ? args[2] : "schema.json");
        server.join();
    }

    public static Server start(final int port, final String url, final String schemaFile) throws Exception {
        try (Reader reader = Files.newBufferedReader(Path.of(schemaFile))) {
            SQLDatabaseService.setSchema(new Gson().fromJson(reader, SQLSchema.class));
        }
        SQLDatabaseService.setDatabaseConnection(new SQLDatabaseConnection(url));
        SQLDatabaseService.start();

        final Server server = new Server(port);
        final ServletHandler servletHandler = new ServletHandler();
        SQLDatabaseService.registerCommands(servletHandler);
        server.setHandler(servletHandler);
        server.start();
        return server;
    }
}
