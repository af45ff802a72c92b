/*
 * Receives the status events of a supplier's bootstrap loop.
 */
package dev.ixbelia.generator;

public interface SupplierStatusListener {
    void onStatus(SupplierStatusEvent event);
}
