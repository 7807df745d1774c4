/*
 * Checked exception for bad request data, carrying only a message.
 */
package service.exception;

public class InvalidRequestDataException extends Exception {
    public InvalidRequestDataException(final String message) {
        super(message);
    }
}
