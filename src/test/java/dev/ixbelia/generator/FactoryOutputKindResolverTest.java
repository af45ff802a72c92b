/*
 * Tests how FactoryOutputKindResolver turns a generic return type, read by reflection from the
 * declarations in Returns, into an OutputKind and the class of the innermost element. The
 * expectations count List layers: zero gives FLAT, one gives LIST and two gives LIST_OF_LISTS,
 * whether the list appears directly, as a subclass such as ArrayList, through a wildcard upper
 * bound or through a type-variable bound.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.OutputKind;

import org.junit.jupiter.api.Test;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class FactoryOutputKindResolverTest {

    static class Foo {
    }

    @SuppressWarnings("rawtypes")
    interface Returns {
        Foo flat();

        ArrayList<Foo> list();

        List<List<Foo>> listOfLists();

        List raw();

        List<? extends List<Foo>> wildcard();

        <T extends List<Foo>> T typeVariable();
    }

    private static Type returnType(String method) throws NoSuchMethodException {
        // getGenericReturnType keeps the type arguments that getReturnType would erase, and the
        // resolver needs those arguments to count layers.
        return Returns.class.getMethod(method).getGenericReturnType();
    }

    @Test
    void kindFollowsTheListLayersOfTheDeclaredType() throws Exception {
        assertEquals(OutputKind.FLAT, FactoryOutputKindResolver.determineOutputKind(returnType("flat")));
        assertEquals(OutputKind.LIST, FactoryOutputKindResolver.determineOutputKind(returnType("list")));
        assertEquals(OutputKind.LIST_OF_LISTS, FactoryOutputKindResolver.determineOutputKind(returnType("listOfLists")));
        // A raw List still counts as one layer, even though its element type is unknown.
        assertEquals(OutputKind.LIST, FactoryOutputKindResolver.determineOutputKind(returnType("raw")));
        assertEquals(OutputKind.LIST_OF_LISTS, FactoryOutputKindResolver.determineOutputKind(returnType("wildcard")));
        assertEquals(OutputKind.LIST, FactoryOutputKindResolver.determineOutputKind(returnType("typeVariable")));
    }

    @Test
    void outputTypeIsTheInnermostElementClass() throws Exception {
        // For a type with no list layer, the test expects the second argument back, here
        // String.class rather than anything taken from Foo.
        assertEquals(String.class, FactoryOutputKindResolver.determineOutputType(returnType("flat"), String.class));
        assertEquals(Foo.class, FactoryOutputKindResolver.determineOutputType(returnType("list"), List.class));
        assertEquals(Foo.class, FactoryOutputKindResolver.determineOutputType(returnType("listOfLists"), List.class));
        assertEquals(Foo.class, FactoryOutputKindResolver.determineOutputType(returnType("wildcard"), List.class));
        assertEquals(Foo.class, FactoryOutputKindResolver.determineOutputType(returnType("typeVariable"), List.class));
        // A raw List has no type argument to descend into, so no element class is expected.
        assertNull(FactoryOutputKindResolver.determineOutputType(returnType("raw"), List.class));
    }
}
