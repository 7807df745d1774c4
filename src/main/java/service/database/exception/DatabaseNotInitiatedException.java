/*
 * Checked exception; ExportDatabase answers it with status 500 and its message.
 */
package service.database.exception;

public class DatabaseNotInitiatedException extends Exception {
    public DatabaseNotInitiatedException(final String message) {
        super(message);
    }
}
