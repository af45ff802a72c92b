package dev.ixbelia.api.exception;

/**
 * @deprecated Use IxbeliaNonRetryableException instead.
 */
@Deprecated
public class NonRetryableException extends IxbeliaNonRetryableException {

    /**
     * Kept so existing catch blocks still work, since it extends IxbeliaNonRetryableException.
     */
    public NonRetryableException(String message) {
        super(message);
    }

    public NonRetryableException() {
        super("NonRetryableException");
    }
}
