/*
 * Checked exception that adds no state, offering the four usual Exception constructors for message
 * and cause combinations.
 */
package net.lanmenex.common;

public class SiteNotFoundException extends Exception {
    public SiteNotFoundException() {
    }

    public SiteNotFoundException(String message) {
        super(message);
    }

    public SiteNotFoundException(String message, Throwable cause) {
        super(message, cause);
    }

    public SiteNotFoundException(Throwable cause) {
        super(cause);
    }
}
