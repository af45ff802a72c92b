/*
 * Base unchecked Ixbelia exception; both constructors pass the message and optional cause to
 * RuntimeException.
 */
package dev.ixbelia.api.exception;

/**
 * General Ixbelia exception.
 */
public class IxbeliaException extends RuntimeException {

    public IxbeliaException(String message) {
        super(message);
    }

    public IxbeliaException(String message, Throwable cause) {
        super(message, cause);
    }
}
