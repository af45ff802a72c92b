/*
 * Turns factory records into the Items of the supplier's schema. Each record becomes one Item
 * whose input and output are Schemas built from the declared non-static fields of their classes.
 * Every field is first checked against the supported types, then mapped to a FieldType, and its
 * InputField annotation, if any, supplies the description, the null description and whether it
 * is required.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.FieldType;
import dev.ixbelia.api.data.Item;
import dev.ixbelia.api.data.Schema;
import dev.ixbelia.generator.annotation.InputField;
import dev.ixbelia.utils.FormatUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class SchemaBuilder {
    /**
     * Records keyed by item name; the keys themselves are not read here.
     */
    private final Map<String, FactoryRecord> factories;

    SchemaBuilder(Map<String, FactoryRecord> factories) {
        this.factories = factories;
    }

    public List<Item> build() {
        // One Item per record, in the map's iteration order.
        return factories.values()
                .stream()
                .map(f -> new Item(
                        entityFromClass(f.getInput()),
                        null,
                        null,
                        entityFromClass(f.getOutput()),
                        f.getTemplates(),
                        f.getOutputKind(),
                        f,
                        f.getMetadata(),
                        f.getItemType()
                ))
                .collect(Collectors.toList());
    }

    public static Schema entityFromClass(Class<?> inputClass) {
        var entity = new Schema(inputClass.getSimpleName(), new ArrayList<>());
        // Only the non-static fields declared on the class itself are read; inherited fields are
        // not. The first unsupported field stops the build with an IllegalArgumentException.
        Arrays.stream(inputClass.getDeclaredFields()).filter(f -> !Modifier.isStatic(f.getModifiers()))
                .forEach(f -> entity.getFields().add(fieldFromField(f)));

        return entity;
    }

    private static dev.ixbelia.api.data.Field fieldFromField(java.lang.reflect.Field field) {
        // Validation runs first, so the type branches below only ever see supported field types.
        validateField(field);

        final FieldType type;
        final List<String> values;
        if (isEnum(field)) {
            type = FieldType.Select;
            // An enum becomes a Select whose values are the constant names. For example, enum
            // Color { RED, GREEN } gives the values RED and GREEN.
            values = Arrays.stream(field.getType().getEnumConstants()).map(c -> ((Enum<?>) c).name()).collect(Collectors.toList());
        } else if (isInteger(field)) {
            // Long and Short also map to Integer here.
            type = FieldType.Integer;
            values = null;
        } else if (isString(field)) {
            type = FieldType.String;
            values = null;
        } else if (isBoolean(field)) {
            type = FieldType.Boolean;
            values = null;
        }
        else {
            type = FieldType.Entity;
            values = null;
        }

        var inputField = field.getAnnotation(InputField.class);
        // Without an InputField annotation, both descriptions are null and the field is not
        // required.
        String description = inputField != null ? inputField.description() : null;
        String nullDescription = inputField != null ? inputField.nullDescription() : null;
        boolean required = inputField != null && inputField.required();

        return dev.ixbelia.api.data.Field.inputBuilder()
                .name(field.getName())
                .type(type)
                .values(values)
                .description(description)
                .nullDescription(nullDescription)
                .required(required)
                .build();
    }

    private static void validateField(java.lang.reflect.Field field) {
        var fieldClass = field.getType();
        // Primitives int, long, short and boolean are rejected with a hint to use the wrapper
        // class, so that a null value can mean "unspecified".
        if (
                int.class.isAssignableFrom(fieldClass) ||
                        long.class.isAssignableFrom(fieldClass) ||
                        short.class.isAssignableFrom(fieldClass) ||
                        boolean.class.isAssignableFrom(field.getType())
        ) {
            throw new IllegalArgumentException(FormatUtils.mFormat(
                    "Field '{}' is a primitive type. " +
                            "Primitive types int, long, short, boolean should be replaced by their wrapper counterparts Integer, Long, Short, Boolean. " +
                            "Those allow to distinguish between 'zero or false' and 'unspecified'.",
                    field.getName()
            ));
        }

        // Every other type fails here. That includes nested objects, Double and the primitives not
        // checked above. For example, a double field gets this message and not the one about
        // primitives.
        if (
                !Integer.class.isAssignableFrom(fieldClass) &&
                        !Long.class.isAssignableFrom(fieldClass) &&
                        !Short.class.isAssignableFrom(fieldClass) &&
                        !Boolean.class.isAssignableFrom(fieldClass) &&
                        !String.class.isAssignableFrom(fieldClass) &&
                        !Enum.class.isAssignableFrom(fieldClass)
        ) {
            throw new IllegalArgumentException(FormatUtils.mFormat(
                    "Field '{}' of type '{}' is not a supported type. " +
                            "Please use one of the following types: Integer, Long, Short, Boolean, String, enum (simple).",
                    field.getName(),
                    fieldClass.getSimpleName()
            ));
        }
    }

    private static boolean isEnum(java.lang.reflect.Field field) {
        // This is true for any enum type, since every enum extends Enum.
        return Enum.class.isAssignableFrom(field.getType());
    }

    private static boolean isInteger(java.lang.reflect.Field field) {
        var fieldClass = field.getType();
        return Integer.class.isAssignableFrom(fieldClass) ||
                Long.class.isAssignableFrom(fieldClass) ||
                Short.class.isAssignableFrom(fieldClass);
    }

    private static boolean isString(java.lang.reflect.Field field) {
        return String.class.isAssignableFrom(field.getType());
    }

    private static boolean isBoolean(java.lang.reflect.Field field) {
        return Boolean.class.isAssignableFrom(field.getType());
    }
}
