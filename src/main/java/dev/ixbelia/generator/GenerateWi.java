/*
 * Adapts a FactoryRecord to GenerateW by sending every generate call to
 * FactoryController.executeGeneration, with a logger named after the item name followed by "
 * Factory".
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.rpc.GenerateW;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenerateWi implements GenerateW {
    private final Logger LOGGER;
    private final FactoryRecord factoryRecord;

    public GenerateWi(FactoryRecord factoryRecord) {
        this.factoryRecord = factoryRecord;
        LOGGER = LoggerFactory.getLogger(factoryRecord.getMetadata().getItemName() + " Factory");
    }

    @Override
    public FactoryController.FactoryControllerResult generate(Configuration input, Context context) {
        return FactoryController.executeGeneration(input, context, LOGGER, factoryRecord);
    }
}
