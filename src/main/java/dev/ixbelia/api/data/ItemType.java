/*
 * Marks an item as an orchestrator or a generator; it is held in Item.itemType.
 */
package dev.ixbelia.api.data;

public enum ItemType {
    ORCHESTRATOR,
    GENERATOR
}
