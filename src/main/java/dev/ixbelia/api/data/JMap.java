/*
 * String-keyed map of arbitrary values; a named HashMap subtype with no added behaviour.
 */
package dev.ixbelia.api.data;

import java.util.HashMap;

public class JMap extends HashMap<String, Object> {
}
