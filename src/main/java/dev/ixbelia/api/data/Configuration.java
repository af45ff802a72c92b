/*
 * A string-keyed map of arbitrary values, with no behaviour beyond HashMap.
 */
package dev.ixbelia.api.data;

import java.util.HashMap;

public class Configuration extends HashMap<String, Object> {}
