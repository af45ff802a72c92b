/*
 * Base class for generator factories; heartBeat signals liveness from a running Temporal activity.
 */
package dev.ixbelia.generator;

import io.temporal.activity.Activity;

public class Generator extends Factory {
    protected static void heartBeat() {
        Activity.getExecutionContext().heartbeat(null);
    }

}
