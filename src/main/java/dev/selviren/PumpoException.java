/*
 * Unchecked exception carrying a message and, optionally, an underlying cause.
 */
package dev.selviren;

public class PumpoException extends RuntimeException {

    public PumpoException(String message) {
        super(message);
    }

    public PumpoException(String message, Throwable cause) {
        super(message, cause);
    }
}
