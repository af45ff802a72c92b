/*
 * Reads the @SupplierMetadata annotation of a supplier class into the api.data SupplierMetadata.
 */
package dev.ixbelia.generator.annotation;

import dev.ixbelia.api.exception.IxbeliaFatalException;
import dev.ixbelia.utils.FormatUtils;

public abstract class SupplierMetadataValidator {

    /**
     * Copies every attribute unchanged, so a blank description or blank contact fields stay blank
     * strings, and alertEmails may be empty.
     */
    public static dev.ixbelia.api.data.SupplierMetadata validateAndGetMetadata(Class<?> supplierClass) {
        // SupplierMetadata is not @Inherited, so a subclass of an annotated supplier fails here
        // unless it carries the annotation itself.
        SupplierMetadata annotation = supplierClass.getAnnotation(SupplierMetadata.class);
        if (annotation == null) {
            throw new IxbeliaFatalException(FormatUtils.mFormat("Supplier class {} has no @SupplierMetadata annotation", supplierClass.getName()));
        }
        if (annotation.name().isBlank()) {
            throw new IxbeliaFatalException(FormatUtils.mFormat("Supplier class {} has a blank name in @SupplierMetadata", supplierClass.getName()));
        }
        return dev.ixbelia.api.data.SupplierMetadata.builder()
                .supplierName(annotation.name())
                .description(annotation.description())
                .maintainer(annotation.maintainer())
                .reportIssueUrl(annotation.reportIssueUrl())
                .reportIssueEmail(annotation.reportIssueEmail())
                .alertEmails(annotation.alertEmails())
                .build();
    }
}
