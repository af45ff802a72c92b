/*
 * Tests SchemaBuilder.entityFromClass, which turns a class's fields into a Schema named after the
 * class's simple name, with one Field per instance field in declaration order. The expectations
 * map Integer, Long and Short to FieldType.Integer, Boolean to Boolean, String to String, and an
 * enum to Select with its constant names as values. Description, null description and required are
 * taken from InputField. Primitives and any other type are rejected with an
 * IllegalArgumentException that names the field.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.Field;
import dev.ixbelia.api.data.FieldType;
import dev.ixbelia.api.data.Schema;
import dev.ixbelia.generator.annotation.InputField;

import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SchemaBuilderTest {

    enum Color { RED, GREEN }

    static class Input {
        /**
         * The static field is expected to be skipped: the schema lists exactly the six instance
         * fields below.
         */
        static final long serialVersionUID = 1L;
        @InputField(description = "Full name", nullDescription = "any name", required = true)
        String name;
        /**
         * An unannotated field is expected to have a null description, to be not required, and to
         * have null values.
         */
        Integer age;
        Long big;
        Short small;
        Boolean active;
        Color color;
    }

    static class WithPrimitive {
        /**
         * A primitive int is rejected even though it would fit the Integer type, because a wrapper
         * is required to tell unspecified apart from zero.
         */
        int count;
    }

    static class WithDouble {
        /**
         * Double is outside the supported types, so it fails with the list of allowed ones.
         */
        Double weight;
    }

    @Test
    void fieldsMapToTheirTypesAndAnnotations() {
        Schema schema = SchemaBuilder.entityFromClass(Input.class);
        assertEquals("Input", schema.getName());
        List<Field> fields = schema.getFields();
        // Long and Short both collapse to FieldType.Integer, and the enum becomes Select.
        assertEquals(List.of(FieldType.String, FieldType.Integer, FieldType.Integer, FieldType.Integer, FieldType.Boolean, FieldType.Select),
                fields.stream().map(Field::getType).toList());

        Field name = fields.get(0);
        assertEquals("name", name.getName());
        assertEquals("Full name", name.getDescription());
        assertEquals("any name", name.getNullDescription());
        assertTrue(name.isRequired());

        Field age = fields.get(1);
        assertNull(age.getDescription());
        assertFalse(age.isRequired());
        assertNull(age.getValues());

        assertEquals(List.of("RED", "GREEN"), fields.get(5).getValues());
    }

    @Test
    void primitivesAndOtherTypesAreRejected() {
        assertEquals("Field 'count' is a primitive type. Primitive types int, long, short, boolean should be replaced by their wrapper counterparts Integer, Long, Short, Boolean. Those allow to distinguish between 'zero or false' and 'unspecified'.",
                assertThrows(IllegalArgumentException.class, () -> SchemaBuilder.entityFromClass(WithPrimitive.class)).getMessage());
        assertEquals("Field 'weight' of type 'Double' is not a supported type. Please use one of the following types: Integer, Long, Short, Boolean, String, enum (simple).",
                assertThrows(IllegalArgumentException.class, () -> SchemaBuilder.entityFromClass(WithDouble.class)).getMessage());
    }
}
