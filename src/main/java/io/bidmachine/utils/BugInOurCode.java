package io.bidmachine.utils;

/** The exception signals that there MUST be a bug in our code.
 */
public class BugInOurCode extends RuntimeException {

    /**
     * Unchecked, so any method can throw it without declaring it.
     */
    public BugInOurCode(String message) { super(message); }
}
