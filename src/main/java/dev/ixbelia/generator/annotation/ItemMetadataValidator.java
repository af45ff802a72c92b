/*
 * Reads the @ItemMetadata annotation, or the deprecated @ItemName, of a generator or orchestrator
 * class into the api.data ItemMetadata, taking blank contact fields from the supplier.
 */
package dev.ixbelia.generator.annotation;

import dev.ixbelia.api.data.SupplierMetadata;
import dev.ixbelia.api.exception.IxbeliaFatalException;
import dev.ixbelia.generator.ItemName;
import dev.ixbelia.utils.FormatUtils;

public abstract class ItemMetadataValidator {

    @SuppressWarnings("deprecation")
    public static dev.ixbelia.api.data.ItemMetadata validateAndGetMetadata(Class<?> itemClass, SupplierMetadata supplierMetadata) {
        ItemMetadata annotation = itemClass.getAnnotation(ItemMetadata.class);
        ItemName itemName = itemClass.getAnnotation(ItemName.class);
        // The constructor takes maintainer before description, so the annotation values are passed
        // in that order.
        var metadata = annotation != null
                ? new dev.ixbelia.api.data.ItemMetadata(annotation.name(), annotation.maintainer(), annotation.description(),
                        annotation.reportIssueUrl(), annotation.reportIssueEmail(), annotation.visibility(), annotation.alertEmails())
                : dev.ixbelia.api.data.ItemMetadata.builder().itemName(itemName != null ? itemName.value() : null).build();
        // A class with neither annotation, or with a blank name in either one, fails here with a
        // fatal exception.
        if (isBlank(metadata.itemName)) {
            throw new IxbeliaFatalException(FormatUtils.mFormat("Item class {} has no name: annotate it with @ItemMetadata(name = ...)", itemClass.getName()));
        }
        // Blank means null or whitespace only. A blank maintainer, report URL or report e-mail
        // takes the supplier's value, and that value may itself be blank.
        if (isBlank(metadata.maintainer)) {
            metadata.maintainer = supplierMetadata.getMaintainer();
        }
        if (isBlank(metadata.reportIssueUrl)) {
            metadata.reportIssueUrl = supplierMetadata.getReportIssueUrl();
        }
        if (isBlank(metadata.reportIssueEmail)) {
            metadata.reportIssueEmail = supplierMetadata.getReportIssueEmail();
        }
        // An empty alert array, which is the annotation default, also falls back to the supplier's
        // alertEmails.
        if (metadata.alertEmails == null || metadata.alertEmails.length == 0) {
            metadata.alertEmails = supplierMetadata.getAlertEmails();
        }
        return metadata;
    }

    private static boolean isBlank(String value) {
        return value == null || value.isBlank();
    }
}
