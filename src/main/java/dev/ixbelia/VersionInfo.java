/*
 * Loads the version properties resource once, when the class is initialised, and exposes the full
 * version string and its minor and patch numbers as static fields. Any failure aborts class
 * loading with a RuntimeException.
 */
package dev.ixbelia;

import java.io.InputStream;
import java.util.Properties;

public class VersionInfo {
    public static String fullVersion;
    public static int minorVersion;
    public static int patchVersion;

    static {
        try (InputStream input = VersionInfo.class.getClassLoader().getResourceAsStream("dev/ixbelia/version.properties")) {
            if (input == null) {
                throw new RuntimeException("Failed to load version properties");
            }
            Properties properties = new Properties();
            properties.load(input);
            fullVersion = properties.getProperty("fullVersion");
            // For a value like 1.4.2-SNAPSHOT this gives 1, 4 and 2-SNAPSHOT, so the minor version
            // is 4 and the patch is 2; a missing or non-numeric part throws.
            String[] parts = fullVersion.split("\\.");

            minorVersion = Integer.parseInt(parts[1]);

            String[] patchParts = parts[2].split("-");
            patchVersion = Integer.parseInt(patchParts[0]);
        } catch (Exception e) {
            throw new RuntimeException("Failed to load version properties", e);
        }
    }
}
