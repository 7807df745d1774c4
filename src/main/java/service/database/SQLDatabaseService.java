/*
 * Holds the one database connection and schema that every database command servlet reads, plus a
 * running flag that lets those commands through. Both the connection and the schema must be set
 * through the setters before start is called, because start leaves the flag false when either is
 * missing. Commands reach this state only through the static getters and isRunning. All servlets
 * that registerCommands maps therefore share one connection and one schema.
 */
package service.database;

import databaseconnector.api.sql.SQLDatabaseConnection;
import databaseconnector.api.sql.SQLSchema;

import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.eclipse.jetty.servlet.ServletHandler;

import service.RESTService;
import service.database.command.DatabaseInitiated;
import service.database.command.DeleteDatabaseRow;
import service.database.command.ExportDatabase;
import service.database.command.InitDatabase;
import service.database.command.InsertIntoDatabase;
import service.database.command.QueryDatabase;
import service.database.command.UpdateDatabaseRow;

public class SQLDatabaseService extends RESTService {
    /**
     * Lets start read both fields and raise the flag as one step with respect to the setters, so a
     * setter cannot change a value between start's null check and the flag being set.
     */
    private static final Object lock = new Object();
    private static final AtomicReference<SQLDatabaseConnection> databaseConnection = new AtomicReference<>();
    private static final AtomicReference<SQLSchema> schema = new AtomicReference<>();
    /**
     * Starts false, so commands fail with DatabaseRoleNotActivatedException until a call to start
     * succeeds.
     */
    private static final AtomicBoolean serviceRunning = new AtomicBoolean(false);

    public static boolean isRunning() {
        return serviceRunning.get();
    }

    public static void start() {
        synchronized (lock) {
            // Returns quietly when either value is missing and leaves the flag as it was; callers
            // can check isRunning afterwards to see whether the service started.
            if (SQLDatabaseService.databaseConnection.get() == null || schema.get() == null) {
                return;
            }
            serviceRunning.set(true);
        }
    }

    public static void stop() {
        // Reads neither field, so it clears the flag without the lock; the connection and schema
        // stay set, so a later start can turn the service back on.
        serviceRunning.set(false);
    }

    /**
     * Maps each command servlet class to the path returned by that class's static getCommand.
     */
    public static void registerCommands(final ServletHandler servletHandler) {
        servletHandler.addServletWithMapping(InitDatabase.class, InitDatabase.getCommand());
        servletHandler.addServletWithMapping(DatabaseInitiated.class, DatabaseInitiated.getCommand());
        servletHandler.addServletWithMapping(QueryDatabase.class, QueryDatabase.getCommand());
        servletHandler.addServletWithMapping(InsertIntoDatabase.class, InsertIntoDatabase.getCommand());
        servletHandler.addServletWithMapping(DeleteDatabaseRow.class, DeleteDatabaseRow.getCommand());
        servletHandler.addServletWithMapping(UpdateDatabaseRow.class, UpdateDatabaseRow.getCommand());
        servletHandler.addServletWithMapping(ExportDatabase.class, ExportDatabase.getCommand());
    }

    public static void setDatabaseConnection(final SQLDatabaseConnection databaseConnection) {
        synchronized (lock) {
            SQLDatabaseService.databaseConnection.set(databaseConnection);
        }
    }

    public static void setSchema(final SQLSchema schema) {
        synchronized (lock) {
            SQLDatabaseService.schema.set(schema);
        }
    }

    public static Optional<SQLDatabaseConnection> getDatabaseConnection() {
        return Optional.ofNullable(SQLDatabaseService.databaseConnection.get());
    }

    public static Optional<SQLSchema> getSchema() {
        return Optional.ofNullable(SQLDatabaseService.schema.get());
    }
}
