/*
 * Heartbeat answer of a supplier's signalisation worker.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SupplierTelemetry {
    /**
     * SupplierStatus has only OK, so this field is either OK or null, for example when the
     * property is missing from the JSON.
     */
    private SupplierStatus status;
}
