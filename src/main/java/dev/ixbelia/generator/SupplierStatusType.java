/*
 * Kinds of supplier status events sent to a SupplierStatusListener.
 */
package dev.ixbelia.generator;

public enum SupplierStatusType {
    CONNECTED
}
