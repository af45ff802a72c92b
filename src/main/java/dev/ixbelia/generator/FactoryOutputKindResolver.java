/*
 * Type-based counterpart of the runtime classification in FactoryController: it reads a method's
 * generic return type to decide FLAT, LIST or LIST_OF_LISTS and to find the innermost element
 * class. isListType, firstTypeArgument and asClass each recurse through wildcard and type-variable
 * bounds, so List<? extends List<Foo>> or a T bounded by List<Foo> resolve like plain nested
 * lists. GeneratorRecordBuilder calls it when building a record.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.OutputKind;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.List;

final class FactoryOutputKindResolver {
    private FactoryOutputKindResolver() {
    }

    /**
     * Only the listness of the first type argument matters: List<List<String>> gives
     * LIST_OF_LISTS, List<String> gives LIST, String gives FLAT, and a raw List has no argument,
     * so it gives LIST.
     */
    static OutputKind determineOutputKind(Type outputType) {
        if (!isListType(outputType)) {
            return OutputKind.FLAT;
        }

        Type elementType = firstTypeArgument(outputType);
        if (elementType != null && isListType(elementType)) {
            return OutputKind.LIST_OF_LISTS;
        }

        return OutputKind.LIST;
    }

    /**
     * Strips every list layer, so List<List<Foo>> yields Foo; the fallback is used only for
     * non-list types. For a raw List the loop reaches a null argument and asClass returns null.
     */
    static Class<?> determineOutputType(Type outputType, Class<?> fallbackType) {
        if (!isListType(outputType)) {
            return fallbackType;
        }

        Type currentType = outputType;
        while (isListType(currentType)) {
            currentType = firstTypeArgument(currentType);
        }

        return asClass(currentType);
    }

    /**
     * A class matches when it is assignable to List, so ArrayList counts; a parameterized type
     * matches by its raw type, and wildcards and type variables match if any bound does. Null and
     * other types give false.
     */
    private static boolean isListType(Type type) {
        if (type instanceof Class<?>) {
            return List.class.isAssignableFrom((Class<?>) type);
        }

        if (type instanceof ParameterizedType) {
            return isListType(((ParameterizedType) type).getRawType());
        }

        if (type instanceof WildcardType) {
            WildcardType wildcardType = (WildcardType) type;
            for (Type upperBound : wildcardType.getUpperBounds()) {
                if (isListType(upperBound)) {
                    return true;
                }
            }
            for (Type lowerBound : wildcardType.getLowerBounds()) {
                if (isListType(lowerBound)) {
                    return true;
                }
            }
        }

        if (type instanceof TypeVariable<?>) {
            TypeVariable<?> typeVariable = (TypeVariable<?>) type;
            for (Type bound : typeVariable.getBounds()) {
                if (isListType(bound)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A plain Class has no arguments and gives null; wildcards and type variables answer with the
     * first argument found on any of their bounds.
     */
    private static Type firstTypeArgument(Type type) {
        if (type instanceof ParameterizedType) {
            ParameterizedType parameterizedType = (ParameterizedType) type;
            Type[] typeArguments = parameterizedType.getActualTypeArguments();
            return typeArguments.length == 0 ? null : typeArguments[0];
        }

        if (type instanceof WildcardType) {
            WildcardType wildcardType = (WildcardType) type;
            for (Type upperBound : wildcardType.getUpperBounds()) {
                Type candidate = firstTypeArgument(upperBound);
                if (candidate != null) {
                    return candidate;
                }
            }
            for (Type lowerBound : wildcardType.getLowerBounds()) {
                Type candidate = firstTypeArgument(lowerBound);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        if (type instanceof TypeVariable<?>) {
            TypeVariable<?> typeVariable = (TypeVariable<?>) type;
            for (Type bound : typeVariable.getBounds()) {
                Type candidate = firstTypeArgument(bound);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        return null;
    }

    /**
     * Only upper bounds of wildcards are consulted, so ? super Foo resolves to its Object upper
     * bound; unresolvable types give null.
     */
    private static Class<?> asClass(Type type) {
        if (type instanceof Class<?>) {
            return (Class<?>) type;
        }

        if (type instanceof ParameterizedType) {
            Type rawType = ((ParameterizedType) type).getRawType();
            return rawType instanceof Class<?> ? (Class<?>) rawType : null;
        }

        if (type instanceof WildcardType) {
            WildcardType wildcardType = (WildcardType) type;
            for (Type upperBound : wildcardType.getUpperBounds()) {
                Class<?> candidate = asClass(upperBound);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        if (type instanceof TypeVariable<?>) {
            TypeVariable<?> typeVariable = (TypeVariable<?>) type;
            for (Type bound : typeVariable.getBounds()) {
                Class<?> candidate = asClass(bound);
                if (candidate != null) {
                    return candidate;
                }
            }
        }

        return null;
    }
}
