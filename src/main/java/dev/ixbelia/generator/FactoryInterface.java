/*
 * Single entry point the controller calls with converted input and the context.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Context;

public interface FactoryInterface {
    Object generate(Object input, Context context);
}
