/*
 * Unchecked exception that carries a Duration timeout and an optional message; getMessage returns
 * only the stored message, which is null when the one-argument constructor is used.
 */
package dev.ixbelia.api.exception;

import java.time.Duration;

public class IterateRequest extends RuntimeException {
    Duration timeout;
    String message;

    public IterateRequest(Duration timeout) {
        this.timeout = timeout;
    }

    public IterateRequest(Duration timeout, String message) {
        this.timeout = timeout;
        this.message = message;
    }

    public Duration getTimeout() {
        return timeout;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
