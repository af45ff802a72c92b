package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.SupplierTelemetry;

import io.temporal.activity.ActivityInterface;
import io.temporal.activity.ActivityMethod;

/**
 * Supplier activity attached to main warehouse worker. All suppliers must implement
 * this interface to be discoverable by the warehouse and use the warehouse. Not
 * doing so will cause various activities such as registration to not work
 * properly.
 */
@ActivityInterface
public interface SupplierA {

    /**
     * The default implementation always reports OK. It serves as a heartbeat showing the supplier
     * is reachable.
     */
    @ActivityMethod
    SupplierTelemetry getTelemetry();
}
