/*
 * One status change of a supplier, with the time it happened and a readable message.
 */
package dev.ixbelia.generator;

import java.time.Instant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public class SupplierStatusEvent {
    private final SupplierStatusType type;
    private final Instant date;
    private final String message;
}
