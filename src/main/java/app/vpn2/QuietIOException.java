package app.vpn2;

import java.io.IOException;

/**
 * IOException that skips capturing a stack trace.
 */
public final class QuietIOException extends IOException {
    @Override
    public final Throwable fillInStackTrace() {
        // Returning this without calling super leaves the stack trace empty, so construction skips
        // the stack walk.
        return this;
    }
}
