/*
 * Adds no behaviour and passes its message, and any format arguments, straight to
 * FormattedException.
 */
package errors;

/**
 * Simple string-based exception.
 */
public final class StringException extends FormattedException {
	public StringException(String message) {
		super(message);
	}

	public StringException(String message, Object[] args) {
		super(message, args);
	}
}
