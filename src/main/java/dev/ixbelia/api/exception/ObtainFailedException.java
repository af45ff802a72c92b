/*
 * Non-retryable exception whose message names the supplier and item that failed; formatMessage
 * builds that text before the superclass constructor runs.
 */
package dev.ixbelia.api.exception;

import dev.ixbelia.utils.FormatUtils;

public class ObtainFailedException extends IxbeliaNonRetryableException {

    public ObtainFailedException(String message, String targetSupplier, String targetItem) {
        super(formatMessage(message, targetSupplier, targetItem));
    }

    private static String formatMessage(String message, String targetSupplier, String targetItem) {
        // A null or blank message uses the shorter pattern, so only the supplier/item pair is
        // reported and no empty detail is appended.
        if (message == null || message.isBlank()) {
            return FormatUtils.mFormat("Request failed for {}/{}", targetSupplier, targetItem);
        }
        return FormatUtils.mFormat("Request failed for {}/{}: {}", targetSupplier, targetItem, message);
    }
}
