/*
 * Builds the FactoryRecord for a generator instance by reflecting on its declared generate method.
 * The first parameter type becomes the input class, and the generic return type goes to
 * FactoryOutputKindResolver for the output class and kind. Templates come from invoking the method
 * returned by methodTemplates(), and metadata comes from ItemMetadataValidator. The record is
 * marked GENERATOR and has no orchestrator class.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Context;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.SupplierMetadata;
import dev.ixbelia.api.data.Template;
import dev.ixbelia.api.exception.IxbeliaFatalException;
import dev.ixbelia.generator.annotation.ItemMetadataValidator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class GeneratorRecordBuilder extends AbstractRecordBuilder {
    private final String environment;
    private final SupplierMetadata supplierMetadata;
    private final Generator generator;

    public GeneratorRecordBuilder(String environment, SupplierMetadata supplierMetadata, Generator generator) {
        this.environment = environment;
        this.supplierMetadata = supplierMetadata;
        this.generator = generator;
    }

    /**
     * getMethodGenerate is resolved afresh by each helper; a IxbeliaFatalException for a missing
     * generate method propagates unwrapped, while reflection failures from the templates call are
     * wrapped.
     */
    public FactoryRecord build() {
        try {
            return new FactoryRecord(environment, supplierMetadata.getSupplierName(), inputType(),
                null, null, outputType(), outputKind(), generator, null,
                templates(), ItemMetadataValidator.validateAndGetMetadata(generator.getClass(), supplierMetadata),
                ItemType.GENERATOR);
        } catch (IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException("Error calling method to construct generator's manifest", e);
        }
    }

    private Class<?> inputType() {
        return getMethodGenerate().getParameterTypes()[0];
    }

    private Class<?> outputType() {
        Method methodGenerate = getMethodGenerate();
        // The raw return type is the fallback for non-list returns, so List<Foo> and Foo both give
        // Foo.
        return FactoryOutputKindResolver.determineOutputType(methodGenerate.getGenericReturnType(), methodGenerate.getReturnType());
    }

    private OutputKind outputKind() {
        return FactoryOutputKindResolver.determineOutputKind(getMethodGenerate().getGenericReturnType());
    }

    private List<Template> templates() throws IllegalAccessException, InvocationTargetException {
        // Unchecked cast; element types are not verified here.
        return (List<Template>) methodTemplates().invoke(generator);

    }

    /**
     * Prefers a two-argument generate whose second parameter is Context or a subtype, then falls
     * back to one argument. Only methods declared on the concrete class are searched, and with
     * several matches findFirst depends on getDeclaredMethods order, which is unspecified.
     */
    private Method getMethodGenerate() {
        Method methodGenerateWithContext = Arrays.stream(generator.getClass().getDeclaredMethods())
                .filter(method -> method.getName().equals("generate"))
                .filter(method -> method.getParameterCount() == 2)
                .filter(method -> Context.class.isAssignableFrom(method.getParameterTypes()[1]))
                .findFirst().orElse(null);

        if (methodGenerateWithContext != null) {
            return methodGenerateWithContext;
        }

        return Arrays.stream(generator.getClass().getDeclaredMethods())
                .filter(method -> method.getName().equals("generate"))
                .filter(method -> method.getParameterCount() == 1)
                .findFirst()
                .orElseThrow(() -> new IxbeliaFatalException("Method generate not found"));
    }
}
