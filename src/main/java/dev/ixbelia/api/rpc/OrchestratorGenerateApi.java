/*
 * Temporal workflow interface whose single workflow method turns a Request into a Result.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;

import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

@WorkflowInterface
public interface OrchestratorGenerateApi {

    @WorkflowMethod
    Result generate(Request request);
}
