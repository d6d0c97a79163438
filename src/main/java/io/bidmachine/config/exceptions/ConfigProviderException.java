package io.bidmachine.config.exceptions;

/**
 * A config provider cannot open its archive or find a resource inside it. Unchecked, so the
 * providers' constructors and getInputStream can throw it without declaring it.
 */
public class ConfigProviderException extends RuntimeException {
    public ConfigProviderException(String message) {
        super(message);
    }

    public ConfigProviderException(String message, Throwable cause) {
        super(message, cause);
    }
}
