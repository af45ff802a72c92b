/*
 * What a supplier registers: its environment, name, descriptive metadata, run mode and items.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Built with the builder. Unknown properties are ignored when a Manifest is read from JSON.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class Manifest {
    private String environment;
    private String supplier;
    /**
     * This field and the other supplier* fields hold the supplier's descriptive metadata. They are
     * flattened into this object instead of being nested.
     */
    private String supplierDescription;
    private String supplierMaintainer;
    private String supplierReportIssueUrl;
    private String supplierReportIssueEmail;
    private String[] supplierAlertRecipients;
    private RunMode runMode;
    private List<Item> items;
}
