/*
 * Names and describes a generator or orchestrator class; read by ItemMetadataValidator. Blank
 * contact fields are taken from the supplier.
 */
package dev.ixbelia.generator.annotation;

import dev.ixbelia.api.data.Visibility;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ItemMetadata {
    String name();

    String description() default "";

    String maintainer() default "";

    String reportIssueUrl() default "";

    String reportIssueEmail() default "";

    Visibility visibility() default Visibility.PUBLIC;

    String[] alertEmails() default {};
}
