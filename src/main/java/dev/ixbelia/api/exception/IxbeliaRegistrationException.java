package dev.ixbelia.api.exception;

/**
 * Exceptions that happen in suppliers during registration or initialization stages
 */
public class IxbeliaRegistrationException extends IxbeliaException {

    /**
     * Used for failures while suppliers register or initialize, before any request is handled.
     */
    public IxbeliaRegistrationException(String message) {
        super(message);
    }

    public IxbeliaRegistrationException(String message, Throwable cause) {
        super(message, cause);
    }
}
