/*
 * Provides the two parts of request signing: an HmacSHA256 keyed with the UTF-8 bytes of the api
 * key, and a hex encoder for its digest. The client test signs "timestamp|nonce" with these and
 * checks the 64-character result.
 */
package dev.ixbelia.client;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs requests with an HmacSHA256 keyed by the api key.
 */
public abstract class HmacHelper {

    private static final String ALGORITHM = "HmacSHA256";

    public static Mac macFactory(String apiKey) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            // A null apiKey fails here at getBytes with NullPointerException.
            mac.init(new SecretKeySpec(apiKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            return mac;
        } catch (GeneralSecurityException e) {
            // Checked security exceptions are rethrown unchecked, so callers need no throws
            // clause.
            throw new IllegalStateException("Unable to create " + ALGORITHM + " signer", e);
        }
    }

    /**
     * Lower-case hex, two digits a byte.
     */
    public static String bytesToHex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }
}
