/*
 * Supplies the current time, random numbers and one-off computed values that stay the same when a
 * Temporal workflow is replayed. newRandom also works outside a workflow.
 */
package dev.ixbelia.utils;

import io.temporal.workflow.Functions;
import io.temporal.workflow.Workflow;

import java.lang.reflect.Type;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Random;

public abstract class Deterministic {
    public static Instant deterministicNow() {
        return Instant.ofEpochMilli(Workflow.currentTimeMillis());
    }

    public static ZonedDateTime deterministicZonedNow(ZoneId zoneId) {
        return ZonedDateTime.ofInstant(
                deterministicNow(),
                zoneId
        );
    }

    /**
     * Workflow.getInfo succeeds only inside a workflow thread, so any throwable from it is taken
     * to mean the code is running outside one.
     */
    public static boolean isRunningInOrchestrator() {
        try {
            Workflow.getInfo();
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Inside a workflow, the Workflow random source gives the same sequence again on replay;
     * elsewhere a plain Random is returned.
     */
    public static Random newRandom() {
        if (isRunningInOrchestrator()) {
            return Workflow.newRandom();
        }
        return new Random();
    }

    public static <T> T safe(Class<T> resultClass, Functions.Func<T> func) {
        return Workflow.sideEffect(resultClass, func);
    }

    public static <T> T safe(Class<T> resultClass, Type resultType, Functions.Func<T> func) {
        return Workflow.sideEffect(resultClass, resultType, func);
    }
}
