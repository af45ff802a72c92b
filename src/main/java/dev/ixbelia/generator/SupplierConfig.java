/*
 * Connection settings of a supplier and the generators and orchestrators it runs. fromEnv reads
 * the settings from the IXBELIA_* environment variables; the with* methods of AbstractSupplier
 * change them.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.data.RunMode;
import dev.ixbelia.api.exception.IxbeliaClientException;
import dev.ixbelia.utils.FormatUtils;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Lombok generates a getter and setter for every field. The constants are the variable names that
 * fromEnv reads and that verify reports.
 */
@Getter
@Setter
@NoArgsConstructor
public class SupplierConfig {
    public static final String IXBELIA_URL = "IXBELIA_URL";
    public static final String IXBELIA_ORGANIZATION = "IXBELIA_ORGANIZATION";
    public static final String IXBELIA_CLIENT_CERTIFICATE_PATH = "IXBELIA_CLIENT_CERTIFICATE_PATH";
    public static final String IXBELIA_CLIENT_KEY_PATH = "IXBELIA_CLIENT_KEY_PATH";
    public static final String IXBELIA_AUTH_TOKEN = "IXBELIA_AUTH_TOKEN";
    public static final String IXBELIA_ENVIRONMENT = "IXBELIA_ENVIRONMENT";
    public static final String IXBELIA_RUN_MODE = "IXBELIA_RUN_MODE";

    /**
     * The platform's Temporal endpoint, host:port.
     */
    private String ixbeliaUrl;
    private String organization;
    private String clientCertificatePath;
    private String clientKeyPath;
    private String authToken;
    private String environment;
    /**
     * Stays DEPLOYED unless fromEnv finds IXBELIA_RUN_MODE or a setter changes it. verify never
     * checks this field.
     */
    private RunMode runMode = RunMode.DEPLOYED;
    private Generator[] generators;
    /**
     * Orchestrators are kept as classes, while generators are kept as instances.
     */
    private Class<? extends Orchestrator>[] orchestrators;

    /**
     * An unset variable leaves its field null. Nothing is checked here; verify reports the missing
     * values later.
     */
    public static SupplierConfig fromEnv() {
        SupplierConfig config = new SupplierConfig();
        config.setIxbeliaUrl(System.getenv(IXBELIA_URL));
        config.setOrganization(System.getenv(IXBELIA_ORGANIZATION));
        config.setClientCertificatePath(System.getenv(IXBELIA_CLIENT_CERTIFICATE_PATH));
        config.setClientKeyPath(System.getenv(IXBELIA_CLIENT_KEY_PATH));
        config.setAuthToken(System.getenv(IXBELIA_AUTH_TOKEN));
        config.setEnvironment(System.getenv(IXBELIA_ENVIRONMENT));
        String runMode = System.getenv(IXBELIA_RUN_MODE);
        if (runMode != null) {
            // valueOf needs an exact constant name. DEV or DEPLOYED work, but "dev" or an empty
            // value throws IllegalArgumentException.
            config.setRunMode(RunMode.valueOf(runMode));
        }
        return config;
    }

    /**
     * Lists every missing setting in one exception, like the client's own settings check.
     */
    public void verify() {
        // Both lists grow together, so the n-th parameter name always matches the n-th variable
        // name in the message.
        List<String> missingParams = new ArrayList<>();
        List<String> missingEnvVars = new ArrayList<>();
        addIfMissing(ixbeliaUrl, "ixbeliaUrl", IXBELIA_URL, missingParams, missingEnvVars);
        addIfMissing(organization, "organization", IXBELIA_ORGANIZATION, missingParams, missingEnvVars);
        addIfMissing(clientCertificatePath, "clientCertificatePath", IXBELIA_CLIENT_CERTIFICATE_PATH, missingParams, missingEnvVars);
        addIfMissing(clientKeyPath, "clientKeyPath", IXBELIA_CLIENT_KEY_PATH, missingParams, missingEnvVars);
        addIfMissing(authToken, "authToken", IXBELIA_AUTH_TOKEN, missingParams, missingEnvVars);
        addIfMissing(environment, "environment", IXBELIA_ENVIRONMENT, missingParams, missingEnvVars);
        // Example: if only authToken and environment are unset, the message lists 'authToken',
        // 'environment' and then IXBELIA_AUTH_TOKEN, IXBELIA_ENVIRONMENT.
        if (!missingParams.isEmpty()) {
            throw new IxbeliaClientException(FormatUtils.mFormat("Following parameters are not set: {}. Please set them using env variables ({}) or with the supplier's with...(...) methods",
                    String.join(", ", missingParams), String.join(", ", missingEnvVars)));
        }
    }

    private static void addIfMissing(String value, String parameterName, String envVarName, List<String> missingParams, List<String> missingEnvVars) {
        // Only null counts as missing; an empty string passes the check.
        if (value == null) {
            missingParams.add("'" + parameterName + "'");
            missingEnvVars.add(envVarName);
        }
    }
}
