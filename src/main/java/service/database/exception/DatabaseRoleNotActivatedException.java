/*
 * Checked exception; ExportDatabase answers it with status 501 and its message.
 */
package service.database.exception;

public class DatabaseRoleNotActivatedException extends Exception {
    public DatabaseRoleNotActivatedException(final String message) {
        super(message);
    }
}
