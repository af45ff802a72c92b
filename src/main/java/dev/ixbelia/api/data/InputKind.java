/*
 * Input shape enum; effective lets callers store null yet still branch on a concrete kind.
 */
package dev.ixbelia.api.data;

/**
 * Shape of a generator's input: a single object or a list.
 */
public enum InputKind {
    OBJECT,
    LIST;

    /** Treats a missing kind like {@link #OBJECT}. */
    public static InputKind effective(InputKind kind) {
        return kind != null ? kind : OBJECT;
    }
}
