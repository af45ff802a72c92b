package dev.ixbelia.api.exception;

/**
 * Fatal Ixbelia exceptions.
 */
public class IxbeliaFatalException extends IxbeliaException {

    /**
     * Marks errors that are fatal rather than ordinary Ixbelia failures.
     */
    public IxbeliaFatalException(String message) {
        super(message);
    }

    public IxbeliaFatalException(String message, Throwable e) {
        super(message, e);
    }
}
