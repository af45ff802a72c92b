/*
 * Names and describes a supplier class; read by SupplierMetadataValidator.
 */
package dev.ixbelia.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * With runtime retention, SupplierMetadataValidator can read the annotation. name is the only
 * attribute without a default, and a blank name is rejected there.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SupplierMetadata {
    String name();

    String description() default "";

    String maintainer() default "";

    String reportIssueUrl() default "";

    String reportIssueEmail() default "";

    String[] alertEmails() default {};
}
