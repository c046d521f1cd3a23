/*
 * Wraps a JSON value as an exception. A string value becomes the message directly, any other value
 * becomes its JSON encoding, and toValue returns the original value unchanged.
 */
package errors;

import json.Request;

import printing.JsonWriter;

public final class WrappedException extends FormattedException {
	public final Request value;

	public WrappedException(Request value) {
		super(value.isString() ? value.asString() : JsonWriter.encode(value));
		this.value = value;
	}

	@Override
	public final Request toValue() {
		return value;
	}
}
