package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Configuration;
import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.generator.FactoryController;

import io.temporal.activity.ActivityInterface;
import io.temporal.activity.ActivityMethod;

/**
 * Activity side of generation, covering setup, generation and cleanup for each request.
 */
@ActivityInterface
public interface GenerateA {

    /**
     * Runs the generation inside an activity, so the workflow stays deterministic on replay.
     */
    @ActivityMethod
    FactoryController.FactoryControllerResult generateInActivity(
        Configuration configuration,
        Context context
    );

    /**
     * Pull configuration, validate account, inform of expected latency
     *
     * @return p50 latency (latency, or latency by percentile if known) and state
     */
    @ActivityMethod
    Result configure(Request context);

    /**
     * Clean up anything that needs to be done after this request is sent
     *
     * @return p50 latency (latency, or latency by percentile if known) and state
     */
    @ActivityMethod
    Result cleanup(Request context);
}
