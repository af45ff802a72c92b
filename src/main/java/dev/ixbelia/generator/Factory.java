/*
 * Dispatches the generic generate call by reflection to a subclass overload matching the input's
 * runtime class. It prefers the (input, Context) form over (input) alone, and unwraps the invoked
 * method's exceptions so callers see their original types. Subclasses can halt and request a later
 * iteration through haltAndIterateAfter, which throws IterateRequest.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.Template;
import dev.ixbelia.api.exception.IterateRequest;
import dev.ixbelia.api.exception.IxbeliaNonRetryableException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Factory implements FactoryInterface {

    protected final Logger LOGGER = LoggerFactory.getLogger(this.getClass());

    /**
     * Null until setEnvironment is called from inside the package.
     */
    private String environment;

    protected final String getEnvironment() {
        return environment;
    }

    final void setEnvironment(String environment) {
        this.environment = environment;
    }

    @Override
    public final Object generate(Object input, Context context) {
        try {
            try {
                // The lookup uses exact parameter types on the concrete class only. Example: a
                // String input finds generate(String, Context) but not generate(Object, Context).
                // A null input throws NullPointerException here.
                Method method = this.getClass().getDeclaredMethod("generate", input.getClass(), Context.class);
                return method.invoke(this, input, context);
            }
            catch (NoSuchMethodException e) {
                try {
                    Method method = this.getClass().getDeclaredMethod("generate", input.getClass());
                    return method.invoke(this, input);
                }
                catch (NoSuchMethodException e1) {
                    throw new RuntimeException("No method generated was found", e1);
                }
            }
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("The SDK could not access the method generate", e);
        }
        catch (InvocationTargetException e) {
            // The checks run in this order. IterateRequest and IxbeliaNonRetryableException are
            // rethrown as themselves, other runtime exceptions and Errors unchanged, and checked
            // exceptions are wrapped.
            if (IterateRequest.class.isAssignableFrom(e.getTargetException().getClass())) {
                throw (IterateRequest) e.getTargetException();
            } else if (IxbeliaNonRetryableException.class.isAssignableFrom(e.getTargetException().getClass())) {
                throw (IxbeliaNonRetryableException) e.getTargetException();
            } else if (RuntimeException.class.isAssignableFrom(e.getTargetException().getClass())) {
                throw (RuntimeException) e.getTargetException();
            } else if (Error.class.isAssignableFrom(e.getTargetException().getClass())) {
                throw (Error) e.getTargetException();
            }
            throw new RuntimeException("The method generate threw an exception", e.getTargetException());
        }
    }

    /**
     * Always throws, so statements after the call never run.
     */
    protected final void haltAndIterateAfter(Duration timeout) {
        throw new IterateRequest(timeout);
    }

    protected final void haltAndIterateAfter(Duration timeout, String reason) {
        throw new IterateRequest(timeout, reason);
    }

    /**
     * Returns null unless a subclass overrides it.
     */
    public List<Template> templates() {
        return null;
    }

}
