package dev.ixbelia.client;

import dev.ixbelia.api.data.Dataset;

/**
 * Builder step that names the item to request and hands over to the input stage.
 */
public class ItemSetter {
    private final Dataset dataset;

    public ItemSetter(Dataset dataset) {
        this.dataset = dataset;
    }

    /**
     * The name of the information that should be gathered. This must be supported by the supplier.
     *
     * Example names: CALENDAR, WEATHER, etc.
     */
    public InputBuilder item(String item) {
        // The item must be one the chosen supplier supports; nothing here checks that.
        dataset.setItem(item);
        return new InputBuilder(dataset);
    }


}
