package dev.ixbelia.api.exception;

import dev.ixbelia.utils.FormatUtils;

/**
 * An error with the server. e.g. HTTP response to a request indicates an error.
 */
public class IxbeliaServerException extends IxbeliaException {

    /**
     * Every constructor adds the "Server returned an error" prefix, so callers pass only the
     * detail.
     */
    public IxbeliaServerException(String message) {
        super(FormatUtils.mFormat("Server returned an error: {}", message));
    }

    public IxbeliaServerException(String message, Throwable cause) {
        super(FormatUtils.mFormat("Server returned an error: {}", message), cause);
    }

    /**
     * The HTTP code is taken as a string and shown before the message, e.g. "with code 500: boom".
     */
    public IxbeliaServerException(String message, String httpCode) {
        super(FormatUtils.mFormat("Server returned an error with code {}: {}", httpCode, message));
    }
}
