/*
 * Describes one registered item: its name, four schemas, templates, output kind, descriptive
 * metadata, visibility, run mode and item type. Lombok @Data generates the accessors, equals,
 * hashCode and toString, and Jackson handles JSON while leaving out factoryRecord. An Item is made
 * in one of two ways. The hand-written builder feeds the private all-args constructor and forces
 * FLAT output. The public constructor copies its descriptive fields from an ItemMetadata.
 */
package dev.ixbelia.api.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import dev.ixbelia.generator.FactoryRecord;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@Data
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor
public class Item {

    private String name;
    /**
     * input, rawOutput, configInput and output share the Schema type, so the compiler cannot catch
     * a swap between them in constructor calls.
     */
    private Schema input;
    private Schema rawOutput;
    private Schema configInput;
    private Schema output;
    private List<Template> templates;
    /** Omitted from JSON when null. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    private OutputKind outputKind;
    /** Kept in memory only; excluded from JSON. */
    @JsonIgnore
    private FactoryRecord factoryRecord;

    private String maintainer;
    private String description;
    private String reportIssueUrl;
    private String reportIssueEmail;
    /**
     * Both constructors store the array as given, so the item and its source share the same array.
     */
    private String[] alertEmails;
    private Visibility visibility;
    /**
     * Set only through the builder or the setter; the ItemMetadata constructor leaves it null
     * because ItemMetadata has no run mode.
     */
    private RunMode runMode;
    private ItemType itemType;

    /**
     * Each call returns a new builder, so builders share no state.
     */
    public static ItemBuilder builder() {
        return new ItemBuilder();
    }

    /**
     * Reads every descriptive field from itemMetadata, so a null itemMetadata throws
     * NullPointerException. Unlike build(), it stores outputKind exactly as passed, null included.
     * name comes from itemMetadata.itemName.
     */
    public Item(Schema input, Schema rawOutput, Schema configInput, Schema output, List<Template> templates, OutputKind outputKind, FactoryRecord factoryRecord, ItemMetadata itemMetadata, ItemType itemType) {
        this.input = input;
        this.rawOutput = rawOutput;
        this.configInput = configInput;
        this.output = output;
        this.templates = templates;
        this.outputKind = outputKind;
        this.factoryRecord = factoryRecord;
        this.maintainer = itemMetadata.maintainer;
        this.description = itemMetadata.description;
        this.reportIssueUrl = itemMetadata.reportIssueUrl;
        this.reportIssueEmail = itemMetadata.reportIssueEmail;
        this.visibility = itemMetadata.visibility;
        this.alertEmails = itemMetadata.alertEmails;
        this.name = itemMetadata.itemName;
        this.itemType = itemType;

    }

    /**
     * A mutable builder that does no validation; any setter that is not called leaves its field
     * null in the built Item. It has no outputKind setter.
     */
    public static final class ItemBuilder {
        private String name;
        private Schema input;
        private Schema rawOutput;
        private Schema configInput;
        private Schema output;
        private List<Template> templates;
        private OutputKind outputKind;
        private FactoryRecord factoryRecord;
        private String maintainer;
        private String description;
        private String reportIssueUrl;
        private String reportIssueEmail;
        private String[] alertEmails;
        private Visibility visibility;
        private RunMode runMode;
        private ItemType itemType;

        public ItemBuilder name(String name) {
            this.name = name;
            return this;
        }

        public ItemBuilder input(Schema input) {
            this.input = input;
            return this;
        }

        public ItemBuilder rawOutput(Schema rawOutput) {
            this.rawOutput = rawOutput;
            return this;
        }

        public ItemBuilder configInput(Schema configInput) {
            this.configInput = configInput;
            return this;
        }

        public ItemBuilder output(Schema output) {
            this.output = output;
            return this;
        }

        public ItemBuilder templates(List<Template> templates) {
            this.templates = templates;
            return this;
        }

        public ItemBuilder factoryRecord(FactoryRecord factoryRecord) {
            this.factoryRecord = factoryRecord;
            return this;
        }

        public ItemBuilder maintainer(String maintainer) {
            this.maintainer = maintainer;
            return this;
        }

        public ItemBuilder description(String description) {
            this.description = description;
            return this;
        }

        public ItemBuilder reportIssueUrl(String reportIssueUrl) {
            this.reportIssueUrl = reportIssueUrl;
            return this;
        }

        public ItemBuilder reportIssueEmail(String reportIssueEmail) {
            this.reportIssueEmail = reportIssueEmail;
            return this;
        }

        public ItemBuilder alertEmails(String[] alertEmails) {
            this.alertEmails = alertEmails;
            return this;
        }

        public ItemBuilder visibility(Visibility visibility) {
            this.visibility = visibility;
            return this;
        }

        public ItemBuilder runMode(RunMode runMode) {
            this.runMode = runMode;
            return this;
        }

        public ItemBuilder itemType(ItemType itemType) {
            this.itemType = itemType;
            return this;
        }

        /** Built items always use {@link OutputKind#FLAT}. */
        public Item build() {
            // The order is name, input, rawOutput, configInput, output, templates, outputKind,
            // factoryRecord, maintainer, description, reportIssueUrl, reportIssueEmail,
            // alertEmails, visibility, runMode, itemType, matching the field order in Item.
            return new Item(name, input, rawOutput, configInput, output, templates, OutputKind.FLAT, factoryRecord, maintainer, description, reportIssueUrl, reportIssueEmail, alertEmails, visibility, runMode, itemType);
        }
    }
}
