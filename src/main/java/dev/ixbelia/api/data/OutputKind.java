/*
 * Shape of a generated output: one object, a list, or a list of lists.
 */
package dev.ixbelia.api.data;

public enum OutputKind {
    FLAT,
    LIST,
    LIST_OF_LISTS
}
