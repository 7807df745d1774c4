/*
 * Checked exception carrying only a message, with no further state.
 */
package service.database.exception;

public class UnknownTableException extends Exception {
    public UnknownTableException(final String message) {
        super(message);
    }
}
