/*
 * Checked exception with only no-argument and message constructors, no cause.
 */
package net.lanmenex.common;

public class ValidationException extends Exception {

    public ValidationException() {
        super();
    }

    public ValidationException(String message) {
        super(message);
    }
}
