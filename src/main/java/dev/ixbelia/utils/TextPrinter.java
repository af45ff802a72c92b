/*
 * Writes a fixed multi-line banner, then a notice, to the caller's logger at warn level.
 */
package dev.ixbelia.utils;

import org.slf4j.Logger;

public class TextPrinter {
    private static final String devModeText = "       /$$                                                          /$$          \n      | $$                                                         | $$          \n  /$$$$$$$  /$$$$$$  /$$    /$$       /$$$$$$/$$$$   /$$$$$$   /$$$$$$$  /$$$$$$ \n /$$__  $$ /$$__  $$|  $$  /$$/      | $$_  $$_  $$ /$$__  $$ /$$__  $$ /$$__  $$\n| $$  | $$| $$$$$$$$ \\  $$/$$/       | $$ \\ $$ \\ $$| $$  \\ $$| $$  | $$| $$$$$$$$\n| $$  | $$| $$_____/  \\  $$$/        | $$ | $$ | $$| $$  | $$| $$  | $$| $$_____/\n|  $$$$$$$|  $$$$$$$   \\  $/         | $$ | $$ | $$|  $$$$$$/|  $$$$$$$|  $$$$$$$\n \\_______/ \\_______/    \\_/          |__/ |__/ |__/ \\______/  \\_______/ \\_______/";

    public static void printDevMode(Logger LOGGER) {
        // Splitting on newlines sends each banner row as its own log entry, which keeps the rows
        // aligned even when the logger adds a prefix to every entry.
        String[] lines = devModeText.split("\n");
        for (String line : lines) {
            LOGGER.warn(line);
        }
        // The notice is always logged after every banner row.
        LOGGER.warn("Running in Development Mode! Development mode prevents from overriding deployed generators. For more info visit: https://docs.product.example/reference/common/run-modes");
    }
}
