/*
 * Temporal workflow interface registered under the workflow type name "generate", turning a
 * Configuration and Context into the factory controller result.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.generator.FactoryController;

import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

@WorkflowInterface
public interface GenerateW {

    @WorkflowMethod(name = "generate")
    FactoryController.FactoryControllerResult generate(Configuration configuration, Context context);

}
