/*
 * Health a supplier reports in its telemetry.
 */
package dev.ixbelia.api.data;

public enum SupplierStatus {
    OK
}
