/*
 * Runtime-retained, deprecated annotation holding one string value.
 */
package dev.ixbelia.generator;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Deprecated
@Retention(RetentionPolicy.RUNTIME)
public @interface ItemName {
    String value();
}
