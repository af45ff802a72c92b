/*
 * Temporal workflow interface for obtaining a Dataset, plus a static helper that builds the child
 * workflow options a parent uses to start it on the warehouse queue. The helper must run inside
 * workflow code, because it calls Workflow.getVersion and Workflow.randomUUID.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Dataset;

import io.temporal.api.enums.v1.ParentClosePolicy;
import io.temporal.api.enums.v1.WorkflowIdReusePolicy;
import io.temporal.common.RetryOptions;
import io.temporal.workflow.ChildWorkflowOptions;
import io.temporal.workflow.Workflow;
import io.temporal.workflow.WorkflowInterface;
import io.temporal.workflow.WorkflowMethod;

@WorkflowInterface
public interface ObtainW {

    String WAREHOUSE_INBOUND_QUEUE = "warehouse_queue";

    static ChildWorkflowOptions getChildOptions(String parentWorkflowId, String supplier, String item, int callIndex) {

        // Histories recorded before this change marker replay as DEFAULT_VERSION and keep the
        // random ID, which keeps replays deterministic; new runs get version 1 and a derived ID.
        int version = Workflow.getVersion(
                "0.4.5 - updated obtain versioning system for safer deterministic behaviour",
                Workflow.DEFAULT_VERSION,
                1
        );
        String workflowId;

        if (version == Workflow.DEFAULT_VERSION) {
            workflowId = Workflow.randomUUID().toString();
        } else {
            // Underscores inside supplier and item are doubled before the single-underscore
            // separators are added, so a supplier "a_b" appears as "a__b". callIndex separates
            // repeated obtains of the same pair within one parent.
            workflowId = parentWorkflowId +
                    "_obtain_" +
                    NormalisationUtils.safe(supplier.replace("_", "__")) +
                    "_" +
                    NormalisationUtils.safe(item.replace("_", "__")) +
                    "_" + callIndex;
        }

        // The child is terminated if the parent closes, gets exactly one attempt with no retries,
        // and may reuse an ID whose earlier run has closed.
        return ChildWorkflowOptions.newBuilder()
                .setParentClosePolicy(
                        ParentClosePolicy.PARENT_CLOSE_POLICY_TERMINATE
                )
                .setTaskQueue(WAREHOUSE_INBOUND_QUEUE)
                .setWorkflowId(workflowId)
                .setWorkflowIdReusePolicy(WorkflowIdReusePolicy.WORKFLOW_ID_REUSE_POLICY_ALLOW_DUPLICATE)
                .setRetryOptions(
                        RetryOptions.newBuilder()
                                .setMaximumAttempts(1)
                                .validateBuildWithDefaults()
                )
                .validateAndBuildWithDefaults();
    }

    @WorkflowMethod
    Dataset obtain(Dataset dataset);
}
