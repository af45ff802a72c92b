/*
 * Registration record for one factory: its environment, supplier, input and output classes, output
 * kind, either a generator instance or an orchestrator class, templates, metadata and item type.
 * Lombok @Data supplies the accessors, and the explicit constructor rejects null metadata because
 * the controllers read the item name from it.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.ItemMetadata;
import dev.ixbelia.api.data.ItemType;
import dev.ixbelia.api.data.OutputKind;
import dev.ixbelia.api.data.Template;

import java.util.List;

import lombok.Data;

@Data
public class FactoryRecord {
    private String environment;
    private String supplier;
    /**
     * Target class for converting the configuration in executeGeneration.
     */
    private Class<?> input;
    private Class<?> rawOutput;
    private Class<?> configurationInput;
    private Class<?> output;
    private OutputKind outputKind;
    /**
     * When non-null this instance is used directly; otherwise the orchestrator class is
     * instantiated on every call.
     */
    private Generator generator;
    private Class<? extends Orchestrator> orchestrator;
    private List<Template> templates;
    private ItemMetadata metadata;
    private ItemType itemType;

    public FactoryRecord(String environment, String supplier, Class<?> input, Class<?> rawOutput, Class<?> configurationInput, Class<?> output, OutputKind outputKind, Generator generator, Class<? extends Orchestrator> orchestrator, List<Template> templates, ItemMetadata metadata, ItemType itemType) {
        // Only metadata is checked; GeneratorRecordBuilder passes null for rawOutput,
        // configurationInput and orchestrator.
        if (metadata == null) {
            throw new IllegalArgumentException("Provided Metadata cannot be null");
        }
        this.environment = environment;
        this.supplier = supplier;
        this.input = input;
        this.rawOutput = rawOutput;
        this.configurationInput = configurationInput;
        this.output = output;
        this.outputKind = outputKind;
        this.generator = generator;
        this.orchestrator = orchestrator;
        this.templates = templates;
        this.metadata = metadata;
        this.itemType = itemType;
    }
}
