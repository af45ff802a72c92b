/*
 * Lists five field kinds; String, Integer and Boolean here are enum constants, not the Java types.
 */
package dev.ixbelia.api.data;

public enum FieldType {
    Select,
    String,
    Integer,
    Boolean,
    Entity
}
