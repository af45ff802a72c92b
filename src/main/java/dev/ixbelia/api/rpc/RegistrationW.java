/*
 * Temporal workflow interface for registering a supplier's Manifest in an environment. The nested
 * Options helper builds the client-side WorkflowOptions used to start that workflow on the
 * warehouse queue.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Manifest;
import dev.ixbelia.api.data.RegistrationResult;

import io.temporal.api.enums.v1.WorkflowIdReusePolicy;
import io.temporal.client.WorkflowOptions;
import io.temporal.common.RetryOptions;
import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

@WorkflowInterface
public interface RegistrationW {

    @WorkflowMethod
    RegistrationResult register(String environment, Manifest manifest);

    interface Options {

        String WAREHOUSE_INBOUND_QUEUE = "warehouse_queue";

        /**
         * Each registration start gets one attempt and a five-minute execution timeout, so a
         * failure or timeout ends the run without a retry from Temporal.
         */
        static WorkflowOptions get(String environment, String supplier) {
            return WorkflowOptions.newBuilder()
                    .setTaskQueue(WAREHOUSE_INBOUND_QUEUE)
                    .setWorkflowId(NormalisationUtils.safe(environment + "_" + supplier))
                    .setWorkflowIdReusePolicy(WorkflowIdReusePolicy.WORKFLOW_ID_REUSE_POLICY_ALLOW_DUPLICATE)
                    .setRetryOptions(
                            RetryOptions.newBuilder()
                                    .setMaximumAttempts(1)
                                    .validateBuildWithDefaults()
                    )
                    .setWorkflowExecutionTimeout(Duration.of(5, ChronoUnit.MINUTES))
                    .validateBuildWithDefaults();
        }
    }
}
