/*
 * Checked exception carrying only a message, with no further state.
 */
package service.database.exception;

public class ColumnNotExistsException extends Exception {
    public ColumnNotExistsException(final String message) {
        super(message);
    }
}
