package dev.ixbelia.client;

import dev.ixbelia.api.data.Dataset;

public class SupplierSetter {

	private final Dataset dataset;

	public SupplierSetter(Dataset dataset) {
		this.dataset = dataset;
	}

	/**
	 * Sets up the origin for the generated data.
	 * @param supplier From which supplier to fetch.
	 * @return with which you can configure the set of items to fetch.
	 */
	public ItemSetter fromSupplier(String supplier) {
		// Changes the dataset passed in, which ItemSetter then goes on to configure.
		dataset.setSupplier(supplier);
		return new ItemSetter(dataset);
	}
}
