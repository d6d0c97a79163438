/*
 * Checked exception that mutators throw, with an optional underlying cause.
 */
package io.bidmachine.mutators;

public class MutatorException extends Exception {
    public MutatorException(String message, Throwable cause) {
        super(message, cause);
    }

    public MutatorException(String message) {
        super(message);
    }
}
