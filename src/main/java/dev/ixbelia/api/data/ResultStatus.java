/*
 * Outcome of one generation step.
 */
package dev.ixbelia.api.data;

public enum ResultStatus {
    OK,
    ITERATE,
    ERROR,
    FATAL_ERROR
}
