/*
 * DEV runs a supplier beside the deployed one without replacing it; DEPLOYED is the default.
 */
package dev.ixbelia.api.data;

public enum RunMode {
    DEV,
    DEPLOYED
}
