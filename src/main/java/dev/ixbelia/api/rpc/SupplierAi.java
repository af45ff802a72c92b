/*
 * Default SupplierA activity that logs a debug heartbeat and always returns telemetry with status
 * OK.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.SupplierStatus;
import dev.ixbelia.api.data.SupplierTelemetry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default supplier activity implementation that reports an OK telemetry status.
 */
public class SupplierAi implements SupplierA {

    private final Logger LOGGER;

    public SupplierAi(String supplierName) {
        // The logger name is the supplier name followed by " Supplier", for example "weather
        // Supplier".
        LOGGER = LoggerFactory.getLogger(supplierName + " Supplier");
    }

    @Override
    public SupplierTelemetry getTelemetry() {
        LOGGER.debug("Sending heartbeat telemetry to Ixbelia");
        return new SupplierTelemetry(
                SupplierStatus.OK
        );
    }
}
