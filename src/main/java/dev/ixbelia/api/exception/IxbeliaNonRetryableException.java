package dev.ixbelia.api.exception;

/**
 * Non-retryable Ixbelia exceptions, these will not be retried.
 */
public class IxbeliaNonRetryableException extends IxbeliaException {

    /**
     * Callers use this type to decide whether to skip retrying a failure.
     */
    public IxbeliaNonRetryableException(String message) {
        super(message);
    }

    public IxbeliaNonRetryableException(String message, Throwable cause) {
        super(message, cause);
    }
}
