/*
 * Descriptive fields of a supplier, read from its @SupplierMetadata annotation.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Built by SupplierMetadataValidator. ItemMetadataValidator copies the maintainer, report links
 * and alertEmails from here into any item whose own values are blank.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor
@NoArgsConstructor
@Builder
public class SupplierMetadata {
    private String supplierName;
    private String description;
    private String maintainer;
    private String reportIssueUrl;
    private String reportIssueEmail;
    private String[] alertEmails;
}
