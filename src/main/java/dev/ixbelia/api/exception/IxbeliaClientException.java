package dev.ixbelia.api.exception;

/**
 * Indicating a client-side error occurred, e.g. invalid configuration, invalid method call,
 * request exception, or response parsing error.
 */
public class IxbeliaClientException extends RuntimeException {

    /**
     * Thrown for problems on the client side rather than errors reported by the server.
     */
    public IxbeliaClientException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as a parsing or request failure, for the stack trace.
     */
    public IxbeliaClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
