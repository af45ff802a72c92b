/*
 * Describes an input field in the item's schema.
 */
package dev.ixbelia.generator.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets reflection read the annotation on input fields.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InputField {
    String description() default "";

    /**
     * Says what a null value means. For example, PersonGenerator gives a random age from 20 to 60.
     */
    String nullDescription() default "";

    boolean required() default false;
}
