/*
 * Checked exception carrying only a message, with no further state.
 */
package service.database.exception;

public class EmptyRecordException extends Exception {
    public EmptyRecordException(final String message) {
        super(message);
    }
}
