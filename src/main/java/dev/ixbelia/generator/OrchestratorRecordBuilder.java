/*
 * Builds the FactoryRecord for an orchestrator class, mostly by reflection. The input type, the
 * output type and the output kind all come from the class's own single-parameter generate method.
 * Templates come from creating an instance and calling methodTemplates on it. The item metadata is
 * validated against the supplier, and the record is marked as an ORCHESTRATOR.
 */
package dev.ixbelia.generator;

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

public class OrchestratorRecordBuilder extends AbstractRecordBuilder {
    private final String environment;
    private final SupplierMetadata supplier;
    private final Class<? extends Orchestrator> orchestratorClass;

    public OrchestratorRecordBuilder(String environment,
                                     SupplierMetadata supplier,
                                     Class<? extends Orchestrator> orchestratorClass) {
        this.environment = environment;
        this.supplier = supplier;
        this.orchestratorClass = orchestratorClass;
    }

    /**
     * Every call re-reads generate by reflection and creates a new instance of the orchestrator
     * class for its templates.
     */
    public FactoryRecord build() {
        return new FactoryRecord(
                this.environment,
                this.supplier.getSupplierName(),
                this.inputType(),
                null,
                null,
                this.outputType(),
                this.outputKind(),
                null,
                this.orchestratorClass,
                this.templates(),
                ItemMetadataValidator.validateAndGetMetadata(orchestratorClass, supplier),
                ItemType.ORCHESTRATOR
        );
    }

    private Class<?> inputType() {
        // The input type is the declared type of generate's only parameter.
        return getMethodGenerate().getParameterTypes()[0];
    }

    private Class<?> outputType() {
        var methodGenerate = getMethodGenerate();
        // The generic return type is passed as well as the raw one, so a return type such as
        // List<Customer> can resolve to Customer rather than List.
        return FactoryOutputKindResolver.determineOutputType(
                methodGenerate.getGenericReturnType(),
                methodGenerate.getReturnType()
        );
    }

    private OutputKind outputKind() {
        return FactoryOutputKindResolver.determineOutputKind(getMethodGenerate().getGenericReturnType());
    }

    private List<Template> templates() {
        try {
            // The orchestrator class needs a no-argument constructor that reflection can call. A
            // missing or failing constructor, or a failing template method, is rethrown wrapped in
            // a RuntimeException.
            return (List<Template>) methodTemplates().invoke(orchestratorClass.getDeclaredConstructor().newInstance());
        } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | InvocationTargetException e) {
            throw new RuntimeException(e);
        }
    }

    private Method getMethodGenerate() {
        // getDeclaredMethods skips inherited methods, so generate must be declared on the class
        // itself. If several one-argument generate methods exist, which one is found first is not
        // specified.
        return Arrays.stream(orchestratorClass.getDeclaredMethods())
                .filter(m -> m.getName().equals("generate"))
                .filter(m -> m.getParameterCount() == 1)
                .findFirst().orElseThrow(() -> new IxbeliaFatalException("Method generate not found"));
    }
}
