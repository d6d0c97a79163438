package io.bidmachine.config.exceptions;

/**
 * A configuration resource (a schema, a model info or a lookup table) cannot be read as expected.
 */
public class ConfigException extends Exception {
    public ConfigException(String message) {
        super(message);
    }
}
