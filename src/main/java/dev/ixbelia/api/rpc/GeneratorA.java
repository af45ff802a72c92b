/*
 * Declares the Temporal activity contract for generating, configuring and cleaning up an item. It
 * also provides a factory for the activity options that route calls to the per environment,
 * supplier and item task queue.
 */
package dev.ixbelia.api.rpc;

import dev.ixbelia.api.data.Request;
import dev.ixbelia.api.data.Result;
import dev.ixbelia.generator.FactoryController;

import io.temporal.activity.ActivityInterface;
import io.temporal.activity.ActivityMethod;
import io.temporal.activity.ActivityOptions;
import io.temporal.common.RetryOptions;

import java.time.Duration;

@ActivityInterface
public interface GeneratorA {

    /**
     * With a maximum of one attempt, Temporal never retries. Each stub call is therefore a single
     * try, and GenerationWi's loop supplies the retries. A task may wait up to 100 minutes for a
     * worker, and each run may take up to 5 minutes.
     */
    static ActivityOptions options(String environment,
                                   String supplier,
                                   String item) {
        return ActivityOptions.newBuilder()
                .setScheduleToStartTimeout(Duration.ofMinutes(100))
                .setStartToCloseTimeout(Duration.ofMinutes(5))
                .setTaskQueue(NormalisationUtils.safe(environment + "_" + supplier + "_" + item))
                .setRetryOptions(
                        RetryOptions.newBuilder()
                                .setMaximumAttempts(1)
                                .build())
                .build();
    }

    @ActivityMethod
    FactoryController.FactoryControllerResult generate(Request request);

    @ActivityMethod
    Result configure(Request request);

    @ActivityMethod
    Result cleanup(Request request);
}
