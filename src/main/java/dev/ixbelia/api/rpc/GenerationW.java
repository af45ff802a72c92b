/*
 * Declares the Temporal workflow contract for turning a Request into a Result, together with the
 * retry constants its implementation uses in its own attempt loop. The childOptions helper
 * configures a child workflow that runs on a per environment, supplier and item task queue. That
 * queue name is built the same way as the GeneratorA activity queue, so both reach the same
 * workers.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;

import io.temporal.api.enums.v1.ParentClosePolicy;
import io.temporal.api.enums.v1.WorkflowIdReusePolicy;
import io.temporal.common.RetryOptions;
import io.temporal.workflow.ChildWorkflowOptions;
import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

import java.time.Duration;

@WorkflowInterface
public interface GenerationW {
    /**
     * Counts total attempts, including the first, because GenerationWi starts at attempt 1 and
     * stops once attempt reaches this value.
     */
    Integer MAX_RETRIES = 5;
    Duration INITIAL_INTERVAL = Duration.ofSeconds(5); //seconds
    Double BACKOFF_COEFFICIENT = 2.0; //multiplicand of the sleep time between each retry
    Duration MAXIMUM_INTERVAL = Duration.ofMinutes(1); //minute

    /**
     * The child is terminated when its parent closes. Its id is id plus iteration, for example
     * "job_3", and a closed id may be started again. Temporal retries it after 30 s, 60 s and then
     * 120 s (capped), for at most 5 attempts.
     */
    static ChildWorkflowOptions childOptions(String environment,
                                             String supplier,
                                             String item, String id, int iteration) {
        return ChildWorkflowOptions.newBuilder()
                .setParentClosePolicy(ParentClosePolicy.PARENT_CLOSE_POLICY_TERMINATE)
                .setTaskQueue(NormalisationUtils.safe(environment + "_" + supplier + "_" + item))
                .setWorkflowId(id + "_" + iteration)
                .setWorkflowIdReusePolicy(WorkflowIdReusePolicy.WORKFLOW_ID_REUSE_POLICY_ALLOW_DUPLICATE)
                // here, we can have a different retry policy than the overall flow
                .setRetryOptions(RetryOptions.newBuilder()
                        .setInitialInterval(Duration.ofSeconds(30))
                        .setBackoffCoefficient(2.0)
                        .setMaximumInterval(Duration.ofMinutes(2))
                        .setMaximumAttempts(5)
                        .validateBuildWithDefaults())
                .validateAndBuildWithDefaults();
    }

    /**
     * The sole workflow entry point. GenerationWi always returns a Result, including after the
     * final failed attempt.
     */
    @WorkflowMethod
    Result generate(Request request);
}
