package dev.ixbelia.api.rpc;

/**
 * Makes names safe for task queues and workflow ids.
 */
public abstract class NormalisationUtils {

    /**
     * Replaces each character other than an ASCII letter, digit, '_', '-', '.' or '/' by '-'.
     */
    public static String safe(String name) {
        return name.replaceAll("[^A-Za-z0-9_\\-./]", "-");
    }
}
