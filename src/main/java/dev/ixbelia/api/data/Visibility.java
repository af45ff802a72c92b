/*
 * Who may request an item.
 */
package dev.ixbelia.api.data;

public enum Visibility {
    PUBLIC,
    PRIVATE
}
