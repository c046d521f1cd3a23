/*
 * Unchecked base for codec errors, carrying a message and optionally a cause.
 */
package codec;

public abstract class CodecException extends IllegalArgumentException {
    public CodecException(String msg) {
        super(msg);
    }

    public CodecException(String msg, Throwable t) {
        super(msg, t);
    }
}
