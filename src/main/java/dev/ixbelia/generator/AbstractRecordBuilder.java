/*
 * Gives subclasses a reflective handle to Factory's public, parameterless templates method, and
 * turns its absence into an IxbeliaFatalException instead of a checked exception.
 */
package dev.ixbelia.generator;

import dev.ixbelia.api.exception.IxbeliaFatalException;

import java.lang.reflect.Method;

abstract class AbstractRecordBuilder {

	protected Method methodTemplates() {
		try {
			return Factory.class.getMethod("templates");
		} catch (NoSuchMethodException e) {
			// not going to happen
			throw new IxbeliaFatalException("Method templates not found");
		}
	}
}
