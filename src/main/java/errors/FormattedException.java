/*
 * Base processing exception that renders its message arguments readably before formatting them
 * with String.format. A Request argument becomes its lowercased type name followed by its
 * pretty-printed JSON in parentheses. A JsonType becomes its lowercased name, and any other
 * argument is passed through unchanged. toValue exposes the message as a text request, and
 * subclasses override it to give a different value.
 */
package errors;

import json.Request;

import printing.JsonPrettyPrinter;
import printing.JsonWriter;

import jsonnode.JsonType;
import jsonnode.TextRequest;

import parsing.Location;
import parsing.ProcessingException;

import text.TextJoinKt;

/**
 * Base exception with formatted message arguments.
 */
public class FormattedException extends ProcessingException {
	public FormattedException(String message, Object... args) {
		super(String.format(message, formatArgs(args)));
	}

	private static Object[] formatArgs(Object[] args) {
		Object[] formatted = new Object[args.length];
		for (int i = 0; i < args.length; ++i) {
			Object arg = args[i];
			if (arg instanceof Request) {
				Request value = (Request) arg;
				// This placeholder stays in place if encoding or pretty-printing throws, so
				// formatting the message never fails on a bad value.
				String data = "<failed to format json>";
				try {
					data = JsonPrettyPrinter.format(JsonWriter.encode(value));
				} catch (Exception ignored) {
				}
				// The result is built as type name, " (", JSON text, ")".
				formatted[i] = TextJoinKt.join(value.type().toString().toLowerCase(), " (", data, ")");
			} else if (arg instanceof JsonType) {
				formatted[i] = ((JsonType) arg).toString().toLowerCase();
			} else {
				formatted[i] = arg;
			}
		}
		return formatted;
	}

	public FormattedException(String message) {
		super(message);
	}

	public Request toValue() {
		return new TextRequest(getMessage());
	}

	public FormattedException(String message, Location causes, Throwable cause) {
		super(message, causes, cause);
	}
}
