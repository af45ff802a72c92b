/*
 * Adapts a FactoryRecord to GenerateA, forwarding generateInActivity to
 * FactoryController.executeGeneration under a logger named after the item name followed by "
 * Factory". configure and cleanup do nothing and return null.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.api.rpc.GenerateA;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GeneratorController implements GenerateA {

    /**
     * Protected so subclasses log under the same name.
     */
    protected final Logger LOGGER;
    private final FactoryRecord factoryRecord;

    public GeneratorController(FactoryRecord factoryRecord) {
        this.factoryRecord = factoryRecord;
        LOGGER = LoggerFactory.getLogger(factoryRecord.getMetadata().getItemName() + " Factory");
    }

    @Override
    public FactoryController.FactoryControllerResult generateInActivity(Configuration input, Context context) {
        return FactoryController.executeGeneration(input, context, LOGGER, factoryRecord);
    }

    @Override
    public Result configure(Request request) {
        return null;
    }

    @Override
    public Result cleanup(Request request) {
        return null;
    }
}
