/*
 * Fills each "{}" in the pattern with the args in order, using the SLF4J formatter.
 */
package dev.ixbelia.utils;

import org.slf4j.helpers.MessageFormatter;

public abstract class FormatUtils {
    public static String mFormat(String pattern, Object... args) {
        return MessageFormatter.arrayFormat(pattern, args).getMessage();
    }
}
